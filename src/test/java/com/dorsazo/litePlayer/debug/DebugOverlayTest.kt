/*
 * Drives PlayActivity.dispatchKeyEvent with DOWN/UP pairs and moves Robolectric's main looper
 * clock by hand to test key sequences against their time window. The first test checks that a
 * sequence split by a gap longer than two seconds starts nothing, while a tight one starts the
 * settings activity with an applicationId extra. The second test checks that the network panel's
 * views appear and a polling task is queued, and that the same keys later remove the views and
 * leave nothing scheduled.
 */
package com.dorsazo.litePlayer.debug

import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import ashy.earl.app.App
import com.dorsazo.litePlayer.PlayActivity
import com.dorsazo.litePlayer.shafa.R
import com.dorsazo.player.playback.ScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Remote keys on the play screen reach DebugOverlay through KeyDispatcher: DOWN ENTER UP opens the settings, LEFT
 * LEFT RIGHT shows and hides the network panel.
 */
@RunWith(RobolectricTestRunner::class)
class DebugOverlayTest {
    /**
     * A new activity is built for each test, and it is only created, not resumed.
     */
    private lateinit var activity: PlayActivity

    @Before
    fun openPlayScreen() {
        App.init(RuntimeEnvironment.getApplication())
        // The overlay and KeyDispatcher live on across the tests of this class: one key listener for all.
        if (!started) DebugOverlay.getInstance().start()
        started = true
        activity = Robolectric.buildActivity(PlayActivity::class.java).create().get()
    }

    /**
     * Sends each key as a DOWN then an UP, in order, with no clock advance between keys, so one
     * call makes one tight sequence.
     */
    private fun press(vararg keys: Int) = keys.forEach {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }

    @Test
    fun downEnterUpOpensTheSettingsOnlyWithKeysWithinTwoSeconds() {
        val app = RuntimeEnvironment.getApplication()
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // 2100 ms is past the two-second window, so the DOWN goes stale and ENTER UP alone must
        // not open anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        press(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_UP)
        assertNull(shadowOf(app).nextStartedActivity)

        // A second gap past the window keeps the half sequence above from joining the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_UP)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.dorsazo.settings.SettingsActivity", intent.component!!.className)
        assertEquals("com.dorsazo.litePlayer.shafa", intent.getStringExtra("applicationId"))
    }

    @Test
    fun leftLeftRightShowsTheNetworkPanelThatPollsUntilTheSameKeysHideIt() {
        ScreenManager.getInstance() // names the API's traffic tags, as on the player's start
        val looper = shadowOf(Looper.getMainLooper())
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)
        // 100 ms lets the panel's posted work run before its views are read.
        looper.idleFor(Duration.ofMillis(100))
        assertEquals("Schedule Server: disabled", activity.findViewById<TextView>(R.id.status)!!.text.toString())
        val rows = activity.findViewById<ViewGroup>(R.id.list)!!
        val names = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.name)!!.text.toString() }
        assertEquals(listOf("API", "IM", "Linkmove", "Cache-Netowrk", "Cache-Server", "Cache-Local", "Other"), names)
        // A task still queued on the main looper shows that the panel keeps polling.
        assertTrue(looper.nextScheduledTaskTime > Duration.ZERO)

        // Lets the panel poll for 2.1 s before the same three keys are pressed again.
        looper.idleFor(Duration.ofMillis(2100))
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertNull(activity.findViewById(R.id.status))
        looper.idleFor(Duration.ofMillis(1100))
        // Duration.ZERO means nothing is left on the looper, so the polling stopped together with
        // the panel.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    companion object {
        private var started = false
    }
}
