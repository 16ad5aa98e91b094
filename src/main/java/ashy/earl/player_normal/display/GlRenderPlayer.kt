/*
 * Plays a cached video through a renderer class loaded at runtime from a dex bundled in the
 * assets, drawing into a GLSurfaceView in 3D mode. show() attaches the view and installs the
 * renderer. Once the renderer creates its SurfaceTexture, the callback moves to the main loop,
 * stores a Surface and calls prepare(), which hands that surface to a Player built from the cache
 * path. Frames are drawn only on request: after onPrepared2 sets ready, each onFrameAvailable asks
 * the view to render. The released and paused flags let release() and a late surface callback run
 * in either order.
 */
package ashy.earl.player_normal.display

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.view.Surface
import android.widget.FrameLayout
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.cache.model.CacheEntry
import ashy.earl.magicshell.util.AssetCopier
import ashy.earl.player.PlayError
import ashy.earl.player2.Player
import ashy.earl.player_normal.model.PlayerConfig
import ashy.earl.player_normal.display.BaseVideoPlayer as PlayerBase
import dalvik.system.DexClassLoader
import java.io.File
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Proxy

internal class GlRenderPlayer(container: FrameLayout, webVideo: PlayerConfig.VideoTemplateConfig,
                     cache: CacheEntry?, extraCache: CacheEntry?, listener: PlayerBase.PlaybackListener) :
        PlayerBase(container, webVideo, cache, listener),
        SurfaceTexture.OnFrameAvailableListener {
    /**
     * Reflection handles shared by every instance. They are filled on the first createRenderer
     * call and reused for the life of the process.
     */
    companion object {
        private var glClass: Class<*>? = null
        private lateinit var sGlRenderConstructor: Constructor<*>
        private lateinit var sListenerClass: Class<*>
        private lateinit var sMethodSetListener: Method
        private lateinit var sMethodSetMediaType: Method
        private lateinit var sMethodSet3Dmode: Method
        private lateinit var sDexClassLoader: DexClassLoader

        /**
         * Builds a new renderer on each call. The listener receives the Surface and its
         * SurfaceTexture on the main loop when the renderer reports that its surface was created.
         */
        private fun createRenderer(listener: (Surface, SurfaceTexture) -> Any): GLSurfaceView.Renderer {
            val context = App.context
            // The renderer classes come from the "3d_video" dex and are loaded only once
            if (glClass == null) {
                val stubDir = File(context.filesDir, "3d_video")
                // The dex is copied out of the assets only when the directory is absent, so an
                // existing copy is reused as it is.
                if (!stubDir.exists()) {
                    AssetCopier.copy(context, "3d_video", context.filesDir)
                }
                // cacheDir serves as the optimized output directory, and the parent is the system
                // class loader rather than the app's loader.
                sDexClassLoader = DexClassLoader(stubDir.absolutePath,
                        context.cacheDir.absolutePath, null,
                        ClassLoader.getSystemClassLoader())
                glClass = sDexClassLoader.loadClass("com.android.kdxmediaplayerservice.utils.GLRenderer")
                sGlRenderConstructor = glClass!!.getConstructor(Context::class.java)
                sListenerClass = sDexClassLoader.loadClass(
                        "com.android.kdxmediaplayerservice.utils.GLRenderer\$setSurfaceCreatedListion")
                sMethodSetListener = glClass!!.getMethod("setOnSurfaceCreatedListion", sListenerClass)
                sMethodSetMediaType = glClass!!.getMethod("SetMediaType", Float::class.java)
                sMethodSet3Dmode = glClass!!.getMethod("Set3Dmode", Boolean::class.java)
            }
            val renderer = sGlRenderConstructor.newInstance(context)
            // The surface-created callback is an interface of the loaded dex, so it is implemented by a proxy
            val callback = Proxy.newProxyInstance(sDexClassLoader, arrayOf(sListenerClass)) { _, _, args ->
                val st = args[0] as SurfaceTexture
                // Each callback wraps the texture in a new Surface. Ownership passes to prepare(),
                // which either releases it or gives it to the player.
                val surface = Surface(st)
                App.mainLoop.postTask(KotlinClosure0 { listener(surface, st) })
            }
            sMethodSetListener.invoke(renderer, callback)
            // The loaded class is cast to GLSurfaceView.Renderer, so it must implement that
            // interface or this throws ClassCastException.
            return renderer as GLSurfaceView.Renderer
        }
    }

    private lateinit var mMediaPlayer: Player
    private val glView: GLSurfaceView by lazy {
        val view = GLSurfaceView(mContainer.context)
        view.setEGLContextClientVersion(2)
        view
    }
    private lateinit var render: GLSurfaceView.Renderer
    private var surface: Surface? = null
    private var playSurface: Surface? = null
    private var released = false
    /**
     * ready stays false until the player is prepared, so earlier frames are not rendered. paused
     * starts true, so a release() before playback skips the player teardown.
     */
    private var ready = false
    private var paused = true

    init {
        listener.onReady()
    }

    override fun onFrameAvailable(st: SurfaceTexture?) {
        if (Logger.isLoggable("dd", 6)) {
            Logger.log("dd", null, "onFrameAvailable")
        }
        if (!ready) {
            return
        }
        glView.requestRender()
    }

    /**
     * Runs twice per show(): once directly, where surface is still null and it returns, and once
     * from the surface callback. If release() came first, the new surface is freed instead of
     * played.
     */
    private fun prepare() {
        if (surface == null) {
            return
        }
        if (released) {
            surface!!.release()
            surface = null
            return
        }
        // cache is dereferenced without a check, so this player must be created with a cache
        // entry.
        val path = cache!!.path
        mMediaPlayer = Player.PlayerFactory.create(path)
        mMediaPlayer.setPlayListener(object : Player.PlayListener {
            override fun onError2(player: Player, exception: Exception) {
                // 32: video play error
                mListener.onError(PlayError.ofType(32).setMessage(exception.message.toString())
                        .setPayload(exception).build())
            }

            override fun onPlayEnd(player: Player) {
            }

            override fun onPrepared2(player: Player) {
                player.start()
                try {
                    sMethodSetMediaType.invoke(render, 1.0f)
                    sMethodSet3Dmode.invoke(render, true)
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
                ready = true
                glView.requestRender()
            }
        })
        mMediaPlayer.setDataSource2(path)
        mMediaPlayer.prepare(3, surface, App.context)
        // The surface moves to playSurface so that release() frees it together with the player.
        playSurface = surface
        surface = null
        paused = false
    }

    override fun show() {
        mContainer.addView(glView)
        render = createRenderer { surface, texture ->
            texture.setOnFrameAvailableListener(this@GlRenderPlayer)
            this@GlRenderPlayer.surface = surface
            prepare()
            false
        }
        glView.setRenderer(render)
        // RENDERMODE_WHEN_DIRTY makes drawing depend on the requestRender calls in
        // onFrameAvailable and onPrepared2. It is set after setRenderer, which GLSurfaceView
        // requires.
        glView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        prepare()
    }

    override fun release() {
        released = true
        // paused is still true if prepare() never handed a surface to a player or if release
        // already ran, so the player is stopped at most once.
        if (paused) {
            return
        }
        paused = true
        mMediaPlayer.stopAndRelease()
        playSurface?.release()
        playSurface = null
    }
}
