/*
 * Shows one still image from a section for that section's duration. onPrepare adds a black
 * rotatable container holding a fit-center ImageView, enabling rotation on vertical screens unless
 * BannerRotation.fixedOrientation is set. It then asks the cache manager for the section's file
 * and loads the first cached entry with Glide. The item is its own Glide listener: a loaded
 * drawable reports prepared, a failed load reports an error, and onRelease detaches the container.
 */
package com.dorsazo.litePlayer.item

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import ashy.earl.cache.core.CacheManager
import ashy.earl.retry.Logger
import ashy.earl.player.PlayError
import ashy.earl.player.PlayerItem
import ashy.earl.player_normal.data.Section as PlayerConfig
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dorsazo.bindscreen.banner.BannerRotation
import com.dorsazo.litePlayer.ui.RotatableLayout as ImageContainer
import com.dorsazo.player.playback.ScreenManager

class ImageItem(image: PlayerConfig, private val cacheManager: CacheManager?) :
        PlayerItem<PlayerConfig>("ImageItem", image), RequestListener<Drawable> {
    private var contentView: ImageContainer? = null
    override fun onPrepare(container: FrameLayout) {
        Logger.debug("ImageItem","##### onPrepare #####")
        val ctx = container.context
        val root = ImageContainer(ctx)
        root.setBackgroundColor(Color.BLACK)
        val image = ImageView(ctx)
        image.scaleType = ImageView.ScaleType.FIT_CENTER;

        val screenInfo = ScreenManager.getInstance().getScreenInfo()
        // Orientation 1 or 3, or missing screen info, counts as horizontal; rotation is enabled
        // only for other values.
        val horizontal = screenInfo == null || screenInfo.screenOrientation == 1 || screenInfo.screenOrientation == 3
        if (!BannerRotation.fixedOrientation) {
            root.setEnableRotate(!horizontal)
        }
        root.addView(image)

        this.contentView = root
        container.addView(root, 0)
        Logger.debug("ImageItem","onPrepare : getAndVerifyCache(${data.url} , ${data.key})")
        cacheManager?.apply {
            // The present flag is not used; only a non-null result counts as cached, and only its
            // first entry is loaded.
            fetch(data.url,data.key) { present, result ->
                if (result != null) {
                    Logger.debug("ImageItem","##### Glide.with : load( file://${result.entries[0].path} )")
                    Glide.with(ctx.applicationContext)
                            .load("file://${result.entries[0].path}")
                            .listener(this@ImageItem)
                            .into(image)
                } else {
                    Logger.error("ImageItem","##### imageItem : 没有缓存成功 ####")
                    // A cache miss is reported as type 1 (silent), and a Glide load failure as
                    // type 2.
                    this@ImageItem.reportError(PlayError.ofType(1).build())
                }
            }
        }

    }

    override fun getView(): View {
        // Throws if called before onPrepare or after onRelease, when contentView is null.
        return this.contentView!!
    }

    override fun onStart() {
        // The duration is given in seconds; for example, 15 becomes 15000 ms, which is passed to
        // reportPlayEnd as soon as the item starts.
        val duration = data.duration.toLong() * 1000
        Logger.debug("ImageItem","##### reportPlayEnd : ${duration} #####")
        reportPlayEnd(duration)
    }

    override fun onStop() {
        Logger.debug("ImageItem","##### onStop #####")
    }

    override fun onRelease() {
        Logger.debug("ImageItem","##### onRelease #####")
        this.contentView?.let {
            (it.getParent() as ViewGroup).removeView(it)
            this.contentView = null
        }
    }

    override fun onLoadFailed(exception: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        Logger.warn("ImageItem","##### onLoadFailed ######", exception)
        reportError(PlayError.ofType(2).setMessage("images source load fail: ${data.url}").build())
        // Returning false lets Glide carry on with its normal failure handling on the target.
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        Logger.debug("ImageItem","#### reportPrepared ####")
        reportPrepared(0)
        // Returning false lets Glide put the drawable into the ImageView; prepared is reported
        // only after the image has actually loaded.
        return false
    }

    companion object
}
