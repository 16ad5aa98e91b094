/*
 * Exposes the netcore data store to other processes as a bound AIDL service, and forwards its
 * change notifications to registered remote callbacks. Most stub methods delegate straight to
 * NetCoreManager or NtpManager. reportApiRequest also attributes each request to the calling
 * package and sends it to two reporters. A per-package version-name cache is read under the
 * service's monitor and cleared by a package listener. onCreate registers that listener, together
 * with the data-store listener, from the main loop.
 */
package com.dorsazo.server.netcore

import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import ashy.earl.app.App
import ashy.earl.task.NullaryTask
import com.dorsazo.aidl.netcore.NetCoreApi
import com.dorsazo.aidl.netcore.NetCoreCallback
import com.dorsazo.data.AppInfo
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsResult
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.ErrorInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.netcore.NetCoreListener
import com.dorsazo.pkg.DefaultPkgListener
import com.dorsazo.server.api.PkgManager
import com.dorsazo.server.app.AppManager
import com.dorsazo.server.app.BaseService
import com.dorsazo.server.report.ReportManager
import com.dorsazo.server.report.UmengReporter
import com.dorsazo.server.util.formatSeconds
import ashy.earl.retry.DeviceUtils
import org.json.JSONObject

class NetCoreService : BaseService("netcore") {
    private val config = NetCoreConfig("body", true)
    private val dataStore = NetCoreManager.getInstance()
    private val ntpManager = NtpManager.instance
    /**
     * Each callback is kept with its registration priority as the cookie. RemoteCallbackList drops
     * entries whose process dies.
     */
    private val callbacks = RemoteCallbackList<NetCoreCallback>()
    private val appManager = AppManager.getInstance()
    private val packageManager = App.context.packageManager
    /**
     * Maps a package name to its version name, storing "" for unknown packages or null names.
     * Access is guarded by this service's monitor.
     */
    private val versionCache = HashMap<String, String>()

    private val apiStub = object : NetCoreApi.Stub() {
        // The Int priority becomes the callback's cookie, which onErrorChanged reads back to
        // filter error delivery.
        override fun registerCallback(callback: NetCoreCallback, priority: Int) {
            callbacks.register(callback, priority)
        }

        override fun getEnvInfo(): EnvInfo? = dataStore.getEnvInfo()

        override fun getLookup(): Lookup? = dataStore.getLookup()

        override fun getClientInfo(): ClientInfo? = dataStore.getClientInfo()

        override fun getUserInfo(): UserInfo? = dataStore.getUserInfo()

        override fun getToken(): Token? = dataStore.getToken()

        override fun getTimeSyncInfo(): TimeSyncInfo? = ntpManager.awaitSyncInfo(-1)

        override fun lookupDnsEntry(key: String): DnsResult? = dataStore.lookupDnsEntry(key)

        override fun getDnsServers(): MutableList<String> = dataStore.dnsServers

        override fun getConfig(): NetCoreConfig = config

        override fun cacheDnsEntry(dns: DnsResult) = dataStore.cacheDnsEntry(dns)

        override fun resetAndFetch() = dataStore.resetAndFetch()

        override fun isBlocked(domain: String): Boolean = dataStore.isBlocked(domain)

        override fun getLastError(): ErrorInfo = dataStore.lastError

        override fun reportApiRequest(method: String?, uploadBytes: Int, downloadBytes: Int, serverCost: Int, totalCost: Int, status: String?) {
            // The caller's package is resolved from the calling uid of the current transaction. A
            // null method or status drops both reports.
            val pkg = appManager.packageOf(Binder.getCallingUid())
            val reporter = UmengReporter.getInstance()
            if (method == null) return
            if (status == null) return
            reporter.reportApiCall(pkg, method, uploadBytes, downloadBytes, serverCost, totalCost, status)

            // Durations are divided by 1000, e.g. serverCost=1500 and totalCost=250 give "ut":1.5
            // and "dt":0.25. String fields go through JSONObject.quote so quotes in them stay valid
            // JSON.
            val payload = buildString {
                append("{\"pkg\":").append(JSONObject.quote(pkg))
                append(", \"v\":").append(JSONObject.quote(lookupVersionName(pkg)))
                append(", \"m\":").append(JSONObject.quote(method))
                // The timestamp is formatSeconds applied to the current epoch milliseconds, and it
                // is appended unquoted.
                append(", \"t\":").append(formatSeconds(System.currentTimeMillis()))
                append(", \"ub\":").append(uploadBytes)
                append(", \"db\":").append(downloadBytes)
                append(", \"ut\":").append(serverCost.toFloat() / 1000f)
                append(", \"dt\":").append(totalCost.toFloat() / 1000f)
                append(", \"rst\":").append(JSONObject.quote(status))
                append("}")
            }
            // The event is tagged with the current process name.
            ReportManager.getInstance().reportEvent(
                    DeviceUtils.processName(),
                    "api_request",
                    payload
            )
        }
    }

    override fun onBind(): IBinder {
        return getStub()
    }

    /**
     * onBind and any in-process caller share this single stub instance.
     */
    fun getStub(): NetCoreApi.Stub = apiStub

    @Synchronized
    private fun lookupVersionName(pkg: String): String {
        return when {
            versionCache.containsKey(pkg) -> versionCache[pkg]
            else -> try {
                packageManager.getPackageInfo(pkg, 0).versionName.also {
                    versionCache[pkg] = it ?: ""
                }
            } catch (e: PackageManager.NameNotFoundException) {
                versionCache[pkg] = ""
                ""
            }
        } ?: ""
    }

    /**
     * beginBroadcast and finishBroadcast must bracket each loop. A RemoteException from one
     * callback is swallowed, so the remaining callbacks still receive the event.
     */
    private val netCoreListener = object : NetCoreListener {
        override fun onDataChanged(state: Int) {
            val count = callbacks.beginBroadcast()
            for (index in 0 until count) {
                try {
                    callbacks.getBroadcastItem(index).onStateChanged(state)
                } catch (e: RemoteException) {
                }
            }
            callbacks.finishBroadcast()
        }

        override fun onErrorChanged(error: ErrorInfo) {
            val count = callbacks.beginBroadcast()
            for (index in 0 until count) {
                try {
                    val callback = callbacks.getBroadcastItem(index)
                    // The cookie is the Int priority passed to registerCallback.
                    val priority = callbacks.getBroadcastCookie(index) as Int
                    // Only callbacks registered with 1042 or above receive errors
                    if (priority >= 1042) {
                        callback.onError(error)
                    }
                } catch (e: RemoteException) {
                }
            }
            callbacks.finishBroadcast()
        }
    }

    private val appListener = object : DefaultPkgListener() {
        override fun onAppInfoChanged(type: Int, app: AppInfo, apps: List<AppInfo>) {
            // This locks the service rather than the listener object, which matches
            // lookupVersionName's monitor.
            synchronized(this@NetCoreService) {
                // Type 3 clears every cached version name, while any other type evicts only the
                // changed package.
                if (type == 3) {
                    versionCache.clear()
                } else {
                    versionCache.remove(app.pkg)
                }
            }
        }
    }

    override fun onCreate(serviceContext: Context) {
        // Both listeners are added from a task scheduled on the main loop. Until that task runs,
        // data-store changes are not relayed to callbacks and the version cache is not cleared.
        App.mainLoop.schedule(NullaryTask {
            dataStore.addListener(netCoreListener)
            PkgManager.getSelf().addListener(appListener)
        })
    }
}
