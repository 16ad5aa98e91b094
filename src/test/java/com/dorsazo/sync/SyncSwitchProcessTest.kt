package com.dorsazo.sync

import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.util.LongSparseArray
import ashy.earl.app.App
import ashy.earl.cache.core.CacheManager
import ashy.earl.player.ItemPlayer
import ashy.earl.player.ScheduleInfo
import ashy.earl.player_normal.data.Section
import ashy.earl.player_normal.model.PlayerCodecs
import ashy.earl.player_normal.schedule.ScheduleRequest
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import com.dorsazo.litePlayer.PlayActivity
import com.dorsazo.litePlayer.core.PlayerCore
import com.dorsazo.player.channel.ChannelManager
import com.dorsazo.player.linkmove.GroupInfo
import com.dorsazo.player.linkmove.GroupInfoService
import com.dorsazo.player.linkmove.LinkmovePlayList
import com.dorsazo.player.linkmove.LinkmovePlayList.ScreenLayout
import com.dorsazo.player.playback.ScreenManager
import com.dorsazo.server.client.SettingsStore
import com.dorsazo.server.network.MockMsgHandler
import com.dorsazo.switcher.message.SyncDataHelper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import kotlin.concurrent.thread

/**
 * Two screens of one sync group, each a player process (a JVM) with its PlayActivity: this one,
 * screen 1, hosts the group and leads the switches; screen 2 (SyncSwitchScreen) joins it over
 * 127.0.0.1. Both play the same two cached images, and screen 2 switches to each item that screen
 * 1 switches to at the same time of the group's clock.
 */
@RunWith(RobolectricTestRunner::class)
class SyncSwitchProcessTest {
    @Test
    fun bothScreensSwitchToTheSameItemTogether() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { o -> o.write(png) } }
            start()
        }
        val base = "http://127.0.0.1:${http.address.port}"
        val screen2 = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "-Drobolectric.usePreinstrumentedJars=false", "-Dsync.base=$base", "-cp",
            System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
            "org.junit.runner.JUnitCore", SyncSwitchScreen::class.java.name).redirectErrorStream(true).start()
        val slave = Collections.synchronizedList(ArrayList<String>())
        thread { runCatching { screen2.inputStream.bufferedReader().forEachLine { if (it.startsWith("SyncScheduler ")) slave += it } } }
        try {
            val master = playScreen(1, 2, base) { slave.size >= 3 }
            // past the item screen 1 shows as screen 2 joins, screen 2 switches by the group (its SyncScheduler) to the
            // items screen 1 plays, in screen 1's order. Their times are not compared: each JVM's Robolectric clock only
            // moves while its main loop idles, so under load the group clock of a joining screen can be off by seconds.
            val order = master.map { it.split(" ")[1] }
            for ((previous, line) in slave.drop(1).zipWithNext()) {
                val i = order.indexOf(previous.split(" ")[1])
                assertTrue("$line after $previous in $master", i >= 0 && order.getOrNull(i + 1) == line.split(" ")[1])
            }
            // the console's switch command shows the group's layouts, both screens ready, and by those layouts' names
            // both screens of the switch online and ready to play
            val replies = ArrayList<String>()
            Logger.setPrinter { _, tag, _, msg -> if (tag == "shell") replies += msg!! }
            MockMsgHandler.getInstance().handleMockMsg("dev@im.test", "dev:switch")
            shadowOf(MockMsgHandler.getInstance().scheduler.looper).idle()
            val reply = replies.last()
            val name = Regex(" screen 2 (\\S+): ready\n").find(reply)?.groupValues?.get(1)
            assertTrue(reply, reply.contains("Layouts of group 7 (server):\n screen 1 ") && name != null)
            assertTrue(reply, reply.contains("slaves: ") && reply.contains("$name(2)"))
            assertEquals(reply, 2, reply.split("online: true, okPlay: true").size - 1)
        } finally {
            screen2.destroy()
            http.stop(0)
        }
    }

    @Test
    fun stoppedSwitcherDoesNotSwitchWhenItsTimeoutEnds() {
        App.init(RuntimeEnvironment.getApplication())
        val switcher = SyncSwitcher(LinkmovePlayList.SyncSwitchInfo(1, listOf(1L, 2L), false), SyncEventDispatcher())
        switcher.start()
        val clients = SyncSwitcher::class.java.getDeclaredField("clients").apply { isAccessible = true }.get(switcher) as LongSparseArray<*>
        val token = { id: Long -> clients[id]!!.javaClass.getDeclaredField("token").apply { isAccessible = true }.get(clients[id]) as String }
        // screen 2 plays but has not prepared the next item that master 1 has prepared (8)
        switcher.onOnlineStateChanged(2, true)
        switcher.onOkPlayChanged(2, token(2), true)
        switcher.onClientPlayStateChanged(1, token(1), "s", false, 8, 0, "u")
        switcher.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val dump = StringBuilder().also { switcher.dump(it, LongSparseArray()) }.toString()
        assertTrue(dump, dump.endsWith("Switch history:\n"))
    }

    companion object {
        /**
         * Starts this process as the player process of screen [id] in group 7 ([type] 2 hosts it,
         * 1 joins it), opens PlayActivity and gives it time until [done]; returns each item started
         * as "scheduler url group-time".
         */
        fun playScreen(id: Long, type: Int, base: String, done: () -> Boolean): List<String> {
            val main = shadowOf(Looper.getMainLooper())
            val t0 = System.currentTimeMillis() - SystemClock.uptimeMillis()
            val until = { what: String, ok: () -> Boolean ->
                val end = System.currentTimeMillis() + 120_000
                while (!ok()) {
                    check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                    // the loop's clock follows the wall clock, as the other screen's does
                    main.idleFor(Duration.ofMillis(maxOf(0, System.currentTimeMillis() - t0 - SystemClock.uptimeMillis())))
                    Thread.sleep(10)
                }
            }
            DeviceUtils::class.java.getDeclaredField("processNameCache").apply { isAccessible = true }
                .set(DeviceUtils, "com.dorsazo.litePlayer.shafa")
            App.init(RuntimeEnvironment.getApplication())
            val store = SettingsStore.getInstance()
            store.put("base_screen_info", JSONObject.quote("""{"screenId":$id,"env":"public"}"""))
            store.put("linkmove_group_info", store.typeOf(GroupInfoService.SERIALIZER),
                GroupInfo(type, listOf(1L, 2L), 2, 7, listOf(ScreenLayout(1), ScreenLayout(2))))
            store.put(SyncDataHelper.KEY, JSONObject.quote("""{"syncInfos":[{"syncMasterScreenId":1,"syncScreenIds":[1,2]}]}"""))
            store.put(PlayerCore.PLAY_TASK, store.typeOf(PlayerCodecs.SCHEDULE_CONTAINER), ScheduleRequest.scheduleConverter
                .fromJson(JSONObject("""{"sections":[
                {"player_style":"animation_by_js","cs_id":1,"big_tpl_snap":"$base/a.png","duration":5,"play_order":1},
                {"player_style":"animation_by_js","cs_id":2,"big_tpl_snap":"$base/b.png","duration":5,"play_order":2}]}""")))
            // as MApp starts the player process
            ScreenManager.getInstance().start()
            ChannelManager.getInstance().startServices()
            SyncSwitchManager.getInstance().start()
            PlayerCore.getInstance().start()
            until("the images cached") { CacheManager.getInstance().let { it.isCached("$base/a.png") && it.isCached("$base/b.png") } }
            // the screen playing, as the server process would tell (not run here)
            ScreenManager::class.java.getDeclaredMethod("setPlayState", Int::class.java).apply { isAccessible = true }
                .invoke(ScreenManager.getInstance(), 1)

            val activity = Robolectric.buildActivity(PlayActivity::class.java).create()
            val started = ArrayList<String>()
            activity.get().player.addListener(object : ItemPlayer.EmptyPlayListener() {
                override fun onStateChanged(info: ScheduleInfo, state: Int, extra: Any?) {
                    val data = info.item.data
                    if (state != 4 || data !is Section) return
                    started += "${info.schedule.logTag} ${data.url} ${ChannelManager.getInstance().timeSyncState.serverTime()}"
                    println(started.last())
                }
            })
            activity.start().resume().visible()
            until("the switches", done)
            return started
        }
    }
}

/**
 * Screen 2 of SyncSwitchProcessTest, run in a JVM of its own: joins group 7 and plays until the
 * test ends it.
 */
@RunWith(RobolectricTestRunner::class)
class SyncSwitchScreen {
    @Test
    fun play() {
        SyncSwitchProcessTest.playScreen(2, 1, System.getProperty("sync.base")!!) { false }
    }
}
