package com.dorsazo.litePlayer.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import ashy.earl.app.App
import com.dorsazo.litePlayer.IPlayerService
import com.dorsazo.litePlayer.PlayActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The crash watchdog: the player process's KeepRunningClient and DeamonService's KeepRunningServer. */
@RunWith(RobolectricTestRunner::class)
class KeepRunningProcessTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())

    /** What the OS does when the process behind [binder] dies. */
    private fun die(binder: IBinder) = shadowOf(binder as Binder).deathRecipients.forEach { it.binderDied() }

    private fun daemon(): IBinder = Robolectric.setupService(DeamonService::class.java).onBind(Intent())!!

    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }
        .map { "${it.component!!.className} ${it.flags == Intent.FLAG_ACTIVITY_NEW_TASK}" }.toList()

    @Test
    fun theDaemonRestartsADeadPlayerAndIsWatchedAgainOnceItComesBack() {
        App.init(app)
        val component = ComponentName(app, DeamonService::class.java)
        val first = daemon()
        shadowOf(app).setComponentNameAndServiceForBindService(component, first)
        val client = KeepRunningClient.getInstance()
        client.init(app)
        main.idle()
        // As PlayActivity arms the watch.
        client.setKeepRun(true, Robolectric.buildActivity(Activity::class.java).get())
        val token = KeepRunningClient::class.java.getDeclaredField("token").apply { isAccessible = true }.get(client) as Binder
        die(token)
        main.idle()
        assertEquals(listOf("${PlayActivity::class.java.name} true"), started())

        // The daemon's process dies and its service comes back: the client binds it and arms it again.
        shadowOf(app).setComponentNameAndServiceForBindService(component, daemon())
        die(first)
        main.idle()
        die(token)
        main.idle()
        assertEquals(listOf("${PlayActivity::class.java.name} true"), started())
    }

    @Test
    fun moreThanThreeDeathsWithinTenSecondsDelayTheRestartByTenSeconds() {
        App.init(app)
        val watch = IPlayerService.Stub.asInterface(daemon())
        // Each new player process connects with keepRun off, then arms the watch with a token of its own.
        fun playerDies() {
            val token = Binder()
            watch.setKeepRun(false, null)
            watch.setKeepRun(true, token)
            die(token)
            main.idle()
        }
        repeat(3) { playerDies() }
        main.idleFor(Duration.ofSeconds(11))
        playerDies()
        assertEquals(4, started().size)
        repeat(3) { playerDies() }
        assertEquals(2, started().size)
        main.idleFor(Duration.ofSeconds(10))
        assertEquals(1, started().size)
    }

    @Test
    fun aPlayerThatArmsTheWatchAsItConnectsIsWatchedToo() {
        App.init(app)
        val watch = IPlayerService.Stub.asInterface(daemon())
        // A player that set keepRun before its service connected sends it on connect, with a token of its own.
        repeat(2) {
            val token = Binder()
            watch.setKeepRun(true, token)
            die(token)
            main.idle()
        }
        assertEquals(2, started().size)
    }
}
