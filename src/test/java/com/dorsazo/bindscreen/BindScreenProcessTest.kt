package com.dorsazo.bindscreen

import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.widget.ImageView
import android.widget.TextView
import com.dorsazo.bindscreen.bind.BindUi
import com.dorsazo.litePlayer.PlayActivity
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.im.ImManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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
 * backend's admin route (which tells the screen so over IM, bind_switch), it brings the play screen
 * back; unbound again, the bind screen comes back with a new code. JDK TLS: see ImManagerProcessTest.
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
        val controller = Robolectric.buildActivity(BindScreenActivity::class.java, intent).setup()
        val bindScreen = controller.get()
        val code = bindScreen.findViewById<TextView>(R.id.verify_code)!!
        until("the verify code and the QR code") {
            code.text.length == 6 && bindScreen.findViewById<ImageView>(R.id.qr_code)!!.drawable != null
        }
        assertNotNull((bindScreen.findViewById<android.view.ViewGroup>(R.id.banner)!!.getChildAt(0) as ImageView).drawable)

        until("IM online") { ImManager.getInstance().getState() == 5 }
        val used = code.text.toString()
        val id = ServerScreenManager.getInstance().getScreenInfo()!!.id
        val reply = admin("/admin/bind_code", "code=$used&user_id=10001")
        assertTrue(reply, reply.contains("\"screen_id\":$id"))
        until("the play screen") { shadowOf(app).peekNextStartedActivity() != null }
        val play = shadowOf(app).nextStartedActivity
        assertEquals(PlayActivity::class.java.name, play.component!!.className)

        // unbound again, the screen's one bind screen (singleTask, as BindUi starts it from several callbacks) comes
        // back to the front with a new code
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
            app.packageManager.getActivityInfo(ComponentName(app, BindScreenActivity::class.java), 0).launchMode)
        Robolectric.buildActivity(PlayActivity::class.java, play).create()
        admin("/admin/screen_bind", "screen_id=$id&user_id=0")
        until("the bind screen again") { shadowOf(app).peekNextStartedActivity() != null }
        controller.newIntent(shadowOf(app).nextStartedActivity)
        until("a new verify code") { code.text.length == 6 && code.text.toString() != used }
    }
}
