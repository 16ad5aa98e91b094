/*
 * Fronts a replaceable NetCoreImpl backend with one process-wide object that serves cached server
 * data (environment, lookup nodes, client, user, token, time sync, blocks), host resolution and
 * authenticated API calls over one shared OkHttp client. The constructor schedules InitTask, which
 * applies config, picks the backend in updateImpl and only then opens the ready gate; every
 * backend call first waits on that gate for its timeout. Reads go memory cache, then backend, with
 * a SettingsStore disk copy used when the error reports isUnusable(). Backend push notices arrive
 * through implListener, which refetches the flagged items, clears dependent data and notifies
 * registered listeners. callRequest walks the sorted nodes for a node name, rebuilding each
 * request per node and mapping every failure to an ApiException.
 */
package com.dorsazo.netcore

import android.content.Context
import android.net.NetworkUtils
import android.os.Build
import android.os.ConditionVariable
import android.os.RemoteException
import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import android.text.TextUtils
import android.util.Log
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.retry.NetworkMonitor
import ashy.earl.retry.ObserverList
import ashy.earl.common.retry.ServerWatcher
import com.dorsazo.data.ApiResponse
import com.dorsazo.data.Blocks
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsResult
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.ErrorInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.dns.DnsCache
import com.dorsazo.dns.DnsResolver
import com.dorsazo.dns.HttpDns
import com.dorsazo.dns.MapDns
import com.dorsazo.dns.NormalDns
import com.dorsazo.network.NetworkUtils2
import com.dorsazo.network.NtpClient
import com.dorsazo.network.ServerErrors
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.client.SettingsStore
import com.dorsazo.server.json.defaultJson
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.Provider
import java.security.Security
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.abs
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlinx.serialization.json.Json

/**
 * The constructor is private; the only instance comes from getNetCore through the synchronized
 * lazy in the companion, so all caches, the ready gate and the OkHttp client are shared by every
 * caller in the process.
 */
class NetCore private constructor() {

    /**
     * One object plays both roles in createSslClient: it is the X509TrustManager handed to the
     * SSLContext and OkHttp, and the HostnameVerifier. reloadConfig flips its trustAll flag.
     */
    private val trustManager = LenientTrustManager()

    /**
     * Wraps the platform default trust manager and OkHttp's hostname verifier. Each check first
     * runs checkTimeSync unless trustAll is set. Chain validation and hostname verification are
     * always delegated, so trustAll removes only the clock check and never the certificate checks.
     */
    private inner class LenientTrustManager : HostnameVerifier, X509TrustManager {

        // Called from reloadConfig with config.defaultTrustAll, so the flag follows the current
        // config, whether that is defaultConfig or one pushed by the backend.
        fun setTrustAll(trustAll: Boolean) {
            this.trustAll = trustAll
        }

        // False until reloadConfig first runs during InitTask, so any handshake before that does
        // the clock check.
        private var trustAll: Boolean = false
        // 7,200,000 ms, which is two hours. checkTimeSync compares it with the absolute gap
        // between server-corrected time and the local clock.
        private val maxTimeDiffMs = 7200000L
        // Built when NetCore's trustManager field initializes. If loadDefaultTrustManager throws,
        // NetCore construction itself fails.
        private val defaultTrustManager = loadDefaultTrustManager()
        private val hostnameVerifier: HostnameVerifier = OkHostnameVerifier.INSTANCE

        // Passing a null KeyStore makes the factory use the platform's default CA store. Anything
        // other than exactly one X509TrustManager is rejected, so the cast on the return is never
        // unchecked.
        private fun loadDefaultTrustManager(): X509TrustManager {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            val trustManagers = factory.trustManagers
            if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                throw IllegalStateException("Unexpected default trust managers:" + trustManagers.contentToString())
            }
            return trustManagers[0] as X509TrustManager
        }

        // Reports the platform's trusted issuers unchanged; the time check plays no part here.
        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return defaultTrustManager.acceptedIssuers
        }

        /*
        判断是否时间同步，网络时间与本地时间相差2小时则认为时间不同步，保证https安全
        */
        private fun checkTimeSync() {
            // getTimeSyncInfo is the outer NetCore method. It goes through timeCache and may block
            // on the backend, and it asserts it is off the main thread. Example: server time
            // 10:00, local clock 12:30 gives a 2.5 h gap, which is over 7,200,000 ms, so the check
            // throws.
            try {
                val timeSync = getTimeSyncInfo()
                val now = System.currentTimeMillis()
                val diffTime = abs(timeSync.now() - now)
                if (diffTime > maxTimeDiffMs) {
                    throw CertException("real[" + NetworkUtils2.formatTime(timeSync.now()) +
                            "] vs now[" + NetworkUtils2.formatTime(now) + "] diff too big(>2hour)")
                }
                if (!isTimeValid(now)) {
                    throw CertException("Time not sync by hard check: " +
                            NetworkUtils2.formatTime(now))
                }
            } catch (t: Throwable) {
                // This catch also catches the two CertExceptions thrown above and wraps them
                // again. It turns any failure, including a timed-out time fetch, into a
                // CertificateException that aborts the handshake. toNetError looks for
                // CertException as the direct cause of an IOException and then reports type 2 code
                // 9.
                throw CertException(t)
            }
        }

        // The clock check runs before chain validation, so a bad clock fails the handshake before
        // any certificate is examined.
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            if (trustAll) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, null, "NetCore~ checkClientTrusted - skip time check")
                }
            } else {
                checkTimeSync()
            }
            defaultTrustManager.checkClientTrusted(chain, authType)
        }

        // Same order as the client path: clock check first, then the platform chain check, which
        // throws on an untrusted chain whatever trustAll is.
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            if (trustAll) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, null, "NetCore~ checkServerTrusted - skip time check")
                }
            } else {
                checkTimeSync()
            }
            defaultTrustManager.checkServerTrusted(chain, authType)
        }

        // The clock check runs on every hostname verification too. A CertException thrown here
        // escapes verify instead of making it return false.
        override fun verify(hostname: String, session: SSLSession): Boolean {
            if (trustAll) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, null, "NetCore~ verify - skip time check: $hostname")
                }
            } else {
                checkTimeSync()
            }
            return hostnameVerifier.verify(hostname, session)
        }
    }

    /**
     * Routes every OkHttp name lookup through resolveDomain. Those lookups therefore wait on the
     * ready gate and must not run on the main thread.
     */
    private val dns: Dns = Dns { hostname -> lookupDns(hostname) }
    /**
     * Starts at BODY; reloadConfig later sets the level from logLevel(). The same instance is
     * added to the shared OkHttp client, so level changes apply to requests already set up.
     */
    private val logger: LoggingInterceptor = LoggingInterceptor().apply {
        setLevel(LoggingInterceptor.Level.BODY)
    }

    /** 从服务器拿到的数据在内存的缓存 */
    private val envCache = ServerErrors<EnvInfo, ApiException>()
    /**
     * Caches follow a dependency chain enforced in fetchEnvInfo, fetchClientInfo, fetchUserInfo
     * and checkDataChanged. A new env clears lookup, client, user and token. A new client clears
     * user and token. A new user clears token. Each cache except timeCache has a matching
     * "netcore_*" disk key.
     */
    private val lookupCache = ServerErrors<Lookup, ApiException>()
    private val blockCache = ServerErrors<Blocks, ApiException>()
    private val clientCache = ServerErrors<ClientInfo, ApiException>()
    private val userCache = ServerErrors<UserInfo, ApiException>()
    private val tokenCache = ServerErrors<Token, ApiException>()
    private val timeCache = ServerErrors<TimeSyncInfo, ApiException>()
    private var lastError = ErrorInfo.NONE
    /**
     * Starts closed and is opened only at the end of InitTask.initNetCore; nothing shown closes it
     * again. Every path that touches impl first calls ready.block(timeout) and throws ApiException
     * type 3 if the gate is still shut when the timeout ends.
     */
    private val ready = ConditionVariable(false)

    /**
     * Holds the disk copies under the "netcore_env", "netcore_lookup", "netcore_client",
     * "netcore_user", "netcore_token" and "netcore_block" keys. They outlive the in-memory caches
     * and serve as fallbacks.
     */
    private val storage = SettingsStore.getInstance()

    /**
     * Runs once, when DorsazoServerClient.whenReady calls it from NetCore's init block.
     */
    private inner class InitTask : () -> Unit {
        override fun invoke() {
            initNetCore()
        }

        // The order matters. Config is applied first, so the log level and trust flag are set
        // before any backend traffic. The package listener is registered only while the server is
        // absent, so its later arrival triggers updateImpl. ready opens last, so no caller reaches
        // the lateinit impl before a backend is chosen. In the DorsazoServer process updateImpl
        // assigns nothing, so impl must come from setImpl.
        fun initNetCore() {
            App.addListener(refreshCallback)
            reloadConfig()
            if (!DorsazoServerClient.isServerPresent()) {
                DorsazoServerClient.client.addServerChangeListener(packageListener)
            }
            updateImpl("init")
            ready.open()
        }
    }

    /**
     * status is not inspected; updateImpl works out the right backend from the current state on
     * its own.
     */
    private fun onServerPkgChanged(status: Int) {
        // update impl
        updateImpl("server-pkg-changed")
    }

    /**
     * Reapplies config when App reports a log event. This picks up changes in the Log.isLoggable
     * tags checked by logLevel().
     */
    private val refreshCallback = object : App.Listener {
        override fun onLogReceived() {
            reloadConfig()
        }
    }

    /**
     * add and remove assert the main thread, but checkDataChanged and setLastError notify from
     * whatever thread the backend invokes implListener on.
     */
    private val listeners = ObserverList<NetCoreListener>()
    /**
     * Held in a field so the same listener instance is what gets registered with the server
     * client.
     */
    private val packageListener = ServerWatcher.Listener { status -> onServerPkgChanged(status) }
    /**
     * Keyed by domain. resolveDomain serves an entry only while isExpired() is false and otherwise
     * asks the backend again.
     */
    private val dnsCache = DnsCache()
    /**
     * Set by updateImpl or setImpl. It is read only after ready opens, except in updateImpl, which
     * checks isInitialized first.
     */
    private lateinit var impl: NetCoreImpl
    /**
     * Host-to-IP table rebuilt by updateDnsHosts from the lookup nodes. createDnsServers appends
     * it to every resolver list.
     */
    private val localDns = MapDns()
    /**
     * Starts as defaultConfig and is replaced only by a backend push with bit 0x40 whose value
     * differs.
     */
    private var config = defaultConfig
    /**
     * When true, updateImpl picks LocalNetcore ahead of both server-backed backends.
     */
    private var useLocal : Boolean = false

    /**
     * Adapter target for the OkHttp Dns lambda; resolveDomain's default 5000 ms timeout applies.
     */
    private fun lookupDns(hostname: String): List<InetAddress> {
        return resolveDomain(hostname)
    }

    /**
     * changeType is a bitmask: 0x1 env, 0x2 lookup, 0x4 user, 0x8 token, 0x10 client, 0x20 time
     * sync, 0x40 config. Each set bit refetches from impl with timeout 0. Fetch failures are
     * swallowed, and a null or equal result changes nothing. Example: 0x12 refetches lookup and
     * client. Listeners receive the original mask only if at least one item actually changed.
     */
    private fun checkDataChanged(changeType: Int) {
        val n = impl
        var dataChanged = false
        // env changed
        if ((changeType and 0x1) != 0) {
            // oldEnv may be null if the env was never loaded, in which case any fetched env counts
            // as a change.
            val oldEnv = envCache.get()
            var newEnv: EnvInfo? = null
            try {
                newEnv = n.getEnvInfo(0)
            } catch (ignore: Throwable) {}
            if (newEnv != null && oldEnv != newEnv) {
                // The new env invalidates all dependent data in memory and on disk, including the
                // stored block list. The new env is written last.
                envCache.set(newEnv)
                lookupCache.clear()
                clientCache.clear()
                userCache.clear()
                tokenCache.clear()
                storage.remove("netcore_lookup", "netcore_client", "netcore_user", "netcore_token", "netcore_block")
                storage.put("netcore_env", storage.typeOf(EnvInfo.serializer()), newEnv)
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ dataChanged, env changed: $newEnv")
                }
                dataChanged = true
            }
        }

        // lookup changed
        if ((changeType and 0x2) != 0) {
            val oldLookup = lookupCache.get()
            var newLookup: Lookup? = null
            try {
                newLookup = n.getLookup(0)
            } catch (ignore: Throwable) {}
            if (newLookup != null && oldLookup != newLookup) {
                lookupCache.set(newLookup)
                // Keeps localDns in step with the nodes before listeners hear of the change.
                updateDnsHosts(newLookup)
                storage.put("netcore_lookup", storage.typeOf(Lookup.serializer()), newLookup)
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ dataChanged, lookup changed: $newLookup")
                }
                dataChanged = true
            }
        }

        // user changed
        if ((changeType and 0x4) != 0) {
            val oldUser = userCache.get()
            var newUser: UserInfo? = null
            try {
                newUser = n.getUserInfo(0)
            } catch (ignore: Throwable) {}
            if (newUser != null && oldUser != newUser) {
                // A different user makes the stored token stale, so both copies of the token are
                // dropped before the user is saved.
                userCache.set(newUser)
                tokenCache.clear()
                storage.remove("netcore_token")
                storage.put("netcore_user", storage.typeOf(UserInfo.serializer()), newUser)
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ dataChanged, user info changed: $newUser")
                }
                dataChanged = true
            }
        }

        // token changed
        if ((changeType and 0x8) != 0) {
            val oldToken = tokenCache.get()
            var newToken: Token? = null
            try {
                newToken = n.getToken(0)
            } catch (ignore: Throwable) {}
            if (newToken != null && oldToken != newToken) {
                tokenCache.set(newToken)
                storage.put("netcore_token", storage.typeOf(Token.serializer()), newToken)
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ dataChanged, token changed: $newToken")
                }
                dataChanged = true
            }
        }

        // client changed
        if ((changeType and 0x10) != 0) {
            val oldClient = clientCache.get()
            var newClient: ClientInfo? = null
            try {
                newClient = n.getClientInfo(0)
            } catch (ignore: Throwable) {}
            if (newClient != null && oldClient != newClient) {
                // A new client invalidates user and token but leaves lookup and env untouched.
                clientCache.set(newClient)
                userCache.clear()
                tokenCache.clear()
                storage.remove("netcore_user", "netcore_token")
                storage.put("netcore_client", storage.typeOf(ClientInfo.serializer()), newClient)
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ dataChanged, client info changed: $newClient")
                }
                dataChanged = true
            }
        }

        // server time updated
        if ((changeType and 0x20) != 0) {
            // Time sync has no old value to compare; any successful fetch is stored and counts as
            // a change.
            var newSync: TimeSyncInfo? = null
            try {
                newSync = n.getTimeSyncInfo(0)
            } catch (ignore: Throwable) {}
            if (newSync != null) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ dataChanged, sync time info changed: $newSync")
                }
                timeCache.set(newSync)
                dataChanged = true
            }
        }

        // config changed
        if ((changeType and 0x40) != 0) {
            var newConfig: NetCoreConfig? = null
            try {
                newConfig = n.getConfig(0)
            } catch(ignore: Throwable) {}
            // Compared with the current config, not a cache. reloadConfig then applies the new log
            // level and trust flag at once.
            if(newConfig != null && newConfig != config) {
                config = newConfig
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ dataChanged, config changed: $newConfig")
                }
                reloadConfig()
                dataChanged = true
            }
        }

        if (!dataChanged) {
            return
        }

        for (l in listeners) {
            l.onDataChanged(changeType)
        }
    }

    /**
     * Equal errors are dropped without a callback. The lock covers only the compare-and-set;
     * listeners run after it is released.
     */
    private fun setLastError(err: ErrorInfo) {
        synchronized(this) {
            if (lastError == err) {
                return
            }
            lastError = err
        }
        for (l in listeners) {
            l.onErrorChanged(err)
        }
    }

    /**
     * Handed to each backend's init. It is the only channel through which backends push changes
     * and errors into NetCore.
     */
    private val implListener = object : NetCoreListener {
        override fun onDataChanged(changeType: Int) {
            checkDataChanged(changeType);
        }

        override fun onErrorChanged(err: ErrorInfo) {
            setLastError(err);
        }
    }

    /**
     * The scheme prefix picks the resolver type in createDnsServers; the host is whatever follows
     * the prefix.
     */
    private val dnsServers = listOf(
            "dns://223.5.5.5", "dns://223.6.6.6",
            "http://119.29.29.29", "http://182.254.116.116",
            "dns://180.76.76.76", "dns://221.11.1.67"
    )

    /**
     * Built once, while the object is constructed. It must stay declared after localDns: property
     * initializers run in declaration order, and createDnsServers appends localDns.
     */
    private val dnsResolvers = createDnsServers(dnsServers)

    /**
     * Any of the three tags at DEBUG forces BODY, whatever the config says. Otherwise the level
     * comes from config.logLevel().
     */
    private fun logLevel(): LoggingInterceptor.Level {
        if (Log.isLoggable("NetCore", Log.DEBUG) || Log.isLoggable("netcore", Log.DEBUG) || Log.isLoggable("all", Log.DEBUG)) {
            return LoggingInterceptor.Level.BODY
        }
        return config.logLevel()
    }

    /**
     * Reads config once into newConfig so both settings come from the same object even if a push
     * replaces config meanwhile.
     */
    private fun reloadConfig() {
        val newConfig = config
        logger.setLevel(logLevel())
        trustManager.setTrustAll(newConfig.defaultTrustAll)
    }

    /**
     * Registration is main-thread only; callbacks may arrive on other threads (see
     * checkDataChanged).
     */
    fun addListener(l: NetCoreListener): Boolean {
        DeviceUtils.assertMainThread()
        return listeners.add(l)
    }

    fun removeListener(l: NetCoreListener): Boolean {
        DeviceUtils.assertMainThread()
        return listeners.remove(l)
    }

    /**
     * Exactly 5000 returns the shared client. Any other value derives a client with newBuilder,
     * which keeps the same DNS, TLS setup, interceptor and connection pool. Example:
     * getOkHttp(3000) uses 3000 ms connect, read and write timeouts. The first call builds the
     * shared client through installProvider, which can wait up to 5 s for ready while this lock is
     * held.
     */
    @Synchronized
    fun getOkHttp(timeout: Long = 5000L): OkHttpClient {
        if (timeout == 5000L) {
            return getDefaultOkHttp()
        }
        return getDefaultOkHttp().newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build()
    }

    /**
     * Kotlin's default lazy is synchronized, so createSslClient runs at most once even under
     * concurrent first calls.
     */
    private val okHttpLazy : Lazy<OkHttpClient> = lazy(OkHttpFactory())

    /**
     * Only schedules InitTask; the constructor returns with ready still closed.
     */
    init {
        DorsazoServerClient.whenReady(InitTask())
    }

    private inner class OkHttpFactory : () -> OkHttpClient {
        override fun invoke(): OkHttpClient {
            return createSslClient()
        }

        /**
         * installProvider runs before SSLContext.getInstance so the backend's provider, inserted
         * at position 1, is the one that supplies "TLS". If the backend is not ready within 5 s,
         * installProvider swallows the ApiException and the platform providers are used.
         */
        fun createSslClient(): OkHttpClient {
            installProvider()
            val sc = SSLContext.getInstance("TLS")
            sc.init(null, arrayOf<TrustManager>(trustManager), null)
            val sslFactory = sc.socketFactory;

            return OkHttpClient.Builder()
                    .dns(dns)
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .readTimeout(5000, TimeUnit.MILLISECONDS)
                    .writeTimeout(5000, TimeUnit.MILLISECONDS)
                    .sslSocketFactory(sslFactory, trustManager)
                    .addInterceptor(logger)
                    .hostnameVerifier(trustManager)
                    .retryOnConnectionFailure(true)
                    .build()
        }
    }

    private fun getDefaultOkHttp(): OkHttpClient {
        return okHttpLazy.value
    }

    private fun updateDnsHosts(lookup: Lookup) {
        val map = HashMap<String, String>()
        for (n in lookup.nodes) {
            if (TextUtils.isEmpty(n.ip)) continue
            val rawUrl = HttpUrl.parse(n.baseUrl)
            if (rawUrl == null) continue
            val host = rawUrl.host()
            map[host] = n.ip
        }
        localDns.load(map)
    }

    @Throws(ApiException::class)
    fun getEnvInfo(timeout: Long = 5000L): EnvInfo {
        DeviceUtils.assertNotMainThread()
        // A null from the cache load becomes ApiException type 3. The fetch lambda runs only when
        // the cache decides it needs a value.
        return envCache.load(timeout) { fetchEnvInfo(timeout) } ?: throw ApiException(3)
    }

    /**
     * The disk copy is read before anything else so it is available as the fallback. A fresh env
     * that differs from the disk copy invalidates lookup, client, user and token in memory and on
     * disk. The type 3 thrown for a closed gate is caught by the same handler, so it too can fall
     * back to disk.
     */
    private fun fetchEnvInfo(timeout: Long): EnvInfo {
        val localEnv = storage.get<EnvInfo>("netcore_env", storage.typeOf(EnvInfo.serializer()))
        try {
            if (!ready.block(timeout)) {
                throw ApiException(3)
            }
            val newEnv = impl.getEnvInfo(timeout)
            if (newEnv != localEnv) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ Got envInfo:$newEnv, old env invalid")
                }
                lookupCache.clear()
                clientCache.clear()
                userCache.clear()
                tokenCache.clear()
                storage.remove("netcore_lookup", "netcore_client", "netcore_user", "netcore_token")
                storage.put("netcore_env", storage.typeOf(EnvInfo.serializer()), newEnv)
            } else {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ Got envInfo:$newEnv")
                }
            }
            return newEnv
        } catch (err: ApiException) {
            if (err.isUnusable() && localEnv != null) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ Got envInfo, server unusable:$localEnv")
                }
                return localEnv
            }
            throw err
        }
    }

    @Throws(ApiException::class)
    fun getClientInfo(timeout: Long = 5000L): ClientInfo {
        DeviceUtils.assertNotMainThread()
        return clientCache.load(timeout) { fetchClientInfo(timeout) } ?: throw ApiException(3)
    }

    /**
     * Same pattern as fetchEnvInfo, one level down the chain: a changed client clears only user
     * and token.
     */
    private fun fetchClientInfo(timeout: Long): ClientInfo {
        val localClient = storage.get<ClientInfo>("netcore_client", storage.typeOf(ClientInfo.serializer()))
        try {
            if (!ready.block(timeout)) {
                throw ApiException(3)
            }
            val newClient = impl.getClientInfo(timeout)
            if (newClient != localClient) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ Got clientInfo:$newClient, old clientInfo invalid")
                }
                userCache.clear()
                tokenCache.clear()
                storage.remove("netcore_user", "netcore_token")
                storage.put("netcore_client", storage.typeOf(ClientInfo.serializer()), newClient)
            } else {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ Got clientInfo:$newClient")
                }
            }
            return newClient
        } catch (err: ApiException) {
            if (err.isUnusable() && localClient != null) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ Got clientInfo, server unusable:$localClient")
                }
                return localClient
            }
            throw err
        }
    }

    /**
     * A timeout of -2 is a disk-only read. It skips the memory cache, the ready gate and the
     * backend, and throws type 3 when nothing is stored.
     */
    fun getLookup(timeout: Long = 5000L): Lookup {
        DeviceUtils.assertNotMainThread()
        if (timeout == -2L) {
            return storage.get<Lookup>("netcore_lookup", storage.typeOf(Lookup.serializer()))
                    ?: throw ApiException(3)
        }
        return lookupCache.load(timeout) { fetchLookup(timeout) } ?: throw ApiException(3)
    }

    /**
     * Whether the fresh lookup or the disk copy is returned, localDns is rebuilt from it, so host
     * overrides always match the lookup in use.
     */
    private fun fetchLookup(timeout: Long): Lookup {
        val localLookup = storage.get<Lookup>("netcore_lookup", storage.typeOf(Lookup.serializer()))
        try {
            if (!ready.block(timeout)) {
                throw ApiException(3)
            }
            var newLookup = impl.getLookup(timeout)
            if (newLookup != localLookup) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ Got lookup:$newLookup, old lookup invalid")
                }
                storage.put("netcore_lookup", storage.typeOf(Lookup.serializer()), newLookup)
            } else {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ Got lookup:$newLookup")
                }
                // Safe: impl returned a non-null lookup equal to localLookup, so localLookup is
                // non-null. Keeping the disk instance avoids a needless write.
                newLookup = localLookup!!
            }
            updateDnsHosts(newLookup)
            return newLookup
        } catch (err: ApiException) {
            if (err.isUnusable() && localLookup != null) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ Got lookup, server unusable:$localLookup")
                }
                updateDnsHosts(localLookup)
                return localLookup
            }
            throw err
        }
    }

    /**
     * Same -2 disk-only shortcut as getLookup, reading "netcore_user".
     */
    fun getUserInfo(timeout: Long = 5000L): UserInfo {
        DeviceUtils.assertNotMainThread()
        if (timeout == -2L) {
            return storage.get<UserInfo>("netcore_user", storage.typeOf(UserInfo.serializer()))
                    ?: throw ApiException(3)
        }
        return userCache.load(timeout) { fetchUserInfo(timeout) } ?: throw ApiException(3)
    }

    /**
     * A stored user is returned without asking the backend at all. Only when no disk copy exists
     * does this wait on ready and fetch. There is no isUnusable fallback here, so backend errors
     * propagate.
     */
    private fun fetchUserInfo(timeout: Long): UserInfo {
        val localUser = storage.get<UserInfo>("netcore_user", storage.typeOf(UserInfo.serializer()))
        if (localUser != null) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, null, "NetCore~ Got userInfo from disk:$localUser")
            }
            return localUser
        }
        if (!ready.block(timeout)) {
            throw ApiException(3)
        }
        val newUser = impl.getUserInfo(timeout)
        if (newUser != localUser) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, null, "NetCore~ Got userInfo:$newUser, old userInfo invalid")
            }
            tokenCache.clear()
            storage.remove("netcore_token")
            storage.put("netcore_user", storage.typeOf(UserInfo.serializer()), newUser)
        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, null, "NetCore~ Got userInfo:$newUser")
            }
        }
        return newUser
    }

    /**
     * Same -2 disk-only shortcut, reading "netcore_token"; this path skips the expiry check done
     * in fetchToken.
     */
    fun getToken(timeout: Long = 5000L): Token {
        DeviceUtils.assertNotMainThread()
        if (timeout == -2L) {
            return storage.get<Token>("netcore_token", storage.typeOf(Token.serializer()))
                    ?: throw ApiException(3)
        }
        return tokenCache.load(timeout) { fetchToken(timeout) } ?: throw ApiException(3)
    }

    /**
     * timout is compared with the current time in whole seconds. The stored token is reused only
     * while timout > now. Example: timout 1000 and now 999 reuses it; now 1000 fetches a new one.
     */
    private fun fetchToken(timeout: Long): Token {
        val localToken = storage.get<Token>("netcore_token", storage.typeOf(Token.serializer()))
        val now = (System.currentTimeMillis() / 1000).toInt()
        if (localToken != null && localToken.timout > now) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, null, "NetCore~ Got token:$localToken")
            }
            return localToken
        }
        if (!ready.block(timeout)) {
            throw ApiException(3)
        }
        val newToken = impl.getToken(timeout)
        if (newToken != localToken) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, null, "NetCore~ Got token:$newToken, old token invalid")
            }
            storage.put("netcore_token", storage.typeOf(Token.serializer()), newToken)
        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, null, "NetCore~ Got token:$newToken")
            }
        }
        return newToken
    }

    /**
     * No disk copy exists for time sync; it comes only from timeCache or the backend.
     */
    fun getTimeSyncInfo(timeout: Long = 5000L): TimeSyncInfo {
        DeviceUtils.assertNotMainThread()
        return timeCache.load(timeout) { fetchTimeSync(timeout) } ?: throw ApiException(3)
    }

    private fun fetchTimeSync(timeout: Long): TimeSyncInfo {
        if (!ready.block(timeout)) {
            throw ApiException(3)
        }
        val timeSync = impl.getTimeSyncInfo(timeout)
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, null, "NetCore~ Got time:${timeSync.toDebugLog()}")
        }
        return timeSync
    }

    fun getNetworkTime(timeout: Long): TimeSyncInfo {
        DeviceUtils.assertNotMainThread()
        val ntpServers = ArrayList<String>()
        for (n in getLookup(timeout).nodeOf("NTP")) {
            if (n.baseUrl.isEmpty()) continue
            ntpServers.add(n.baseUrl)
        }
        ntpServers.addAll(getEnvInfo(timeout).envList[0].ntpServers)
        // Checked before the baseUrl fallback, so empty NTP lists throw type 1 code 7 without
        // trying any baseUrl.
        if (ntpServers.isEmpty()) {
            throw ApiException(1, 7, "No ntp server in fetchEnvInfo list.")
        }
        var lastError: ApiException? = null
        for (server in ntpServers) {
            if (!NetworkMonitor.getInstance().isConnected()) {
                throw ApiException(2)
            }
            if (server.startsWith("http://")) {
                try {
                    return syncHttpTime(timeout, server)
                } catch (err: ApiException) {
                    lastError = err
                }
            } else {
                try {
                    return NtpClient.syncTime(server, timeout.toInt())
                } catch (err: IOException) {
                    // Only IOException is mapped here; other exceptions from NtpClient propagate
                    // out of getNetworkTime.
                    lastError = toNetError(err)
                }
            }
        }
        for (base in getEnvInfo(timeout).envList[0].baseUrls) {
            try {
                return syncHttpTime(timeout, base + "/get_system_live_nodes")
            } catch (err: ApiException) {
                lastError = err
            }
        }
        throw lastError!!
    }

    @Throws(ApiException::class)
    private fun syncHttpTime(timeout: Long, url: String): TimeSyncInfo {
        try {
            // get server time
            val request = Request.Builder().url(url).get().build()
            val start = SystemClock.elapsedRealtime()
            val response = getOkHttp(timeout).newCall(request).execute()
            // use closes the response once the header is read. HTTP Date values have one-second
            // resolution.
            val date = response.use { it.headers().getDate("Date") }
                    ?: throw ApiException(5, 17, "Header not contains Date!")
            val end = SystemClock.elapsedRealtime()
            return TimeSyncInfo(date.time - end, end - start, url)
        } catch (err: IOException) {
            throw toNetError(err)
        }
    }

    /**
     * Same -2 disk-only shortcut with "netcore_block". The main-thread assertion happens
     * indirectly, through getLookup inside fetchBlocks.
     */
    fun getBlocks(timeout: Long = 5000L): Blocks {
        if (timeout == -2L) {
            return storage.get<Blocks>("netcore_block", storage.typeOf(Blocks.serializer()))
                    ?: throw ApiException(3)
        }
        return blockCache.load(timeout) { fetchBlocks(timeout) } ?: throw ApiException(3)
    }

    /**
     * Uses only the first BLOCK node. No node, or a baseUrl that is not http(s), yields
     * Blocks.empty, which is stored like any other result. A value other than 200 from b()
     * becomes type 5 with that value as code and the body as message. An empty or unparsable body
     * becomes type 6. Unusable-server errors fall back to the disk copy.
     */
    private fun fetchBlocks(timeout: Long): Blocks {
        val localBlocks = storage.get<Blocks>("netcore_block", storage.typeOf(Blocks.serializer()))
        val newBlocks: Blocks = try {
            val nodes = getLookup(timeout).nodeOf("BLOCK")
            if (nodes.isEmpty()) {
                Blocks.empty
            } else {
                val baseUrl = nodes[0].baseUrl
                if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                    Blocks.empty
                } else {
                    val request = Request.Builder().get().url(baseUrl).build()
                    val response: Response
                    try {
                        response = getDefaultOkHttp().newCall(request).execute()
                    } catch (err: IOException) {
                        throw toNetError(err)
                    } catch (t: Throwable) {
                        throw ApiException(1, 8, ApiException.errorMessage(8), t, null)
                    }
                    if (response.code() != 200) {
                        val errMsg = response.body()?.string() ?: ""
                        throw ApiException(5, response.code(), errMsg, null, errMsg)
                    }
                    val resText = response.body()?.string()
                            ?: throw ApiException(6, 0, "Response is empty")
                    try {
                        Json.defaultJson().decodeFromString(Blocks.serializer(), resText)
                    } catch (t: Throwable) {
                        throw ApiException(6, 0, t.message ?: "", t, resText)
                    }
                }
            }
        } catch (err: ApiException) {
            if (err.isUnusable() && localBlocks != null) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ Got blocks, server unusable:$localBlocks")
                }
                return localBlocks
            }
            throw err
        }
        // When the result equals the disk copy, the stored instance is returned and nothing is
        // rewritten. The !! below holds because newBlocks is non-null, so equality implies
        // localBlocks is non-null.
        if (newBlocks != localBlocks) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, null, "NetCore~ Got blocks:$newBlocks, old blocks invalid")
            }
            storage.put("netcore_block", storage.typeOf(Blocks.serializer()), newBlocks)
            return newBlocks
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, null, "NetCore~ Got blocks:$newBlocks")
        }
        return localBlocks!!
    }

    /**
     * Shares the monitor with setLastError's synchronized block, so readers never see a
     * half-updated value.
     */
    @Synchronized
    fun getLastError(): ErrorInfo {
        return lastError
    }

    /**
     * Numeric addresses are returned as-is, without the gate or cache. Any failure after that,
     * including the gate timing out, becomes UnknownHostException, which toNetError maps to type 2
     * code 23. A successful result is cached before it is returned.
     */
    fun resolveDomain(domain: String, timeout: Long = 5000L): List<InetAddress> {
        DeviceUtils.assertNotMainThread()
        try {
            val ip = NetworkUtils.numericToInetAddress(domain)
            return listOf(ip)
        } catch (err: IllegalArgumentException) {
            // try to do dnsLookup
        }
        val cached = dnsCache.get(domain)
        if (cached != null && !cached.isExpired()) {
            return cached.addresses
        }
        val newResult: DnsResult
        try {
            if (!ready.block(timeout)) {
                throw ApiException(3)
            }
            newResult = impl.dnsLookup(timeout, domain)
            dnsCache.put(newResult)
            if (Logger.isLoggable(TAG, Log.VERBOSE)) {
                Logger.verbose(TAG, null, "NetCore~ dnsLookup:$newResult")
            }
        } catch (t: Throwable) {
            if (Logger.isLoggable(TAG, Log.VERBOSE)) {
                Logger.verbose(TAG, null, "NetCore~ dnsLookup: can't do dns for: $domain")
            }
            throw UnknownHostException(domain)
        }
        return newResult.addresses
    }

    /**
     * Returns the list built at construction, so every caller shares one set of resolvers, local
     * table included.
     */
    fun getDnsServers(): List<DnsResolver> {
        return dnsResolvers
    }

    fun createDnsServers(servers: List<String>): List<DnsResolver> {
        val resolvers = ArrayList<DnsResolver>()
        for (url in servers) {
            when {
                url.startsWith("http://") -> {
                    val host = url.substring(7)
                    resolvers.add(HttpDns(host))
                }
                url.startsWith("dns://") -> {
                    val host = url.substring(6)
                    resolvers.add(NormalDns(host))
                }
            }
        }
        resolvers.add(localDns)
        return resolvers
    }

    /**
     * Swaps the backend under the NetCore lock without closing the previous one, calling init or
     * opening ready.
     */
    @Synchronized
    fun setImpl(impl: NetCoreImpl){
        this.impl = impl
    }

    /** 请求 token 出错，重置一下 token 的地方 */
    fun refreshToken() {
        // Asks the backend first, then drops the disk and memory token so the next getToken
        // refetches. If impl.refreshToken throws, the old token stays in place.
        if (!ready.block(5000L)) {
            throw ApiException(3)
        }
        impl.refreshToken(5000L)
        storage.remove("netcore_token")
        tokenCache.clear()
    }

    /**
     * True only inside the process named com.dorsazo.server with DorsazoServer on the classpath.
     */
    private fun isDorsazoServer(): Boolean {
        // Both conditions must hold: the class must load and the process name must match exactly.
        return try {
            Class.forName("com.dorsazo.server.app.DorsazoServer")
            DeviceUtils.processName() == "com.dorsazo.server"
        } catch (ignore: ClassNotFoundException) {
            false
        }
    }

    /**
     * In the DorsazoServer process this returns before choosing anything. Otherwise, under the
     * NetCore lock, it picks LocalNetcore when useLocal is set, NetCoreService for an old server,
     * and NetCoreIpcClient otherwise. If impl is already the wanted type it is a no-op. Otherwise
     * the current backend is closed and a new one is built and initialized with implListener.
     * Example: the server turns old, so the IPC client is closed and NetCoreService starts.
     */
    private fun updateImpl(changed: String) {
        if(isDorsazoServer()){
            return;
        }
        synchronized (this) {
            if(useLocal) {
                // use local netcore impl
                if (::impl.isInitialized) {
                    if (impl is LocalNetcore) {
                        return
                    } else {
                        impl.close()
                    }
                }
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, null, "NetCore~ updateImpl use local netcore impl by ${changed}")
                }
                impl = LocalNetcore(this)
                impl.init(App.context, implListener)
            } else {
                if (DorsazoServerClient.client.isOldServer) {
                    // impl changed: use old netcore impl
                    if (::impl.isInitialized) {
                        if (impl is NetCoreService) {
                            return
                        } else {
                            impl.close()
                        }
                    }
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, null, "NetCore~ updateImpl use old netcore impl by ${changed}")
                    }
                    impl = NetCoreService(this)
                    impl.init(App.context, implListener)
                } else {
                    // impl changed: use ipc netcore impl
                    if (::impl.isInitialized) {
                        if (impl is NetCoreIpcClient) {
                            return
                        } else {
                            impl.close()
                        }
                    }
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, null, "NetCore~ updateImpl use ipc netcore impl by ${changed}")
                    }
                    impl = NetCoreIpcClient(this)
                    impl.init(App.context, implListener)
                }
            }
        }
    }

    /**
     * shouldRetryForCode(code, err) answers false for every type 1 error and for a type 6 error
     * carrying this code, so callRequest stops and throws. Example with code 100: type 6 code 100
     * stops; type 6 code 101 or any type 5 moves to the next node.
     */
    fun errorHandlerForCode(code: Int): RequestType {
        return RequestType { err -> shouldRetryForCode(code, err) }
    }

    /**
     * Waits up to 5 s for ready; callRequest asks this before picking any node.
     */
    fun isMethodBlocked(method: String): Boolean{
        if (!ready.block(5000L)) {
            throw ApiException(3)
        }
        return impl.isMethodBlocked(method)
    }

    /**
     * getClientInfo runs once, up front, and can throw before any node is tried. The request body
     * itself is built per node inside callRequest.
     */
    @Throws(ApiException::class)
    fun <T> callApi(node: String, path: String, method: String, param: String,
                    parser: ResponseParser<T>, errorHandler: RequestType = defaultErrorHandler): T {
        val mediaType = MediaType.parse("application/x-www-form-urlencoded")
        val client = getClientInfo()
        val jsonClient = client.jsonForApi
        // build form data
        val body = buildApiRequest(client, method, jsonClient, param, mediaType, path)
        return callRequest(getOkHttp(), node, method, body, parser, errorHandler)
    }

    /**
     * Each build gets a fresh id from uptimeMillis and a token from getToken, so a rebuild after
     * refreshToken carries the new token. Values are joined as raw text, so param goes verbatim
     * between [ and ] and must already be JSON values. Example: method "m" gives data={"id":<id>,
     * "method":"m", "client_info":<jsonClient>, "auth":{...}, "params":[<param>]}.
     */
    private fun buildApiRequest(client: ClientInfo, method: String, jsonClient: String, param: String,
                             mediaType: MediaType?, path: String): RequestBuilder {
        return RequestBuilder { node: Lookup.Node ->
            val id = SystemClock.uptimeMillis()
            val token = getToken()
            // make auth json
            val auth = ("{\"auth_id\":\"" + client.did + "\", \"auth_token\":\"" + token.authToken +
                    "\", \"client_type\":\"" + client.type +
                    "\", \"device_type\":\"" + client.dType +
                    "\", \"client_version\":\"" + client.version
                    + "\"}")
            val json = "data={\"id\":" + id + ", \"method\":\"" + method + "\", " +
                    "\"client_info\":" + jsonClient + ", \"auth\":" + auth +
                    ", \"params\":[" + param + "]}"
            val requestBody = RequestBody.create(mediaType, json)
            val builder = Request.Builder()
            val request = builder.url(node.baseUrl + path)
                    .post(requestBody)
                    .build()
            request
        }
    }

    fun <T> callUpload(node: String, method: String, path: String, params: Map<String, String>,
                       fileKey: String, file: File, mediaType: MediaType? = guessMediaType(file),
                       parser: ResponseParser<T>,
                       errorHandler: RequestType = defaultErrorHandler): T {
        // Caller params become plain form fields before the file part is added.
        val parts = ArrayList<MultipartBody.Part>()
        for (entry in params.entries) {
            parts.add(MultipartBody.Part.createFormData(entry.key, entry.value))
        }
        // A missing file fails with type 1 code 6 before any network work, with a
        // FileNotFoundException as the cause.
        if (!file.exists()) {
            val errMsg = "File($file) not exist"
            throw ApiException(1, 6, errMsg, FileNotFoundException(errMsg), null)
        }
        val requestBody = RequestBody.create(mediaType, file)
        val part = MultipartBody.Part.createFormData(fileKey, file.name, requestBody)
        parts.add(LoggingInterceptor.wrapPart(part, true))
        return callMultipart(node, method, path, parts, parser, errorHandler)
    }

    fun <T> callMultipart(node: String, method: String, path: String, parts: List<MultipartBody.Part>,
                          parser: ResponseParser<T>,
                          errorHandler: RequestType = defaultErrorHandler): T {
        // As in callApi, client info is fetched once and can throw before any node is contacted.
        val client = getClientInfo()
        // build form data
        val body = buildMultipartRequest(client, parts, path)
        return callRequest(getOkHttp(), node, method, body, parser, errorHandler)
    }

    private fun buildMultipartRequest(client: ClientInfo, parts: List<MultipartBody.Part>,
                                      path: String): RequestBuilder {
        // Auth and client fields are added as separate form parts ahead of the caller's parts.
        // getToken runs on each build, so retries pick up a refreshed token.
        return RequestBuilder { node: Lookup.Node ->
            val token = getToken()
            val builder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("client_info", client.jsonForApi)
                    .addFormDataPart("client_type", client.type)
                    .addFormDataPart("device_type", client.dType)
                    .addFormDataPart("auth_id", client.did)
                    .addFormDataPart("auth_token", token.authToken)
            for (part in parts) {
                builder.addPart(LoggingInterceptor.wrapPart(part, false))
            }
            val body = builder.build()
            val request = Request.Builder()
                    .url(node.baseUrl + path)
                    .post(body)
                    .build()
            request
        }
    }

    /**
     * Waits for ready, rejects methods the backend blocks with type 1 code 26, and gets nodes from
     * sortNodeOf(nodeName, retryOnKey). For each node it builds the request, and a build failure
     * is fatal. IOException goes through toNetError, a non-200 status becomes type 5 with that
     * status, and a null or unparsable body becomes type 6. An API "error" becomes type 6 with the
     * API code. errorHandler decides whether a failure moves on to the next node. If no node
     * succeeds, the last error is thrown.
     */
    fun <T> callRequest(okHttp: OkHttpClient, nodeName: String, retryOnKey: String,
                        request: RequestBuilder,
                        parser: ResponseParser<T>, errorHandler: RequestType = defaultErrorHandler): T {
        if (!ready.block(5000L)) {
            throw ApiException(3)
        }

        val n = impl
        // Every exit path reports to the tracker: reportError for failures before or during the
        // call, finish for outcomes after a response.
        val recorder = TrafficTracker(retryOnKey, n)
        if (isMethodBlocked(retryOnKey)) {
            val exception = ApiException(1, 26, "Api $retryOnKey blocked by DorsazoServer!")
            recorder.reportError(exception)
            throw exception
        }

        // An empty node list fails with type 1 code 7 before any request is built.
        val nodes = getLookup().sortNodeOf(nodeName, retryOnKey)
        if (nodes.isEmpty()) {
            val exception = ApiException(1, 7, "No node for $nodeName")
            recorder.reportError(exception)
            throw exception
        }
        var retry = false
        var lastError: ApiException? = null
        for (node in nodes) {
            while (true) {
                val okRequest: Request
                try {
                    // An ApiException from the builder, such as one from getToken, is rethrown
                    // as-is; any other throwable becomes type 1 code 8. Neither moves on to
                    // another node.
                    okRequest = request.build(node)
                } catch (err: ApiException) {
                    recorder.reportError(err)
                    throw err
                } catch (t: Throwable) {
                    t.printStackTrace()
                    val exception = ApiException(1, 8,
                            ApiException.errorMessage(8), t, null)
                    recorder.reportError(exception)
                    throw exception
                }
                // make http request
                val response: Response
                try {
                    response = okHttp.newCall(okRequest).execute()
                    // Called with no argument once a response arrives, before its status is
                    // examined.
                    recorder.reportError()
                } catch (err: IOException) {
                    // net error: try other nodes
                    lastError = toNetError(err)
                    recorder.reportError(lastError)
                    if (!errorHandler.shouldTryOtherNode(lastError)) {
                        throw lastError
                    }
                    // Each failure kind is reported on the node under retryOnKey: transport, HTTP
                    // status or API content. break then leaves the inner loop for the next node.
                    node.reportHttpError(retryOnKey)
                    break
                } catch (t: Throwable) {
                    val exception = ApiException(1, 8,
                            ApiException.errorMessage(8), t, null)
                    recorder.reportError(exception)
                    throw exception
                }
                // check response code
                if (response.code() != 200) {
                    // The body text is kept both as message and as raw body on the exception.
                    val errMsg = response.body()?.string() ?: ""
                    lastError = ApiException(5, response.code(), errMsg, null, errMsg)
                    recorder.finish(lastError)
                    if (!errorHandler.shouldTryOtherNode(lastError)) {
                        throw lastError
                    }
                    node.reportServerError(retryOnKey)
                    break
                }
                // parse json response
                val responseText = response.body()?.string()
                if (responseText == null) {
                    lastError = ApiException(6, 0, "Response is empty")
                    recorder.finish(lastError)
                    if (!errorHandler.shouldTryOtherNode(lastError)) {
                        throw lastError
                    }
                    node.reportApiError(retryOnKey)
                    break
                }
                val apiResponse: ApiResponse
                try {
                    apiResponse = Json.defaultJson().decodeFromString(ApiResponse.serializer(), responseText)
                } catch (t: Throwable) {
                    lastError = ApiException(6, 0, t.message ?: "", t, responseText)
                    recorder.finish(lastError)
                    if (!errorHandler.shouldTryOtherNode(lastError)) {
                        throw lastError
                    }
                    node.reportApiError(retryOnKey)
                    break
                }
                if (apiResponse.type == "error") {
                    // Any error code other than 415 or 416 is treated as an ordinary API failure
                    // subject to errorHandler.
                    if (apiResponse.code != 415 && apiResponse.code != 416) {
                        lastError = ApiException(6, apiResponse.code, apiResponse.message,
                                null, responseText)
                        recorder.finish(lastError)
                        if (!errorHandler.shouldTryOtherNode(lastError)) {
                            throw lastError
                        }
                        node.reportApiError(retryOnKey)
                        break
                    }
                    // token 失效：刷新后在同一节点重试一次
                    refreshToken()
                    lastError = ApiException(6, apiResponse.code, apiResponse.message,
                            null, responseText)
                    recorder.finish(lastError)
                    if (retry) {
                        break
                    }
                    retry = true
                    continue
                }
                // check result
                try {
                    // The parser sees the raw text, not the decoded ApiResponse. A parser
                    // exception becomes type 1 code 8 with the text attached.
                    val result = parser.parse(responseText)
                    recorder.finish()
                    return result
                } catch (t: Throwable) {
                    lastError = ApiException(1, 8, t.message ?: "", t, responseText)
                    recorder.finish(lastError)
                    if (!errorHandler.shouldTryOtherNode(lastError)) {
                        throw lastError
                    }
                    node.reportApiError(retryOnKey)
                }
            }
        }
        throw lastError!!
    }

    /**
     * Waits up to 5 s for ready; type 3 otherwise.
     */
    fun getProvider() : Provider {
        if (!ready.block(5000L)) {
            throw ApiException(3)
        }
        return impl.getProvider()
    }

    /**
     * The same provider instance is left alone. A different provider with the same name is removed
     * first, and the new one goes in at position 1, the highest priority. Only ApiException is
     * swallowed, so a closed gate leaves the platform providers in use; other exceptions
     * propagate.
     */
    @Synchronized
    fun installProvider(){
        try {
            val provider = getProvider()
            val existingProvider = Security.getProvider(provider.name)
            if (existingProvider === provider) {
                return
            }
            if (existingProvider != null) {
                Security.removeProvider(existingProvider.name)
            }
            Security.insertProviderAt(provider, 1)
        } catch (err: ApiException){
            // ignore
        }
    }

    companion object {
        private const val TAG = "netcore"

        /**
         * Returned by getDefaultConfig and used as the starting value of config.
         */
        private val defaultConfig: NetCoreConfig = NetCoreConfig("body", true)

        private val defaultErrorHandler = RequestType { err -> shouldRetryDefault(err) }

        /**
         * The order matters: the two type 1 and type 6 exceptions are tested before the blanket
         * refusal of those types. Example: type 1 code 9 tries the next node, type 6 "Process
         * logic error" tries the next node, type 6 code 100 stops, and type 2 or type 5 tries the
         * next node.
         */
        private fun shouldRetryDefault(err: ApiException): Boolean {
            if (err.type == 1 && err.code == 9) {
                return true
            }
            if (err.type == 6 && err.message == "Process logic error") {
                return true
            }
            return !(err.type == 1 || err.type == 6)
        }

        /**
         * Type 1 is never retried. Type 6 is retried unless its code equals code. All other types
         * are retried.
         */
        private fun shouldRetryForCode(code: Int, err: ApiException): Boolean {
            return err.type != 1 && (err.type != 6 || err.code != code)
        }

        fun getDefaultConfig(): NetCoreConfig {
            return defaultConfig
        }

        fun getDefaultErrorHandler(): RequestType {
            return defaultErrorHandler
        }

        /**
         * Synchronized lazy, so concurrent first calls still create exactly one NetCore.
         */
        private val instance: Lazy<NetCore> = lazy(InstanceFactory())

        @JvmStatic
        fun getNetCore(): NetCore {
            return getNetCoreInstance();
        }

        private fun getNetCoreInstance(): NetCore {
            return instance.value;
        }

        private class InstanceFactory : () -> NetCore {
            override fun invoke(): NetCore {
                return createInstance()
            }

            fun createInstance(): NetCore {
                return NetCore()
            }
        }

        /** 根据文件扩展名推断上传用的 MediaType，未知扩展名返回 null */
        @JvmStatic
        fun guessMediaType(file: File): MediaType? {
            // Matching is a case-sensitive suffix test, and the first matching branch wins.
            // Example: "a.jpg" gives image/jpeg, but "A.JPG" gives null. The else branch returns
            // null from the function instead of yielding a value to type.
            val name = file.name
            val type = when {
                name.endsWith(".3gp") -> "video/3gpp"
                name.endsWith(".avi") -> "video/x-msvideo"
                name.endsWith(".bmp") -> "application/x-MS-bmp"
                name.endsWith(".doc") -> "application/msword"
                name.endsWith(".exe") -> "application/octet-stream"
                name.endsWith(".gif") -> "image/gif"
                name.endsWith(".gps") -> "application/x-gps"
                name.endsWith(".gtar") -> "application/x-gtar"
                name.endsWith(".gz") -> "application/x-gzip"
                name.endsWith(".htm") || name.endsWith(".html") -> "text/html"
                name.endsWith(".ico") -> "application/octet-stream"
                name.endsWith(".jar") -> "application/java-archive"
                name.endsWith(".jpeg") || name.endsWith(".jpg") -> "image/jpeg"
                name.endsWith(".mid") || name.endsWith(".midi") -> "audio/midi"
                name.endsWith(".mif") -> "application/x-mif"
                name.endsWith(".mov") -> "video/quicktime"
                name.endsWith(".mp3") -> "audio/x-mpeg"
                name.endsWith(".mp4") -> "video/mp4"
                name.endsWith(".mpe") || name.endsWith(".mpeg") -> "video/mpeg"
                name.endsWith(".pdf") -> "application/pdf"
                name.endsWith(".png") || name.endsWith(".pnz") -> "image/png"
                name.endsWith(".rar") -> "application/x-rar-compressed"
                name.endsWith(".rm") || name.endsWith(".rmvb") -> "audio/x-pn-realaudio"
                name.endsWith(".sis") -> "application/vnd.symbian.install"
                name.endsWith(".svg") -> "image/svg-xml"
                name.endsWith(".swf") || name.endsWith(".swfl") -> "application/x-shockwave-flash"
                name.endsWith(".tar") || name.endsWith(".taz") -> "application/x-tar"
                name.endsWith(".ttf") -> "application/octet-stream"
                name.endsWith(".txt") -> "text/plain"
                name.endsWith(".vcd") -> "application/x-cdlink"
                name.endsWith(".wav") -> "audio/x-wav"
                name.endsWith(".wma") -> "audio/x-ms-wma"
                name.endsWith(".wmv") -> "audio/x-ms-wmv"
                name.endsWith(".x-gzip") -> "application/x-gzip"
                name.endsWith(".xml") -> "text/xml"
                name.endsWith(".zip") -> "application/zip"
                else -> return null
            }
            return MediaType.parse(type)
        }

        @Throws(JSONException::class)
        fun <T> parseArray(array: JSONArray?, notEmpty: Boolean = false, key: String = "",
                           parser: (JSONObject) -> T): List<T> {
            // A null array throws "<key> not found!". Elements that are not JSON objects are
            // skipped silently. notEmpty is checked after skipping, so [1, 2] with notEmpty throws
            // "<key> empty!".
            if (array == null) {
                throw JSONException("$key not found!")
            }
            val list = ArrayList<T>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i)
                if (obj != null) {
                    list.add(parser(obj))
                }
            }
            if (list.isEmpty() && notEmpty) {
                throw JSONException("$key empty!")
            }
            return list
        }

        private fun toConnectError(e: ConnectException): ApiException {
            // ErrnoException and OsConstants are available only from API 21, so older devices
            // always get type 5 code 14.
            if (Build.VERSION.SDK_INT < 21) {
                return ApiException(5, 14, "", e, null)
            }
            // 沿异常链最多查找 20 层，判断是否为网络不可达
            var depth = 20
            var cause: Throwable? = e
            // The depth bound also ends the walk on a cause chain that loops back on itself. Only
            // ENETUNREACH gives type 2 code 27; anything else falls through to type 5 code 14.
            while (depth-- > 0 && cause != null) {
                if (cause is ErrnoException && cause.errno == OsConstants.ENETUNREACH) {
                    return ApiException(2, 27, "", e, null)
                }
                cause = cause.cause
            }
            return ApiException(5, 14, "", e, null)
        }

        fun toNetError(e: IOException): ApiException {
            // The order matters. CertException is checked before the type tests. Subclasses come
            // before parents: the specific SSL exceptions before SSLException, and
            // ConnectException and NoRouteToHostException before SocketException, which they
            // extend. Example: an SSLHandshakeException with a CertException cause gives type 2
            // code 9, not type 4 code 19.
            return when {
                e.cause is CertException -> ApiException(2, 9, ApiException.errorMessage(9), e, null)
                e is ApiException -> e
                e is SocketTimeoutException -> ApiException(2, 13, "", e, null)
                e is ConnectException -> toConnectError(e)
                e is NoRouteToHostException -> ApiException(4, 11, "", e, null)
                e is EOFException -> ApiException(4, 15, "", e, null)
                e is FileNotFoundException -> ApiException(4, 6, "", e, null)
                e is MalformedURLException -> ApiException(4, 16, "", e, null)
                e is ProtocolException -> ApiException(4, 17, "", e, null)
                e is SSLHandshakeException -> ApiException(4, 19, "", e, null)
                e is SSLKeyException -> ApiException(4, 20, "", e, null)
                e is SSLPeerUnverifiedException -> ApiException(4, 21, "", e, null)
                e is SSLProtocolException -> ApiException(4, 22, "", e, null)
                e is SSLException -> ApiException(4, 18, "", e, null)
                e is UnsupportedEncodingException -> ApiException(4, 24, "", e, null)
                e is UnknownHostException -> ApiException(2, 23, "", e, null)
                e is SocketException -> ApiException(2, 25, "", e, null)
                else -> ApiException(4, 0, "", e, null)
            }
        }

        fun isTimeValid(time: Long): Boolean {
            // Inclusive lower bound in epoch ms; a clock before it fails checkTimeSync. No upper
            // bound: a clock ahead of the server is caught by checkTimeSync's two-hour diff.
            return 1562816473000L <= time
        }
    }

    /**
     * Backend contract filled by LocalNetcore, NetCoreService and NetCoreIpcClient, as chosen by
     * updateImpl. checkDataChanged calls the getters with timeout 0, and the other callers pass
     * their own timeouts.
     */
    interface NetCoreImpl {

        /**
         * 初始化实现类
         */
        fun init(context: Context, listener: NetCoreListener);

        /**
         * 获取EnvInfo
         */
        fun getEnvInfo(timeout: Long): EnvInfo;

        /**
         * 获取dns 解析地址
         */
        @Throws(RemoteException::class, ApiException::class)
        fun dnsLookup(timeout: Long, hostname: String): DnsResult;

        /**
         * 获取lookup节点
         */
        fun getLookup(timeout: Long): Lookup;

        /**
         * 关闭实现类
         */
        fun close();

        /**
         * 获取client
         */
        fun getClientInfo(timeout: Long): ClientInfo;

        /**
         * 获取安全 Provider
         */
        @Throws(ApiException::class)
        fun getProvider(): Provider;

        /**
         * 获取用户信息
         */
        fun getUserInfo(timeout: Long): UserInfo;

        /**
         * 获取token
         */
        fun getToken(timeout: Long): Token;

        /**
         * 更新token
         */
        @Throws(RemoteException::class)
        fun refreshToken(timeout: Long);

        /**
         * 获取同步时间
         */
        fun getTimeSyncInfo(timeout: Long): TimeSyncInfo;

        /**
         * 获取配置文件
         */
        fun getConfig(timeout: Long): NetCoreConfig;

        fun logEvent(method: String, uploadBytes: Int, downloadBytes: Int, firstResponseAfter: Int, gotAllResponseAfter: Int, status: String);

        /**
         * callRequest consults this before choosing any node; true rejects the call with type 1
         * code 26.
         */
        fun isMethodBlocked(method: String): Boolean

        /**
         * Default body delegates to the singleton, so a backend builds resolvers exactly as
         * NetCore does, with localDns appended.
         */
        fun createDnsServers(servers: List<String>): List<DnsResolver> {
            return NetCore.getNetCore().createDnsServers(servers)
        }
    }

    /**
     * A private subtype, so toNetError can tell clock-check failures from other certificate errors
     * by checking the IOException's direct cause. All constructors chain to (msg, cause).
     */
    private class CertException : CertificateException {
        constructor(msg :String?,error :Throwable?):super(msg,error)
        constructor(msg :String):this(msg,null)
        constructor(e :Throwable):this(null,e)
        constructor():this(null,null)
    }
}
