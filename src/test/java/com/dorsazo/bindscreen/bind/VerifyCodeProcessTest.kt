package com.dorsazo.bindscreen.bind

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import ashy.earl.magicshell.client.MagicShellClient
import ashy.earl.magicshell.server.MagicShellServer
import ashy.earl.retry.DeviceUtils
import com.dorsazo.bindscreen.BindScreenActivity
import com.dorsazo.bindscreen.R
import com.dorsazo.screen.ScreenClient
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.app.DorsazoServer
import com.dorsazo.server.client.DorsazoServerClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * A screen that another user has bound gets no verify code: the bind screen shows none, and the
 * server's data is cleared through the device's shell. JDK TLS: see ImManagerProcessTest.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VerifyCodeProcessTest : ServerProcess() {
    private fun process(name: String) = DeviceUtils::class.java.getDeclaredField("processNameCache")
        .apply { isAccessible = true }.set(DeviceUtils, name)

    @Test
    fun aScreenBoundElsewhereClearsTheServerInsteadOfShowingACode() {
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
        MagicShellClient.getInstance().init(app)
        until("the screen info") { ScreenClient.instance.getScreenInfo() != null }
        backend.screens.bind(ScreenClient.instance.getScreenInfo()!!.id, 20002)

        val bindScreen = Robolectric.buildActivity(BindScreenActivity::class.java).setup().get()
        until("the server's data cleared") { "com.dorsazo.server" in MagicShellServer.record.cleared }
        assertEquals("", bindScreen.findViewById<TextView>(R.id.verify_code)!!.text.toString())
    }
}
