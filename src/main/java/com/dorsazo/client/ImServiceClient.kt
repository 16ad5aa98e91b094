/*
 * Connects through RetryClient to the IM service in the server package and turns its string states
 * into integer codes for one ImListener. setListener stores the listener and starts connecting.
 * Each binder passed to asInterface gets the callback added, and that callback reposts events to
 * the main loop. Connection status 3 makes the client query the service's current status; any
 * other status reports 1. close clears the listener and stops the client.
 */
package com.dorsazo.client

import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import ashy.earl.app.App
import ashy.earl.common.retry.RetryClient
import ashy.earl.task.UnaryTask as KotlinClosure1
import ashy.earl.task.BinaryTask as KotlinClosure2
import com.dorsazo.client.ImClient.ImImpl
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.ipc.ImRemoteService
import com.dorsazo.server.ipc.ServiceStateListener

class ImServiceClient : RetryClient("com.dorsazo.server",
        "com.dorsazo.server.im.ImService", "im", "OldImImpl",
        DorsazoServerClient.serverSignature
), ImImpl {
    private var listener: ImListener? = null

    private val callback = object : ServiceStateListener.Stub() {
        override fun onStatusChange(id: String?, value: String?) {
            // A null value drops the update. Any string statusCode does not know is reported as 1,
            // like "disconnected".
            App.mainLoop.postTask(KotlinClosure1(this@ImServiceClient::onImStatusChange, statusCode(value ?: return)))
        }

        override fun onNewMsg(from: String?, msg: String?) {
            App.mainLoop.postTask(KotlinClosure2(this@ImServiceClient::onNewMsg, from ?: return, msg ?: return))
        }
    }

    @Throws(RemoteException::class)
    override fun asInterface(binder: IBinder): IInterface? = asRemote(binder)

    private fun onImStatusChange(state: Int) {
        listener?.onStateChanged(state)
    }

    private fun onNewMsg(from: String, msg: String) {
        listener?.onNewMsg(from, msg)
    }

    override fun onStatusChanged(status: Int) {
        // A missing bound interface or a null currentStatus becomes an empty string, which
        // statusCode maps to 1.
        if (status == 3) {
            // 连接成功后主动向服务查询一次当前状态
            onImStatusChange(statusCode((boundInterface() as ImRemoteService?)?.currentStatus() ?: ""))
        } else {
            onImStatusChange(1)
        }
    }

    @Throws(RemoteException::class)
    protected fun asRemote(binder: IBinder): ImRemoteService {
        return ImRemoteService.Stub.asInterface(binder).also {
            // The callback is added on every binder conversion, so each new binding gets its own
            // listener registration.
            it.addListener(callback)
        }
    }

    override fun onServiceDisconnected() {
    }

    @Throws(RemoteException::class)
    override fun send(to: String, msg: String): Boolean {
        // Returns false when nothing is bound. Remote failures propagate as RemoteException.
        val remote = boundInterface() as ImRemoteService? ?: return false
        remote.send(to, msg)
        return true
    }

    fun setListener(listener: ImListener) {
        this.listener = listener
        // Callbacks post to the app main loop; connecting binds the old server APK.
        connect(App.context)
    }

    override fun close() {
        listener = null
        // The listener is cleared before stopping, so events posted during shutdown reach no
        // listener.
        stop()
    }

    companion object {
        // 将服务返回的状态字符串转换为状态码，未知状态按断开处理
        private fun statusCode(status: String): Int {
            // Example: "logined" gives 5 and "wait_network" gives 8, while an unrecognised "foo"
            // falls to the else branch and gives 1.
            when (status) {
                "disconnected" -> return 1
                "connecting" -> return 4
                "logined" -> return 5
                "loginByOther" -> return 6
                "connect_error" -> return 7
                "wait_network" -> return 8
                else -> return 1
            }
        }
    }
}
