/*
 * Keeps the latest screen info, screen string, screen state and config info for the process, fed
 * by a ScreenImpl backend chosen once the server client is ready. At startup initRead loads
 * persisted values on the background loop and posts them to the main loop. After that, the
 * backend's pushes arrive through screenCallback. Each change handler updates its fields under the
 * object lock and ignores equal values, and it writes non-initial values to SettingsStore. It then
 * opens a ConditionVariable where one applies and notifies listeners outside the lock. When the
 * server package changes, updateImpl switches between ScreenServiceClient and IpcScreenImpl.
 */
package com.dorsazo.screen

import android.os.ConditionVariable
import android.os.ParcelFileDescriptor
import android.util.Log
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.retry.ObserverList
import ashy.earl.common.retry.ServerWatcher
import ashy.earl.retry.DeviceUtils as ThreadUtils
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.task.BinaryTask as KotlinClosure2
import ashy.earl.task.TernaryTask as KotlinClosure3
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ScreenState
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.client.SettingsStore

class ScreenClient private constructor() {
    /**
     * Receives pushes from the active ScreenImpl; screenCallback routes each one into this
     * client's change handlers or straight to keyValueListeners.
     */
    interface ScreenCallback {
        fun onScreenInfo(info: ScreenInfo, str: String)
        fun onState(state: ScreenState)
        fun onConfigInfo(config: ConfigInfo)
        fun onKeyValue(key: String, info: String)
    }

    /**
     * Backend contract; updateImpl releases a previous backend of the other type before installing
     * a new one and attaching screenCallback.
     */
    interface ScreenImpl {
        fun setCallback(callback: ScreenCallback)
        fun release()
        fun openFd(url: String): ParcelFileDescriptor?
    }

    companion object {
        /**
         * Built lazily on first access to instance, so the init block's server-ready registration
         * only starts then.
         */
        private val SELF by lazy { ScreenClient() }

        @JvmStatic
        val instance get() = SELF
    }

    private var mScreenImpl: ScreenImpl? = null
    /**
     * Registered only outside the server process; each notification re-checks which backend type
     * to use.
     */
    private val serverPkgListener = ServerWatcher.Listener {
        updateImpl("server-pkg-changed")
    }
    private val listeners = ObserverList<ScreenListener>()
    private val keyValueListeners = ObserverList<ConfigListener>()
    private val storage = SettingsStore.getInstance()

    /**
     * An empty string means not known yet, and getScreenStr reports it as null.
     */
    private var screenStr: String = ""

    private var screenInfo = ScreenInfo.empty()

    private var state = ScreenState.idle()

    /**
     * Closed until a screen info change is first applied; getScreenInfoBlocking waits on it.
     */
    private val screenReady = ConditionVariable(false)
    private val configReady = ConditionVariable(false)
    private var configInfo = ConfigInfo.empty()

    private val screenCallback = object : ScreenCallback {
        override fun onScreenInfo(info: ScreenInfo, str: String) {
            screenInfoChanged(info, str, false)
        }

        override fun onState(state: ScreenState) {
            setState(state)
        }

        override fun onConfigInfo(config: ConfigInfo) {
            configInfoChanged(config, false)
        }

        override fun onKeyValue(key: String, info: String) {
            keyValueListeners.forEach { it.onKeyValue(key, info) }
        }
    }

    init {
        // 只在服务完全准备好后执行
        // 因为这个时候需要知道新旧服务是什么
        DorsazoServerClient.whenReady {
            // Storage reads run on the background loop, and their results are posted back to the
            // main loop.
            App.bgLoop.postTask(KotlinClosure0(::initRead))
            if (!DorsazoServerClient.isInServerProcess()) {
                DorsazoServerClient.client.addServerChangeListener(serverPkgListener)
            }
            updateImpl("init")
        }
    }

    private fun initRead() {
        // Missing entries fall back to empty values, which still pass through the change handlers.
        val info = storage.get("screenclient_screen_info", storage.typeOf(ScreenInfo.serializer())) ?: ScreenInfo.empty()
        val str = storage["screenclient_screen_str"] ?: ""
        App.mainLoop.postTask(KotlinClosure3(::screenInfoChanged, info, str, true))

        val config = storage.get("screenclient_config_info", storage.typeOf(ConfigInfo.serializer())) ?: ConfigInfo.empty()
        App.mainLoop.postTask(KotlinClosure2(::configInfoChanged, config, true))
    }

    /**
     * When init is true the values were just read from storage, so they are neither written back
     * nor logged.
     */
    private fun screenInfoChanged(info: ScreenInfo, str: String, init: Boolean) {
        synchronized(this) {
            // An equal info and string return early, skipping storage, screenReady and the
            // listeners.
            if (screenInfo == info && screenStr == str) {
                return
            }
            screenInfo = info
            screenStr = str
            if (!init) {
                storage.put("screenclient_screen_info", storage.typeOf(ScreenInfo.serializer()), info, null)
                storage.put("screenclient_screen_str", str)
                val msg = "ScreenClient~ screenInfoChanged: $info"
                if (Logger.isLoggable("screen", Log.DEBUG)) {
                    Logger.d("screen", null, msg)
                }
            }
        }
        // Runs after the synchronized block, so listener callbacks are not called while this
        // object's lock is held.
        screenReady.open()
        for (listener in listeners) {
            listener.onScreenInfo(info, str)
        }
    }

    private fun configInfoChanged(config: ConfigInfo, init: Boolean) {
        synchronized(this) {
            if (configInfo == config) {
                return
            }
            configInfo = config
            if (!init) {
                storage.put("screenclient_config_info", storage.typeOf(ConfigInfo.serializer()), config, null)
                val msg = "ScreenClient~ configInfoChanged: $config"
                if (Logger.isLoggable("screen", Log.DEBUG)) {
                    Logger.d("screen", null, msg)
                }
            }
        }
        configReady.open()
        // Config changes go only to keyValueListeners, never to the screen listeners.
        keyValueListeners.forEach {
            it.onConfigInfo(config)
        }
    }

    private fun setState(newState: ScreenState) {
        synchronized(this) {
            // A repeated state is dropped, so listeners see only real transitions.
            if (state == newState) {
                return
            }
            state = newState
        }
        for (listener in listeners) {
            listener.onState(newState)
        }
    }

    private fun updateImpl(cause: String) {
        // Picks the backend from isOldServer and keeps the current one if it already has the
        // matching type. For example, a switch from an old to a new server releases
        // ScreenServiceClient and installs IpcScreenImpl.
        if (DorsazoServerClient.client.isOldServer) {
            if (mScreenImpl != null) {
                if (mScreenImpl is ScreenServiceClient) {
                    return
                }
                mScreenImpl?.release()
            }
            mScreenImpl = ScreenServiceClient()
            mScreenImpl?.setCallback(screenCallback)
            val msg = "ScreenClient~ updateImpl use old screen impl by $cause"
            if (Logger.isLoggable("screen", Log.DEBUG)) {
                Logger.d("screen", null, msg)
            }
        } else {
            if (mScreenImpl != null) {
                if (mScreenImpl is IpcScreenImpl) {
                    return
                }
                mScreenImpl?.release()
            }
            mScreenImpl = IpcScreenImpl()
            mScreenImpl?.setCallback(screenCallback)
            val msg = "ScreenClient~ updateImpl use ipc screen impl by $cause"
            if (Logger.isLoggable("screen", Log.DEBUG)) {
                Logger.d("screen", null, msg)
            }
        }
    }

    fun addListener(l: ScreenListener): Boolean {
        // Listeners must be added and removed on the main thread.
        ThreadUtils.assertMainThread()
        return listeners.add(l)
    }

    fun removeListener(l: ScreenListener): Boolean {
        ThreadUtils.assertMainThread()
        return listeners.remove(l)
    }

    @Synchronized
    fun getScreenInfo(): ScreenInfo? {
        // Returns null only when the stored value is the same object as ScreenInfo.empty(),
        // compared by identity rather than equality.
        if (screenInfo === ScreenInfo.empty()) {
            return null
        }
        return screenInfo
    }

    fun getScreenInfoBlocking(timeout: Long): ScreenInfo {
        // Blocks, so it rejects the main thread. A timeout of zero or less waits without limit,
        // while a timeout that expires returns the current value, which may still be empty.
        ThreadUtils.assertNotMainThread()
        if (timeout <= 0) {
            screenReady.block()
        } else {
            screenReady.block(timeout)
        }
        return screenInfo
    }

    @Synchronized
    fun getScreenStr(): String? {
        if (screenStr.isEmpty()) {
            return null
        }
        return screenStr
    }

    @Synchronized
    fun getState(): ScreenState {
        return state
    }

    fun openFd(url: String): ParcelFileDescriptor? {
        // Returns null while no backend has been chosen, before the server client reports ready.
        return mScreenImpl?.openFd(url)
    }
}
