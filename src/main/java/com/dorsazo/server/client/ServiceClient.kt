/*
 * Base for a client of one named service inside the server. The shared DorsazoServerClient calls
 * updateServer on each bind and each disconnect. That call fetches the named binder, wraps it with
 * the subclass's asService, and opens or closes a ConditionVariable gate. waitForService lets
 * background callers block on that gate up to a timeout, and fails fast with a ServiceException
 * code for client states 4 to 6 or when it is called on the main loop.
 */
package com.dorsazo.server.client

import android.os.ConditionVariable
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.task.Scheduler
import com.dorsazo.server.IServer

/** 和 DorsazoServer 服务通信部分的公共功能 */
abstract class ServiceClient<I:IInterface> protected constructor(val name: String) {

    companion object {
        private var logEnabled = false
    }

    /**
     * Open while a server is attached; waitForService blocks on it.
     */
    private val connected = ConditionVariable(false)

    protected val client: DorsazoServerClient = DorsazoServerClient.client
    private var serverInterface: IServer? = null
    protected var service: I? = null
        private set


    fun updateServer(server: IServer?) {
        serverInterface = server
        if (server == null) {
            service = null
        } else {
            try {
                // If the server has no binder for this name, updateServer returns here: service
                // keeps its previous value, and neither the gate nor onServerChanged is touched.
                val binder = server.getService(name) ?: return
                val newService = asService(binder)
                this.service = newService
                onServiceConnected(newService)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

        }
        if (server != null) {
            connected.open()
        } else {
            connected.close()
        }
        onServerChanged(server)
    }

    @Throws(RemoteException::class)
    protected open fun onServiceConnected(module: I) {
    }

    protected open fun onServerChanged(server: IServer?) {
    }

    protected abstract fun asService(binder: IBinder): I

    @Throws(ServiceException::class)
    protected fun waitForService(timeoutMs: Long):I {
        // State 3 opens the gate even if updateServer has not run yet; states 4, 5 and 6 throw
        // codes 3, 2 and 1.
        synchronized(client) { when (client.state()) {
            3 -> {
                connected.open()
            }
            4 -> throw ServiceException(3)
            5 -> throw ServiceException(2)
            6 -> throw ServiceException(1)
        }
            service?.let { return it }
        }
        // Blocking on the main scheduler would deadlock the binding
        if (Scheduler.current() == App.mainLoop) {
            throw ServiceException(4)
        }
        // Both a timeout and a service that is still null after the gate opens give code 4.
        if (!connected.block(timeoutMs)) {
            throw ServiceException(4)
        }
        synchronized(client) {
            return service ?: throw ServiceException(4)
        }
    }


    protected fun logError(method: String, error: String, e: Throwable?) {
        if (logEnabled) {
            Logger.error("ServerClient", e, "%s - %s error - %s", name, method, error)
        }
    }

    /**
     * With no server bound the version is -1, so any requirement of 0 or more returns false; the
     * error is logged only if logEnabled is set.
     */
    protected fun checkVersion(method:String, version: Int):Boolean {
        if (client.getServerVersion() < version) {
            logError(method, "service module version too low, require version:$version", null)
            return false
        }
        return true
    }

}
