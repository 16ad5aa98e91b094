/*
 * Plays a template video in a container through a CachedVideoView and reports ready, completion
 * and errors to the PlaybackListener. A view is built only when the device model contains "3288";
 * otherwise ready is reported at once and player stays null. When CompatibleManager reports no
 * multiple codecs, the view opens the cached file, ready is posted to the main loop, and show()
 * attaches it. Otherwise the view is attached immediately and starts playing, and show() calls
 * play(). A null or empty cache path reports an error instead.
 */
package ashy.earl.player_normal.display

import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.widget.FrameLayout
import ashy.earl.cache.model.CacheEntry
import ashy.earl.app.App
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.player.PlayError
import ashy.earl.player2.Player
import ashy.earl.player_normal.render.CachedVideoView
import ashy.earl.player_normal.model.PlayerConfig.VideoTemplateConfig
import com.dorsazo.player.compat.CompatibleManager

internal class WebVideoPlayer constructor(
    container: FrameLayout,
    webVideo: VideoTemplateConfig,
    cache: CacheEntry?,
    videoCache: CacheEntry?,
    listener: BaseVideoPlayer.PlaybackListener
) :
    BaseVideoPlayer(
        mContainer = container,
        mWebVideo = webVideo,
        cache = cache,
        mListener = listener
    ) {

    /**
     * Matches any model string that contains "3288".
     */
    private val isRk3288Device = Build.MODEL.contains(/* other = */ "3288")
    private val attachOnPrepare: Boolean
    private var webPlayer: CachedVideoView? = null

    init {
        val hasMultipleCodecs = CompatibleManager.hasMultipleCodecs()
        // True when multiple codecs are not reported; decides in init and show() whether the view
        // is attached early or late.
        attachOnPrepare = !hasMultipleCodecs
        if (!isRk3288Device) {
            // No view is created on other devices; report ready right away.
            container.setBackgroundColor(Color.TRANSPARENT)
            listener.onReady()
        } else {
            val webPlayer = CachedVideoView(container.context)
            this@WebVideoPlayer.webPlayer = webPlayer
            // highQuality is true only for landscape sizes: 1920x1080 gives true, 1080x1920 gives
            // false.
            webPlayer.openSource(webVideo.videoUrl, webVideo.width > webVideo.height)
            webPlayer.setOnPlayListener(object : Player.PlayListener {
                override fun onPrepared2(player: Player?) {
                    listener.onReady()
                }

                override fun onPlayEnd(player: Player?) {
                    listener.onComplete()
                }

                override fun onError2(player: Player?, error: Exception?) {
                    // error is asserted non-null; a null message becomes the text "null", and the
                    // exception goes along as payload.
                    val message = error!!.message.toString()
                    listener.onError(
                        PlayError.ofType(32).setMessage(message)
                            .setPayload(error).build()
                    )
                }
            })
            // Without a usable cache path nothing is attached or played, only the error is
            // reported.
            if (cache == null || cache.path.isEmpty()) {
                listener.onError(
                    PlayError.ofType(31)
                        .build()
                )
            } else {
                if (attachOnPrepare) {
                    // The view is attached later in show(); report ready from the task queue.
                    webPlayer.openSource(cache.path, false)
                    App.mainLoop.postTask(KotlinClosure0 {
                        this.postPrepared()
                    })
                } else {
                    container.addView(
                        webPlayer,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER
                        )
                    )
                    container.setBackgroundColor(Color.TRANSPARENT)
                    webPlayer.openAndPlay(cache.path, false)
                }
            }
        }
    }

    override val player: Player?
        get() {
            // Null on devices without a view and after release.
            return webPlayer?.player
        }

    override fun stop(): Boolean {
        // Turns looping off before the base stop runs.
        webPlayer?.player?.setLooping(false)
        return super.stop()
    }

    override fun seek(position: Long): Boolean {
        return true
    }

    private fun postPrepared() {
        // The posted task may run after release cleared webPlayer; ready is then not reported.
        if (webPlayer == null) return
        mListener.onReady()
    }

    override fun show() {
        // No-op when no view was built or after release.
        val webPlayer = this.webPlayer ?: return
        if (attachOnPrepare) {
            mContainer.addView(
                webPlayer, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
            )
        } else {
            webPlayer.play()
        }
    }

    override fun release() {
        // A second call finds null and returns, so release runs at most once per view.
        val webPlayer = this.webPlayer ?: return
        webPlayer.release()
        this.webPlayer = null
    }

}
