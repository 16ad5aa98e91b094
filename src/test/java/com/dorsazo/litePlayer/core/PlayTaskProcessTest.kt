/*
 * Drives the play task end to end, with server and player in one JVM. The player's managers start
 * and the test waits for screen info and IM state 5. Then the screen is bound to its own session's
 * user on the backend. Each schedule is set through the admin route and followed by a
 * content_updated IM message to that user. The first schedule's sections must be cached and
 * reported, and then played in play_order. A new schedule replaces them, and an empty one leaves
 * the default item.
 */
package com.dorsazo.litePlayer.core

import android.graphics.Bitmap
import android.os.Looper
import ashy.earl.cache.core.CacheManager
import ashy.earl.player.ItemPlayer
import ashy.earl.player.ScheduleInfo
import ashy.earl.player_normal.data.Section
import com.dorsazo.litePlayer.PlayActivity
import com.dorsazo.player.playback.AppContext
import com.dorsazo.player.playback.CacheReporter
import com.dorsazo.player.playback.ScreenManager
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.im.ImManager
import com.dorsazo.server.netcore.NetCoreManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.io.ByteArrayOutputStream

/**
 * The play task from the backend, both processes in one JVM as MApp starts them: once the screen is
 * bound and content_updated comes over IM, the player fetches the schedule an operator set, caches and
 * plays its sections in order and reports their cache states; a new schedule plays in its place, an
 * empty one leaves the default item. JDK TLS: see ImManagerProcessTest.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PlayTaskProcessTest : ServerProcess() {
    @Test
    fun playsTheSchedulesTheBackendSetsForTheBoundScreen() {
        startServerAndPlayer()
        AppContext.init(app, "com.dorsazo.litePlayer.shafa", "1.4.129", 104129, false)
        CacheManager.getInstance().start()
        CacheReporter.getInstance().refresh()
        ScreenManager.getInstance().start()
        PlayerCore.getInstance().start()
        until("the screen info, IM online") {
            ScreenManager.getInstance().screenInfo != null && ImManager.getInstance().getState() == 5
        }
        val screenId = ScreenManager.getInstance().screenInfo.screenId
        val netCore = NetCoreManager.getInstance()
        // The backend looks up the user behind the device's current session from its did and auth
        // token.
        val user = backend.session(netCore.getClientInfo()!!.did, netCore.getToken()!!.authToken).client.userId
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val (a, b, c) = listOf("a.png", "b.png", "c.png").map { backend.serveFile(it, png) }
        // Every section shares sche_id 9, so cache state reports can be matched by URL and
        // schedule_id.
        fun section(id: Int, url: String, order: Int) =
            """{"player_style":"animation_by_js","cs_id":$id,"sche_id":9,"etag":"e$id","big_tpl_snap":"$url",
               "duration":5,"play_order":$order,"tpl_name":"s$id"}"""
        // Storing a schedule alone does not reach the player; the content_updated command is what
        // makes it fetch again.
        fun schedule(body: String) {
            admin("/admin/screen_schedule?screen_id=$screenId", body)
            admin("/admin/im/send?to=$user", "[@ds_control@][[##json##:{\"cmd\":\"content_updated\"}]]")
        }

        admin("/admin/screen_bind", "screen_id=$screenId&user_id=$user")
        // b is listed before a but has play_order 2, so the expected play order is a, b.
        schedule("""{"schedules":[{"play_mode":"full_day","sche_id":9,"sections":[${section(2, b, 2)},${section(1, a, 1)}]}]}""")
        val screen = backend.screens.screen(screenId)!!
        until("both sections cached, their states reported") {
            // The cache state list is copied while holding the backend's monitor, and only the
            // copy is searched.
            listOf(a, b).all { url -> synchronized(backend) { screen.cacheStates.toList() }.any { it.toString().contains("\"uri\":\"$url\",\"schedule_id\":9") &&
                it.toString().contains("\"cache_state\":\"cached\"") } }
        }

        val activity = Robolectric.buildActivity(PlayActivity::class.java).create()
        val started = ArrayList<String>()
        activity.get().player.addListener(object : ItemPlayer.EmptyPlayListener() {
            override fun onStateChanged(info: ScheduleInfo, state: Int, extra: Any?) {
                val data = info.item.data
                if (state == 4) started += if (data is Section) data.url else info.item.name
            }
        })
        activity.start().resume().visible()
        until("both sections played") { started.count { it != "DefaultItem" } >= 3 }
        // a, b, a shows the two sections in order and the schedule starting again from the top.
        assertEquals(listOf(a, b, a), started.filter { it != "DefaultItem" }.take(3))

        schedule("""{"sections":[${section(3, c, 1)}]}""")
        until("the new schedule played") { started.last() == c }
        val switched = started.size
        until("it played again") { started.size > switched + 1 }
        // Starting from the entry that was last when c first played, every later start is c, so no
        // old section plays after the switch.
        assertTrue(started.toString(), started.drop(switched - 1).all { it == c })

        // An empty schedule object leaves nothing to play, so the default item must come back.
        schedule("{}")
        until("the default item") { started.last() == "DefaultItem" }
    }
}
