package com.dorsazo.litePlayer

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import ashy.earl.retry.Logger
import ashy.earl.player.ItemPlayer
import ashy.earl.player.PlaylistCommand
import ashy.earl.player.TransitionController
import com.dorsazo.litePlayer.app.KeepRunningClient
import com.dorsazo.litePlayer.core.PlayerCore
import com.dorsazo.litePlayer.core.SubtitleManager
import com.dorsazo.litePlayer.debug.DebugOverlay
import com.dorsazo.litePlayer.scheduler.FallbackScheduler
import com.dorsazo.litePlayer.scheduler.FirstPrepareScheduler
import com.dorsazo.litePlayer.scheduler.PauseScheduler
import com.dorsazo.litePlayer.ui.RotatableLayout
import com.dorsazo.player.core.playback.KeyDispatcher
import com.dorsazo.sync.SyncSwitchManager

/**
 * The launcher screen: plays full screen while it is in front. The player's schedulers, first to
 * last in priority: the server's stop command (the default item), the default item shown at
 * start, the item the screen's sync group switches to (SyncSwitchManager), the schedule's sections
 * (PlayerCore), and the default item when nothing else plays. The marquee (SubtitleManager)
 * scrolls over the content.
 */
class PlayActivity : Activity() {
    lateinit var player: ItemPlayer
        private set

    /** The marquee's layer over the content, turned a quarter left for margins 2 and 3 (a vertical screen). */
    private lateinit var subtitleLayer: RotatableLayout
    private lateinit var subtitleBand: FrameLayout
    lateinit var subtitleView: TextView
        private set
    private var subtitleSpeed = 0
    /**
     * Moves the marquee subtitleSpeed pixels left each frame (FRAME_MS); once it has left the band,
     * it comes in again from the right.
     */
    private val subtitleScroll = object : Runnable {
        override fun run() {
            val x = subtitleView.translationX - subtitleSpeed
            subtitleView.translationX = if (x < -subtitleView.width) subtitleBand.width.toFloat() else x
            subtitleView.postDelayed(this, FRAME_MS)
        }
    }
    private val subtitleListener = object : SubtitleManager.Listener {
        override fun onSubtitleShown(text: String, fontSize: Int, margin: Int, speed: Int) =
            showSubtitle(text, fontSize, margin, speed)

        override fun onSubtitleHidden() = hideSubtitle()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        subtitleView = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(0x99000000.toInt())
            maxLines = 1
            visibility = View.GONE
        }
        subtitleBand = FrameLayout(this).apply { addView(subtitleView) }
        subtitleLayer = RotatableLayout(this).apply { addView(subtitleBand) }
        setContentView(FrameLayout(this).apply {
            addView(container)
            addView(subtitleLayer)
        })
        val sync = SyncSwitchManager.getInstance()
        player = ItemPlayer("PlayActivity", container, PauseScheduler(), FirstPrepareScheduler(),
            sync.syncTimer, PlayerCore.getInstance().playScheduler, FallbackScheduler())
        player.switcher = TransitionController()
        sync.addPlayer(player)
        sync.addSchedulers(PlayerCore.getInstance().playScheduler)
        PlaylistCommand.getInstance().setPlayers(player)
        DebugOverlay.getInstance().setContainer(container)
        // The daemon restarts the player while this activity is up.
        KeepRunningClient.getInstance().setKeepRun(true, this)
        val subtitles = SubtitleManager.instance
        subtitles.addListener(subtitleListener)
        // A subtitle already on show (margin 4 is none) shows at once.
        if (subtitles.margin != 4) showSubtitle(subtitles.text, subtitles.fontSize, subtitles.margin, subtitles.speed)
    }

    /**
     * Shows text in one line at the top (margin 0 or 3) or the bottom (1 or 2) of the content, in
     * fontSize pixels, scrolling right to left speed pixels a frame.
     */
    private fun showSubtitle(text: String, fontSize: Int, margin: Int, speed: Int) {
        Logger.d(TAG, "subtitle shown: $text, fontSize: $fontSize, margin: $margin, speed: $speed")
        subtitleView.removeCallbacks(subtitleScroll)
        subtitleLayer.setEnableRotate(margin == 2 || margin == 3)
        subtitleView.text = text
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.toFloat())
        val textWidth = subtitleView.paint.measureText(text).toInt() + subtitleView.paddingLeft + subtitleView.paddingRight
        subtitleView.layoutParams = FrameLayout.LayoutParams(textWidth, FrameLayout.LayoutParams.WRAP_CONTENT,
            if (margin == 0 || margin == 3) Gravity.TOP else Gravity.BOTTOM)
        subtitleView.visibility = View.VISIBLE
        subtitleView.translationX = subtitleBand.width.toFloat()
        subtitleSpeed = speed
        subtitleView.postDelayed(subtitleScroll, FRAME_MS)
    }

    private fun hideSubtitle() {
        Logger.d(TAG, "subtitle hidden")
        subtitleView.removeCallbacks(subtitleScroll)
        subtitleView.visibility = View.GONE
    }

    override fun onDestroy() {
        SubtitleManager.instance.removeListener(subtitleListener)
        subtitleView.removeCallbacks(subtitleScroll)
        if (isFinishing) KeepRunningClient.getInstance().setKeepRun(false, this)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        player.start()
    }

    override fun onStop() {
        player.stop()
        super.onStop()
    }

    /** Keys go to KeyDispatcher's listeners (DebugOverlay's shortcuts) first. */
    override fun dispatchKeyEvent(event: KeyEvent) =
        KeyDispatcher.getInstance().dispatchKeyEvent(event) || super.dispatchKeyEvent(event)

    private companion object {
        const val TAG = "PlayActivity"
        const val FRAME_MS = 16L
    }
}
