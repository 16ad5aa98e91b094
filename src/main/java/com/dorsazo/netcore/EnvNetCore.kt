/*
 * Adapts a LocalNetcore to one named environment: env info from the parent is narrowed with
 * pullEnv(env), and client identity is built from the Wi-Fi MAC. DNS first checks NetCoreManager's
 * stored entries and then tries the resolvers built from its server list. API call events go to
 * both UmengReporter and ReportManager.
 */
package com.dorsazo.netcore

import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsResult
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.dns.DnsResolver
import com.dorsazo.server.app.ServerBootstrap
import com.dorsazo.server.netcore.NetCoreManager
import com.dorsazo.server.netcore.NtpManager
import com.dorsazo.server.netcore.WifiMacFetcher
import com.dorsazo.server.report.ReportManager
import com.dorsazo.server.report.UmengReporter
import com.dorsazo.server.util.formatTimestamp
import java.io.IOException

class EnvNetCore(private val env: String) : LocalNetcore(NetCore.getNetCore()) {
    private val netCoreImpl = NetCoreManager.getInstance()
    /**
     * Built once from NetCoreManager's server list; dnsLookup reads it under the instance lock.
     */
    private var dnsResolvers: List<DnsResolver> = createDnsServers(netCoreImpl.dnsServers)

    override fun getMac(from: String): String {
        // Passes a fixed 20000L wait to WifiMacFetcher, whatever timeout the caller has.
        return WifiMacFetcher.instance.getMacBlocking(20000L)
    }

    override fun getTimeSyncInfo(timeout: Long): TimeSyncInfo {
        // A null result from the NTP wait becomes ApiException(3), so callers never receive null.
        return NtpManager.instance.awaitSyncInfo(timeout) ?: throw ApiException(3)
    }

    override fun getEnvInfo(timeout: Long): EnvInfo {
        return applyBuildEnv(super.getEnvInfo(timeout))
    }

    override fun getClientInfo(timeout: Long): ClientInfo {
        // Env info is resolved first so its didFrom can be passed on; the device id is
        // DeviceUtils.md5 of the returned MAC.
        val mac = getMac(getEnvInfo(timeout).myDevice().didFrom)
        val did = DeviceUtils.md5(mac)
        return ClientInfo(mac, did, "AndroidPad", "12")
    }

    private fun applyBuildEnv(envInfo: EnvInfo): EnvInfo {
        return envInfo.pullEnv(env)
    }

    override fun dnsLookup(timeout: Long, domain: String): DnsResult {
        netCoreImpl.lookupDnsEntry(domain)?.let {
            return it
        }
        var resolvers: List<DnsResolver>
        // Copies the list reference under the lock and resolves outside it, so slow lookups don't
        // hold the lock.
        synchronized(this) {
            resolvers = dnsResolvers
        }
        // Resolvers are tried in order; an IOException is logged and the next one is tried, while
        // any other exception ends the lookup.
        for (resolver in resolvers) {
            try {
                return resolver.resolve(domain, timeout.toInt())
            } catch (t: IOException) {
                if (Logger.isLoggable("netcore", 5)) {
                    Logger.w("netcore", t, "Can't dns for $domain use $resolver")
                }
            }
        }
        // Reached when the list is empty or every resolver failed.
        throw ApiException(2, 11)
    }

    override fun logEvent(method: String, uploadBytes: Int, downloadBytes: Int, firstResponseAfter: Int, gotAllResponseAfter: Int, status: String) {
        val reporter = UmengReporter.getInstance()
        reporter.reportApiCall(App.pkg, method, uploadBytes, downloadBytes, firstResponseAfter, gotAllResponseAfter, status)
        // Timings arrive in milliseconds and are written in seconds: 1500 becomes 1.5.
        val content = "{\"pkg\":\"${App.pkg}\", \"v\":\"${ServerBootstrap.versionName}\", \"m\":\"${method}\", \"t\":${formatTimestamp(System.currentTimeMillis())}, \"ub\":$uploadBytes, \"db\":$downloadBytes, \"ut\":${firstResponseAfter / 1000.0f}, \"dt\":${gotAllResponseAfter / 1000.0f}, \"rst\":\"$status\"}"
        val servReporter = ReportManager.getInstance()
        servReporter.reportEvent(App.pkg, "api_request", content)
    }

    override fun isMethodBlocked(method: String) = netCoreImpl.isBlocked(method)
}
