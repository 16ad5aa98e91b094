/*
 * Keeps one bind connection from a client process to the server process and hands it on to
 * per-service ServiceClient modules. The singleton is created lazily, refuses to exist inside the
 * server process, and starts connecting on App.mainLoop. When the base retry client delivers a
 * binder, bindServer reads the server version and pushes the new IServer to every registered
 * module. A disconnect resets the version and clears the modules. Actions queued through whenReady
 * run once the status reaches 3 or more, and server-change listeners hear every status change.
 */
package com.dorsazo.server.client

import android.content.pm.Signature
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import ashy.earl.common.retry.RetryClient
import ashy.earl.common.retry.ServerWatcher
import ashy.earl.retry.ObserverList
import ashy.earl.task.NullaryTask
import ashy.earl.task.Scheduler
import com.dorsazo.server.IServer

/** 管理和 DorsazoServer 的 BIND 链接  */
class DorsazoServerClient private constructor()
    : RetryClient(
    getServerProcessName(),
    "com.dorsazo.server.app.DorsazoServer",
    "server",
    "ServerClient",
    serverSignature) {

    /**
     * Holds -1 until a binder is bound and again after each disconnect, so checkVersion fails for
     * any required version of 0 or more while no server is attached.
     */
    private var serverVersion: Int = -1
    /**
     * Keyed by ServiceClient.name; registerModule rejects a second module under a name that is
     * already taken.
     */
    private val modules = HashMap<String, ServiceClient<*>>()

    companion object {
        private val instanceHolder = lazy { DorsazoServerClient() }
        // Evaluated once per process: true only when App.pkg equals the resolved server process
        // name and the process name is the fixed package name.
        private val inServerProcessHolder = lazy {
            App.pkg == getServerProcessName()
                    && DeviceUtils.processName() == "com.dorsazo.server"
        }

        fun getServerProcessName():String {
            // Falls back to the fixed name unless the DorsazoServer class is loadable. In that
            // case the current package name is used.
            var defaultName = "com.dorsazo.server";
            try {
                // Only present when running inside the server app itself
                Class.forName("com.dorsazo.server.app.DorsazoServer")
                defaultName = App.pkg
            } catch (e:Throwable) {
            }
            return defaultName
        }

        // Passed to the RetryClient constructor together with the server process name and class
        // name.
        @JvmField
        val serverSignature = Signature(
            "308202c5308201ada003020102020443db4709300d06092a864886f70d01010b050030133111300f06035504031308417368794561726c301e170d3133303730313131343832315a170d3433303632343131343832315a30133111300f06035504031308417368794561726c30820122300d06092a864886f70d01010105000382010f003082010a0282010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2c57b6bef911fd6f1650868857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae536b0de2de35187b87637035adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bbcd14b166e31c3164592f888d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f260b22a7165be8538e5e6433ee2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a361f1d1118ea7b4ac8ec09fcab17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc70203010001a321301f301d0603551d0e04160414abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b0500038201010029e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c677c195fb851ec6962e1bdc818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f043f925802966f92dda5bd75d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e6c8ecb78a62626687e4829c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f75a9a66e3fdcc7bc097b686d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf23bc9a60243e3b5e7cd6531523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0")

        val client: DorsazoServerClient
            get() = instanceHolder.value
        // Runs action inline when the caller is on the main looper's thread; otherwise it wraps
        // the action in a NullaryTask and posts it to App.mainLoop instead of running it on the
        // caller's thread.
        fun postAction(action: () -> Any?) {
            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                action()
            } else {
                App.mainLoop.postTask(NullaryTask(action))
            }
        }
        fun isInServerProcess() = inServerProcessHolder.value

        /**
         * Runs action on the main thread once the first bind has an outcome, so callers can tell
         * an old server from a new one; in the server process at once.
         */
        fun whenReady(action: () -> Any?) {
            // Outside the server process, the posted step calls runWhenReady, which either runs
            // the action at once or queues it for onStatusChanged; reading client here also
            // creates the singleton if it does not exist yet.
            if (isInServerProcess()) postAction(action) else postAction { client.runWhenReady(action) }
        }

        // Counts as present only inside the server process or when the state is exactly 3; higher
        // states release ready actions but do not count here.
        fun isServerPresent() = isInServerProcess() || client.state() == 3
    }

    /**
     * Filled by runWhenReady and drained by onStatusChanged, which copies and clears the list
     * before running the actions.
     */
    private val readyActions = ArrayList<() -> Any?>()
    private val serverListeners = ObserverList<ServerWatcher.Listener>()

    init {
        // Code in the server process must check isInServerProcess first, as whenReady does, or
        // construction throws here.
        if (inServerProcessHolder.value) {
            throw RuntimeException("Must not use in DorsazoServer process!")
        }
        // connect runs on App.mainLoop: inline when already there, posted otherwise.
        // Scheduler.current() is asserted non-null, so construction on a thread with no scheduler
        // throws.
        if (Scheduler.current()!! == App.mainLoop) {
            connect(App.context)
        } else {
            App.mainLoop.postTask(NullaryTask {
                connect(App.context)
            })
        }
    }

    /**
     * True only for state 6 with a reported version below 20001200; since the version is -1 with
     * no binder, state 6 without a bound server also counts as old.
     */
    val isOldServer:Boolean
        get() = state() == 6 && serverVersion < 20001200

    override fun asInterface(binder: IBinder): IInterface? {
        return bindServer(binder)
    }

    /**
     * Runs for each new binder: it reads the version over the binder, then updates every
     * registered module before returning the interface to the base class.
     */
    protected fun bindServer(binder: IBinder):IServer {
        val service = IServer.Stub.asInterface(binder)
        this.serverVersion = service.version
        modules.values.forEach { it.updateServer(service) }
        return service
    }

    override fun onConnectFailed(reason: Int) {
    }

    /**
     * For status 3 or above the action runs now, on the caller's thread (the main thread when
     * reached through whenReady); lower states queue it.
     */
    private fun runWhenReady(action: () -> Any?) {
        if (state() >= 3) action() else readyActions += action
    }

    fun addServerChangeListener(l: ServerWatcher.Listener) {
        serverListeners.add(l)
    }

    /**
     * Every status of 3 or more drains the queue, not only the first such status; listeners are
     * notified after the queued actions, for every status.
     */
    override fun onStatusChanged(status: Int) {
        if (status >= 3) {
            val actions = ArrayList(readyActions)
            readyActions.clear()
            actions.forEach { it() }
        }
        for (l in serverListeners) l.onServerChanged(status)
    }

    /**
     * Each module drops its service and closes its connected gate, so waitForService waits again
     * until the next bind.
     */
    override fun onServiceDisconnected() {
        serverVersion = -1
        modules.values.forEach { it.updateServer(null) }
    }

    /**
     * Synchronized on the client, the same lock that ServiceClient.waitForService takes. If the
     * state is already 3, the module gets the current interface at once; otherwise it waits for
     * the next bindServer.
     */
    @Synchronized
    fun <T : IInterface> registerModule(module: ServiceClient<T>) {
        modules[module.name]?.let {
            // A name already in the map throws, even when the same module instance is registered a
            // second time.
            throw IllegalAccessError("Module ${module.name} already register with $it, can't register $module")
        }
        modules[module.name] = module
        if (state() == 3) {
            module.updateServer(boundInterface() as IServer?)
        }
    }

    @Synchronized
    fun <T : IInterface> unregisterModule(module: ServiceClient<T>) {
        // Unknown names are ignored, a different instance under the same name throws, and on
        // success the removed module's server is cleared.
        val old = modules[module.name] ?: return
        if (old != module) {
            throw IllegalAccessError(
                    "unregistModule ${module.name} mismatch: $module vs $old")
        }
        modules.remove(module.name)
        old.updateServer(null)
    }

    fun getServerVersion(): Int {
        synchronized(this) {
            return serverVersion
        }
    }

}
