/*
 * Plays one video in a container behind a thumbnail image, then fades the thumbnail out once
 * playback is prepared. Construction loads the thumbnail, registers the play listener, and then
 * either plays directly or preloads, chosen once by whether the device has multiple codecs. show()
 * then either attaches the player view or starts the preloaded source. Readiness, completion and
 * errors go to the PlaybackListener. release() is guarded so it runs once and silences any posted
 * ready report.
 */
package ashy.earl.player_normal.display

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import ashy.earl.app.App
import ashy.earl.task.NullaryTask
import ashy.earl.cache.model.CacheEntry
import ashy.earl.player.PlayError
import ashy.earl.player2.Player
import ashy.earl.player2.PlayerView as SimplePlayerView
import ashy.earl.player_normal.model.PlayerConfig
import com.dorsazo.bindscreen.config.RotationConfig
import com.dorsazo.litePlayer.ui.RotatableLayout as RotatingLayout
import com.nostra13.universalimageloader.core.ImageLoader
import com.dorsazo.player.compat.CompatibleManager
import com.dorsazo.player.playback.ScreenManager

internal class FallbackVideoPlayer(
    container: FrameLayout,
    webVideo: PlayerConfig.VideoTemplateConfig,
    cache: CacheEntry?,
    thumbnailCache: CacheEntry?,
    listener: BaseVideoPlayer.PlaybackListener) : BaseVideoPlayer(container, webVideo, cache, listener) {

    private var released = false

    /**
     * Start position recorded by seek() and applied only when the player reports preparation, so a
     * later seek just changes this value. Example: seek(15) before preparation leads to
     * seekTo(15); zero means no seek.
     */
    private var position: Long = 0

    private val playerView = SimplePlayerView(container.context)

    /**
     * Fixed at construction. True plays at once and adds the view in show(); false adds the view
     * now, preloads, and starts in show().
     */
    private val useDirectPlayback = !CompatibleManager.hasMultipleCodecs()

    /**
     * Initialised before the init block, so the thumbnail is the first view inserted at index 0.
     * Views appended later cover it, while show() inserts the player view at index 0, beneath it.
     */
    private val thumbnail = ImageView(container.context).also {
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
            val rotatingLayout = RotatingLayout(container.context)
            rotatingLayout.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            it.alpha = 0.99f
            rotatingLayout.setEnableRotate(true)

            container.addView(
                rotatingLayout,
                0,
                    FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)
            )
        } else {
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
                // Waits 200 ms, fades to 0.3 alpha over 300 ms, then removes the thumbnail from
                // its parent, so it is gone about 500 ms after preparation.
                thumbnail.animate()
                    .setStartDelay(200)
                    .alpha(0.3f)
                    .setDuration(300)
                    .withEndAction(::hide)
                    .start()

                listener.onReady()
            }

            private fun hide() {
                (this@FallbackVideoPlayer.thumbnail.parent as ViewGroup?)?.removeView(this@FallbackVideoPlayer.thumbnail)
            }

            override fun onPlayEnd(player: Player?) {
                listener.onComplete()
            }

            override fun onError2(player: Player?, error: java.lang.Exception?) {
                // A null error gives the string "null" here, because toString() is called on a
                // nullable value.
                val message = error?.message.toString()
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

        // A cache entry's path replaces videoUrl whenever a cache entry exists. A null or empty
        // result reports an error and skips both playback and the overlay.
        val url = if (cache == null) webVideo.videoUrl else cache.path
        if (url.isNullOrEmpty()) {
            // 31: empty video url
            listener.onError(PlayError.ofType(31).build())
        } else {
            if (useDirectPlayback) {
                this.playerView.play(url, false)
                // Posted rather than called directly, so onReady reaches the listener after the
                // constructor has returned. postPrepared drops it if release() has run by then.
                App.mainLoop.post(NullaryTask(::postPrepared))
            } else {
                container.addView(
                    this.playerView,
                    FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)
                )
                this.playerView.preloadSource(url, false)
            }

            if (CompatibleManager.isSpecialTvModel()) {
                // nearly transparent red overlay on top of the player
                val touchEventsProxy = View(container.context).also {
                    it.setBackgroundColor(Color.RED)
                    it.alpha = 0.01f
                }
                // Added last without an index, so it stays above the thumbnail and the player
                // view, including a view that show() later inserts at index 0.
                container.addView(touchEventsProxy)
            }
        }
    }

    override val player: Player?
        get() = playerView.player

    override fun seek(sec: Long): Boolean {
        position = sec
        return true
    }

    private fun postPrepared() {
        if (released) {
            return
        }
        mListener.onReady()
    }

    override fun show() {
        if (useDirectPlayback) {
            mContainer.addView(
                this.playerView,
                0,
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)
            )
        } else {
            this.playerView.start()
        }
    }

    /**
     * Returns early after the first call, so the player view is released once.
     */
    override fun release() {
        if (released) {
            return
        }
        released = true
        this.playerView.release()
    }
}
