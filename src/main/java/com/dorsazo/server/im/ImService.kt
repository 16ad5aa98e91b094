/*
 * Bridges an in-process IM manager to remote binder clients. Clients talk to the service through
 * the stub, which registers remote listeners, forwards outgoing messages to the manager and
 * returns the cached connection state. The callback receives state changes and incoming messages
 * from the manager and sends each one to every registered remote listener. The status field is
 * shared between the stub and the callback under the service's monitor. onCreate posts the
 * callback registration to the main loop.
 */
package com.dorsazo.server.im

import android.content.Context
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import ashy.earl.app.App
import ashy.earl.task.NullaryTask
import com.dorsazo.client.ImListener
import com.dorsazo.ipc.im.EventListener
import com.dorsazo.ipc.im.ImProtocol
import com.dorsazo.server.app.BaseService

class ImService : BaseService("im") {
    private val bridge = ImManager.getInstance()
    /**
     * RemoteCallbackList tracks the remote listeners and drops those whose hosting process dies,
     * so no explicit unregister path is needed here.
     */
    private val listeners = RemoteCallbackList<EventListener>()
    /**
     * Seeded from the manager at construction so currentState has a real value before the first
     * state callback arrives.
     */
    private var status: Int = bridge.getState()

    private val stub = object : ImProtocol.Stub() {
        override fun register(listener: EventListener?, kind: Int) {
            listener?.let {
                listeners.register(it)
            }
        }

        override fun send(from: String?, msg: String?) {
            // Calls with a null sender or body are dropped silently instead of reaching the
            // manager.
            if (from == null || msg == null) {
                return
            }
            bridge.sendMsg(from, msg)
        }

        override fun currentState(): Int {
            // Locks the service object, the same lock onStateChanged holds while writing, so
            // readers see the latest state.
            synchronized(this@ImService) {
                return status
            }
        }

    }

    private val callback = object : ImListener {
        override fun onStateChanged(state: Int) {
            synchronized(this@ImService) {
                status = state
                // beginBroadcast returns a snapshot count and must always be paired with the
                // finishBroadcast below.
                val count = listeners.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        // A RemoteException from one client is swallowed so delivery continues to
                        // the rest.
                        listeners.getBroadcastItem(i).onStateChanged(state)
                    } catch (e: RemoteException) {
                    }
                }
                listeners.finishBroadcast()
            }
        }

        override fun onNewMsg(from: String, msg: String) {
            val count = listeners.beginBroadcast()
            for (i in 0 until count) {
                try {
                    listeners.getBroadcastItem(i).onNewMsg(from, msg)
                } catch (e: RemoteException) {
                }
            }
            listeners.finishBroadcast()
        }
    }

    override fun onBind(): IBinder? {
        return stub
    }

    override fun onCreate(serviceContext: Context) {
        App.mainLoop.postTask(NullaryTask{
            // The listener is added on the main loop (ImManager keeps its listeners there), not during onCreate itself.
            ImManager.getInstance().addListener(callback)
        })
    }
}
