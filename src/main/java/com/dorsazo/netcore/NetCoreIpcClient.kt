/*
 * Acts as the client side of a bound "netcore" service, implementing NetCore.NetCoreImpl by
 * forwarding each request over the binder interface. Once init registers it with
 * DorsazoServerClient, onServiceConnected registers the callback stub and may replace the DNS
 * resolver list. Callback events and server changes are posted to the main loop and handed to the
 * listener stored by init. Getters block in waitForService for up to the given timeout, and
 * several calls depend on the server version the client reports. close clears the listener, the
 * cached provider and the stored error, then unregisters.
 */
package com.dorsazo.netcore

import android.content.Context
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.RemoteException
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.task.UnaryTask as KotlinClosure1
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsResult
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.ErrorInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.dns.DnsResolver
import com.dorsazo.aidl.netcore.NetCoreApi as IModule
import com.dorsazo.aidl.netcore.NetCoreCallback as ModuleListener
import com.dorsazo.network.ServerErrors
import com.dorsazo.server.IServer
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.client.ServiceClient
import com.dorsazo.server.client.ServiceException
import java.io.IOException
import java.security.Provider

class NetCoreIpcClient(private val mNetCore: NetCore) : ServiceClient<IModule>("netcore"), NetCore.NetCoreImpl {
    /**
     * Each callback reads listener once and posts the call to taskExecutor, so events are dropped
     * while no listener is set, whether before init or after close.
     */
    private val callback = object : ModuleListener.Stub() {
        override fun onStateChanged(status: Int) {
            val listener = listener ?: return
            taskExecutor.postTask(KotlinClosure1(listener::onDataChanged, status))
        }

        override fun onError(info: ErrorInfo?) {
            val listener = listener ?: return
            // A null error from the service reaches the listener as ErrorInfo.NONE, so
            // onErrorChanged never receives null.
            val errorInfo = info ?: ErrorInfo.NONE
            taskExecutor.postTask(KotlinClosure1(listener::onErrorChanged, errorInfo))
        }
    }
    /**
     * taskExecutor is declared after callback but is only read when a binder call arrives, and the
     * stub is handed out only in onServiceConnected.
     */
    private val taskExecutor = App.mainLoop
    private var listener: NetCoreListener? = null
    /**
     * Starts with the resolvers from NetCore; onServiceConnected may later swap in the service's
     * list.
     */
    private var servers: List<DnsResolver> = mNetCore.getDnsServers()
    private var provider: Provider? = null
    private var fatalError: ApiException? = null

    override fun asService(binder: IBinder): IModule = IModule.Stub.asInterface(binder)

    override fun onServerChanged(server: IServer?) {
        server ?: return
        val listener = listener ?: return
        // Servers below version 20005000 are not asked for their last error; a missing service or
        // a null error also delivers nothing.
        if (DorsazoServerClient.client.getServerVersion() < 20005000) {
            return
        }
        val error = service?.getLastError() ?: return
        taskExecutor.postTask(KotlinClosure1(listener::onErrorChanged, error))
    }

    override fun onServiceConnected(module: IModule) {
        module.registerCallback(callback, 1057)
        // A null or empty list from the service keeps the current resolvers.
        module.getDnsServers()?.let {
            if (it.isNotEmpty()) {
                servers = mNetCore.createDnsServers(it)
            }
        }
        val listener = listener ?: return
        taskExecutor.postTask(KotlinClosure1(listener::onDataChanged, 127))
    }

    /**
     * Blocks for up to timeoutMs waiting for the binder; every call below goes through it.
     */
    private fun module(timeoutMs: Long) = waitForService(timeoutMs)

    override fun getEnvInfo(timeoutMs: Long): EnvInfo
        = try {
            // A null reply becomes DataMissingException, as does a RemoteException, while a
            // ServiceException is converted through ApiException; the other getters repeat this
            // mapping.
            module(timeoutMs).getEnvInfo() ?: throw ServerErrors.DataMissingException()
        } catch (e: RemoteException) {
            throw ServerErrors.DataMissingException()
        } catch (e: ServiceException) {
            throw ApiException.convert(e)
        }

    override fun getLookup(timeoutMs: Long): Lookup
        = try {
            module(timeoutMs).getLookup() ?: throw ServerErrors.DataMissingException()
        } catch (e: RemoteException) {
            throw ServerErrors.DataMissingException()
        } catch (e: ServiceException) {
            throw ApiException.convert(e)
        }

    override fun getClientInfo(timeoutMs: Long): ClientInfo
        = try {
            module(timeoutMs).getClientInfo() ?: throw ServerErrors.DataMissingException()
        } catch (e: RemoteException) {
            throw ServerErrors.DataMissingException()
        } catch (e: ServiceException) {
            throw ApiException.convert(e)
        }

    override fun getUserInfo(timeoutMs: Long): UserInfo
        = try {
            module(timeoutMs).getUserInfo() ?: throw ServerErrors.DataMissingException()
        } catch (e: RemoteException) {
            throw ServerErrors.DataMissingException()
        } catch (e: ServiceException) {
            throw ApiException.convert(e)
        }

    override fun getToken(timeoutMs: Long): Token
        = try {
            module(timeoutMs).getToken() ?: throw ServerErrors.DataMissingException()
        } catch (e: RemoteException) {
            throw ServerErrors.DataMissingException()
        } catch (e: ServiceException) {
            throw ApiException.convert(e)
        }

    override fun getTimeSyncInfo(timeoutMs: Long): TimeSyncInfo
        = try {
            module(timeoutMs).getTimeSyncInfo() ?: throw ServerErrors.DataMissingException()
        } catch (e: RemoteException) {
            throw ServerErrors.DataMissingException()
        } catch (e: ServiceException) {
            throw ApiException.convert(e)
        }

    override fun getConfig(timeoutMs: Long): NetCoreConfig
        = try {
            module(timeoutMs).getConfig() ?: throw ServerErrors.DataMissingException()
        } catch (e: RemoteException) {
            throw ServerErrors.DataMissingException()
        } catch (e: ServiceException) {
            throw ApiException.convert(e)
        }

    // Tries the server's cached answer first, then each local resolver in turn.
    @Throws(RemoteException::class, ApiException::class)
    override fun dnsLookup(timeoutMs: Long, domain: String): DnsResult {
        // The wait for the service is fixed at 5000 ms, while timeoutMs only limits each resolver
        // and is narrowed to Int.
        val m = module(5000L)
        m.lookupDnsEntry(domain)?.let {
            // A cached entry marked failed falls through to local resolution, as does a null
            // reply.
            if (!it.isFailed) return it
        }
        // The list is read once under the lock, and the loop runs over that snapshot.
        for (server in synchronized(this) { servers }) {
            try {
                val result = server.resolve(domain, timeoutMs.toInt())
                // The answer is written back to the service's cache before it is returned; an
                // exception from this call is not an IOException, so it propagates instead of
                // moving on to the next resolver.
                m.cacheDnsEntry(result)
                return result
            } catch (e: IOException) {
                // Each IOException is logged at level 5 when that level is loggable, and then the
                // next resolver is tried.
                if (Logger.isLoggable("netcore", 5)) {
                    Logger.w("netcore", null, "Can't dns for $domain use $server")
                }
            }
        }
        // Reached when the list is empty or every resolver failed with IOException.
        throw ApiException(2, 11)
    }

    override fun init(context: Context, listener: NetCoreListener) {
        // The listener is stored before registering, so connection events that arrive afterwards
        // have someone to notify.
        this.listener = listener
        DorsazoServerClient.client.registerModule(this)
    }

    override fun close() {
        listener = null
        provider = null
        fatalError = null
        DorsazoServerClient.client.unregisterModule(this)
    }

    // Loads the Conscrypt provider shipped inside the server package; a failure is remembered and rethrown.
    override fun getProvider(): Provider {
        provider?.let { return it }
        // Once loading has failed, the same exception is rethrown without retrying until close
        // clears it.
        fatalError?.let { throw it }
        try {
            @Suppress("DEPRECATION")
            val signatures = App.context.packageManager
                    .getPackageInfo("com.dorsazo.server", PackageManager.GET_SIGNATURES).signatures
            // The package's code is loaded only if its signatures include the expected server
            // signature.
            if (signatures?.contains(DorsazoServerClient.serverSignature) != true) {
                throw SecurityException("Server package signature does not match.")
            }
            val providerClazz = App.context.createPackageContext("com.dorsazo.server",
                    Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
                    .classLoader.loadClass("com.dorsazo.server.security.ConscryptProvider")
            // Calls the static newProvider through reflection and caches the result for later
            // calls.
            return (providerClazz.getDeclaredMethod("newProvider").invoke(null) as Provider).also { provider = it }
        } catch(t: Throwable) {
            // Any Throwable, including the signature SecurityException, is wrapped and remembered
            // in fatalError.
            val e = ApiException(1, 12,
                    "Conscrypt not usable in ipc impl.", t, null)
            this.fatalError = e
            throw e
        }
    }

    @Throws(RemoteException::class)
    override fun refreshToken(timeoutMs: Long) {
        // Below version 20001500 nothing is sent.
        if (client.getServerVersion() >= 20001500) {
            module(timeoutMs).resetAndFetch()
        }
    }

    override fun logEvent(method: String, uploadBytes: Int, downloadBytes: Int,
                          firstResponseAfter: Int, gotAllResponseAfter: Int, status: String) {
        if (client.getServerVersion() < 20002100)
            return
        try {
            // The wait is only 1 ms, and any failure, such as a service that is not yet connected,
            // is swallowed, so reporting never throws.
            module(1L).reportApiRequest(method, uploadBytes, downloadBytes, firstResponseAfter, gotAllResponseAfter, status)
        } catch (_: Throwable) {
        }
    }

    override fun isMethodBlocked(method: String): Boolean {
        if (client.getServerVersion() < 20003900)
            return false
        return try {
            // An older server, or any failure while waiting or calling, counts as not blocked.
            module(1L).isBlocked(method)
        } catch (_: Throwable) {
            false
        }
    }
}
