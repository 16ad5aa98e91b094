package com.dorsazo.server.debug

import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.RemoteCallbackList
import ashy.earl.retry.Logger
import com.dorsazo.remote.aidl.IDebugListener
import com.dorsazo.remote.aidl.IDebugService
import com.dorsazo.server.app.BaseService
import com.dorsazo.server.report.ReportManager
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The server process's "debug" module: a client (DebugClient) tells it while its main thread is
 * alive and reports its hangs; each hang goes to the event reports under "app_hang", with the time
 * the main thread was last seen alive.
 */
class DebugService : BaseService("debug") {
    /** The clients; RemoteCallbackList drops one when its process dies. */
    private val listeners = RemoteCallbackList<IDebugListener>()
    /** The last alive time each client process reported (its elapsedRealtime), by its pid. */
    private val aliveTimes = ConcurrentHashMap<Int, Long>()
    private lateinit var packageManager: PackageManager

    private val stub = object : IDebugService.Stub() {
        override fun registerListener(listener: IDebugListener?, kind: Int) {
            listener?.let { listeners.register(it, kind) }
        }

        override fun reportAlive(time: Long) {
            aliveTimes[Binder.getCallingPid()] = time
        }

        override fun reportHangName(name: String?, extras: MutableMap<Any?, Any?>?) {
            val caller = caller()
            Logger.w("debug", "DebugService~ $caller hang[$name]")
            val event = JSONObject(extras ?: emptyMap<Any?, Any?>()).put("name", name)
                .put("alive", aliveTimes[Binder.getCallingPid()] ?: -1L)
            ReportManager.getInstance().reportEvent(caller, "app_hang", event.toString())
        }
    }

    private fun caller() = packageManager.getNameForUid(Binder.getCallingUid()) ?: "uid-${Binder.getCallingUid()}"

    override fun onCreate(serviceContext: Context) {
        packageManager = serviceContext.packageManager
    }

    override fun onBind(): IBinder = stub
}
