/*
 * Overlays playback controls on a Player and drives them from remote-style key input: while
 * attached, every key event from the shared dispatcher goes to handleKey. Center/Enter toggles
 * between pausing with a dim overlay and resuming with that overlay fading out, and the paused
 * flag records which state is shown. Left and right seek by ten seconds only while playing. Each
 * seek shows a progress strip with a time label, and a delayed task fades the strip out three
 * seconds after the latest seek. Bar and label values are whole seconds, from the player's
 * position divided by 1000.
 */
package ashy.earl.player_normal.display

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import ashy.earl.player2.Player
import ashy.earl.player_normal.R
import com.dorsazo.player.core.playback.KeyDispatcher as InputDispatcher
import java.util.Locale

internal class PlayerControls constructor(private val mItem: Player, context: Context) :
    FrameLayout(context) {

    private val progressBar: ProgressBar
    private val timeText: TextView
    /**
     * dimView is the pause overlay; progressDimView is the backdrop of the seek strip, with its
     * own fade-in, fade-out and timer.
     */
    private val dimView: View
    private val progressDimView: View
    private val actionImage: ImageView
    private val playHint: TextView

    private val keyListener = object : InputDispatcher.Listener {
        override fun onMotionEvent(event: MotionEvent): Boolean {
            return false
        }

        override fun onKeyEvent(event: KeyEvent): Boolean {
            return handleKey(event)
        }

    }

    /**
     * Posted and removed on progressDimView, so removeCallbacks on that view cancels a pending
     * hide; it reaches hideProgress through the companion.
     */
    private val hideTask: Runnable = Runnable { hideProgressTask(this) }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.frame_control, this)
        progressBar = findViewById<ProgressBar>(R.id.progress)!!
        timeText = findViewById<TextView>(R.id.txtProgress)!!
        dimView = findViewById<View>(R.id.viewDim)!!
        progressDimView = findViewById<View>(R.id.viewProgressDim)!!
        actionImage = findViewById<ImageView>(R.id.imgAction)!!
        playHint = findViewById<TextView>(R.id.txtPlayHint)!!
        // Kept for the view's lifetime and removed in onDetachedFromWindow, since the dispatcher
        // is a shared instance that would otherwise keep routing keys here.
        InputDispatcher.getInstance().addListener(keyListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        InputDispatcher.getInstance().removeListener(keyListener)
    }

    private fun showControls() {
        // Pauses and cancels any pending strip hide; the fade-in only starts when the overlay is
        // hidden, so repeated calls don't restart it.
        mItem.pause()
        progressDimView.removeCallbacks(hideTask)
        dimView.animate().cancel()
        if (dimView.visibility != VISIBLE) {
            dimView.visibility = VISIBLE
            dimView.alpha = 0.0f
            dimView.animate().setStartDelay(0).alpha(1.0f)
                .setDuration(300L).start()
        }
        playHint.visibility = VISIBLE
        actionImage.setImageResource(R.drawable.ic_control_pause)
        actionImage.visibility = VISIBLE
        progressDimView.visibility = INVISIBLE
        progressBar.visibility = VISIBLE
        progressBar.max = (mItem.duration / 1000L).toInt()
        progressBar.progress = (mItem.currentPosition / 1000L).toInt()
        timeText.visibility = INVISIBLE
    }

    private fun hideControls() {
        // Resumes and fades the overlay out after 500 ms, leaving the play icon and hint up until
        // then; if showControls cancels this animation, withEndAction does not run and the overlay
        // stays.
        mItem.start()
        progressDimView.removeCallbacks(hideTask)
        if (dimView.visibility == VISIBLE) {
            dimView.alpha = 1.0f
            dimView.animate().alpha(0.0f).setStartDelay(500)
                .setDuration(300L)
                .withEndAction {
                    hideControlsTask(this)
                }.start()
        }
        playHint.visibility = VISIBLE
        actionImage.setImageResource(R.drawable.ic_control_play)
        actionImage.visibility = VISIBLE
        progressDimView.visibility = INVISIBLE
        progressBar.visibility = VISIBLE
        progressBar.max = (mItem.duration / 1000L).toInt()
        progressBar.progress = (mItem.currentPosition / 1000L).toInt()
        timeText.visibility = INVISIBLE
    }

    private fun seekForward() {
        // Clamped to the duration: at 55_000 of a 60_000 clip, 55_000 + 10_000 becomes 60_000.
        seekTo(minOf(mItem.duration, mItem.currentPosition + 10 * 1000).toInt())
    }

    private fun seekBackward() {
        // Clamped at 0: from 4_000, going back gives 0 rather than -6_000.
        seekTo(maxOf(0, mItem.currentPosition - 10 * 1000).toInt())
    }

    private fun seekTo(pos: Int) {
        mItem.seekTo(pos)
        // Cancelling an in-flight fade-out also drops its end action, so the strip stays; if
        // already visible, alpha snaps to 1 instead of fading in again.
        progressDimView.animate().cancel()
        if (progressDimView.visibility != VISIBLE) {
            progressDimView.visibility = VISIBLE
            progressDimView.alpha = 0.0f
            progressDimView.animate().alpha(1.0f).setStartDelay(0)
                .setDuration(300L).start()
        } else {
            progressDimView.alpha = 1.0f
        }
        val duration: Int = (mItem.duration / 1000L).toInt()
        // Read right after seekTo, so the label shows whatever position the player reports at that
        // moment.
        val progress: Int = (mItem.currentPosition / 1000L).toInt()
        progressBar.visibility = VISIBLE
        progressBar.max = duration
        progressBar.progress = progress
        timeText.visibility = VISIBLE
        // Minutes are not wrapped into hours: 125 s gives 02:05, and 3725 s gives 62:05.
        timeText.text =
            String.format(
                Locale.CHINA, "%02d:%02d/%02d:%02d", progress / 60, progress % 60, duration / 60,
                duration % 60
            )
        progressDimView.removeCallbacks(hideTask)
        // Each seek restarts the three-second timer, so the strip hides three seconds after the
        // last seek.
        progressDimView.postDelayed(hideTask, 3000L)
    }

    private fun hideProgress() {
        // Nothing to fade when the strip is already hidden.
        if (progressDimView.visibility != VISIBLE) {
            return
        }
        progressDimView.removeCallbacks(hideTask)
        progressDimView.alpha = 1.0f
        progressDimView.animate().setStartDelay(0).alpha(0.0f)
            .setDuration(300L).withEndAction {
                hideProgressViews(this)
            }.start()
    }

    /**
     * True while the paused overlay is shown; only Center/Enter flips it.
     */
    private var paused = false

    private fun handleKey(event: KeyEvent): Boolean {
        // Handled keys always return true; any other key falls through to FrameLayout's own
        // dispatchKeyEvent.
        return when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Non-down events for these keys are consumed so key-ups do not reach super.
                if (event.action != KeyEvent.ACTION_DOWN) {
                    true
                } else if (paused) {
                    true
                } else {
                    seekBackward()
                    true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (event.action != KeyEvent.ACTION_DOWN) {
                    true
                } else if (paused) {
                    true
                } else {
                    seekForward()
                    true
                }
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (event.action != KeyEvent.ACTION_DOWN) {
                    true
                } else {
                    if (paused) {
                        hideControls()
                    } else {
                        showControls()
                    }
                    // Flipped after the call, so paused picks which action the next press takes.
                    paused = !paused
                    true
                }
            }
            else -> super.dispatchKeyEvent(event)
        }
    }

    /**
     * Helpers reached from the Runnable and animation end actions; each takes the instance
     * explicitly.
     */
    private companion object {
        private fun hideControlsTask(controls: PlayerControls) {
            // Runs only when the overlay fade-out finishes without being cancelled.
            controls.dimView.visibility = INVISIBLE
            controls.progressBar.visibility = INVISIBLE
            controls.playHint.visibility = INVISIBLE
            controls.actionImage.visibility = INVISIBLE
        }

        private fun hideProgressTask(controls: PlayerControls) {
            controls.hideProgress()
        }

        private fun hideProgressViews(controls: PlayerControls) {
            controls.progressBar.visibility = INVISIBLE
            controls.timeText.visibility = INVISIBLE
            controls.progressDimView.visibility = INVISIBLE
        }

    }

}
