/*
 * Keeps the latest environment, lookup, client, user, token and block data fetched from NetCore,
 * and tells registered listeners when any of it changes. On init, initImpl runs on the background
 * scheduler and its result goes to didGotEnv, which marks the module inited, sends one combined
 * change mask and starts fetchOther. fetchOther reloads everything, compares each value with the
 * stored one and schedules notifyChange with one bit per changed kind. didFetchOther then cancels
 * or arms retries through FetchOtherTask. The block map is shared with isBlocked and the debug
 * command and guarded by the instance lock, and DNS answers are cached with an expiry check on
 * read and a horizon check on write.
 */
package com.dorsazo.server.netcore

import android.os.Binder
import android.os.SystemClock

import ashy.earl.app.App
import ashy.earl.app.Module
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.retry.NetworkRetryPolicy
import ashy.earl.retry.ObserverList
import ashy.earl.retry.RetryTask
import ashy.earl.task.NullaryTask
import ashy.earl.task.Scheduler
import ashy.earl.task.UnaryTask

import com.dorsazo.data.Blocks
import com.dorsazo.data.Blocks.Block
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsResult
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.ErrorInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.dns.DnsCache
import com.dorsazo.netcore.ApiException
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.NetCoreListener
import com.dorsazo.network.ServerErrors
import com.dorsazo.server.app.AppManager as AppRegistry
import com.dorsazo.server.app.ServerBootstrap
import com.dorsazo.server.network.MockMsgHandler
import com.dorsazo.server.network.ShellCommand

/**
 * Created once through the lazy companion instance; the constructor is private, so getInstance is
 * the only way to reach it.
 */
class NetCoreManager private constructor() : Module() {

    /**
     * shouldRetry returns false for an ApiException with code 6 or 1 and true for any other code.
     */
    private class RetryPolicy : NetworkRetryPolicy<ApiException>() {
        override fun shouldRetry(retryable: RetryTask<ApiException>, e: ApiException): Boolean {
            return e.code != 6 && e.code != 1
        }
    }

    /**
     * Each retry schedules the same fetchOther then didFetchOther pair used after init, so a retry
     * repeats the full compare-and-notify pass.
     */
    private inner class FetchOtherTask(retryPolicy: RetryPolicy
    ): RetryTask<ApiException>("netcore", "NetCoreManager", "fetch-other", retryPolicy) {
        override fun execute() {
            scheduler.schedule(NullaryTask(this@NetCoreManager::fetchOther)
                .then(this@NetCoreManager::didFetchOther))
        }
    }

    companion object {
        fun getInstance() = SELF
        /**
         * by lazy uses synchronized initialization by default, so concurrent first calls get the
         * same instance.
         */
        private val SELF by lazy {
            NetCoreManager()
        }
    }

    /**
     * One holder per data kind; initImpl and fetchOther write the values, and the public getters
     * read them back, optionally with a timeout.
     */
    private val envStore = ServerErrors<EnvInfo, ApiException>()
    private val lookupStore = ServerErrors<Lookup, ApiException>()
    private val userStore = ServerErrors<UserInfo, ApiException>()
    private val tokenStore = ServerErrors<Token, ApiException>()
    private val clientStore =ServerErrors<ClientInfo, ApiException>()

    private val listeners = ObserverList<NetCoreListener>()

    /**
     * The getter locks on this instance, the same monitor setError takes through SELF, so a read
     * never overlaps an update.
     */
    @get:Synchronized
    var lastError: ErrorInfo = ErrorInfo.NONE
        private set

    private val appRegistry = AppRegistry.getInstance()
    private val scheduler = App.bgLoop
    private val netCore = NetCore.getNetCore()
    private val dnsCache = DnsCache()
    /**
     * Ordered list of resolver URLs, each with a scheme prefix; it is public and mutable, and init
     * may insert an entry at the front.
     */
    val dnsServers = mutableListOf<String>(
        "dns://223.5.5.5",
        "dns://223.6.6.6",
        "http://119.29.29.29",
        "http://182.254.116.116",
        "dns://180.76.76.76",
        "dns://221.11.1.67")
    /**
     * Block rules grouped by method name; rebuildBlocks writes them, and isBlocked and the debug
     * command read them, all under the instance lock.
     */
    private val blocks = hashMapOf<String, ArrayList<Block>>()
    private val retryPolicy = RetryPolicy()
    private val fetchOtherTask = FetchOtherTask(retryPolicy)

    init {
        // In the docker environment an extra resolver is inserted at index 0, so it comes before
        // the defaults.
        if (ServerBootstrap.env == "docker") {
            dnsServers.add(0, "dns://192.168.100.140")
        }
    }

    fun registerDebugCommand() {
        val command = object : ShellCommand("netcore",
            "Check netcore state",
            arrayOf("You can check these states:",
                "  all: all infos",
                "  env: for env infos",
                "  lookup: for lookup infos",
                "  user: for user info",
                "  token: token info",
                "  client: client info",
                "  dns: dns server config",
                "  dns-cache: dns cache info")) {
            override fun run(context: MockMsgHandler.RunContext, words: Array<out String>?) {
                // A null word array means no arguments and prints every section; otherwise only
                // the named sections are printed, so [env, dns] gives just those two blocks of
                // text.
                val sections = words ?: arrayOf("all")
                val all = sections.contains("all") || words == null
                val sb = StringBuilder()
                if (sections.contains("env") || all) {
                    sb.append("-------- env -------\n")
                    envStore.get()?.let {
                        for (env in it.envList) {
                            sb.append(env)
                            sb.append("\n")
                        }
                    }
                }
                if (sections.contains("lookup") || all) {
                    sb.append("-------- lookup -------\n")
                    lookupStore.get()?.let {
                        for (node in it.nodes) {
                            sb.append(node)
                            sb.append("\n")
                        }
                    }
                }
                if (sections.contains("user") || all) {
                    sb.append("-------- user -------\n")
                    sb.append(userStore.get())
                    sb.append("\n")
                }
                if (sections.contains("token") || all) {
                    sb.append("-------- token -------\n")
                    sb.append(tokenStore.get())
                    sb.append("\n")
                }
                if (sections.contains("client") || all) {
                    sb.append("-------- client -------\n")
                    sb.append(clientStore.get())
                    sb.append("\n")
                }
                if (sections.contains("dns") || all) {
                    sb.append("-------- dns -------\n")
                    sb.append(dnsServers)
                    sb.append("\n")
                }
                if (sections.contains("dns-cache") || all) {
                    sb.append("-------- dns-cache -------\n")
                    for (f in dnsCache.getAll().values) {
                        sb.append(f)
                        sb.append("\n")
                    }
                }
                if (sections.contains("block") || all) {
                    sb.append("-------- blocks -------\n")
                    val tmp = arrayListOf<Block>()
                    // Blocks are copied under the lock and formatted afterwards, so rebuildBlocks
                    // is not held up while the text is built.
                    synchronized(this@NetCoreManager) {
                        for (v in blocks.values) {
                            tmp.addAll(v)
                        }
                    }
                    for (v in tmp) {
                        sb.append(v)
                        sb.append("\n")
                    }
                }
                reply(context, sb.toString(), 2000)
            }
        }
        MockMsgHandler.getInstance().register(command)
        dependsOn(WifiMacFetcher.instance)
    }

    override fun onInit() {
        if (Logger.isLoggable("netcore", 3)) {
            Logger.debug("netcore", null, "NetCoreManager~ init...")
        }
        // The env fetch runs on the background scheduler, and its result or thrown error is passed
        // to didGotEnv.
        scheduler.schedule(
            NullaryTask(this::initImpl).then(this::didGotEnv))
    }

    /**
     * Replaces the whole map, grouping rules by method: rules for A, A and B give A a two-item
     * list and B a one-item list. Synchronized so that isBlocked never sees a half-built map.
     */
    @Synchronized
    private fun rebuildBlocks(newBlocks: Blocks) {
        blocks.clear()
        for (it in newBlocks.list) {
            val current = blocks[it.method] ?: ArrayList<Block>().also { list -> blocks[it.method] = list }
            current.add(it)
        }
    }

    private fun initImpl(): EnvInfo {
        // update env info
        val envs = netCore.getEnvInfo()
        envStore.set(envs)

        // update client info
        val client = netCore.getClientInfo()
        clientStore.set(client)

        // this maybe throw exception?
        try {
            // update lookup info
            val lookup = netCore.getLookup(-2)
            lookupStore.set(lookup)
        } catch (ignored: Throwable) {
        }

        try {
            // update user info
            val user = netCore.getUserInfo(-2)
            userStore.set(user)
        } catch (ignored: Throwable) {
        }

        try {
            // update token
            val token = netCore.getToken(-2)
            tokenStore.set(token)
        } catch (ignored: Throwable) {
        }

        try {
            // update block
            val newBlocks = netCore.getBlocks(-2)
            rebuildBlocks(newBlocks)
        } catch (ignored: Throwable) {
        }

        return envs
    }

    private fun didGotEnv(v: EnvInfo?, error: Throwable?) {
        if (error != null) {
            // Rethrowing skips markInited() and the first fetchOther.
            throw error
        }
        if (Logger.isLoggable("netcore", 3)) {
            Logger.debug("netcore", null, "NetCoreManager~ inited!")
        }
        markInited()

        // Starts at 17, which holds the client bit 16 and bit 1, then adds 2, 4 or 8 for each
        // store that loaded; with lookup and token present the mask is 17|2|8 = 27.
        var whats = 17
        if (lookupStore.get() != null) {
            whats = whats or 2
        }
        if (userStore.get() != null) {
            whats = whats or 4
        }
        if (tokenStore.get() != null) {
            whats = whats or 8
        }
        // notify all has states
        for (listener in listeners) {
            listener.onDataChanged(whats)
        }
        // time to fetch lookup/user/token
        scheduler.schedule(NullaryTask(this::fetchOther).then(
            this::didFetchOther))
    }

    val firstEnv: EnvInfo.Env
        get() {
            // On this module's own scheduler it checks that the module is inited instead of a timed wait.
            // Elsewhere it waits up to 10 s, and `!!` throws if env is still missing.
            if (Scheduler.current() == scheduler) {
                check(isInited)
                return envStore.get()!!.envList[0]
            }
            return getEnvInfo(10 * 1000L)!!.envList[0]
        }

    fun getEnvInfo(timeoutMs: Long = 0): EnvInfo? {
        return envStore.get(timeoutMs)
    }

    fun getLookup(timeoutMs: Long = 0): Lookup? {
        return lookupStore.get(timeoutMs)
    }

    fun getUserInfo(timeoutMs: Long = 0): UserInfo? {
        return userStore.get(timeoutMs)
    }

    fun getToken(timeoutMs: Long = 0): Token? {
        return tokenStore.get(timeoutMs)
    }

    fun getClientInfo(timeoutMs: Long = 0): ClientInfo? {
        return clientStore.get(timeoutMs)
    }

    /**
     * Returns a cached answer only while it has not expired; an expired entry gives null but is
     * not removed here.
     */
    fun lookupDnsEntry(hostname: String?): DnsResult? {
        if (hostname == null) {
            return null
        }
        val result = dnsCache.get(hostname)
        if (result != null && !result.isExpired()) {
            return result
        }
        return null
    }

    fun cacheDnsEntry(entry: DnsResult?) {
        if (entry == null) {
            return
        }
        val now = SystemClock.uptimeMillis()
        // Uses uptimeMillis, so expire must be on the same clock. Entries expiring more than 24
        // h (86 400 000 ms) ahead are not cached.
        if (entry.expire - now > 86400 * 1000) {
            return
        }
        dnsCache.put(entry)
    }

    /**
     * Matches the method's rules against the calling app. A rule with an empty pkg blocks every
     * caller. Otherwise a rule blocks only that package: at any version when its version is empty,
     * or else when the caller's version compares at or below parsedVersion. If the method has no
     * entry, the result is false.
     */
    fun isBlocked(method: String?): Boolean {
        synchronized(this) {
            val list = blocks[method] ?: return false
            // Binder.getCallingUid gives the uid of the process behind the current incoming binder
            // call; outside one it gives this process's own uid.
            val callerId = appRegistry.packageOf(Binder.getCallingUid())
            val callerVer = appRegistry.versionOf(callerId)
            for (block in list) {
                if (block.pkg.isEmpty()) {
                    return true
                }
                if (block.pkg == callerId &&
                        (block.version.isEmpty() || callerVer.compareTo(block.parsedVersion) <= 0)) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Runs on the scheduler: an equal error is ignored; otherwise lastError is updated and each
     * listener gets onErrorChanged once, all while holding the instance lock.
     */
    fun setError(error: ErrorInfo) {
        scheduler.schedule(NullaryTask {
            synchronized(SELF) {
                if (lastError == error) {
                    return@NullaryTask
                }
                lastError = error
                for (listener in listeners) {
                    listener.onErrorChanged(error)
                }
            }
        })
    }

    fun addListener(l: NetCoreListener) {
        // Listeners may only be added from the main thread; the assertion enforces this at the
        // call.
        DeviceUtils.assertMainThread()
        listeners.add(l)
    }



    /**
     * The token is cleared before the refresh, so the next fetchOther sees a null old token and
     * any non-null token it gets is stored and reported with bit 8.
     */
    fun resetAndFetch() {
        tokenStore.clear()
        netCore.refreshToken()
        scheduler.schedule(NullaryTask(this::fetchOther).then(this::didFetchOther))
    }

    /**
     * None of these calls is wrapped in a try, so the first NetCore failure ends the pass and goes
     * to didFetchOther, while stores updated before it keep their new values. Each value is
     * compared with equals, and each change gets its own scheduled notifyChange bit: lookup 2,
     * client 16, user 4, token 8. Blocks are always rebuilt and never reported.
     */
    private fun fetchOther(): NetCore {
        if (Logger.isLoggable("netcore", 2)) {
            Logger.verbose("netcore", null, "NetCoreManager~ fetchOther...")
        }
        val oldLookup = lookupStore.get()
        val oldClientInfo = clientStore.get()
        val oldUserInfo = userStore.get()
        val oldToken = tokenStore.get()

        val lookup = netCore.getLookup()
        if (oldLookup != (lookup)) {
            lookupStore.set(lookup)
            scheduler.schedule(UnaryTask(this::notifyChange, 2))
        }

        val clientInfo = netCore.getClientInfo()
        if (oldClientInfo != clientInfo) {
            clientStore.set(clientInfo)
            scheduler.schedule(UnaryTask(this::notifyChange, 16))
        }

        val userInfo = netCore.getUserInfo()
        if (oldUserInfo != userInfo) {
            userStore.set(userInfo)
            scheduler.schedule(UnaryTask(this::notifyChange, 4))
        }

        val token = netCore.getToken()
        if (oldToken != token) {
            tokenStore.set(token)
            scheduler.schedule(UnaryTask(this::notifyChange, 8))
        }

        val newBlocks = netCore.getBlocks()
        rebuildBlocks(newBlocks)

        return netCore
    }

    /**
     * On failure any pending retry is cancelled first. An ApiException is then handed to retry2,
     * so the policy can decide whether to retry, while any other Throwable is rethrown. On success
     * cancelRetry clears the pending retries.
     */
    private fun didFetchOther(v: NetCore?, error: Throwable?) {
        if (error != null) {
            retryPolicy.cancelRetry(fetchOtherTask, false)
            if (error !is ApiException) {
                throw error
            }
            error.printStackTrace()
            retryPolicy.retry2(fetchOtherTask, error)
        } else {
            retryPolicy.cancelRetry(fetchOtherTask)
        }
        if (v != null && Logger.isLoggable("netcore", 2)) {
            Logger.verbose("netcore", null, "NetCoreManager~ didFetchOther")
        }
    }

    /**
     * Each call carries one mask; fetchOther schedules a separate call per changed kind rather
     * than one combined mask.
     */
    private fun notifyChange(whats: Int) {
        for (listener in listeners) {
            listener.onDataChanged(whats)
        }
    }
}
