package com.dorsazo.bindscreen

import android.widget.ImageView
import android.widget.TextView
import com.dorsazo.bindscreen.bind.BindUi
import com.dorsazo.litePlayer.PlayActivity
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.im.ImManager
import com.dorsazo.server.netcore.NetCoreManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import com.dorsazo.server.screen.ScreenManager as ServerScreenManager

/**
 * BindUi, started as MApp starts it, turns the play screen of an unbound screen into the bind
 * screen, which shows the backend's verify code, a QR code and the banner; bound by that code on the
 * backend (and told so over IM, bind_switch), it brings the play screen back. JDK TLS: see
 * ImManagerProcessTest.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BindScreenProcessTest : ServerProcess() {
    @Test
    fun showsTheVerifyCodeWhileUnboundAndPlaysOnceBound() {
        startServerAndPlayer()
        BindUi.instance.start()
        BindUi.instance.setNeutral(false)
        BindUi.instance.setVersionName("1.4.129")
        Robolectric.buildActivity(PlayActivity::class.java).create()

        until("the bind screen") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(BindScreenActivity::class.java.name, intent.component!!.className)
        val bindScreen = Robolectric.buildActivity(BindScreenActivity::class.java, intent).setup().get()
        val code = bindScreen.findViewById<TextView>(R.id.verify_code)!!
        until("the verify code and the QR code") {
            code.text.length == 6 && bindScreen.findViewById<ImageView>(R.id.qr_code)!!.drawable != null
        }
        assertNotNull((bindScreen.findViewById<android.view.ViewGroup>(R.id.banner)!!.getChildAt(0) as ImageView).drawable)

        val netCore = NetCoreManager.getInstance()
        val user = backend.session(netCore.getClientInfo()!!.did, netCore.getToken()!!.authToken).client.userId
        val id = backend.binds.bindByCode(code.text.toString(), user)
        assertEquals(ServerScreenManager.getInstance().getScreenInfo()!!.id, id)
        until("IM online") { ImManager.getInstance().getState() == 5 }
        backend.xmpp.sendChat(user.toString(), "[@ds_control@][[##json##:{\"cmd\":\"bind_switch\"}]]")
        until("the play screen") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(PlayActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
