/*
 * Keeps the last seen connectivity state (connected flag, extra info and type name) and compares
 * it with a fresh read on each connectivity broadcast. Listeners are notified only when one of the
 * three values changed. The single instance is built on the first getInstance call; it reads the
 * state and then registers its receiver on the main looper, so refresh and every listener call run
 * on the main thread.
 */
package ashy.earl.retry

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import ashy.earl.app.App

/**
 * Watches connectivity and tells its listeners, on the main thread, when the device goes on or off
 * line or changes network.
 */
class NetworkMonitor private constructor() {
    fun interface NetworkListener {
        fun onNetworkChanged(connected: Boolean, name: String?, typeName: String?)
    }

    private val listeners = ObserverList<NetworkListener>()
    private val connectivity = App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    @Volatile
    private var connected = false
    private var name: String? = null
    private var typeName: String? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refresh()
        }
    }

    init {
        // Reading the state first means a broadcast that reports the same state finds no change
        // and notifies nobody.
        readState()
        App.context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null,
                Handler(Looper.getMainLooper()))
    }

    @Suppress("DEPRECATION")
    private fun readState(): Boolean {
        val info = connectivity.activeNetworkInfo
        val newConnected = info != null && info.isConnected
        val newName = if (newConnected) info!!.extraInfo else null
        val newType = if (newConnected) info!!.typeName else null
        // A change in any of the three values counts. Moving between two networks of the same type
        // with different extra info reports a change even though connected stays true.
        val changed = newConnected != connected || newName != name || newType != typeName
        connected = newConnected
        name = newName
        typeName = newType
        return changed
    }

    private fun refresh() {
        if (!readState()) return
        Logger.i("NetworkMonitor", "network changed: connected:$connected, $typeName, $name")
        for (l in listeners) l.onNetworkChanged(connected, name, typeName)
    }

    /**
     * Reads the volatile flag, so any thread sees the state as of the last refresh.
     */
    fun isConnected() = connected

    /**
     * The type name (ETHERNET, WIFI, ...) of the network in use now, null while off line.
     */
    @Suppress("DEPRECATION")
    fun getActiveNetworkName(): String? = connectivity.activeNetworkInfo?.takeIf { it.isConnected }?.typeName

    fun addListener(l: NetworkListener) {
        listeners.add(l)
    }

    fun removeListener(l: NetworkListener) {
        listeners.remove(l)
    }

    companion object {
        /**
         * lazy is synchronized by default, so concurrent first calls still build only one monitor
         * and register one receiver.
         */
        private val monitor by lazy { NetworkMonitor() }

        @JvmStatic
        fun getInstance(): NetworkMonitor = monitor
    }
}
