package com.dorsazo.bindscreen.bind

import android.widget.TextView
import ashy.earl.magicshell.client.MagicShellClient
import ashy.earl.magicshell.server.MagicShellServer
import com.dorsazo.bindscreen.BindScreenActivity
import com.dorsazo.bindscreen.R
import com.dorsazo.screen.ScreenClient
import com.dorsazo.server.ServerProcess
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * A screen that another user has bound gets no verify code: the bind screen shows none, and the
 * server's data is cleared through the device's shell. JDK TLS: see ImManagerProcessTest.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VerifyCodeProcessTest : ServerProcess() {
    @Test
    fun aScreenBoundElsewhereClearsTheServerInsteadOfShowingACode() {
        startServerAndPlayer()
        MagicShellClient.getInstance().init(app)
        until("the screen info") { ScreenClient.instance.getScreenInfo() != null }
        backend.screens.bind(ScreenClient.instance.getScreenInfo()!!.id, 20002)

        val bindScreen = Robolectric.buildActivity(BindScreenActivity::class.java).setup().get()
        until("the server's data cleared") { "com.dorsazo.server" in MagicShellServer.record.cleared }
        assertEquals("", bindScreen.findViewById<TextView>(R.id.verify_code)!!.text.toString())
    }
}
