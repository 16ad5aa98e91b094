/*
 * Bridges an IM service reached through the shared Dorsazo server client to one ImListener. Binder
 * callbacks arrive on the EventListener stub and are reposted to the app main loop, so listener
 * methods run there. setListener stores the listener and registers this module. Whenever
 * onServerChanged sees a server, it posts the current state and registers the callback. close
 * clears the listener and unregisters the module.
 */
package com.dorsazo.client

import android.os.IBinder
import android.os.RemoteException
import ashy.earl.app.App
import ashy.earl.task.UnaryTask as KotlinClosure1
import ashy.earl.task.BinaryTask as KotlinClosure2
import com.dorsazo.client.ImClient.ImImpl
import com.dorsazo.ipc.im.EventListener
import com.dorsazo.ipc.im.ImProtocol
import com.dorsazo.server.IServer
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.client.ServiceClient

class ImRemoteClient : ServiceClient<ImProtocol>("im"), ImImpl {
    private var listener: ImListener? = null
    private val mainLoop = App.mainLoop
    private val callback = object : EventListener.Stub() {
        override fun onStateChanged(state: Int) {
            mainLoop.postTask(KotlinClosure1(this@ImRemoteClient::onStateChanged, state))
        }

        override fun onNewMsg(from: String?, msg: String?) {
            // A null sender or message returns early and drops the event without posting anything.
            mainLoop.postTask(KotlinClosure2(this@ImRemoteClient::onNewMsg, from ?: return, msg ?: return))
        }
    }

    override fun asService(binder: IBinder): ImProtocol = ImProtocol.Stub.asInterface(binder)

    private fun onStateChanged(state: Int) {
        listener?.onStateChanged(state)
    }

    private fun onNewMsg(from: String, msg: String) {
        listener?.onNewMsg(from, msg)
    }

    override fun onServerChanged(server: IServer?) {
        if (server == null) {
            // 服务不可用，通知断开状态
            mainLoop.postTask(KotlinClosure1(::onStateChanged, 1))
        } else {
            // Assumes service is set whenever a non-null server is reported; otherwise this
            // throws.
            val proto = service!!
            mainLoop.postTask(KotlinClosure1(::onStateChanged, proto.currentState()))
            proto.register(callback, 1)
        }
    }

    @Throws(RemoteException::class)
    override fun send(to: String, msg: String): Boolean {
        // Returns false only when no service is bound; a failed remote call throws RemoteException
        // instead.
        val proto = service ?: return false
        proto.send(to, msg)
        return true
    }

    fun setListener(listener: ImListener) {
        this.listener = listener
        // Registration starts only once a listener exists, so no state reaches this client before
        // setListener.
        DorsazoServerClient.client.registerModule(this)
    }

    override fun close() {
        this.listener = null
        DorsazoServerClient.client.unregisterModule(this)
    }

    companion object
}
