package com.dorsazo.player.playback

import ashy.earl.retry.Logger
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.im.ImManager
import com.dorsazo.server.network.MockMsgHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import com.dorsazo.server.screen.ScreenManager as ServerScreenManager

/**
 * The player process's screen state, both processes in one JVM as MApp starts them: the screen info
 * the server process fetched reaches the player's ScreenManager through the binder host's "screen"
 * module; the owner's start/stop on the backend's admin route, pushed over IM, changes its play state,
 * acked to the backend; CacheReporter reports a cache state; the console prints the screen. JDK TLS:
 * see ImManagerProcessTest.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ScreenManagerProcessTest : ServerProcess() {
    @Test
    fun followsTheServersScreenInfoAndPlayStateAndReportsCacheStates() {
        startServerAndPlayer()
        AppContext.init(app, "com.dorsazo.litePlayer.shafa", "1.4.129", 104129, false)
        CacheReporter.getInstance().refresh()
        ScreenManager.getInstance().start()

        val player = ScreenManager.getInstance()
        until("the player's screen info, IM online") { player.screenInfo != null && ImManager.getInstance().getState() == 5 }
        val info = ServerScreenManager.getInstance().getScreenInfo()!!
        assertEquals(info.key, player.screenInfo.screenKey)
        assertEquals(1, player.playState)

        val screen = backend.screens.screen(info.id)!!
        for ((cmd, state) in listOf("stop" to 2, "start" to 1)) {
            admin("/admin/play_status", "screen_id=${info.id}&status=$cmd")
            until("the $cmd ack") { screen.acks.lastOrNull() == cmd }
            assertEquals(state, player.playState)
        }

        CacheReporter.getInstance().saveCacheState("sched-1", "http://cdn/a.mp4", "e1", 1, 2, "video", 2)
        until("the cache report") { screen.cacheStates.isNotEmpty() }
        assertTrue(screen.cacheStates.last().toString().contains("\"cache_state\":\"cached\""))

        val replies = ArrayList<String>()
        Logger.setPrinter { _, tag, _, msg -> if (tag == "shell") replies += msg!! }
        MockMsgHandler.getInstance().handleMockMsg("dev@im.test", "dev:screenInfo")
        shadowOf(MockMsgHandler.getInstance().scheduler.looper).idle()
        assertTrue(replies.last(), replies.last().contains("screenKey=${info.key}"))
        assertTrue(replies.last(), replies.last().endsWith("play-state:start\n"))
    }
}
