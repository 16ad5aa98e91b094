package ashy.earl.player_normal.display

import android.view.Gravity
import android.widget.FrameLayout
import com.mstar.android.tv.TvCommonManager
import ashy.earl.cache.model.CacheEntry
import ashy.earl.player_normal.config.PlayerConfig

/**
 * Shows a TV input source full-screen. It reports ready at once and always counts as finished.
 */
class TvInputPlayer(container: FrameLayout, webVideo: PlayerConfig.VideoTemplateConfig,
                    cache: CacheEntry?, listener: PlayerBase.PlaybackListener) : PlayerBase(container, webVideo, cache, listener) {
    private val view: TvVideoView
    private var paused = false

    init {
        view = TvVideoView(container.context)
        listener.onReady()
    }

    override fun show() {
        container.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        view.setAttached(false)
        // The input source switches only after the view is in the container.
        TvCommonManager.getInstance().setInputSource(23)
    }

    override val isFinished: Boolean
        get() = true

    override fun release() {
        // The view is detached at most once.
        if (paused) {
            return
        }
        paused = true
        view.detach()
    }
}
