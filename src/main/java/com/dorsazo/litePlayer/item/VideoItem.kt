/*
 * Shows one video section as a player item: it builds a view tree in the host container, fetches
 * the section's sources through the cache manager, plays the cached video file and covers the
 * player with an image until playback is prepared. onPrepare waits until the container has a
 * non-zero size, then prepare picks the video URL, cover and size from the section type. The fetch
 * callback fills cacheMap and reports either prepared or an error. onStart puts the player into
 * the tree and schedules play end from data.duration. The fetch callback, both listeners and the
 * lifecycle methods share cacheMap, snapView and videoPlayer.
 */
package com.dorsazo.litePlayer.item

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import ashy.earl.cache.core.CacheManager
import ashy.earl.cache.model.CacheEntry
import ashy.earl.cache.model.CachePage as CacheResult
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.task.UnaryTask as KotlinClosure1
import ashy.earl.player.PlayError
import ashy.earl.player.PlayerItem
import ashy.earl.player2.Player
import ashy.earl.player2.PlayerView as PlayerWrapper
import ashy.earl.player_normal.data.Section

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dorsazo.bindscreen.config.RotationConfig
import com.dorsazo.data.ScreenInfo
import com.dorsazo.litePlayer.ui.RotatableLayout
import com.dorsazo.player.core.model.ScreenInfo2
import com.dorsazo.player.playback.ScreenManager
import com.dorsazo.screen.ScreenClient

class VideoItem(section: Section, private val cacheManager: CacheManager?) : PlayerItem<Section>("VideoItem", section) {
    private var rootLayout: FrameLayout? = null
    private var videoPlayer: PlayerWrapper? = null
    private var snapView: ImageView? = null
    private var started = false
    /**
     * Keyed by source URL and refilled on each successful fetch; onStart plays again only when it
     * holds entries.
     */
    private val cacheMap = HashMap<String, CacheEntry>()
    /**
     * Makes sure prepare is posted only once, even if more layout changes arrive before the
     * listener is removed.
     */
    private var awaitingLayout = true
    override fun getView(): View {
        // Throws if called before prepare has set rootLayout or after onRelease has cleared it.
        return rootLayout!!
    }

    override fun onPrepare(container: FrameLayout) {
        // If the container is already measured, prepare runs at once; otherwise it waits for the
        // first layout that runs the listener.
        if (container.width > 0 && container.height > 0) {
            prepare(container)
        } else {
            container.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    if (awaitingLayout) {
                        awaitingLayout = false
                        v.removeOnLayoutChangeListener(this)
                        // Runs prepare on a later main-loop task rather than inside the layout
                        // callback.
                        App.mainLoop.postTask(KotlinClosure1(::prepare, container))
                    }
                }
            })
        }
    }

    override fun onStart() {
        // The first child of rootLayout is the black rootView made in prepare. Putting the player
        // at index 0 places it under the rotatable cover layout, so the cover draws on top until
        // it fades.
        val rootView = rootLayout?.getChildAt(0) as FrameLayout
        rootView.addView(videoPlayer, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER
        })
        if (cacheMap.isNotEmpty() && videoPlayer != null) {
            // Type 1 uses costdownUrl and other types use the WebVideoAttr videoUrl, the same URL
            // prepare looked up. A missing costdown URL reports error type 2 and returns before
            // started is set.
            val tempVideoUrl = if (data.type == 1) {
                if (TextUtils.isEmpty(data.costdownUrl)) {
                    reportError(PlayError.ofType(2).setPayload(data.attr).setMessage("Costdown video not found").build())
                    return
                }
                data.costdownUrl
            } else {
                (data.attr as Section.WebVideoAttr).videoUrl
            }
            val videoPath = cacheMap[tempVideoUrl]?.path
            Logger.info(TAG, "onStart  tempVideoUrl=$tempVideoUrl" + " mCacheHashMap =" + cacheMap.keys +" HashMapResource= " + cacheMap[tempVideoUrl].toString())
            videoPlayer?.play(videoPath!!, false)
        }
        started = true
        // Durations are in seconds; for example duration 30 reports play end at 30000 ms and
        // readiness to prepare the next item at 15000 ms, halfway through.
        reportPlayEnd(data.duration.toLong() * 1000)
        reportReadyPrepareOther(data.duration.toLong() * 1000 / 2)
    }

    override fun onStop() {
        // Only releases the player; the reference stays until onRelease releases it again and
        // nulls it.
        videoPlayer?.release()
    }

    override fun onRelease() {
        videoPlayer?.run {
            release()
            videoPlayer = null
        }
        // Each view is detached from its parent before its field is cleared.
        snapView?.run {
            (parent as ViewGroup).removeView(this)
            snapView = null
        }
        rootLayout?.run {
            (parent as ViewGroup).removeView(this)
            rootLayout = null
        }
    }

    private fun createPlayer(context: Context) = PlayerWrapper(context)
    private fun prepare(container: FrameLayout) {
        // Screen info is asserted non-null here.
        val screenInfo: ScreenInfo = ScreenClient.instance.getScreenInfo()!!
        val currentOrientation = screenInfo.orientation
        Logger.info(TAG, "prepare  isSportPhysicalRotation= "+ RotationConfig.supportPhysicalRotation +
                        "        currentOrientation =" + RotationConfig.supportPhysicalRotation +
                        "        displayOrientation="+currentOrientation)
        val rootView = FrameLayout(container.context)
        rootView.setBackgroundColor(Color.BLACK)
        val w: Int
        val h: Int
        val path: String
        val cover: String
        val fullScreen: Boolean
        // Type 2 takes size, URLs and the fullscreen flag from WebVideoAttr; every other type uses
        // the container size and is always fullscreen.
        if (2 == data.type) {
            val templateVideoConfig = data.attr as Section.WebVideoAttr
            w = templateVideoConfig.width
            h = templateVideoConfig.height
            path = templateVideoConfig.videoUrl
            cover = templateVideoConfig.videoThumb
            fullScreen = templateVideoConfig.fullScreen
        } else {
            // Without physical rotation and with orientation 2 or 4, width and height swap; for
            // example a 1920x1080 container gives w=1080 and h=1920, so w > h is false further
            // down.
            if (RotationConfig.supportPhysicalRotation || (currentOrientation != 2 && currentOrientation != 4)) {
                w = container.width
                h = container.height
            } else {
                w = container.height
                h = container.width
            }
            path = data.costdownUrl
            cover = data.bigTplSnap
            fullScreen = true
        }
        val videoContainer = FrameLayout(container.context)
        if (fullScreen) {
            val rotatableLayout = RotatableLayout(container.context)
            val si: ScreenInfo2? = ScreenManager.getInstance().getScreenInfo()
            // Rotation is turned on only when physical rotation is unsupported and this is not a
            // root screen, meaning screen info is present with an orientation other than 1 or 3.
            val isRootScreen = si == null
                    || si.screenOrientation == 1
                    || si.screenOrientation == 3
            if(!RotationConfig.supportPhysicalRotation){
                rotatableLayout.setEnableRotate(!isRootScreen)
            }
            // snapView exists only in the fullscreen branch, and this decides later whether
            // prepared waits for the cover image.
            snapView = ImageView(container.context).also {
                it.scaleType = ImageView.ScaleType.CENTER_CROP
                rotatableLayout.addView(it)
            }
            rootView.addView(rotatableLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        videoPlayer = createPlayer(container.context).apply { setOnPlayListener(playListener) }
        Logger.info(TAG, "video item  isFullScreen = " + fullScreen)
        // The second argument is true when the chosen size is wider than tall.
        videoPlayer?.setFullscreen(fullScreen, w > h)
        videoContainer.addView(rootView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Index 0 puts the item below any children the container already has.
        container.addView(videoContainer, 0)
        rootLayout = videoContainer
        // With no cacheManager nothing is fetched, so neither prepared nor an error is reported.
        cacheManager?.run {
            fetch(data.id, data.sources)
            { cached: Boolean, resources: CacheResult? ->
                if (!cached) {
                    reportError(PlayError.ofType(1).build())
                } else if (resources != null) {
                    cacheMap.clear()
                    var bgImage = ""
                    resources.entries.forEach {
                        cacheMap[it.url] = it
                        // Any entry whose MIME type contains "image" becomes the fallback
                        // background; if there are several, the last one wins.
                        if (-1 != it.mimeType.indexOf("image")) {
                            bgImage = it.path
                        }
                    }
                    val videoPath = cacheMap[path]?.path
                    Logger.debug(TAG, "prepare cache videoPath = $videoPath")
                    if (videoPath == null) {
                        reportError(PlayError.ofType(1).build())
                        return@fetch
                    }
                    // Playback starts as soon as the video is cached, and the cover hides it until
                    // the player reports prepared.
                    videoPlayer?.play(videoPath, false)
                    if (snapView != null) {
                        val cover_cache = cacheMap[cover]?.path
                        Logger.debug(TAG, "cache bg imagePath = $cover, oldCache: $cover_cache")
                        // The cached cover for this section is preferred over the fallback image
                        // entry.
                        bgImage = if (TextUtils.isEmpty(cover_cache)) bgImage else cover_cache!!
                        Logger.debug(TAG, "cache bg imagePath = $bgImage, oldCache: $cached")
                        Glide.with(container.context)
                            .load("file://$bgImage").listener(glideListener)
                            .into(snapView!!)
                    } else {
                        // With no cover view there is nothing to load, so prepared is reported at
                        // once.
                        reportPrepared(0)
                    }
                } else {
                    Logger.debug(TAG, "prepare videoPath  no cache  ")
                    reportError(PlayError.ofType(1).build())
                }
            }
        }
    }

    private val playListener: Player.PlayListener = object : Player.PlayListener {
        override fun onPrepared2(videoView: Player) {
            snapView?.apply {
                // After a 200 ms delay the cover fades to transparent over 500 ms and reveals the
                // video.
                animate().alpha(0f).setStartDelay(200).setDuration(500).withEndAction { onFadeEnd() }.start()
            }
        }

        override fun onPlayEnd(videoView: Player) {
            reportPlayEnd(0)
        }

        override fun onError2(videoView: Player, e: Exception) {
            Logger.error(TAG, "##### onError : error = $e ####")
            // Every player error is reported as type 32, whatever the exception.
            reportError(PlayError.ofType(32).build())
        }


        private fun onFadeEnd() {
        }
    }

    private val glideListener: RequestListener<Drawable?> = object : RequestListener<Drawable?> {
        // Cover load failure is reported as error type 2 with the section attr. Returning false
        // leaves Glide's default failure handling on the target in place.
        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable?>, isFirstResource: Boolean): Boolean {
            Logger.error(TAG, "image load failed: $e")
            reportError(PlayError.ofType(2)
                .setPayload(data.attr)
                .setMessage("images source load fail")
                .build())
            return false
        }

        override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable?>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            // In fullscreen, prepared is reported only once the cover drawable is ready. Returning
            // false lets Glide set the drawable into snapView.
            reportPrepared(0)
            return false
        }

    }

    companion object {
        private const val TAG = "VideoItem"
    }
}
