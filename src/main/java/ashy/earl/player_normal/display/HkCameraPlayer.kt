/*
 * Shows a live camera preview through HkCameraClient's CameraPreview, inside a layout that can
 * rotate it. Construction parses streamHost and the credentials, opens the preview, adds it to the
 * container and starts a 20-second timeout. A failed parse is reported right away as an error of
 * type 2. show() starts the preview. The "got-preview" stage cancels the timeout and reports
 * ready, while a preview error or the timeout replaces the preview with an error text and reports
 * type 20. The pending timeout task is shared state that every exit path cancels and clears.
 */
package ashy.earl.player_normal.display

import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import ashy.earl.app.App
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.task.ScheduledTask
import ashy.earl.cache.model.CacheEntry
import ashy.earl.device.camera.HkCameraClient
import ashy.earl.device.camera.HkCameraClient.CameraPreview
import ashy.earl.device.camera.HkCameraClient.CameraPreview.CameraPreviewListener
import ashy.earl.player.PlayError
import ashy.earl.player_normal.Resources2
import ashy.earl.player_normal.model.PlayerConfig
import ashy.earl.player_normal.display.BaseVideoPlayer as PlayerBase
import com.dorsazo.litePlayer.ui.RotatableLayout as RotatingLayout
import com.dorsazo.bindscreen.config.RotationConfig
import com.dorsazo.player.playback.ScreenManager

internal class HkCameraPlayer(
    container: FrameLayout, webVideo: PlayerConfig.VideoTemplateConfig,
    cache: CacheEntry?, listener: PlayerBase.PlaybackListener
) : PlayerBase(container, webVideo, cache, listener) {
    private var rotatingLayout: RotatingLayout? = null
    private var statusView: TextView? = null
    private var preview: CameraPreview = CameraPreview(container.context)
    /**
     * stopped guards release() so that preview.stop() runs at most once.
     */
    private var stopped = false
    /**
     * Pending prepare timeout. It is null once it has fired or been cancelled.
     */
    private var timeoutTask: ScheduledTask? = null

    init {
        val errorMsg = if (!setUpPreview(webVideo)) {
            "hk-camera param error"
        } else {
            null
        }
        if (errorMsg != null) {
            listener.onError(PlayError.ofType(2).setMessage(errorMsg).setPayload(webVideo).build())
        }
    }

    /**
     * Returns false without opening anything when a field is missing or streamHost has no colon.
     * Otherwise it opens the preview, builds the views, schedules the timeout and returns true.
     */
    private fun setUpPreview(webVideo: PlayerConfig.VideoTemplateConfig): Boolean {
        if (webVideo.streamHost.isNullOrEmpty() || webVideo.user.isNullOrEmpty()
            || webVideo.password.isNullOrEmpty()
        ) {
            return false
        }
        // streamHost must hold a colon. With host text "cam", "cam:8001/554" gives port 8001 and
        // rtspPort 554, and "cam:8001" gives rtspPort 0.
        if (webVideo.streamHost.indexOf(':') == -1) {
            return false
        }
        preview.alpha = 0.99F
        val colonPos = webVideo.streamHost.indexOf(':')
        val slashPos = webVideo.streamHost.lastIndexOf('/')
        val port: Int
        val rtspPort: Int
        val host: String
        // A colon at index 0 falls to the else branch: the whole text becomes the host with port
        // 8000, so ":9" gives host ":9".
        if (colonPos > 0) {
            host = webVideo.streamHost.substring(0, colonPos)
            if (slashPos > 0) {
                // Non-numeric parts become 0 through toIntOrZero, so "cam:x/554" gives port 0 and
                // rtspPort 554.
                port = toIntOrZero(webVideo.streamHost.substring(colonPos + 1, slashPos))
                rtspPort = toIntOrZero(webVideo.streamHost.substring(slashPos + 1))
            } else {
                port = toIntOrZero(webVideo.streamHost.substring(colonPos + 1))
                rtspPort = 0
            }
        } else {
            host = webVideo.streamHost
            port = 8000
            rtspPort = 0
        }
        preview.open(host, port, rtspPort, webVideo.user, webVideo.password, object : CameraPreviewListener {
            override fun onPreviewError(preview: CameraPreview, stage: String, errorCode: Int, errorMessage: String?) {
                showError(preview, stage, errorCode, errorMessage)
            }

            override fun onPreviewStage(preview: CameraPreview, stage: String) {
                // Only the "got-preview" stage has an effect. Other stages are ignored.
                if ("got-preview" == stage) {
                    timeoutTask?.let { timeoutTask ->
                        timeoutTask.cancel()
                        this@HkCameraPlayer.timeoutTask = null
                    }
                    mListener.onReady()
                }
            }
        })
        rotatingLayout = RotatingLayout(mContainer.context)
        mContainer.addView(rotatingLayout)
        // Rotation is applied only when the device does not turn the display itself. Orientations
        // 2 and 4 (portrait) turn the preview 270 degrees.
        if (!RotationConfig.supportPhysicalRotation) {
            val rotation = ScreenManager.getInstance().screenInfo.screenOrientation
            val rotateDegrees = when (rotation) {
                2, 4 -> 270
                else -> 0
            }
            rotatingLayout!!.setRotate(rotateDegrees)
        }
        rotatingLayout!!.addView(
            preview,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        // If no preview arrives within 20000 ms, the task reports an error through
        // didPrepareTimeout.
        timeoutTask = KotlinClosure0 {
            didPrepareTimeout()
        }
        App.mainLoop.postTaskDelayed(timeoutTask!!, 20000L)
        return true
    }

    companion object NumberParser {
        /**
         * Returns 0 for null or for any text that Int parsing rejects, such as letters or a value
         * beyond the Int range.
         */
        private fun toIntOrZero(value: String?): Int {
            if (value == null) {
                return 0
            }
            try {
                return value.toInt()
            } catch (ex: NumberFormatException) {
                return 0
            }
        }
    }

    private fun didPrepareTimeout() {
        showError(
            preview, HkCameraClient.stateToString(
                HkCameraClient.STATE_INITING
            ), 0, "prepare time out"
        )
    }

    /**
     * The timeout is cancelled first so that it cannot fire after this error has been shown.
     */
    private fun showError(
        preview: CameraPreview,
        stage: String,
        errorCode: Int,
        errorMessage: String?
    ) {
        timeoutTask?.let { timeoutTask ->
            timeoutTask.cancel()
            this@HkCameraPlayer.timeoutTask = null
        }
        // The error text replaces the preview only on the first error. Later errors reach the
        // listener without touching the views.
        if (statusView == null) {
            val textView = TextView(App.context)
            textView.textSize = 30.0f
            textView.setTextColor(-0x109400)
            textView.gravity = Gravity.CENTER
            textView.setText(Resources2.StringRes.hk_camera_error2)
            statusView = textView
            // Without a layout to show the message in, no error is reported
            val layout = rotatingLayout ?: return
            layout.removeAllViews()
            layout.setBackgroundColor(Color.TRANSPARENT)
            layout.addView(
                statusView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
        // Reported as type 20 with the given message, or with an empty message when none was
        // given.
        mListener.onError(PlayError(20, errorMessage ?: "", null, 0))
    }

    override fun show() {
        preview.start()
    }

    /**
     * The timeout is cancelled even when the preview was already stopped, so no timeout error
     * fires after release.
     */
    override fun release() {
        timeoutTask?.let { timeoutTask ->
            timeoutTask.cancel()
            this@HkCameraPlayer.timeoutTask = null
        }
        if (stopped) {
            return
        }
        stopped = true
        preview.stop()
    }

    /**
     * Always reports ready, whether or not the preview has arrived.
     */
    override fun isReady() = true
}
