package com.dorsazo.litePlayer.core

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.dorsazo.litePlayer.PlayActivity
import com.dorsazo.screen.ScreenClient
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.im.ImManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * The marquee an operator sets for the bound screen on the backend (pushed over IM) reaches
 * SubtitleManager through the server process's screen info, and PlayActivity scrolls it over the
 * content; cleared, it goes. JDK TLS: see ImManagerProcessTest.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SubtitleManagerProcessTest : ServerProcess() {
    @Test
    fun playActivityScrollsTheMarqueeSetOnTheBackendUntilCleared() {
        // startServerAndPlayer ends with the JVM named as the player process, so the
        // SubtitleManager init and the activity below run on the player side.
        startServerAndPlayer()
        SubtitleManager.instance.init(app)
        val marquee = Robolectric.buildActivity(PlayActivity::class.java).setup().get().subtitleView
        // The screen id comes from the server's screen info, and the marquee arrives over IM, so
        // both must be ready before any admin call.
        until("the screen info, IM online") { ScreenClient.instance.getScreenInfo() != null && ImManager.getInstance().getState() == 5 }

        val id = ScreenClient.instance.getScreenInfo()!!.id
        admin("/admin/screen_bind", "screen_id=$id&user_id=10001")
        // The form's values map to the assertions below: font_size=40 gives a 40f text size and
        // direction=up gives Gravity.TOP.
        admin("/admin/marquee", "screen_id=$id&content=Welcome+all&direction=up&font_size=40&speed=fast")
        until("the marquee") { marquee.visibility == View.VISIBLE }
        assertEquals("Welcome all", marquee.text.toString())
        assertEquals(40f, marquee.textSize)
        assertEquals(Gravity.TOP, (marquee.layoutParams as FrameLayout.LayoutParams).gravity)
        // This snapshot is the baseline: the marquee counts as scrolling once translationX falls
        // below it.
        val x = marquee.translationX
        until("the marquee scrolling") { marquee.translationX < x }

        // An empty content clears the marquee.
        admin("/admin/marquee", "screen_id=$id&content=")
        until("the marquee gone") { marquee.visibility == View.GONE }
        assertTrue(SubtitleManager.instance.margin == 4)
    }
}
