package com.dorsazo.litePlayer.core

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import ashy.earl.retry.DeviceUtils
import com.dorsazo.screen.ScreenClient
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.app.DorsazoServer
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.im.ImManager
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * The marquee of the bound screen's info, fetched by the server process and handed to the player's
 * ScreenClient, reaches SubtitleManager's listeners. JDK TLS: see ImManagerProcessTest.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SubtitleManagerProcessTest : ServerProcess() {
    private fun process(name: String) = DeviceUtils::class.java.getDeclaredField("processNameCache")
        .apply { isAccessible = true }.set(DeviceUtils, name)

    @Test
    fun showsTheMarqueeOfTheBoundScreensInfo() {
        process("com.dorsazo.litePlayer.shafa")
        val host = Robolectric.setupService(DorsazoServer::class.java).onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DorsazoServer::class.java), host)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(DorsazoServerClient.serverSignature)
        DorsazoServerClient.client
        shadowOf(Looper.getMainLooper()).idle()
        process("com.dorsazo.server")
        startServer()
        process("com.dorsazo.litePlayer.shafa")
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
