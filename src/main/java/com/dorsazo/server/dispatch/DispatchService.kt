/*
 * Exposes DispatchManager over binder. Remote clients read the current version through getVersion
 * and register IDispatchListener callbacks. A VersionBroadcaster added to the manager in onCreate
 * forwards each version change to every registered callback.
 */
package com.dorsazo.server.dispatch

import android.content.Context
import android.os.ConditionVariable
import android.os.RemoteCallbackList
import android.os.RemoteException
import ashy.earl.app.App
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.task.Scheduler
import com.dorsazo.data.DispatchVersion
import com.dorsazo.dispatch.VersionChangeListener
import com.dorsazo.ipc.dispatch.IDispatchListener
import com.dorsazo.ipc.dispatch.IDispatchService
import com.dorsazo.server.app.BaseService

class DispatchService : BaseService("dispatch") {
    private val manager = DispatchManager.getInstance()

    private inner class VersionBroadcaster : VersionChangeListener {
        override fun onVersionChanged(version: DispatchVersion?) {
            // beginBroadcast must be paired with finishBroadcast on the same list; callbacks are
            // called one by one, and a RemoteException from one does not stop the rest.
            val callbacks = callbacks
            val n = callbacks.beginBroadcast()
            for (i in 0 until n) {
                try {
                    val cb = callbacks.getBroadcastItem(i)
                    cb.onVersionChanged(version)
                } catch (t: RemoteException) {
                    // 死进程的错误无视不处理
                }

            }
            callbacks.finishBroadcast()
        }
    }

    private val callbacks =  RemoteCallbackList<IDispatchListener>()

    private val binder = object: IDispatchService.Stub() {
        override fun getVersion(): DispatchVersion? {
            return manager.getVersion()
        }

        // Null is ignored; RemoteCallbackList drops callbacks whose process has died.
        override fun addListener(listener: IDispatchListener?) {
            if (listener == null) {
                return
            }
            callbacks.register(listener)
        }
    }

    override fun onBind(): IDispatchService.Stub {
        return binder
    }
    override fun onCreate(serviceContext: Context) {
        // The listener must be added on the main scheduler; block until that is done
        if (Scheduler.current() == App.mainLoop) {
            manager.addListener(VersionBroadcaster())
        } else {
            // Off the main loop, a posted task adds the listener, and this thread waits on the
            // ConditionVariable until that task has run, so onCreate returns only once
            // broadcasting is set up.
            val cv = ConditionVariable(false)
            App.mainLoop.postTask(KotlinClosure0 {
                manager.addListener(VersionBroadcaster())
                cv.open()
            })
            cv.block()
        }
    }
}
