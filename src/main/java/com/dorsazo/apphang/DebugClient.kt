/*
 * Detects app hangs in two ways and reports each one to a log, to the debug service and to the
 * AppHangListener. A heartbeat on the main loop reschedules itself every 5 s, and each beat
 * replaces a 10 s ANR check on the background loop, so the check runs only if the main thread
 * stops running tasks. Callers can also bracket an operation with startWatch and cancelWatch. If
 * the operation does not finish in time, a timeout on the background loop checks whether the
 * calling thread is still inside the frames it had when the watch began. switchImpl chooses
 * whether this client registers as a service module, on init and again whenever the server package
 * changes.
 */
package com.dorsazo.apphang

import android.os.Debug
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import ashy.earl.app.App
import ashy.earl.common.retry.ServerWatcher
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.task.NullaryTask
import ashy.earl.task.ScheduledTask
import ashy.earl.task.UnaryTask
import com.dorsazo.remote.aidl.IDebugListener
import com.dorsazo.remote.aidl.IDebugService
import com.dorsazo.server.IServer
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.client.ServiceClient

class DebugClient private constructor() : ServiceClient<IDebugService>("debug") {
    companion object {
        private val SELF by lazy { DebugClient() }

        @JvmStatic
        fun getInstance(): DebugClient = SELF

        /**
         * Writes each frame on its own line with " at " in front, so two frames A and B give " at
         * A\n at B\n". An empty array gives an empty string.
         */
        fun formatStack(stacks: Array<StackTraceElement>): String {
            val builder = StringBuilder()
            stacks.forEach {
                builder.append(" at ").append(it).append("\n")
            }
            return builder.toString()
        }
    }

    /**
     * Holds at most one Hang per target. startWatch, cancelWatch and didHang all read or change it
     * only while holding this object's monitor.
     */
    private val pendingHangs = hashMapOf<Any, Hang>()
    private val serverChangeListener = ServerWatcher.Listener { switchImpl("server-pkg-changed") }
    private val ipcListener = object : IDebugListener.Stub() {}
    private var usingIpc = false
    private var anrTask: ScheduledTask? = null
    private var lastAliveTime = -1L
    private var listener: AppHangListener? = null

    /**
     * Runs once the server client is ready. Inside the server process no server-change listener is
     * added, so switchImpl runs only this once there.
     */
    init {
        DorsazoServerClient.whenReady {
            if (!DorsazoServerClient.isInServerProcess()) {
                DorsazoServerClient.client.addServerChangeListener(serverChangeListener)
            }
            switchImpl("init")
        }
    }

    override fun asService(binder: IBinder): IDebugService {
        return IDebugService.Stub.asInterface(binder)
    }

    /**
     * Must be called on the main thread. The heartbeat starts here, so no ANR check runs before
     * the first call.
     */
    fun setListener(listener: AppHangListener?) {
        DeviceUtils.assertMainThread()
        this.listener = listener
        mainThreadAlive()
    }

    override fun onServerChanged(inst: IServer?) {
        if (inst != null) {
            val api = service!!
            api.registerListener(ipcListener, 1)
        }
    }

    // Heartbeat: the main thread keeps rescheduling itself; if it stalls,
    // the delayed ANR check on the background thread is not cancelled and fires.
    private fun mainThreadAlive() {
        lastAliveTime = SystemClock.elapsedRealtime()
        App.mainLoop.postTaskDelayed(NullaryTask(::mainThreadAlive), 5000L)

        anrTask?.cancel()
        anrTask = App.bgLoop.postTaskDelayed(NullaryTask(::anr), 10000L)

        // Only the alive report depends on the service version; the heartbeat and the ANR check
        // run either way.
        if (checkVersion("reportAlive", 20005700)) {
            service?.reportAlive(lastAliveTime)
        }
    }

    /**
     * Returns null for any stack it does not recognise, and anr then uses "anr" as the name. For
     * example, a native MediaPlayer._release on top gives "media-player-release".
     */
    private fun classifyStack(stacks: Array<StackTraceElement>): String? {
        if (stacks.isEmpty()) return null
        val topStack = stacks[0]
        when (topStack.className) {
            "android.media.MediaPlayer" -> {
                if (topStack.isNativeMethod && topStack.methodName != null) {
                    return when(topStack.methodName) {
                        "native_setup", "_prepare", "_prepareDrm" -> "media-player-create"
                        "_reset", "_release", "_releaseDrm" -> "media-player-release"
                        else -> "media-player-using"
                    }
                }
            }
            // java.lang.Object.wait() called from ExoPlayerImplInternal
            "java.lang.Object" -> {
                if (topStack.methodName == "wait" && stacks.size >= 2) {
                    val callerStack = stacks[1]
                    if (callerStack.fileName == "ExoPlayerImplInternal.java") {
                        return "media-player-release"
                    }
                }
            }
        }
        return null
    }

    private fun anr() {
        val mainThread = Looper.getMainLooper().thread
        val stacks = mainThread.stackTrace
        val stacksdesc = formatStack(stacks)
        val msg = StringBuilder()
                .append("ANR detected, stack:").append(stacksdesc).toString()
        if (Logger.isLoggable("DebugClient", Log.ERROR)) {
            Logger.e("DebugClient", null, msg)
        }
        val extra = mapOf("stacks" to stacksdesc)
        val name = classifyStack(stacks)
        // While a debugger is attached, the SIGQUIT dump and the service report are skipped, but
        // the listener is still called.
        if (!Debug.isDebuggerConnected()) {
            // dump anr logs.
            Process.sendSignal(Process.myPid(), Process.SIGNAL_QUIT)

            val api = service
            if (api != null && checkVersion("reportHang", 20005600)) {
                if (name == null) {
                    api.reportHangName("anr", extra)
                } else {
                    api.reportHangName(name, extra)
                }
            }
        }
        if (name == null) {
            listener?.onAppHang("anr", mainThread, extra)
        } else {
            listener?.onAppHang(name, mainThread, extra)
        }

    }

    /**
     * An old server always gets this client unregistered. Otherwise usingIpc makes registration
     * happen only once, even when change events repeat.
     */
    private fun switchImpl(reason: String) {
        val manager = DorsazoServerClient.client
        if (manager.isOldServer) {
            manager.unregisterModule(this)
            usingIpc = false
            if (Logger.isLoggable("debug", Log.DEBUG)) {
                Logger.d("debug", null, "DebugClient~ updateImpl use old im impl by $reason")
            }
        } else {
            if (usingIpc) {
                return
            }
            manager.registerModule(this)
            usingIpc = true
            if (Logger.isLoggable("debug", Log.DEBUG)) {
                Logger.d("debug", null, "DebugClient~ updateImpl use ipc im impl by $reason")
            }
        }
    }

    @JvmOverloads
    @Synchronized fun startWatch(target: Any, stage: String,
                       timeout: Long = 5000, extra: HashMap<String, String>? = null) {
        // Restarting a watch on the same target cancels the earlier timeout, so only the newest
        // stage can fire. timeout is in milliseconds and defaults to 5000.
        pendingHangs.remove(target)?.timeoutTask?.cancel()
        val hang = Hang(target, stage, extra)
        val timeoutTask = App.bgLoop.postTaskDelayed(
                UnaryTask(::didHang, hang), timeout)
        hang.timeoutTask = timeoutTask
        pendingHangs[target] = hang
    }

    @Synchronized fun cancelWatch(target: Any) {
        val hang = pendingHangs.remove(target) ?: return
        hang.timeoutTask?.cancel()
    }

    private fun didHang(hang: Hang) {
        synchronized(this) {
            // The identity check makes a timeout for a watch that was replaced or cancelled do
            // nothing. The stack inspection and reporting below run outside the lock.
            if (pendingHangs[hang.target] !== hang) return
            pendingHangs.remove(hang.target)
        }

        // Only a hang if the thread is still inside the frames captured when the watch started.
        val realStacks = hang.thread.stackTrace
        val savedStacks = hang.stackFrames
        // If the thread now has fewer frames than were saved, it has returned past the watched
        // call.
        if (realStacks.size < savedStacks.size) return
        // Compares from the outermost frame inward. With 10 saved frames and 14 live ones, live
        // indices 13 down to 4 are matched against saved indices 9 down to 0.
        for (i in savedStacks.indices) {
            val savedStack = savedStacks[savedStacks.size - 1 - i]
            val realStack = realStacks[realStacks.size - 1 - i]
            if (realStack?.toString() != savedStack?.toString()) {
                return  // not a hang.
            }
        }

        val thread = hang.thread
        val stacksdesc = formatStack(thread.stackTrace)
        val msg = StringBuilder()
                .append("DebugClient~ hang[")
                .append(hang.stage).append("] detected at ").append(thread).append(", stack trace: ")
                .append(stacksdesc)
                .toString()
        if (Logger.isLoggable("debug", Log.ERROR)) {
            Logger.e("debug", null, msg)
        }
        // When the caller passed extras, this is that same map, so "stacks" is written into it.
        // "stacks" is added only when the service report is sent, so the listener may get the map
        // without it.
        val extra = hang.extras ?: hashMapOf()
        val api = service
        if (api != null && checkVersion("reportHang", 20005700)) {
            extra["stacks"] = stacksdesc
            api.reportHangName(hang.stage, extra)
        }
        listener?.onAppHang(hang.stage, thread, extra)
    }

    private class Hang(
        val target: Any,
        val stage: String,
        val extras: HashMap<String, String>?) {
        /**
         * Set when startWatch builds the Hang, so thread and stackFrames describe the thread that
         * called startWatch.
         */
        val thread: Thread = Thread.currentThread()
        // Skip the frames of the capture itself.
        val stackFrames = thread.stackTrace.drop(4)

        var timeoutTask: ScheduledTask? = null
    }
}
