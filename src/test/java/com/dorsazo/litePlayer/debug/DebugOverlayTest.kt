package com.dorsazo.litePlayer.debug

import android.os.Looper
import android.view.KeyEvent
import ashy.earl.app.App
import com.dorsazo.litePlayer.PlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Remote keys on the play screen reach DebugOverlay through KeyDispatcher: DOWN ENTER UP opens the settings. */
@RunWith(RobolectricTestRunner::class)
class DebugOverlayTest {
    @Test
    fun downEnterUpOpensTheSettingsOnlyWithKeysWithinTwoSeconds() {
        val app = RuntimeEnvironment.getApplication()
        App.init(app)
        DebugOverlay.getInstance().start()
        val activity = Robolectric.buildActivity(PlayActivity::class.java).create().get()
        fun press(vararg keys: Int) = keys.forEach {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        press(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_UP)
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_UP)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.dorsazo.settings.SettingsActivity", intent.component!!.className)
        assertEquals("com.dorsazo.litePlayer.shafa", intent.getStringExtra("applicationId"))
    }
}
