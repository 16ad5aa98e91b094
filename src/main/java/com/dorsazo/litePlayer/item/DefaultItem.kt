/*
 * Plays a bundled default video full screen with a logo on top, and falls back to a centered
 * loading animation when no video starts or the player reports an error. onPrepare builds a black
 * layout that holds the hidden animation and reports prepared at once. onStart and the screen-info
 * and plugin-resource listeners all call updateDefaultContent, which acts only in state 4 and
 * picks a video variant from orientation and BannerRotation.fixedOrientation. At most one of the
 * two player views stays attached, and removing either one also drops the logo.
 */
package com.dorsazo.litePlayer.item

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import ashy.earl.retry.Logger
import ashy.earl.player.PlayerItem
import ashy.earl.player2.Player
import ashy.earl.player2.PlayerView
import ashy.earl.player2.PlayerView as SimplePlayerView
import com.dorsazo.bindscreen.banner.BannerRotation
import com.dorsazo.litePlayer.shafa.R
import com.dorsazo.pluginres.PluginResources
import com.dorsazo.player.compat.CompatibleManager
import com.dorsazo.player.playback.ScreenManager
import com.dorsazo.remoteprop.RemotePropLoader
import com.dorsazo.screen.ScreenClient
import java.io.File

// The default item is used for playing default content.
//
// The default video comes in three variants:
//   1. The horizontal video.
//   2. The vertical video.
//   3. The vertical video pre-rotated for screens that are not rotated.
// If no video can be played, a loading animation is shown instead.
class DefaultItem : PlayerItem<Boolean>("DefaultItem", true) {
    /**
     * Host container given to onPrepare; the item's own layout is inserted at index 0, beneath any
     * other children.
     */
    private lateinit var mContent: FrameLayout
    /**
     * Black layout returned by getView; it holds the loading image, the active player view and the
     * logo.
     */
    private lateinit var mContainer: FrameLayout
    private var loadingAnimation: AnimationDrawable? = null
    private lateinit var mImageView: ImageView
    /**
     * Player used when the texture path is not chosen; null whenever it is detached.
     */
    private var videoPlayer: SimplePlayerView? = null
    /**
     * Player used on the texture path (soft rotation, compatibility flag or one specific device
     * model); null whenever it is detached.
     */
    private var videoPlayer2: PlayerView? = null
    /**
     * Logo drawn over the video; it is rebuilt after every player removal, because both removal
     * helpers clear it.
     */
    private var defaultImage: ImageView? = null
    private val pluginResources = PluginResources.getInstance()
    private val screenManager = ScreenManager.getInstance()

    /**
     * Shared by both player views; only errors are acted on.
     */
    private val playListener = object: Player.PlayListener {
        override fun onError2(player: Player, error: Exception) {
            Logger.warn("player","%s~ Default video play failed - %s", "DefaultItem", error)
            // Dropping both players and the logo leaves the loading animation as the only visible
            // content until updateDefaultContent runs again.
            removePlayers()
            mImageView.visibility = View.VISIBLE
            loadingAnimation?.start()
        }

        override fun onPrepared2(player: Player) {

        }

        override fun onPlayEnd(player: Player) {

        }
    }

    /**
     * Both listeners re-run updateDefaultContent, so a rotation change or new plugin resources can
     * switch the video variant; calls outside state 4 are ignored there.
     */
    private val screenInfoListener = ScreenManager.ScreenInfoListener {
        updateDefaultContent()
    }
    private val resourceListener = PluginResources.ResourceListener {
        updateDefaultContent()
    }

    override fun onPrepare(container: FrameLayout) {
        this.mContent = container
        // Registered here and removed only in onRelease, whereas the screen-info listener follows
        // onStart and onStop.
        pluginResources.addListener(this.resourceListener)
        val ctx = mContent.context
        val layout = FrameLayout(ctx)
        // Keep the loading animation at half of the container's shorter side.
        layout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val lp = mImageView.layoutParams as FrameLayout.LayoutParams
            // Example: a 1920x1080 container gives shortSide 1080, so the animation becomes
            // 540x540.
            val shortSide = Math.min(mContainer.width, mContainer.height)
            val fitSize = shortSide / 2
            // Equal sizes are skipped because assigning layoutParams requests another layout pass,
            // which would fire this listener again.
            if (lp.width == fitSize && lp.height == fitSize) {
                return@addOnLayoutChangeListener
            }
            lp.width = fitSize
            lp.height = fitSize
            mImageView.layoutParams = lp
        }
        this.mContainer = layout
        mContent.addView(layout, 0)
        layout.setBackgroundColor(Color.BLACK)
        val imageView = ImageView(ctx)
        imageView.setImageResource(R.drawable.dorsazo_wait)
        // The cast throws if the wait drawable is not an animation list.
        this.loadingAnimation = imageView.drawable as AnimationDrawable
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        layout.addView(imageView, lp)
        this.mImageView = imageView
        // Stays hidden until updateDefaultContent or a player error finds that no video is
        // playing.
        imageView.visibility = View.INVISIBLE
        // Prepared is reported right away; the content itself is chosen only from onStart onward.
        reportPrepared(0)
    }

    override fun getView(): View {
        return this.mContainer
    }

    override fun onStart() {
        // The listener is added before the first update, so orientation changes made while started
        // re-run the selection.
        this.screenManager.addScreenInfoListener(screenInfoListener)
        this.updateDefaultContent()
    }

    override fun onStop() {
        this.screenManager.removeScreenInfoListener(screenInfoListener)
        this.loadingAnimation?.stop()
    }

    override fun onRelease() {
        this.mContent.removeView(this.mContainer)
        this.removePlayers()
        this.pluginResources.removeListener(resourceListener)
    }

    private fun updateDefaultContent() {
        // Listener callbacks that arrive in any other state return without touching the views.
        if (this.state != 4) {
            return
        }
        val screenInfo = ScreenClient.instance.getScreenInfo()
        // Orientation 1 or 3, or no screen info at all, counts as horizontal; any other value
        // counts as vertical.
        val horizontal = screenInfo == null || screenInfo.orientation == 1 || screenInfo.orientation == 3
        // Try to play one with current rotation.
        if (this.playDefaultVideo(this.mContainer, horizontal, BannerRotation.fixedOrientation)) {
            return
        }
        // No default video available, so show the loading animation.
        this.removePlayers()
        // When orientation is not fixed, the animation is turned -90 degrees on vertical screens;
        // when it is fixed, it stays upright.
        if (!BannerRotation.fixedOrientation) {
            mImageView.rotation = if (horizontal) {
                0f
            } else {
                -90f
            }
        } else {
            mImageView.rotation = 0f
        }
        mImageView.visibility = View.VISIBLE
        loadingAnimation?.start()
    }

    /**
     * Chooses and starts the default video and logo and returns true once playback has been
     * started. The caller passes BannerRotation.fixedOrientation as orientable.
     */
    private fun playDefaultVideo(root: FrameLayout, horizontal: Boolean, orientable: Boolean): Boolean {
        var useTextureView = false
        // Soft rotation applies only to vertical, orientable content when isDecodeWidthBelow1920
        // reports a maximum decode width under 1920. It also forces the texture view.
        var softRotate = !horizontal && orientable && this.isDecodeWidthBelow1920()
        // Example: horizontal false with orientable false selects dorsazo-default-v-r.mp4;
        // horizontal true selects this plain asset whatever orientable is.
        var assetName = "dorsazo-default.mp4"
        if (!horizontal && orientable) {
            assetName = "dorsazo-default-v.mp4"
        } else if (!horizontal && !orientable) {
            assetName = "dorsazo-default-v-r.mp4"
        }
        val uri = "assets://com.dorsazo.litePlayer.shafa/$assetName"
        if (!uri.startsWith("assets://") && !File(uri).exists()) {
            return false
        }
        // Besides soft rotation, the texture path is taken when CompatibleManager asks for it or
        // on one specific device model.
        if (softRotate || CompatibleManager.shouldUseTextureForVideo() || Build.MODEL == "QUAD-CORE A33 y3") {
            useTextureView = true
        }

        if (useTextureView) {
            if (videoPlayer2 == null) {
                val view = PlayerView(mContent.context)
                root.addView(view)
                videoPlayer2 = view
                videoPlayer2!!.setOnPlayListener(this.playListener)
            }
            // Detaching the other player keeps a single player view in the layout; it also removes
            // the logo, which is rebuilt below.
            this.removeVideoPlayer()
            if (softRotate) {
                videoPlayer2?.setSoftRotate(true)
            }
            // Releasing before play resets this view, so each update starts the chosen asset
            // afresh.
            videoPlayer2?.release()
            this.videoPlayer2?.setFullscreen(true, true)
            videoPlayer2?.play(uri, false)
        } else {
            if (videoPlayer == null) {
                val view = SimplePlayerView(mContent.context)
                root.addView(view)
                videoPlayer = view
                videoPlayer!!.setOnPlayListener(this.playListener)

            }
            this.removeTexturePlayer()
            this.videoPlayer?.release()
            this.videoPlayer?.setFullscreen(true, true)
            videoPlayer?.play(uri, false)
        }

        // The default logo is not shown for the kuaileping version.
        if ("com.dorsazo.litePlayer.kuaileping" != "com.dorsazo.litePlayer.shafa") {
            if (defaultImage == null) {
                val view = ImageView(mContent.context)
                // The logo is 300px when the host is at least 1920x1080 in either orientation,
                // otherwise 210px. Example: 1920x1080 passes width >= 1920 and width >= 1080,
                // giving 300; 1280x720 fails the first check, giving 210.
                var size = 210
                if ((mContent.width >= 1920 || mContent.height >= 1080)
                    && (mContent.height >= 1920 || mContent.width >= 1080)) {
                    size = 300
                }
                val lp = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
                root.addView(view, lp)
                defaultImage = view
            }
            // On vertical screens with orientable false, the logo bitmap is rotated -90 degrees to
            // match the pre-rotated video, and the decoded source is recycled once the rotated
            // bitmap has been created.
            if (!orientable && !horizontal) {
                val decodeImg = BitmapFactory.decodeResource(mContent.context.resources, R.drawable.ic_default_logo)
                val matrix = Matrix()
                matrix.postRotate(-90f)
                val img = Bitmap.createBitmap(decodeImg,
                        0, 0,
                        decodeImg.width, decodeImg.height,
                        matrix, true)
                defaultImage!!.setImageBitmap(img)
                decodeImg.recycle()
            } else {
                defaultImage!!.setImageResource(R.drawable.ic_default_logo)
            }
        }
        // A started player replaces the loading animation, so the animation is stopped and hidden.
        this.loadingAnimation?.stop()
        this.mImageView.visibility = View.INVISIBLE
        return true
    }

    /**
     * MediaCodec limits take precedence: when the codec video count is positive, only the codec
     * max width is checked; otherwise the media player width is checked when its count is
     * positive. Example: codec count 2 with width 1280 gives true; codec count 0, player count 1
     * with width 1920 gives false. A missing prop, zero counts or a missing size all give false.
     */
    private fun isDecodeWidthBelow1920(): Boolean {
        val prop = RemotePropLoader.getInstance().getProp()
                ?: return false
        val sizeMediaPlayer = prop.mediaPlayerMaxSize
        val sizeMediaCodec = prop.mediaCodecMaxSize
        if (prop.propMediaCodecVideoCount > 0) {
            return sizeMediaCodec != null && sizeMediaCodec.size.width < 1920
        } else if (prop.propMediaPlayerVideoCount > 0) {
            if (sizeMediaPlayer == null) {
                return false
            }
            return sizeMediaPlayer.size.width < 1920
        }
        return false
    }

    private fun removePlayers() {
        this.removeVideoPlayer()
        this.removeTexturePlayer()
    }

    /**
     * Removes the plain player and the logo; the parent casts assume both views are still
     * attached.
     */
    private fun removeVideoPlayer() {
        val player = this.videoPlayer
        if (player != null) {
            (player.parent as ViewGroup).removeView(player)
            this.videoPlayer = null
        }
        val imageView = this.defaultImage
        if (imageView != null) {
            (imageView.parent as ViewGroup).removeView(imageView)
            this.defaultImage = null
        }
    }

    /**
     * Counterpart of removeVideoPlayer for the texture-path player; whichever helper runs first
     * removes the logo.
     */
    private fun removeTexturePlayer() {
        val player = this.videoPlayer2
        if (player != null) {
            (player.parent as ViewGroup).removeView(player)
            this.videoPlayer2 = null
        }
        val imageView = this.defaultImage
        if (imageView != null) {
            (imageView.parent as ViewGroup).removeView(imageView)
            this.defaultImage = null
        }
    }

    companion object
}
