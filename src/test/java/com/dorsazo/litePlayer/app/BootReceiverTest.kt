/*
 * Sends BOOT_COMPLETED twice, first with auto boot off and then with it on. Only the second
 * broadcast may start PlayActivity.
 */
package com.dorsazo.litePlayer.app

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.dorsazo.litePlayer.PlayActivity
import com.dorsazo.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    @Test
    fun bootCompletedStartsThePlayerOnlyWithAutoBootOn() {
        val app = RuntimeEnvironment.getApplication()
        val settings = SettingsStore.getInstance(app)
        settings.setAutoBoot(false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The receiver runs on the main looper, so idling it lets the broadcast be delivered
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)

        settings.setAutoBoot(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, PlayActivity::class.java), started.component)
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, which a start from a receiver's
        // context needs.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
    }
}
