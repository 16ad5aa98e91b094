/*
 * Plays a stored play task in PlayActivity. Both processes share one JVM, switched by process
 * name. In the player process, the server's binder host is registered for bindService and the
 * client is touched so it connects. The server is started under its own name. Back in the player
 * process, two served PNGs form the task, which is saved in SettingsStore. Once the screen is
 * playing and both images are cached, the activity's player listener records each item entered on
 * state 4, with its uptime. The test checks the order, the duration between items and the fall
 * back to the default item once the schedule is empty.
 */
package com.dorsazo.litePlayer

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import ashy.earl.cache.core.CacheManager
import ashy.earl.player.ItemPlayer
import ashy.earl.player.ScheduleInfo
import ashy.earl.player_normal.data.ScheduleContainer
import ashy.earl.player_normal.data.Section
import ashy.earl.player_normal.model.PlayerCodecs
import ashy.earl.player_normal.schedule.ScheduleRequest
import com.dorsazo.litePlayer.core.PlayerCore
import com.dorsazo.player.playback.ScreenManager
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.app.DorsazoServer
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.client.SettingsStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.io.ByteArrayOutputStream
import java.time.Duration

/**
 * PlayActivity, its screen playing (the play state from the server process), plays the play task's
 * cached images in order, each for its duration, and the default item once the schedule is empty.
 * JDK TLS: see ImManagerProcessTest.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PlayActivityProcessTest : ServerProcess() {
    @Test
    fun playsTheCachedImagesInOrderThenTheDefaultItem() {
        val main = shadowOf(Looper.getMainLooper())
        process("com.dorsazo.litePlayer.shafa")
        val host = Robolectric.setupService(DorsazoServer::class.java).onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DorsazoServer::class.java), host)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(DorsazoServerClient.serverSignature)
        // Reading the client property makes it bind to the host registered above, and idling the
        // main looper lets that connection complete.
        DorsazoServerClient.client
        main.idle()
        process("com.dorsazo.server")
        startServer()
        process("com.dorsazo.litePlayer.shafa")
        // A 4x4 PNG serves both files, since only their URLs tell them apart.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val a = backend.serveFile("a.png", png)
        val b = backend.serveFile("b.png", png)
        val store = SettingsStore.getInstance()
        // The sections are listed b then a, but play_order 1 belongs to a, so a is expected to
        // play first.
        store.put(PlayerCore.PLAY_TASK, store.typeOf(PlayerCodecs.SCHEDULE_CONTAINER), ScheduleRequest.scheduleConverter
            .fromJson(JSONObject("""{"sections":[
            {"player_style":"animation_by_js","cs_id":2,"big_tpl_snap":"$b","duration":5,"play_order":2},
            {"player_style":"animation_by_js","cs_id":1,"big_tpl_snap":"$a","duration":10,"play_order":1}]}""")))
        ScreenManager.getInstance().start()
        PlayerCore.getInstance().start()
        // Playback is checked only after both images are cached.
        until("the screen playing and the images cached") {
            ScreenManager.getInstance().playState == 1 && CacheManager.getInstance().let { it.isCached(a) && it.isCached(b) }
        }

        val activity = Robolectric.buildActivity(PlayActivity::class.java).create()
        val started = ArrayList<Pair<String, Long>>()
        activity.get().player.addListener(object : ItemPlayer.EmptyPlayListener() {
            override fun onStateChanged(info: ScheduleInfo, state: Int, extra: Any?) {
                val data = info.item.data
                // Sections are recorded by URL and other items by name, such as "DefaultItem".
                if (state == 4) started += (if (data is Section) data.url else info.item.name) to SystemClock.uptimeMillis()
            }
        })
        activity.start().resume().visible()
        main.idleFor(Duration.ofSeconds(3))
        // At 3 s the default item has already given way to a.
        assertEquals(listOf("DefaultItem", a), started.map { it.first })
        main.idleFor(Duration.ofSeconds(10))
        assertEquals(listOf("DefaultItem", a, b), started.map { it.first })
        // a's duration is 10, so b starts at least 10,000 ms after a.
        assertTrue(started[2].second - started[1].second >= 10_000)

        // An empty container replaces the task, and the player goes back to the default item.
        PlayerCore.getInstance().loadSchedule(ScheduleContainer(emptyList()))
        main.idleFor(Duration.ofSeconds(3))
        assertEquals(listOf("DefaultItem", a, b, "DefaultItem"), started.map { it.first })
    }
}
