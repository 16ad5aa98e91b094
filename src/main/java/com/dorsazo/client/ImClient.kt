/*
 * Keeps one shared instant-messaging client that picks a backend, sends messages through it and
 * passes incoming events on. Once DorsazoServerClient is ready, updateImpl installs an
 * ImServiceClient for an old server or an ImRemoteClient otherwise. It runs again whenever the
 * server changes. Each backend reports to the single implListener, which records the state under
 * the instance lock and passes messages first to MsgHandlers, then to ImListeners. Listeners and
 * handlers must be registered on the main thread.
 */
package com.dorsazo.client

import android.os.RemoteException
import ashy.earl.common.retry.ServerWatcher.Listener as RetryListener
import ashy.earl.retry.Logger
import ashy.earl.retry.ObserverList
import ashy.earl.retry.DeviceUtils
import com.dorsazo.server.client.DorsazoServerClient
import org.json.JSONObject

open class ImClient private constructor(){
    /**
     * Backend contract; send may throw RemoteException, which sendMsg catches and turns into
     * false.
     */
    interface ImImpl {
        @Throws(RemoteException::class)
        fun send(to:String, msg:String): Boolean
        fun close()
    }

    private var impl: ImImpl? = null

    private val pkgChangeListener = RetryListener {
        updateImpl("server-pkg-changed")
    }

    private val implListener = object: ImListener {
        override fun onStateChanged(state: Int) {
            // The state is compared and written under the same lock as the synchronized state
            // getter. Listeners are called only after the lock is released, and a repeated state
            // is dropped without notifying anyone.
            synchronized(this@ImClient) {
                if (this@ImClient.state == state) {
                    return
                }
                Logger.debug("im", "ImClient~ onStateChanged: ${stateToString(this@ImClient.state)} -> ${stateToString(state)}")
                this@ImClient.state = state
            }
            listeners.forEach { listener -> listener.onStateChanged(state) }
        }

        override fun onNewMsg(from: String, msg: String) {
            // Handlers run in registration order. The first one that returns true consumes the
            // message: endIteration is called on the handler list before the early return, and no
            // ImListener sees that message.
            msgHandlers.forEach{handler ->
                if (handler.handleMsg(from, msg)) {
                    Logger.debug("im", "ImClient~ onNewMsg, interrupt by $handler" +
                            ", from:$from, msg:$msg")
                    msgHandlers.endIteration()
                    return@onNewMsg
                }
            }
            listeners.forEach {
                listener -> listener.onNewMsg(from, msg)
            }
        }
    }
    /**
     * Swaps the backend only when its kind must change. If the current impl already matches the
     * server's age, it returns at once. Otherwise the old impl is closed before the new one is
     * wired to implListener and stored.
     */
    private fun updateImpl(reason: String){
        val oldImpl = impl
        if (DorsazoServerClient.client.isOldServer) {
            if (oldImpl is ImServiceClient) {
                return
            } else if (oldImpl != null) {
                oldImpl.close()
            }
            val newImpl = ImServiceClient()
            newImpl.setListener(implListener)
            impl = newImpl
            Logger.debug("im", "${javaClass.simpleName}~ updateImpl use old im impl by $reason")
        } else {
            if (oldImpl is ImRemoteClient) {
                return
            } else if (oldImpl != null) {
                oldImpl.close()
            }
            val newImpl = ImRemoteClient()
            newImpl.setListener(implListener)
            impl = newImpl
            Logger.debug("im", "${javaClass.simpleName}~ updateImpl use ipc im impl by $reason")
        }
    }
    fun sendMsg(to:String, msg:String): Boolean {
        try {
            // A null impl, as before the ready callback has run, counts as a failed send; any
            // thrown error is logged and also gives false.
            val res = impl?.send(to, msg) ?: false
            Logger.debug("im", "${javaClass.simpleName}~ sendMsg ${if(res) "ok" else "failed"}, to:$to, msg:$msg")
            return res
        }catch (t:Throwable){
            Logger.debug("im", t, "${javaClass.simpleName}~ sendMsg error, to:$to, msg:$msg")
        }
        return false
    }
    // 1: disconnected
    @get:Synchronized
    var state=1
        private set
    private val listeners = ObserverList<ImListener>()
    private val msgHandlers = ObserverList<MsgHandler>()
    fun addListener(l: ImListener): Boolean {
        DeviceUtils.assertMainThread()
        return listeners.add(l)
    }
    fun removeListener(l: ImListener): Boolean {
        DeviceUtils.assertMainThread()
        return listeners.remove(l)
    }

    fun addMsgHandler(i: MsgHandler){
        DeviceUtils.assertMainThread()
        msgHandlers.add(i)
    }
    /**
     * Outside the server process the change listener is registered before the first updateImpl, so
     * a later server change runs updateImpl again.
     */
    init {
        DorsazoServerClient.whenReady {
            if (!DorsazoServerClient.isInServerProcess()) {
                DorsazoServerClient.client.addServerChangeListener(pkgChangeListener)
            }
            updateImpl("init")
        }
    }

    companion object {

        private val SELF by lazy {
            ImClient()
        }
        @JvmStatic
        val instance get() = SELF

        fun stateToString(state: Int) :String{
            return when(state) {
                1 -> "disconnected"
                2 -> "fetching-login-info"
                3 -> "got-login-info"
                4 -> "logining"
                5 -> "logined"
                6 -> "login-by-other"
                7 -> "error"
                8 -> "wait-network"
                else -> "unknow-$state"
            }
        }

        @JvmStatic
        fun parseJson(msg:String) : JSONObject? {
            // Only text wrapped as this prefix plus a trailing ]] is parsed. Anything else, or
            // inner text that is not a JSON object, gives null.
            val JSON_TEST = "[@ds_control@][[##json##:"
            if(msg.startsWith(JSON_TEST) && msg.endsWith("]]")) {
                try {
                    val json = msg.substring(JSON_TEST.length, msg.length - 2)
                    return JSONObject(json)
                }catch (t:Throwable){}
            }
            return null
        }
    }


}
