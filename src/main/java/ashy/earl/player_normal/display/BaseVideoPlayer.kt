/*
 * Defines what every video player bound to a container view must provide. Subclasses implement
 * show() and release(), while player, readiness, seeking and stopping default to null or false
 * unless overridden. PlaybackListener carries ready, error and completion events back to the
 * owner.
 */
package ashy.earl.player_normal.display

import android.widget.FrameLayout
import ashy.earl.cache.model.CacheEntry
import ashy.earl.player.PlayError
import ashy.earl.player2.Player
import ashy.earl.player_normal.model.PlayerConfig

internal abstract class BaseVideoPlayer (
    protected val mContainer: FrameLayout,
    private val mWebVideo: PlayerConfig.VideoTemplateConfig,
    protected val cache: CacheEntry?,
    protected val mListener: PlaybackListener
) {

    abstract fun show()

    abstract fun release()

    open val player: Player?
        get() = null

    open fun isReady()  = false

    open fun isFinished() = false

    open fun seek(sec: Long): Boolean {
        return false
    }

    open fun stop(): Boolean {
        return false
    }

    interface PlaybackListener {
        fun onReady()
        fun onError(e: PlayError)
        fun onComplete()
    }
}
