/*
 * Exposes the shared ScreenManager to other processes through a binder stub and forwards the
 * manager's events to registered remote callbacks. Clients register with a priority, which
 * RemoteCallbackList keeps as that callback's cookie. Queries on the stub go directly to the
 * manager. Screen state and screen info reach every callback, but config changes and single config
 * items reach only callbacks whose cookie is an Int of 2 or more. onCreate posts listener
 * registration to the main loop, and each listener asserts the main thread, so every begin/finish
 * broadcast pair runs on that one thread.
 */
package com.dorsazo.server.screen

import android.content.Context
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.os.RemoteException
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import ashy.earl.task.NullaryTask as KotlinClosure0
import com.dorsazo.aidl.screen.ScreenAidl
import com.dorsazo.aidl.screen.ScreenCallback
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.ScreenState
import com.dorsazo.screen.ConfigListener
import com.dorsazo.screen.ScreenListener
import com.dorsazo.server.app.BaseService

class ScreenService : BaseService("screen") {
    private val manager = ScreenManager.getInstance()

    /**
     * Holds the binder callbacks and drops those whose process dies; the registration priority is
     * stored as each entry's cookie.
     */
    private val callbacks = RemoteCallbackList<ScreenCallback>()
    val stub: ScreenAidl.Stub = object : ScreenAidl.Stub() {
        override fun registerCallback(callback: ScreenCallback?, priority: Int) {
            if (callback != null) {
                callbacks.register(callback, priority)
            }
        }

        override fun openContent(file: String?): ParcelFileDescriptor? {
            // A null path returns null without reaching the manager.
            return file?.let { manager.openContent(it) }
        }

        override fun getScreenInfo() = manager.getScreenInfo()

        override fun getResponse() = manager.getResponse()

        override fun getFetchState() = manager.getFetchState()

        override fun getConfigInfo() = manager.getConfigInfo()
    }

    private val screenListener = object : ScreenListener {
        override fun onState(state: ScreenState) {
            DeviceUtils.assertMainThread()
            // beginBroadcast takes a snapshot of the callbacks; the do-while only runs when n > 0,
            // and finishBroadcast is still called when there are none.
            var n = callbacks.beginBroadcast()
            if (n > 0) {
                var i = 0
                do {
                    var remote: ScreenCallback? = null
                    // A RemoteException from one client is swallowed, so the remaining clients
                    // still receive the event.
                    try {
                        remote = callbacks.getBroadcastItem(i)
                        remote.onState(state)
                    } catch (e: RemoteException) {
                        // ignore
                    }
                    i++
                } while (i < n)
            }
            callbacks.finishBroadcast()
        }

        override fun onScreenInfo(info: ScreenInfo, apiStr: String) {
            DeviceUtils.assertMainThread()
            var n = callbacks.beginBroadcast()
            if (n > 0) {
                var i = 0
                do {
                    var remote: ScreenCallback? = null
                    try {
                        remote = callbacks.getBroadcastItem(i)
                        // The remote call takes the API string first and the info second, the
                        // reverse of the listener's parameter order.
                        remote.onScreenInfo(apiStr, info)
                    } catch (e: RemoteException) {
                        // ignore
                    }
                    i++
                } while (i < n)
            }
            callbacks.finishBroadcast()
        }
    }

    private val configListener = object : ConfigListener {
        override fun onConfigInfo(config: ConfigInfo) {
            DeviceUtils.assertMainThread()
            var n = callbacks.beginBroadcast()
            if (n > 0) {
                var i = 0
                do {
                    var remote: ScreenCallback? = null
                    try {
                        remote = callbacks.getBroadcastItem(i)
                        // A cookie that is not an Int, which can happen only if registration
                        // stored something else, skips the callback.
                        val cookie = callbacks.getBroadcastCookie(i)
                        // Only callbacks registered with priority 2 or higher receive config changes
                        if (cookie is Int && cookie >= 2)
                            remote.onConfig(config)
                    } catch (e: RemoteException) {
                        // ignore
                    }
                    i++
                } while (i < n)
            }
            callbacks.finishBroadcast()
        }

        override fun onKeyValue(key: String, info: String) {
            DeviceUtils.assertMainThread()
            val n = callbacks.beginBroadcast()
            if (n > 0) {
                var i = 0
                do {
                    var remote: ScreenCallback? = null
                    try {
                        remote = callbacks.getBroadcastItem(i)
                        val cookie = callbacks.getBroadcastCookie(i)
                        // Applies the same priority filter as onConfigInfo, but for a single
                        // key/value change.
                        if (cookie is Int && cookie >= 2)
                            remote.onConfigItem(key, info)
                    } catch (e: RemoteException) {
                        // ignore
                    }
                    i++
                } while (i < n)
            }
            callbacks.finishBroadcast()
        }
    }

    /**
     * Every bind returns the same stub instance, so all clients share one callback list.
     */
    override fun onBind(): IBinder {
        return stub
    }

    override fun onCreate(serviceContext: Context) {
        // Registration is posted to the main loop so the listeners, which assert the main thread,
        // are attached on that thread.
        App.mainLoop.postTask(KotlinClosure0 {
            manager.addScreenListener(screenListener)
            manager.addConfigListener(configListener)
        })
    }
}
