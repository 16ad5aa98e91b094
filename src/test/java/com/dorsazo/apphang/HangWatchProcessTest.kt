/*
 * Runs the hang watchdog with the server's binder service hosted in the same JVM. A stalled main
 * thread must reach the DebugClient listener once, and then appear in the server's state report.
 * The service is bound through Robolectric's bindService shadow, and the package signature is set
 * to the one DorsazoServerClient expects. The main looper's clock is moved forward without running
 * it, which counts as a stall. The background looper is then idled so that the watchdog can
 * notice.
 */
package com.dorsazo.apphang

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import ashy.earl.app.App
import ashy.earl.retry.Logger
import com.dorsazo.server.app.DorsazoServer
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.network.MockMsgHandler
import com.dorsazo.server.report.ReportManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The player's hang watchdog, with the server's "debug" binder service in the same JVM. */
@RunWith(RobolectricTestRunner::class)
class HangWatchProcessTest {
    @After
    fun restoreLog() = Logger.setPrinter(Logger.LogcatPrinter())

    @Test
    fun aStalledMainThreadReachesTheListenerAndTheServersReports() {
        val app = RuntimeEnvironment.getApplication()
        App.init(app)
        val server = Robolectric.setupService(DorsazoServer::class.java).onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DorsazoServer::class.java), server)
        // The app's own package is given the server's signature before any binding happens.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(DorsazoServerClient.serverSignature)
        val hangs = ArrayList<String>()
        // As MApp's player branch sets it (there the listener ends the process).
        DebugClient.getInstance().setListener { name, thread, info ->
            hangs += "$name on main: ${thread == Looper.getMainLooper().thread}, stacks: ${info["stacks"]!!.isNotEmpty()}"
        }
        val main = shadowOf(Looper.getMainLooper())
        // Thirty seconds during which the main looper keeps running its messages must yield no
        // hang.
        main.idleFor(Duration.ofSeconds(30))
        shadowOf(App.bgLoop.looper).idle()
        assertEquals(listOf<String>(), hangs)

        // The main thread runs nothing for 11 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        // Only the clock moved, so the main looper ran nothing for 11 s when the background looper
        // checks.
        shadowOf(App.bgLoop.looper).idle()
        assertEquals(listOf("anr on main: true, stacks: true"), hangs)

        val replies = ArrayList<String>()
        // Keeps the text after ": " of each "shell" tagged log line as a reply to the command.
        Logger.setPrinter { _, tag, _, msg -> if (tag == "shell") replies += msg!!.substringAfter(": ") }
        shadowOf(App.dbLoop.looper).idle()
        ReportManager.getInstance().registerStateCommand()
        val shell = MockMsgHandler.getInstance()
        // "dev:report" arrives as if sent over IM, and the report it produces must count the one
        // hang.
        shell.handleMockMsg("dev@im.test", "dev:report")
        shadowOf(shell.scheduler.looper).idle()
        assertTrue(replies.last(), replies.last().contains("app_hang: 1 events"))
    }
}
