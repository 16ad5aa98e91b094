/*
 * Keeps this screen's release versions up to date. On init it loads the version saved in the
 * settings store and keeps it only if its env token matches the current environment. It then asks
 * the server through GetReleaseVersionTask. Checks are armed by the ready flag, which IM state 5,
 * certain IM messages and didInit set, and are started by checkIfNeeded. That method allows one
 * request in flight and at most one start every 3 seconds. Each result lands in didCheck, which
 * updates cachedVersion under the instance lock, saves it under "dispatch_version" and notifies
 * listeners on error or when it differs.
 */
package com.dorsazo.server.dispatch

import android.os.SystemClock
import ashy.earl.app.App
import ashy.earl.api.ApiCallback
import ashy.earl.app.Module
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.retry.ObserverList
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.task.BinaryTask as KotlinClosure2
import ashy.earl.task.ScheduledTask
import com.dorsazo.client.DefaultImListener
import com.dorsazo.client.ImClient
import com.dorsazo.data.DispatchVersion
import com.dorsazo.dispatch.VersionChangeListener
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.ApiException as NetCoreException
import com.dorsazo.server.client.SettingsStore
import com.dorsazo.server.im.ImManager
import com.dorsazo.server.netcore.NetCoreManager
import com.dorsazo.server.network.MockMsgHandler
import com.dorsazo.server.network.ShellCommand
import com.dorsazo.server.screen.ScreenManager

class DispatchManager private constructor() : Module() {
    private val store = SettingsStore.getInstance();

    /**
     * Set by triggers and cleared when a request starts, so a check runs only if something asked
     * for it since the last one began; a trigger arriving during a request is picked up by the
     * checkIfNeeded call at the end of didCheck.
     */
    private var ready = false
    /**
     * Non-null while a request is in flight; checkIfNeeded returns early until didCheck clears it.
     */
    private var checkTask: ScheduledTask? = null
    /**
     * The pending postponed check; at most one is queued, and delayCheck clears it before calling
     * checkIfNeeded again.
     */
    private var delayedTask: ScheduledTask? = null
    /**
     * Uptime in ms when the last request started; -1 lets the first check start at once, unless
     * uptime is still under 2999 ms.
     */
    private var lastCheckTime: Long = -1
    /**
     * Env token of the first environment at init; a stored version with another token is
     * discarded.
     */
    private lateinit var mEnvToken: String

    private val listeners = ObserverList<VersionChangeListener>()
    private var cachedVersion: DispatchVersion? = null

    @Synchronized
    fun getVersion() : DispatchVersion? {
        return cachedVersion
    }

    /**
     * Must be called on the main thread; DispatchService posts its registration there when created
     * elsewhere.
     */
    fun addListener(l: VersionChangeListener) {
        DeviceUtils.assertMainThread()
        listeners.add(l)
    }

    /** Starts the module, which registers its shell command ("dispatch", the report state). */
    fun registerReportCommand() = start()

    override fun declareDependencies() {
        dependsOn(NetCoreManager.getInstance(), ScreenManager.getInstance())
        val command = object : ShellCommand("dispatch", "Check report state") {
            override fun run(context: MockMsgHandler.RunContext, args: Array<String>?) {
                val reply = StringBuilder()
                reply.append("\n")
                // Prints one "name -> version" line per entry, or the fallback line while nothing
                // is cached.
                cachedVersion?.apply {
                    for (item in versions) {
                        reply.append(item.name)
                        reply.append(" -> ")
                        reply.append(item.version)
                        reply.append("\n")
                    }
                } ?: let {
                    reply.append("No dispatch info!")
                }
                context.print(reply.toString())
            }
        }
        MockMsgHandler.getInstance().register(command)
    }

    override fun onInit() {
        if (Logger.isLoggable("dispatch", 3)) {
            Logger.d("dispatch", null, "DispatchManager~ init...")
        }
        // Must be set before the store is read, because didInit compares the loaded token against it.
        this.mEnvToken = NetCoreManager.getInstance().firstEnv.envToken
        val dispatchType = DispatchVersion.serializer()
        // The loaded value goes straight to didInit with a null error, so on this path didInit
        // always calls markInited.
        didInit(store.get("dispatch_version", store.typeOf(dispatchType)), null)
        ImManager.getInstance().addListener(object : DefaultImListener() {
            override fun onStateChanged(stateId: Int) {
                // Only state id 5 arms a check; other states are ignored.
                if (stateId == 5) {
                    ready = true
                    checkIfNeeded()
                }
            }
        })
        ImManager.getInstance().addMsgHandler { uid, msg ->
            val json = ImClient.parseJson(msg) ?: return@addMsgHandler false
            val cmd = json.optString("cmd")
            // A message arms a check if it has a chk_rl_v field or its cmd is in TRIGGER_CMDS; the
            // handler returns false for every message, including unparseable ones.
            if (json.has("chk_rl_v") || !cmd.isNullOrEmpty() && TRIGGER_CMDS.contains(cmd)) {
                ready = true
                checkIfNeeded()
            }
            false
        }
    }

    /**
     * A matching env token makes obj the cached version and notifies listeners. A mismatch,
     * including a null obj when nothing was stored, deletes the key. In both cases markInited runs
     * when err is null, and a check is then armed and attempted.
     */
    private fun didInit(obj: DispatchVersion?, err: Throwable?) {
        if (Logger.isLoggable("dispatch", 3)) {
            Logger.d("dispatch", null, "DispatchManager~ didInit: $obj, e:$err")
        }
        err?.printStackTrace()
        if (err == null) {
            if (obj?.envToken == mEnvToken) {
                synchronized(this) { this.cachedVersion = obj }
                listeners.forEach {
                    it.onVersionChanged(obj)
                }
            } else {
                // Cached version belongs to another environment, drop it
                if (Logger.isLoggable("dispatch", 5)) {
                    Logger.w("dispatch", null, "DispatchManager~ fetchEnvInfo changed: ${obj?.envToken} -> $mEnvToken")
                }
                store.remove("dispatch_version")
            }
            markInited()
        }
        ready = true
        checkIfNeeded()
    }

    private fun delayCheck() {
        delayedTask = null
        checkIfNeeded()
    }

    /**
     * Example: lastCheckTime 10000 and curTime 11200 give 1200 < 3000, so delayCheck is posted for
     * 1800 ms. The request starts then only if ready is still true and no request is in flight.
     */
    private fun checkIfNeeded() {
        if (checkTask != null || !ready) {
            return
        }
        val curTime = SystemClock.uptimeMillis()
        // At most one check every 3 seconds, later requests are postponed
        if (curTime - lastCheckTime < 3000) {
            if (delayedTask != null) {
                return
            }
            delayedTask = App.mainLoop.postTaskDelayed(KotlinClosure0(::delayCheck), 3000 - (curTime - lastCheckTime))
            return
        }
        // Cleared before the request so that the next check needs a new trigger.
        ready = false
        lastCheckTime = curTime
        // Requires ScreenManager to already have screen info; the !! throws otherwise.
        checkTask = GetReleaseVersionTask(ScreenManager.getInstance().getScreenInfo()!!.id)
                .call(ApiCallback(::didCheck), App.bgLoop, ApiCall.retryPolicy)
        if (Logger.isLoggable("dispatch", 3)) {
            Logger.d("dispatch", null, "DispatchManager~ check...")
        }
    }

    /**
     * On error, the cache is replaced by a version built from the current env token alone, then
     * saved and broadcast even if nothing changed. On success, a null result is turned into the
     * same token-only version, but it is saved and broadcast only when it differs from the cached
     * one. Both paths mark init if needed and end in checkIfNeeded.
     */
    private fun didCheck(obj: DispatchVersion?, err: NetCoreException?) {
        checkTask = null
        if (err != null) {
            if (Logger.isLoggable("dispatch", 5)) {
                Logger.w("dispatch", err, "DispatchManager~ didCheckDisk error")
            }
            val version = DispatchVersion(NetCoreManager.getInstance().firstEnv.envToken)
            synchronized(this) { cachedVersion = version }
            store.put("dispatch_version", store.typeOf(DispatchVersion.serializer()), version, null)
            listeners.forEach {
                it.onVersionChanged(version)
            }
            if (!isInited) {
                markInited()
            }
            checkIfNeeded()
            return
        }
        val version = obj ?: DispatchVersion(NetCoreManager.getInstance().firstEnv.envToken)
        var changed = false
        synchronized(this) {
            // The compare and the assignment share the lock getVersion uses; storing and listener
            // calls happen outside it.
            if (version != cachedVersion) {
                cachedVersion = version
                changed = true
            }
        }
        if (changed) {
            store.put("dispatch_version", store.typeOf(DispatchVersion.serializer()), version, null)
            listeners.forEach {
                it.onVersionChanged(version)
            }
            if (!isInited) {
                markInited()
            }
        }
        checkIfNeeded()
    }

    companion object {
        /**
         * Built on the first getInstance call.
         */
        private val SELF by lazy { DispatchManager() }

        // Im commands that trigger a version check
        private val TRIGGER_CMDS = arrayOf(
            "multi_content_updated", "switch_multi_play_mode", "content_updated", "widget_updated",
            "launcherinfo_update", "bind_switch", "screen_power_tm_changed", "screen_attr_changed",
            "start", "stop", "smart_beacon_changed"
        )

        fun getInstance() = SELF
    }
}
