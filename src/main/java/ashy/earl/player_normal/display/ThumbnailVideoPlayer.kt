/*
 * Plays one video or stream in a container, optionally showing a thumbnail until playback is
 * prepared. Construction builds the thumbnail, registers the play listener, and picks a start path
 * from the codec check and the stream flag. show() either attaches the player view or starts a
 * preloaded source. Ready, error and completion events go to the PlaybackListener; an "rtspError"
 * message is also shown through HkCameraClient. release() runs once and cancels any posted ready
 * report.
 */
package ashy.earl.player_normal.display

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import ashy.earl.app.App
import ashy.earl.task.NullaryTask
import ashy.earl.cache.model.CacheEntry
import ashy.earl.player.PlayError
import ashy.earl.player2.Player
import ashy.earl.player2.PlayerView
import ashy.earl.player_normal.Resources2
import ashy.earl.player_normal.model.PlayerConfig
import ashy.earl.device.camera.HkCameraClient
import com.dorsazo.bindscreen.config.RotationConfig
import com.dorsazo.litePlayer.ui.RotatableLayout as RotatingLayout
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.utils.L
import com.dorsazo.player.compat.CompatibleManager
import com.dorsazo.player.playback.ScreenManager

internal class ThumbnailVideoPlayer (
    container: FrameLayout,
    webVideo: PlayerConfig.VideoTemplateConfig,
    cache: CacheEntry?,
    thumbnailCache: CacheEntry?,
    listener: BaseVideoPlayer.PlaybackListener
) : BaseVideoPlayer(container, webVideo, cache, listener) {

    private var released = false

    /**
     * Recorded by seek() and used only in onPrepared2, where any value above zero is passed to
     * seekTo. For example, seek(30) before preparation yields seekTo(30).
     */
    private var position: Long = 0

    private val playerView = PlayerView(mContainer.context)

    /**
     * Fixed at construction; the same codec check also decides whether a thumbnail is shown and
     * animated.
     */
    private val useDirectPlayback = !CompatibleManager.hasMultipleCodecs()

    private val thumbnail = ImageView(container.context).also {
        // With multiple codecs the ImageView is created but never configured, loaded or added, and
        // onPrepared2 skips its fade to match this early return.
        if (CompatibleManager.hasMultipleCodecs()) {
            return@also
        }
        it.scaleType = ImageView.ScaleType.FIT_XY
        it.maxHeight = webVideo.height
        it.maxWidth = webVideo.width
        // A cached thumbnail file takes priority over the remote thumbnailUrl.
        if (null == thumbnailCache) {
            ImageLoader.getInstance().displayImage(
                webVideo.thumbnailUrl, it
            )
        } else {
            ImageLoader.getInstance().displayImage(
                "file://" + thumbnailCache.path, it
            )
        }
        val screenInfo = ScreenManager.getInstance().screenInfo
        if (!RotationConfig.supportPhysicalRotation && (screenInfo.screenOrientation == 2 || screenInfo.screenOrientation == 4)) {
            L.d("rotate for video thumb")
            val rotatingLayout = RotatingLayout(container.context)
            rotatingLayout.addView(it)
            it.alpha = 0.99f
            rotatingLayout.setEnableRotate(true)
            container.addView(
                rotatingLayout,
                0,
                    FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)
            )
        } else {
            L.d("no rotate for video thumb")
            container.addView(
                it,
                0,
                    FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)
            )
        }
    }

    init {
        playerView.setOnPlayListener(object: Player.PlayListener {

            override fun onPrepared2(player: Player?) {
                if (position > 0) {
                    player?.seekTo(position.toInt())
                }
                if (!CompatibleManager.hasMultipleCodecs()) {
                    // Waits 200 ms, fades to 0.3 alpha over 300 ms, then removes the thumbnail
                    // from the container, roughly 500 ms after preparation.
                    thumbnail.animate()
                        .setStartDelay(200)
                        .alpha(0.3f)
                        .setDuration(300)
                        .withEndAction(::hide)
                        .start()
                }

                listener.onReady()
            }

            private fun hide() {
                mContainer.removeView(thumbnail)
            }

            override fun onPlayEnd(player: Player?) {
                listener.onComplete()
            }

            override fun onError2(player: Player?, error: java.lang.Exception?) {
                val message = error!!.message.toString()
                // Only the exact message "rtspError" from a non-null player adds the on-screen
                // message. The PlayError below is reported in every case.
                if (player != null && message.isNotEmpty() && message == "rtspError") {
                    HkCameraClient.getInstance().showError(App.context.getString(Resources2.StringRes.rtsp_error))
                }
                // 32: video play error
                val playError = PlayError.ofType(32)
                    .setMessage(message)
                    .setPayload(error)
                    .build()
                listener.onError(playError)
            }
        })

        if (webVideo.isStream) {
            playerView.enableIjkPlayer()
        }

        // The cached file wins; videoUrl is used only without a cache entry. A null or empty
        // result reports error 31 and nothing is played.
        val url = if (cache == null) webVideo.videoUrl else cache.path
        if (url.isNullOrEmpty()) {
            // 31: empty video url
            listener.onError(PlayError.ofType(31).build())
        } else if (useDirectPlayback) {
            this.playerView.play(url, false)
            // Posted so that onReady arrives after the constructor returns.
            App.mainLoop.post(NullaryTask(::postPrepared))
        } else {
            container.addView(
                this.playerView,
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)
            )
            // Without direct playback, streams still start at once with a posted ready report.
            // Files only preload and wait for show() to call start().
            when {
                webVideo.isStream -> {
                    this.playerView.play(url, false)
                    App.mainLoop.post(NullaryTask(::postPrepared))
                }
                else -> {
                    this.playerView.preloadSource(url, false)
                }
            }
        }
    }

    override val player: Player?
        get() = playerView.player

    override fun seek(sec: Long): Boolean {
        position = sec
        return true
    }

    /**
     * Only turns looping off on the current player; the result is the base class's false.
     */
    override fun stop(): Boolean {
        playerView.player?.setLooping(false)
        return super.stop()
    }

    private fun postPrepared() {
        // Once release() has set released, a still-pending posted task reports nothing.
        if (released) {
            return
        }
        mListener.onReady()
    }

    override fun show() {
        if (useDirectPlayback) {
            // Added without an index, so the player view sits above the thumbnail inserted at
            // index 0.
            mContainer.addView(
                this.playerView,
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)
            )
        } else {
            this.playerView.start()
        }
    }

    /**
     * Later calls return early, so the player view is released once.
     */
    override fun release() {
        if (released) {
            return
        }
        released = true
        this.playerView.release()
    }
}
