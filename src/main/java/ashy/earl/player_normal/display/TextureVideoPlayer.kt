/*
 * Renders video through a TextureView whose surface is handed to SurfaceManager. The view is added
 * at construction. When its texture becomes available, a Surface is wrapped around it and attached
 * with the reported size and a state forwarder. show() and release() pass that surface on and do
 * nothing before it exists.
 */
package ashy.earl.player_normal.display

import android.graphics.SurfaceTexture
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import ashy.earl.cache.model.CacheEntry
import ashy.earl.player_normal.app.SurfaceManager
import ashy.earl.player_normal.model.PlayerConfig

internal class TextureVideoPlayer (
    container: FrameLayout,
    webVideo: PlayerConfig.VideoTemplateConfig,
    cache: CacheEntry?,
    listener: BaseVideoPlayer.PlaybackListener
) : BaseVideoPlayer(container, webVideo, cache, listener) {

    private var surface: Surface? = null

    private val textureView = TextureView(container.context).also {
        it.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                this@TextureVideoPlayer.surface = Surface(surface)
                SurfaceManager.attach(
                    this@TextureVideoPlayer.surface!!,
                    width, height,
                    listenerAdapter
                )
            }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
            // Returning true lets the TextureView release the SurfaceTexture itself. If no Surface
            // was ever wrapped, there is nothing to detach.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                SurfaceManager.detach(this@TextureVideoPlayer.surface ?: return true)
                return true
            }
        }
    }

    init {
        container.addView(
            this.textureView,
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)
        )
    }

    override fun show() {
        SurfaceManager.show(
            this.surface ?: return
        )
    }

    override fun release() {
        SurfaceManager.detach(
            this.surface ?: return
        )
    }

    /**
     * Forwards only state 1 to onReady and ignores every other state, so this player never reports
     * errors or completion from here.
     */
    private class PlayStateForwarder(
        private val listener: BaseVideoPlayer.PlaybackListener
    ) : SurfaceManager.StateListener {

        override fun onStateChanged(state: Int) {
            when (state) {
                1 -> listener.onReady()
                else -> Unit
            }
        }
    }

    /**
     * Assigned after init in declaration order. It is read only inside the surface-available
     * callback, which runs after the view is attached.
     */
    private val listenerAdapter = PlayStateForwarder(listener)
}
