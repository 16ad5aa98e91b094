/*
 * Shows a TV input through a TvVideoView and switches the TV's input source with TvCommonManager
 * when shown. It reports ready from the constructor, adds the view full size on show(), and
 * detaches it once on release().
 */
package ashy.earl.player_normal.display

import android.view.Gravity
import android.widget.FrameLayout
import com.mstar.android.tv.TvCommonManager
import ashy.earl.cache.model.CacheEntry
import ashy.earl.player_normal.model.PlayerConfig
import ashy.earl.player_normal.display.BaseVideoPlayer as PlayerBase

internal class TvInputPlayer(container: FrameLayout, webVideo: PlayerConfig.VideoTemplateConfig,
                    cache: CacheEntry?, listener: PlayerBase.PlaybackListener) : PlayerBase(container, webVideo, cache, listener) {
    private val view: TvVideoView
    private var released = false

    init {
        view = TvVideoView(container.context)
        listener.onReady()
    }

    override fun show() {
        mContainer.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        view.setAttached(false)
        // The input source is switched only after the view has been added and marked as not
        // attached.
        TvCommonManager.getInstance().setInputSource(23)
    }

    override fun isFinished() = true

    override fun release() {
        if (released) {
            return
        }
        // released makes repeated release() calls detach the view only once.
        released = true
        view.detach()
    }
}
