/*
 * Holds the Context passed to init and values read from it, and lazily creates one Scheduler on
 * the main looper plus named file, api, db and bg loops. Listeners added on the main thread are
 * notified of each broadcast with action ashy.earl.log. The receiver registers through the stored
 * Context, so init must run before addListener, pkg or isDebug.
 */
package ashy.earl.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Looper
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.ObserverList
import ashy.earl.task.Scheduler

object App {

    private lateinit var appCxt: Context

    @JvmStatic
    val context: Context
        get() = appCxt

    @JvmStatic
    fun init(ctx: Context) {
        appCxt = ctx
    }

    interface Listener {
        fun onLogReceived()
    }

    private val listeners = ObserverList<Listener>()
    private val logReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast reaches every current listener, and the intent's extras are never
            // read.
            for (listener in listeners) {
                listener.onLogReceived()
            }
        }
    }

    @JvmStatic
    val mainLoop: Scheduler by lazy {
        Scheduler.create(Looper.getMainLooper())
    }

    @JvmStatic
    val fileLoop: Scheduler by lazy {
        Scheduler.create("file")
    }

    @JvmStatic
    val apiLoop: Scheduler by lazy {
        Scheduler.create("api")
    }

    @JvmStatic
    val dbLoop: Scheduler by lazy {
        Scheduler.create("db")
    }

    @JvmStatic
    val bgLoop: Scheduler by lazy {
        Scheduler.create("bg")
    }

    @JvmStatic
    val pkg: String by lazy { appCxt.packageName }

    /**
     * Computed on first read from the stored Context; true only when the debuggable flag bit is
     * set.
     */
    @JvmStatic
    val isDebug: Boolean by lazy { (appCxt.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 }

    fun addListener(l: Listener) {
        DeviceUtils.assertMainThread()
        listeners.add(l)
        // The receiver is registered once, when the first listener arrives.
        if (listeners.size == 1) {
            val intentFilter = IntentFilter("ashy.earl.log")
            appCxt.registerReceiver(logReceiver, intentFilter)
        }
    }
}
