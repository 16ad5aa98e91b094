/*
 * Turns a Bitmap into another Bitmap by drawing it with a renderer class loaded at runtime from a
 * dex directory, rendering offscreen into a 3840x2160 pbuffer and reading the pixels back. A
 * caller on any thread uses convert on the singleton, which queues a request and blocks until it
 * is done. Tasks on App.bgLoop first set up EGL and the renderer once. Later tasks take one
 * request at a time, draw it, read the frame back and hand the Bitmap or the error to the waiting
 * caller through a ConditionVariable. The companion keeps the reflection handles, so showPicture
 * works only after createRenderer has filled them.
 */
package ashy.earl.player_normal.display

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.os.ConditionVariable
import android.util.Log
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.task.NullaryTask
import ashy.earl.task.UnaryTask
import ashy.earl.magicshell.util.AssetCopier
import ashy.earl.player_normal.render.ShaderUtils as GlChecker
import dalvik.system.DexClassLoader
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import javax.microedition.khronos.opengles.GL10

class GlImageConverter private constructor() {

    companion object RendererFactory {
        /**
         * The single converter is built lazily, on first access to instance.
         */
        private val factory = lazy {
            GlImageConverter()
        }

        @JvmStatic
        val instance get() = factory.value

        private lateinit var dexLoader: DexClassLoader
        /**
         * Null until the first createRenderer call, and used as the flag that all the lateinit
         * handles below have been filled.
         */
        private var rendererClass: Class<*>? = null
        private lateinit var rendererConstructor: Constructor<*>
        private lateinit var listenerClass: Class<*>

        private lateinit var setListenerMethod: Method
        private lateinit var mediaTypeMethod: Method
        private lateinit var set3dMethod: Method
        private lateinit var showPictureMethod: Method

        fun createRenderer(useMagicPlayer: Boolean, onSurfaceCreated: (SurfaceTexture) -> Any): GLSurfaceView.Renderer {
            val context = App.context

            // The dex is loaded and its methods are looked up once per process, and every later
            // renderer reuses these handles.
            if (rendererClass == null) {
                val targetDir = File(context.filesDir, "3d_video")
                // Assets are copied only when the directory is missing, so a directory that exists
                // but is incomplete is used as it stands.
                if (!targetDir.exists()) {
                    AssetCopier.copy(context, "3d_video", context.filesDir)
                }

                // load
                dexLoader = DexClassLoader(
                    targetDir.absolutePath,
                    context.cacheDir.absolutePath,
                    null,
                    ClassLoader.getSystemClassLoader())
                val loader = dexLoader
                rendererClass = loader.loadClass("com.android.kdxmediaplayerservice.utils.GLRenderer")
                rendererConstructor = rendererClass!!.getConstructor(Context::class.java)
                listenerClass = loader.loadClass("com.android.kdxmediaplayerservice.utils.GLRenderer\$setSurfaceCreatedListion")
                setListenerMethod = rendererClass!!.getMethod("setOnSurfaceCreatedListion", listenerClass)
                mediaTypeMethod = rendererClass!!.getMethod("SetMediaType", Float::class.java)
                set3dMethod = rendererClass!!.getMethod("Set3Dmode", Boolean::class.java)
                showPictureMethod = rendererClass!!.getMethod("ShowPicture", Bitmap::class.java)
            }

            // Each call builds a new renderer instance that shares the cached class and methods.
            val renderer = rendererConstructor.newInstance(context)
            // Forwards the renderer's surface-created callback to the listener
            val callbackInstance = Proxy.newProxyInstance(
                dexLoader,
                arrayOf(listenerClass)) { proxy, method, args -> onSurfaceCreated(args[0] as SurfaceTexture) }
            // A failure in any of these setup calls is only printed, and the renderer is still
            // returned with the settings applied before the failure.
            try {
                setListenerMethod.invoke(renderer, callbackInstance)
                set3dMethod.invoke(renderer, true) // !!! always true
                // The media type is passed as a float: 1.0f when useMagicPlayer is true and 0.0f
                // otherwise.
                if (useMagicPlayer) {
                    mediaTypeMethod.invoke(renderer, 1.0f)
                } else {
                    mediaTypeMethod.invoke(renderer, 0.0f)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return renderer as GLSurfaceView.Renderer
        }

        /**
         * Depends on createRenderer having run first, because showPictureMethod is lateinit.
         */
        fun showPicture(renderer: GLSurfaceView.Renderer, bitmap: Bitmap) {
            showPictureMethod.invoke(renderer, bitmap)
        }

    }

    private var initialized: Boolean = false

    /**
     * Synchronized on the converter instance, so concurrent first calls to convert schedule setup
     * only once.
     */
    @Synchronized
    private fun ensureCoreInited() {
        if (initialized) {
            return
        }
        // The flag is set before the task runs, so setup is not retried if it fails.
        initialized = true
        // Setup is queued on App.bgLoop before any convert request is queued, so the renderer
        // is in place when the first request runs.
        App.bgLoop.schedule(NullaryTask {
            setupRenderer()
        })
    }

    private var eglHelper = EglHelper()
    private var renderer: GLSurfaceView.Renderer? = null

    /**
     * Runs on App.bgLoop. It creates the EGL context and pbuffer, binds them to this thread and
     * then calls onSurfaceCreated directly, because no GLSurfaceView drives this renderer.
     */
    private fun setupRenderer() {
        eglHelper.initialize()
        // The size must match the fixed 3840x2160 that readPixels reads back.
        if (!eglHelper.createSurface(3840, 2160)) {
            Log.e("GlImageConverter", "createSurface failed")
            // On this path renderer stays null, so every later request fails at this.renderer!!
            // and its caller receives the wrapped error.
            return
        }
        // The surface-created callback is empty here, because this renderer draws to the pbuffer
        // and not to a SurfaceTexture.
        val renderer = createRenderer(false) {
        }
        this.renderer = renderer
        renderer.onSurfaceCreated(eglHelper.getGl(), eglHelper.getEglConfig())
        // The same renderer is assigned again from a task on App.mainLoop.
        App.mainLoop.schedule(UnaryTask(this::setRenderer, renderer))
    }

    private fun setRenderer(renderer: GLSurfaceView.Renderer) {
        this.renderer = renderer
    }

    /**
     * Blocks the calling thread until a background task has rendered this image or recorded an
     * error. Errors come back as a RuntimeException that wraps the cause.
     */
    fun convert(originalImage: Bitmap): Bitmap {
        ensureCoreInited()
        val c = ConvertRequest(originalImage)
        // Adding the request and scheduling its task happen under the same lock that
        // processNextRequest uses to poll, so the queue is never read while it is being changed.
        synchronized(this) {
            requests.add(c)
            App.bgLoop.schedule(NullaryTask(this::processNextRequest))
        }
        return c.awaitResult()
    }

    /**
     * A FIFO that is guarded by this converter's monitor. Requests are served in the order convert
     * added them.
     */
    private val requests = LinkedList<ConvertRequest>()

    /**
     * Handles at most one request per task. Because convert schedules one task per request and
     * each task also schedules another, extra tasks find the queue empty and return at once.
     */
    private fun processNextRequest(): Boolean {
        val msg = "scheduleConvert: ${requests.size} requests"
        if (Logger.isLoggable("ddd", 6)) {
            Logger.d("ddd", null, msg)
        }
        val req: ConvertRequest
        val gl: GL10
        val renderer: GLSurfaceView.Renderer
        synchronized(this) {
            if (requests.isEmpty())
                // An empty queue ends this task without scheduling another.
                return false
            req = requests.pollFirst()!!
        }
        // The GL context was made current in createSurface by setupRenderer, and this task runs on
        // the same App.bgLoop, so the GL calls below reach that context.
        try {
            gl = eglHelper.getGl()
            renderer = this.renderer!!
            showPicture(renderer, req.image)
            renderer.onDrawFrame(gl)
            eglHelper.swapBuffers()
            val result = eglHelper.readPixels()
            // Completing the request here wakes the caller before the JPEG write below, so a
            // failure in that write reaches only printStackTrace and not the caller.
            req.setResult(result)

            try {
                FileOutputStream("/sdcard/test.jpg").use {
                    result.compress(Bitmap.CompressFormat.JPEG, 95, it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Throwable) {
            req.setError(e)
        }
        // Scheduled even after an error, so any requests still queued keep draining.
        App.bgLoop.schedule(NullaryTask(this::processNextRequest))
        return false
    }

    /**
     * Holds a one-shot handoff between the background task and the thread that is blocked in
     * convert.
     */
    private class ConvertRequest(val image: Bitmap) {
        /**
         * Starts closed so that awaitResult blocks until setResult or setError opens it.
         */
        private val ready = ConditionVariable().apply {
            close()
        }

        private var result: Bitmap? = null
        private var error: Throwable? = null

        fun setError(error: Throwable) {
            this.error = error
            ready.open()
        }

        fun setResult(result: Bitmap) {
            this.result = result
            ready.open()
        }

        fun awaitResult(): Bitmap {
            ready.block()
            // An error takes precedence, so the caller gets a RuntimeException that wraps the
            // cause instead of the Bitmap.
            error?.let { throw RuntimeException(it) }
            return result!!
        }
    }

    /**
     * Owns a single EGL display, config, context and pbuffer surface, set up by initialize and
     * then createSurface in that order.
     */
    private class EglHelper {
        private var egl: EGL10? = null
        private var eglDisplay: EGLDisplay? = null
        private var eglSurface: EGLSurface? = null
        private var eglConfig: EGLConfig? = null
        private var eglContext: EGLContext? = null

        fun initialize() {
            val egl = EGLContext.getEGL() as EGL10
            this.egl = egl
            this.eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)

            if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
                throw RuntimeException("eglGetDisplay failed")
            }
            val version = IntArray(2)
            if (!egl.eglInitialize(eglDisplay, version)) {
                throw RuntimeException("eglInitialize failed")
            }
            eglConfig = chooseConfig()
            eglContext = createContext(egl, eglDisplay, eglConfig)
            // A failed context is cleared to null and reportError throws with the EGL error code,
            // so initialize never returns without a context.
            if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
                eglContext = null
                reportError("createContext")
            }
            eglSurface = null
        }

        /**
         * Replaces any earlier surface, makes the new one current for the calling thread and
         * returns false instead of throwing when EGL refuses the surface or the bind.
         */
        fun createSurface(w: Int, h: Int): Boolean {
            if (egl == null) {
                throw RuntimeException("egl not initialized")
            }
            if (eglDisplay == null) {
                throw RuntimeException("eglDisplay not initialized")
            }
            // chooseConfig returns null when no config matches, and that case ends here with an
            // exception.
            if (eglConfig == null) {
                throw RuntimeException("mEglConfig not initialized")
            }
            // The old surface is unbound and destroyed first, so two pbuffers are never held at
            // once.
            destroySurface()
            val attribs = intArrayOf(
                EGL10.EGL_WIDTH, w,
                EGL10.EGL_HEIGHT, h,
                EGL10.EGL_NONE
            )
            eglSurface = egl!!.eglCreatePbufferSurface(eglDisplay, eglConfig, attribs)


            if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                val error = egl!!.eglGetError()
                if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                    Log.e("EglHelper", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.")
                }
                return false
            }

            if (!egl!!.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                logError("EGLHelper", "eglMakeCurrent", egl!!.eglGetError())
                return false
            }
            return true
        }

        private fun destroySurface() {
            if ((eglSurface != null) && (eglSurface != EGL10.EGL_NO_SURFACE)) {
                egl!!.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT)
                egl!!.eglDestroySurface(eglDisplay, eglSurface)
                eglSurface = null
            }
        }

        /**
         * Asks EGL for at most one config that matches attribsOf() and uses it. It returns null
         * when EGL reports zero matches.
         */
        private fun chooseConfig(): EGLConfig? {
            val num_config = IntArray(1)
            val configs = arrayOfNulls<EGLConfig>(1)
            if (!egl!!.eglChooseConfig(eglDisplay, attribsOf(), configs, 1, num_config)) {
                throw IllegalArgumentException("eglChooseConfig failed " +
                        GLUtils.getEGLErrorString(
                            egl!!.eglGetError()))
            }
            return if ((num_config[0] > 0)) configs[0] else null
        }

        fun createContext(egl: EGL10, display: EGLDisplay?, config: EGLConfig?): EGLContext {
            // The attribute key contextClientVersion is paired with the value 2 and ended by
            // EGL_NONE.
            val attrib_list = intArrayOf(contextClientVersion, 2, EGL10.EGL_NONE)
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list)
        }

        fun getEglConfig(): EGLConfig? {
            return eglConfig
        }

        fun getGl(): GL10 {
            return eglContext!!.gl as GL10
        }

        /**
         * Returns the EGL error code instead of throwing. processNextRequest ignores the value
         * that comes back.
         */
        fun swapBuffers(): Int {
            if (!egl!!.eglSwapBuffers(eglDisplay, eglSurface)) {
                return egl!!.eglGetError()
            }
            return EGL10.EGL_SUCCESS
        }

        /**
         * Reads from whatever surface is current on the calling thread. The size is fixed and must
         * equal the pbuffer size.
         */
        fun readPixels(): Bitmap {
            val width = 3840
            val height = 2160

            // Four bytes per RGBA pixel gives 3840*2160*4 = 33,177,600 bytes.
            val buf = ByteBuffer.allocateDirect(width * height * 4)
            buf.order(ByteOrder.LITTLE_ENDIAN)
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
            GlChecker.checkGlError("glReadPixels")
            (buf as Buffer).rewind()

            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bmp.copyPixelsFromBuffer(buf)

            // GL rows come bottom-up, so flip vertically
            val matrix = Matrix()
            // Scaling y by -1 mirrors the image top to bottom, so row 0 from GL becomes the last
            // row of the Bitmap.
            matrix.preScale(1f, -1f)
            return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true)
        }

        private fun reportError(function: String) {
            throwError(function, egl!!.eglGetError())
        }

        companion object EglErrors {
            private const val contextClientVersion = 12440
            private const val glesVersion = 4

            private fun attribsOf(): IntArray {
                // The config must have 8 bits for each of red, green, blue and alpha and no depth
                // or stencil buffer. That is enough for the drawn frame and for RGBA readback.
                return intArrayOf(EGL10.EGL_RENDERABLE_TYPE, glesVersion,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_NONE)
            }

            fun formatError(function: String, error: Int): String {
                return "$function failed: $error"
            }

            /**
             * Always throws, with the function name and the raw EGL error code in the message.
             */
            fun throwError(function: String, error: Int) {
                val message = formatError(function, error)
                throw RuntimeException(message)
            }

            fun logError(tag: String, function: String, error: Int) {
                Log.w(tag, formatError(function, error))
            }
        }

    }

}
