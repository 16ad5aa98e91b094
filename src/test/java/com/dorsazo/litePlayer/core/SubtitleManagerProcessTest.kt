package com.dorsazo.litePlayer.core

import com.dorsazo.screen.ScreenClient
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.im.ImManager
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * The marquee of the bound screen's info, fetched by the server process and handed to the player's
 * ScreenClient, reaches SubtitleManager's listeners. JDK TLS: see ImManagerProcessTest.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SubtitleManagerProcessTest : ServerProcess() {
    @Test
    fun showsTheMarqueeOfTheBoundScreensInfo() {
        startServerAndPlayer()
        val shown = ArrayList<String>()
        SubtitleManager.instance.addListener(object : SubtitleManager.Listener {
            override fun onSubtitleShown(text: String, fontSize: Int, margin: Int, speed: Int) {
                shown += "$text $fontSize $margin $speed"
            }

            override fun onSubtitleHidden() {}
        })
        SubtitleManager.instance.init(app)
        until("the screen info") { ScreenClient.instance.getScreenInfo() != null }

        val id = ScreenClient.instance.getScreenInfo()!!.id
        backend.screens.setMarquee(id, buildJsonObject {
            put("direction", "up"); put("content", "Welcome"); put("font_size", "40"); put("speed", "fast")
        })
        backend.screens.bind(id, 10001)
        ImManager.getInstance().mockImMsg("admin@im.test", "[@ds_control@][[##json##:{\"cmd\":\"bind_switch\"}]]")
        until("the marquee") { shown.isNotEmpty() }
        assertEquals(listOf("Welcome 40 0 8"), shown)
    }
}
