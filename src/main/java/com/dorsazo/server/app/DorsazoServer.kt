package com.dorsazo.server.app

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import ashy.earl.retry.Logger
import com.dorsazo.server.IServer

/**
 * The binder host of the server process, what DorsazoServerClient binds. IServer.getService(name)
 * hands out the binder of the BaseService(name) that this service's manifest entry names with
 * <meta-data android:name="name" android:value="its class" />; the host makes it on first request.
 */
class DorsazoServer : Service() {
    private val services = HashMap<String, BaseService>()

    private val server = object : IServer.Stub() {
        override fun getVersion() = VERSION

        override fun getService(name: String): IBinder? = serviceOf(name)?.onBind()
    }

    override fun onBind(intent: Intent): IBinder = server

    @Synchronized
    private fun serviceOf(name: String): BaseService? {
        services[name]?.let { return it }
        val info = packageManager.getServiceInfo(ComponentName(this, DorsazoServer::class.java), PackageManager.GET_META_DATA)
        val className = info.metaData?.getString(name) ?: return null
        val service = try {
            Class.forName(className).getDeclaredConstructor().newInstance() as BaseService
        } catch (e: ReflectiveOperationException) {
            Logger.e("server", e, "DorsazoServer~ can't make service $name: $className")
            return null
        }
        check(service.name == name) { "$className serves ${service.name}, not $name" }
        services[name] = service
        service.onCreate(this)
        return service
    }

    companion object {
        /** The server protocol this host speaks: clients gate newer module calls on it. */
        const val VERSION = 20007300
    }
}
