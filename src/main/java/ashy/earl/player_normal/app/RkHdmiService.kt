/*
 * Serves HDMI-in preview to bound clients: binder calls are posted to a dedicated "hdmi" thread,
 * where client registration, the camera and the GL objects are managed. When the first client
 * registers, a GL context, an OES texture and a SurfaceTexture are created, and a polling loop
 * opens or closes the camera as the input connects, disconnects or changes resolution. Each frame
 * that reaches the SurfaceTexture is drawn into every registered client surface through that
 * client's own renderer. When the last client leaves, everything is torn down in reverse. A
 * 20-second watchdog restarts the media service and kills the process if the camera opens but no
 * frame arrives.
 */
package ashy.earl.player_normal.app

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.opengl.GLES20
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.view.Surface
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.task.NullaryTask
import ashy.earl.task.QuaternaryTask
import ashy.earl.task.Scheduler
import ashy.earl.task.ScheduledTask
import ashy.earl.task.UnaryTask
import ashy.earl.magicshell.client.MagicShellClient as ShellClient
import ashy.earl.magicshell.client.SystemPropertiesClient as SystemProperties
import ashy.earl.player_normal.IHdmi
import ashy.earl.player_normal.IHdmiCallback
import com.dorsazo.player.render.gl.ClientRenderer
import com.dorsazo.player.render.gl.GlRenderer
import com.dorsazo.player.render.gl.HdmiIn
import com.dorsazo.player.render.gl.HdmiRenderer
import com.dorsazo.player.render.gl.OesTexture
import com.dorsazo.player.render.gl.Quad

class RkHdmiService : Service() {

    /**
     * Single-threaded queue on the "hdmi" HandlerThread; binder calls, monitor polls and camera
     * retries are all posted here, so clientPreviews and the GL objects are changed from one
     * thread.
     */
    private lateinit var hdmiLoop : Scheduler
    private lateinit var handler : Handler

    // Binder calls are forwarded to the hdmi loop thread.
    private val binder = object : IHdmi.Stub() {
        // Runs on a binder thread and returns before anything is set up; the client learns the
        // outcome only through cb.onStateChanged.
        override fun startPreview(surface : Surface, width: Int, height: Int, cb: IHdmiCallback) {
            hdmiLoop.postTask(QuaternaryTask(this@RkHdmiService::startPreviewImpl, surface, width, height, cb))
        }

        override fun stopPreview(surface : Surface) {
            hdmiLoop.postTask(UnaryTask(this@RkHdmiService::stopPreviewImpl, surface))
        }
    }

    /**
     * The same stub is returned for every bind, so all clients share one set of state keyed by
     * surface name.
     */
    override fun onBind(intent : Intent?): IHdmi.Stub {
        return binder
    }


    override fun onCreate() {
        super.onCreate()
        // The thread must be started before its looper can back the Handler and the Scheduler.
        val t = HandlerThread("hdmi", 5)
        t.start()
        handler = Handler(t.looper)
        hdmiLoop = Scheduler.create(t.looper)!!
        // Posted during onCreate, before any client can bind, so in a queue that runs tasks in
        // order hdmiSupported is set before the first startPreviewImpl reads it.
        hdmiLoop.postTask(NullaryTask {
            startup()
        })
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                hdmiLoop.postTask(NullaryTask {
                    makeTest()
                })
            }
        }, IntentFilter("ashy.earl.test"))
    }

    override fun onDestroy() {
        super.onDestroy()
        hdmiLoop.quit()
    }

    private var started = true
    private fun makeTest() {
        started = true
    }

    /**
     * True once a frame has arrived since the camera last opened. closeCamera resets it, and
     * startPreviewImpl uses it to tell late clients at once that frames are flowing.
     */
    private var frameReceived = false
    /**
     * Watchdog posted on the main loop by tryOpenCamera; cancelled by the first frame, by
     * closeCamera or by disabling hdmi-in.
     */
    private var startupTimer : ScheduledTask? = null

    /**
     * Pending 100 ms retry of tryOpenCamera after openCamera failed.
     */
    private var cameraRetryTimer : ScheduledTask? = null

    // No frame arrived in time: restart the media server and kill this process.
    private fun startupTimeout() {
        ShellClient.getInstance()?.let {
            it.stopService("media")
            it.startService("media")
        }
        if (Logger.isLoggable("player", Log.ERROR)) {
            Logger.error("player", null, "RkHdmiService~ restart media server")
        }
        if (Logger.isLoggable("player", Log.ERROR)) {
            Logger.error("player", null, "RkHdmiService~ startupTimeout, kill process")
        }
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Last polled value of sys.hdmiin.display. cancelMonitor resets it to false, so after the next
     * enable a connected input counts as a change and opens the camera.
     */
    private var hdmiConnected = false
    private var monitorTask : ScheduledTask? = null

    private var hdmiSupported = false

    private fun isDeviceSupported() : Boolean {
        return RkHdmiService.isHdmiInSupported()
    }

    /**
     * Maps the property to a size: "1" (also the default when unset) gives 1920x1080, "2" gives
     * 1280x720, and any other value falls back to 1920x1080.
     */
    private fun getResolution() : Size {
        val ret = SystemProperties.get("sys.hdmiin.resolution", "1")
        return if (ret == "1") {
            FHD_SIZE
        } else if (ret == "2") {
            HD_SIZE
        } else {
            FHD_SIZE
        }
    }

    /**
     * Only records support; startPreviewImpl reads hdmiSupported to reject clients on unsupported
     * devices.
     */
    private fun startup() {
        hdmiSupported = isDeviceSupported()
        if (Logger.isLoggable("player", Log.DEBUG)) {
            Logger.debug("player", null, "RkHdmiService~ Device support hdmi in[$hdmiSupported]!")
        }
        if (!hdmiSupported) {
            return
        }
    }

    /**
     * Stops the polling chain by cancelling its pending task.
     */
    private fun cancelMonitor() {
        monitorTask?.apply {
            cancel()
            monitorTask = null
        }
        hdmiConnected = false
    }
    private var hdmiIn : HdmiIn? = null
    private var hdmiRenderer : HdmiRenderer? = null
    private var surfaceTexture : SurfaceTexture? = null
    private var oesTexture : OesTexture? = null
    private var glRenderer : GlRenderer? = null
    /**
     * Filled by getTransformMatrix on each frame and passed to the draw call so the texture is
     * sampled with the right orientation.
     */
    private val texMatrix = FloatArray(16)
    private val quad = Quad()
    private var camera : Camera? = null
    /**
     * Holds DEFAULT_SIZE while disabled or disconnected; otherwise it is the size the camera
     * preview was configured with.
     */
    private var resolution =  DEFAULT_SIZE
    /**
     * Keyed by the Surface's name. toggleHdmiIn keeps hdmiIn non-null exactly when this map is
     * non-empty.
     */
    private val clientPreviews = HashMap<String, ClientPreview>()
    
    /**
     * Brings hdmi-in in line with whether any client is registered, and does nothing if the two
     * already agree. Example: the first startPreview makes the map size 1 while hdmiIn is null, so
     * hdmi-in is enabled; the last stopPreview makes it 0 while hdmiIn is set, so it is disabled.
     */
    private fun toggleHdmiIn() {
        val enabled = clientPreviews.isNotEmpty()
        if (enabled == (hdmiIn != null)) {
            return
        }
        if (enabled) {
            if (Logger.isLoggable("player", Log.DEBUG)) {
                Logger.debug("player", null, "RkHdmiService~ enable hdmi-in")
            }
            assert(hdmiIn == null)
            hdmiIn = HdmiIn(null, 1)
            hdmiRenderer = HdmiRenderer(hdmiIn!!, 1920, 1080)
            // The HdmiRenderer context is made current before GlRenderer and the OES texture are
            // created, so any GL calls made while creating them have a current context.
            hdmiRenderer!!.makeCurrent()
            glRenderer = GlRenderer()

            resolution = getResolution()
            oesTexture = OesTexture.createOesTexture()
            surfaceTexture = SurfaceTexture(oesTexture!!.textureId).also {
                // The buffer size is taken from the resolution read here, at enable time.
                it.setDefaultBufferSize(resolution.width, resolution.height)
                it.setOnFrameAvailableListener(frameListener)
            }
            // Starts the polling chain. It reschedules itself until cancelMonitor runs.
            monitorHdmiState()
        } else {
            if (Logger.isLoggable("player", Log.DEBUG)) {
                Logger.debug("player", null, "RkHdmiService~ disable hdmi-in")
            }
            // The camera is closed before the SurfaceTexture is released so preview stops feeding
            // it. Renderers built from hdmiIn are released before hdmiIn itself.
            closeCamera()
            cancelMonitor()
            resolution = DEFAULT_SIZE
            releaseSurfaceTexture()
            hdmiRenderer?.apply {
                release()
                hdmiRenderer = null
            }
            glRenderer?.apply {
                release()
                glRenderer = null
            }
            hdmiIn!!.release()
            hdmiIn = null
            cameraRetryTimer?.apply {
                cancel()
                cameraRetryTimer = null
            }
            startupTimer?.apply {
                cancel()
                startupTimer = null
            }
        }
    }

    // Polls the hdmi-in state and reopens the camera when connection or resolution changes.
    private fun monitorHdmiState() {
        val connected = SystemProperties.get("sys.hdmiin.display") == "1"
        var resolutionChanged = false
        var connectedChanged = false
        if (hdmiConnected != connected) {
            connectedChanged = true
            if (Logger.isLoggable("player", Log.DEBUG)) {
                Logger.debug("player", null, "RkHdmiService~ connection changed: $hdmiConnected -> $connected")
            }
            hdmiConnected = connected
        }
        if (connected) {
            val ret = getResolution()
            if (resolution != ret) {
                resolutionChanged = true
                if (Logger.isLoggable("player", Log.DEBUG)) {
                    Logger.debug("player", null, "RkHdmiService~ hdmi resolution changed: $resolution -> $ret")
                }
                resolution = ret
            }
        } else {
            resolution = DEFAULT_SIZE
        }
        if (connectedChanged) {
            if (!connected) {
                closeCamera()
            } else {
                tryOpenCamera()
            }
        } else if (connected && resolutionChanged) {
            closeCamera()
            tryOpenCamera()
        }
        val delay = if (connected) 1000L else 500L
        // Overwritten on each poll so that cancelMonitor always cancels the one pending task.
        monitorTask = hdmiLoop.postTaskDelayed(NullaryTask({
            monitorHdmiState()
        }), delay)
    }

    /**
     * Returns if a camera is already open or the texture is gone. On failure it retries every 100
     * ms until it succeeds or closeCamera cancels. The watchdog is armed only on the first
     * attempt, so its 20 seconds cover all retries.
     */
    private fun tryOpenCamera() {
        if (camera != null) {
            return
        }
        val st = surfaceTexture ?: return
        val cameraDevice = openCamera(st)
        if (cameraDevice == null) {
            cameraRetryTimer = hdmiLoop.postTaskDelayed(NullaryTask({
                tryOpenCamera()
            }), 100)
        } else {
            camera = cameraDevice
        }
        if (startupTimer == null) {
            startupTimer = App.mainLoop.postTaskDelayed(NullaryTask({startupTimeout()}), 20000)
        }
    }

    /**
     * Disarms the watchdog and any retry as well as freeing the camera. Clearing frameReceived
     * makes the next first frame notify clients again.
     */
    private fun closeCamera() {
        startupTimer?.apply {
            cancel()
            startupTimer = null
        }
        cameraRetryTimer?.apply {
            cancel()
            cameraRetryTimer = null
        }
        camera?.apply {
            stopPreview()
            release()
            camera = null
        }
        frameReceived = false
    }

    /**
     * Opens the default camera and configures preview at the current resolution, using the first
     * listed fps range, the recording hint, and stabilization when reported as supported. It
     * returns the previewing camera, or null if open returned null or any step threw.
     */
    private fun openCamera(st : SurfaceTexture) : Camera? {
        var cam : Camera? = null
        try {
            cam = Camera.open()
            if (cam != null) {
                cam.setErrorCallback(cameraErrorCallback)
                cam.stopPreview()
                val param = cam.parameters
                param.let { p ->
                    p.setPreviewSize(resolution.width, resolution.height)
                    val range = p.supportedPreviewFpsRange
                    if (range.isNotEmpty()) {
                        val latest = range.first()
                        // Each supported range is an int pair of minimum and maximum fps in
                        // thousandths, at indices 0 and 1.
                        p.setPreviewFpsRange(latest[0], latest[1])
                    }
                    p.set("recording-hint", "true")
                    val supportted = p.get("video-stabilization-supported") == "true"
                    if (supportted) {
                        p.set("video-stabilization", "true")
                    }
                }
                cam.parameters = param
                cam.parameters
                // Preview goes to the OES-backed SurfaceTexture, so each camera frame triggers
                // frameListener.
                cam.setPreviewTexture(st)
                cam.startPreview()
                return cam
            }
        } catch (exception : Throwable) {
            if (Logger.isLoggable("player", Log.WARN)) {
                Logger.warn("player", null, "RkHdmiService~ openCamera error: $exception")
            }
            // A camera opened before the failure is released so the next retry can open it.
            cam?.release()
        }
        return null
    }

    /**
     * Frees the texture pair and any client renderers drawn from it. Each reference is nulled so a
     * later enable starts fresh.
     */
    private fun releaseSurfaceTexture() {
        surfaceTexture?.apply {
            release()
            surfaceTexture = null
        }
        oesTexture?.apply{
            release()
            oesTexture = null
        }
        clientPreviews.values.forEach { p ->
            p.renderer?.apply {
                release()
                p.renderer = null
            }
        }
    }
  
    private val cameraErrorCallback = Camera.ErrorCallback { _, _ ->
        onCameraError()
    }
   
    private fun onCameraError() {
       
    }

    private val frameListener = SurfaceTexture.OnFrameAvailableListener {
        onFrameAvailable()
    }

    // Draws the latest hdmi-in frame onto every live client surface.
    private fun onFrameAvailable() {
        val st = surfaceTexture ?: return
        hdmiRenderer!!.makeCurrent()
        st.updateTexImage()
        st.getTransformMatrix(texMatrix)

        if (!frameReceived) {
            frameReceived = true
            startupTimer?.apply {
                cancel()
                startupTimer = null
            }
            if (Logger.isLoggable("player", Log.ERROR)) {
                Logger.error("player", null, "RkHdmiService~ got frame[${resolution.width} * ${resolution.height}]")
            }
            clientPreviews.values.forEach {
                it.notifyState(1)
            }
        }
        if (clientPreviews.isNotEmpty()) {
            // Dead clients only lose their renderer here; they leave the map when the onDied task
            // runs stopPreviewImpl.
            clientPreviews.values.forEach { p ->
                if (p.isDead()) {
                    if (p.renderer != null) {
                        p.release()
                    }
                    return@forEach
                }
                if (p.renderer == null) {
                    // Renderers are created lazily on the first frame drawn for a client, and
                    // again after one was dropped.
                    p.renderer = ClientRenderer(hdmiIn, p.surface, true)
                }
                val r = p.renderer!!
                r.makeCurrent()
                GLES20.glClearColor(1f, 0f, 0f, 1f)
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                // The viewport uses the size the client passed to startPreview, not the input
                // resolution.
                GLES20.glViewport(0, 0, p.width, p.height)
                try {
                    glRenderer!!.draw(quad, oesTexture!!.textureId, texMatrix)
                    r.swapBuffers()
                } catch (exception : RuntimeException) {
                    // The client stays registered and is not marked dead, so with its renderer
                    // cleared a new one is built on the next frame.
                    p.release()
                    if (Logger.isLoggable("player", Log.WARN)) {
                        Logger.warn("player", null, "RkHdmiService~ client[${p.surface}] gone")
                    }
                }
            }
        }
    }

    /**
     * An unknown surface is ignored. Otherwise the client's death link and renderer are released,
     * and toggleHdmiIn disables hdmi-in if this was the last client.
     */
    private fun stopPreviewImpl(surface : Surface) {
        val name = ClientPreview.getSurfaceName(surface)
        // Captured before removal so the log shows the set as it was when the call came in.
        val all = clientPreviews.keys.toString()
        val stub = clientPreviews.remove(name) ?: return
        stub.release()
        if (Logger.isLoggable("player", Log.VERBOSE)) {
            Logger.verbose("player", null, "RkHdmiService~ stop preview for $name, all:$all")
        }
        toggleHdmiIn()
    }

    /**
     * A second start for a surface name already registered is ignored, and the existing client and
     * callback are kept. Creating ClientPreview links to the callback's death, which throws
     * RemoteException if the client has already died; that case is caught below.
     */
    private fun startPreviewImpl(surface : Surface, width : Int, height : Int, cb : IHdmiCallback) {
        val name = ClientPreview.getSurfaceName(surface)
        if (clientPreviews[name] != null) {
            return
        }
        if (Logger.isLoggable("player", Log.VERBOSE)) {
            Logger.verbose("player", null, "RkHdmiService~ start preview for $name" +
                    " [$width * $height] in ${Thread.currentThread()}")
        }
        try {
            val p = ClientPreview(surface, name, width, height, cb) { dead ->
                // A dead client is dropped as if it had called stopPreview, unless its surface has
                // been registered again since.
                hdmiLoop.postTask(NullaryTask {
                    if (clientPreviews[name] === dead) stopPreviewImpl(surface)
                })
            }
            // On unsupported devices the client gets state 2 and is never registered.
            if (!hdmiSupported) {
                p.notifyState(2)
                if (Logger.isLoggable("player", Log.WARN)) {
                    Logger.warn("player", null, "RkHdmiService~ Device not support hdmi in!")
                }
                return
            }
            clientPreviews[name] = p
            // Frames already flowing means the first-frame notification has passed, so this client
            // is told now.
            if (frameReceived) {
                p.notifyState(1)
            }
            toggleHdmiIn()
        } catch (exception : RemoteException) {
            if (Logger.isLoggable("player", Log.WARN)) {
                Logger.warn("player", null, "RkHdmiService~ Client already gone!")
            }
        }

    }

    /**
     * A data class, so the resolution comparisons in monitorHdmiState compare width and height by
     * value.
     */
    private data class Size(val width : Int, val height : Int)
    /**
     * Per-client record: the target surface and its size for the viewport, a lazily built
     * renderer, and the callback whose binder death triggers onDied.
     */
    private class ClientPreview(surface : Surface, name : String, width : Int, height: Int, cb : IHdmiCallback,
                                onDied : (ClientPreview) -> Unit)
        : IBinder.DeathRecipient {
        val surface = surface
        val name = name
        val width = width
        val height = height
        var renderer : ClientRenderer? = null
        private val cb : IHdmiCallback = cb
        private val onDied = onDied
        /**
         * Written on a binder thread in binderDied and read on the hdmi thread, so both accesses
         * lock this object.
         */
        private var dead = false
        /**
         * Makes release idempotent. It is only touched on the hdmi thread.
         */
        private var cleanedUp = false

        companion object {
            // Surface's internal name identifies a client across binder calls.
            val nameField = Surface::class.java.getDeclaredField("mName").also {
                it.isAccessible = true
            }
            fun getSurfaceName(surface : Surface) : String {
                return nameField.get(surface) as String
            }
        }

        init {
            // linkToDeath throws RemoteException if the callback's process is already gone.
            cb.asBinder().linkToDeath(this, 0)
        }

        /**
         * Runs on a binder thread. It only sets the flag and hands off to onDied, which posts the
         * actual cleanup to the hdmi loop.
         */
        override fun binderDied() {
            synchronized(this) {
                dead = true
            }
            onDied(this)
        }

        fun isDead() : Boolean {
            synchronized(this) {
                return dead
            }
        }

        /**
         * Failures are swallowed because a client that has gone away is removed through the death
         * path.
         */
        fun notifyState(state : Int) {
            try {
                cb.onStateChanged(state)
            } catch (exception : RemoteException) {
            }
        }

        /**
         * Unlinks the death recipient, so a released client no longer reports death, then frees
         * its renderer.
         */
        fun release() {
            if (cleanedUp) {
                return
            }
            cleanedUp = true
            if (Logger.isLoggable("player", Log.VERBOSE)) {
                Logger.verbose("player", null, "RkHdmiService~ clearup [$name]")
            }
            try {
                cb.asBinder().unlinkToDeath(this, 0)
            } catch (exception : Throwable) {
            }
            renderer?.apply {
                release()
                renderer = null
            }
        }
    }

    companion object {
        /**
         * 1x1 marks "no input"; it never equals either real size, so it cannot be mistaken for a
         * configured resolution.
         */
        private val DEFAULT_SIZE = Size(1, 1)
        private val HD_SIZE = Size(1280, 720)
        private val FHD_SIZE = Size(1920, 1080)

        /**
         * True when the build's incremental version equals the given string, or when the
         * persist.sys.hdmiin property is true.
         */
        fun isHdmiInSupported() : Boolean {
            return "2.0.1" == Build.VERSION.INCREMENTAL ||
                    SystemProperties.getBoolean("persist.sys.hdmiin", false)
        }
    }

}
