/*
 * Implements NetCore.NetCoreImpl on a RetryClient: each service-backed getter first calls
 * awaitService, which waits for the connection to settle, maps failure states to ApiException and
 * blocks on a condition that onStatusChanged opens at state 3. Env info joins names from the
 * service with the server app's environment asset, and client info checks the local MAC-derived id
 * against the service's. Time sync goes to the NetCore passed in, and DNS to that NetCore's
 * resolvers. Service callbacks reach the listener on the main loop as change flags.
 */
package com.dorsazo.netcore

import android.content.Context
import android.os.Bundle
import android.os.ConditionVariable
import android.os.IBinder
import android.os.SystemClock
import android.text.TextUtils
import ashy.earl.app.App
import ashy.earl.task.UnaryTask as KotlinClosure1
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.common.retry.RetryClient
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsResult
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.EnvInfoData
import com.dorsazo.data.Lookup
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.dns.DnsResolver
import com.dorsazo.network.NetworkUtils2
import com.dorsazo.network.ServerErrors
import com.dorsazo.server.aidl.IServerCallback
import com.dorsazo.server.aidl.IServerService
import com.dorsazo.server.client.DorsazoServerClient
import com.dorsazo.server.json.defaultJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import java.io.IOException

/**
 * Backs NetCore by binding to the service in package com.dorsazo.server. Most data is read
 * through the AIDL interface once the connection reaches state 3.
 */
class NetCoreService(private val netCore: NetCore)
    : RetryClient("com.dorsazo.server", "com.dorsazo.server.MService", "NetCore", "NetCore", DorsazoServerClient.serverSignature), NetCore.NetCoreImpl {
    /**
     * Taken once from the wrapping NetCore at construction.
     */
    private val dnsResolvers: List<DnsResolver>
    /**
     * Starts closed; opened when the status becomes 3 and closed on any other status, so
     * awaitService blocks while the connection is down.
     */
    private val bindCondition = ConditionVariable(false)
    private val callback = NetCoreCallback()
    /**
     * Set by init and cleared by close; changed reads it null-safely, so changes arriving outside
     * that window are dropped.
     */
    private var listener: NetCoreListener? = null

    init {
        dnsResolvers = netCore.getDnsServers()
    }

    override fun asInterface(binder: IBinder) = getService(binder)

    /**
     * Always throws the shared UNSUPPORTED_ERROR instance.
     */
    override fun getProvider() = throwUnsupported()

    private fun changed(changes: Int) {
        listener?.onDataChanged(changes)
    }

    override fun onStatusChanged(state: Int) {
        // State 3 means the service is connected
        if (state == 3) {
            bindCondition.open()
        } else {
            bindCondition.close()
        }
    }

    /**
     * Registers the callback on every interface it returns; asInterface goes through here, so each
     * new binder gets it.
     */
    protected fun getService(binder: IBinder) = IServerService.Stub.asInterface(binder).apply {
        registerCallback(callback)
    }

    /**
     * Has two waits: the 10 ms state poll is not bounded by timeout, and only the later condition
     * wait uses it. States 4, 5 and 6 fail before the condition is checked, each with its own
     * reason code.
     */
    private fun awaitService(timeout: Long): IServerService {
        var st = 0
        // Wait until the connection is up (3) or has ended in a failure state (4, 5, 6)
        while (true) {
            st = state()
            if (st == 3 ||
                    st == 4 ||
                    st == 5 ||
                    st == 6) {
                break
            }
            SystemClock.sleep(10)
        }

        if (st == 4) {
            throw ApiException(1, 2)
        }

        if (st == 5) {
            throw ApiException(1, 1)
        }

        if (st == 6) {
            throw ApiException(1, 3)
        }

        if (!bindCondition.block(timeout)) {
            throw ApiException(3, 0, "DorsazoServer bind time out!")
        }
        // A null bound interface after the condition opened is reported with the same code as
        // state 6.
        return boundInterface() as IServerService? ?: throw ApiException(1, 3)
    }

    override fun getEnvInfo(timeout: Long): EnvInfo {
        val service = awaitService(timeout)
        // Both names must be present; together they pick the current environment out of the asset.
        val nameCn = service.getEnvNameCn() ?: throw ServerErrors.DataMissingException()
        val nameEn = service.getEnvNameEn() ?: throw ServerErrors.DataMissingException()

        // The old server app keeps its environment list in its own assets
        val ctx = App.context.createPackageContext("com.dorsazo.server", 0)
        val assets = ctx.assets ?: throw ApiException(1, 0, "Can't get server asset")
        val files = assets.list("") ?: throw ApiException(1, 0, "Can't list server asset")
        // Without this asset there is nothing to decode, so the call fails instead of returning
        // partial data.
        if(!files.contains("environment")) {
            throw ApiException(1, 0, "old netcore impl - environment not found!")
        }

        try {
            val assetContent = NetworkUtils2.readAssetFile(assets, "environment")
            val envInfo = Json.defaultJson().decodeFromString(EnvInfoData.serializer(), assetContent).toEnvInfo()
            // The match is moved to the front and the rest keep their order: for [A, B, C] with C
            // matching, the result is [C, A, B]. A match at index 0 or no match (-1) returns the
            // list unchanged.
            val idx = envInfo.envList.indexOfFirst { it.nameEn == nameEn && it.nameCn == nameCn }
            if(idx > 0) {
                val envList = ArrayList<EnvInfo.Env>()
                envList.add(envInfo.envList[idx])
                envList.addAll(envInfo.envList.filterIndexed { i, _ -> i != idx })
                return EnvInfo(envList, envInfo.supportDevices)
            } else {
                return envInfo
            }
        } catch (t: Throwable) {
            throw ApiException(1, 0, "Can't read environment!", t, null)
        }
    }

    override fun getLookup(timeout: Long): Lookup {
        val service = awaitService(timeout)

        // Each type is queried separately; a type returning null or empty text is skipped.
        val types = arrayOf("GC", "WS_GAME", "US", "SRS", "SGS", "CS", "UGC", "UGCBE")
        val items = ArrayList<Lookup.Node>()

        for (t in types) {
            val list = service.getServerNodes(t)
            if (list != null && !TextUtils.isEmpty(list)) {
                // The service returns a JSON array of strings; each string becomes one node of
                // that type, so US returning ["a","b"] adds two US nodes.
                val subList = Json.defaultJson().decodeFromString(ListSerializer(String.serializer()), list)
                if(!subList.isEmpty()) {
                    for(it in subList) {
                        items.add(Lookup.Node(t, "", "", 0, it))
                    }
                }
            }
        }

        // Fails only when no type produced any node.
        if (items.isEmpty()) {
            throw ServerErrors.DataMissingException()
        }
        return Lookup(items)
    }

    override fun getClientInfo(timeout: Long): ClientInfo {
        val service = awaitService(timeout)

        // The interface follows the wrapping NetCore's didFrom; any value other than wlanMac
        // selects eth0.
        val mac =
                if (netCore.getEnvInfo(timeout).myDevice().didFrom == "wlanMac") {
                    NetworkUtils2.getMacAddress("wlan0")
                } else {
                    NetworkUtils2.getMacAddress("eth0")
                }

        // A null MAC throws NullPointerException here; the derived id must equal the service's did
        // or the call fails.
        val did = DeviceUtils.md5(mac!!)
        val dorsazoDevId = service.getDid() ?: throw ServerErrors.DataMissingException()
        if (did != dorsazoDevId) {
            throw ApiException(1, 0, "Dorsazo has different did with local")
        }

        val config = App.context.resources.configuration
        val model: String
        val type: String
        // Screen class decides the reported model: a smallest width of 720 dp gives AndroidPad and
        // 12, 360 dp gives Android and 2.
        if (config.smallestScreenWidthDp >= 600) {
            model = "AndroidPad"
            type = "12"
        } else {
            model = "Android"
            type = "2"
        }

        return ClientInfo(mac, did, model, type)
    }

    override fun getUserInfo(timeout: Long): UserInfo {
        val service = awaitService(timeout)
        val userId = service.getUserId() ?: throw ServerErrors.DataMissingException()
        val userName = service.getUserName() ?: throw ServerErrors.DataMissingException()

        // toLong throws NumberFormatException if the service's user id is not numeric.
        return UserInfo(userId.toLong(), userName)
    }

    override fun getToken(timeout: Long): Token {
        val service = awaitService(timeout)
        // Expiry is computed locally in epoch seconds, 24 hours ahead: at 1,000 s it is 87,400.
        val expiredAt = System.currentTimeMillis() / 1000 + 60 * 60 * 24
        val chatToken = service.getChatToken() ?: throw ServerErrors.DataMissingException()
        val authToken = service.getAuthToken() ?: throw ServerErrors.DataMissingException()

        return Token(chatToken, authToken, expiredAt)
    }

    override fun getTimeSyncInfo(timeout: Long) = netCore.getTimeSyncInfo(timeout)

    /**
     * Does not wait for the service; resolvers are tried in order, IOExceptions are skipped
     * without logging, other exceptions propagate, and an empty or exhausted list throws
     * ApiException(2, 11).
     */
    override fun dnsLookup(timeout: Long, domain: String): DnsResult {
        for (resolver in dnsResolvers) {
            try {
                return resolver.resolve(domain, timeout.toInt())
            } catch (t: IOException) {
                continue
            }
        }
        throw ApiException(2, 11)
    }

    override fun getConfig(timeout: Long) = NetCore.getDefaultConfig()

    override fun refreshToken(timeout: Long) {
        val service = awaitService(timeout)
        service.refreshToken()
    }

    /**
     * Stops the connection before dropping the listener, so changes posted afterwards reach
     * nobody.
     */
    override fun close() {
        stop()
        listener = null
    }

    override fun init(ctx: Context, listener: NetCoreListener) {
        // Starts the bind whose status updates drive bindCondition; the listener is stored right
        // after.
        connect(ctx)
        this.listener = listener
    }

    /**
     * Events are not recorded by this implementation.
     */
    override fun logEvent(
            method: String,
            uploadBytes: Int,
            downloadBytes: Int,
            firstResponseAfter: Int,
            gotAllResponseAfter: Int,
            status: String) {
    }

    override fun isMethodBlocked(method: String) = false

    override fun onServiceDisconnected() {}

    /**
     * Binder calls arrive off the main thread; each change is posted to App.mainLoop so the
     * listener runs there, tagged with flag 22, 8 or 1.
     */
    private inner class NetCoreCallback : IServerCallback.Stub() {
        override fun onBasicInfoChange(did: String?, apiKey: String?) {
            if (Logger.isLoggable("NetCore", 5)) {
                Logger.w("NetCore", null, "onBasicInfoChange, did:$did")
            }
            App.mainLoop.postTask(KotlinClosure1(this@NetCoreService::changed, 22))
        }

        override fun onTokenChange(authToken: String?, chatToken: String?, userId: String?) {
            if (Logger.isLoggable("NetCore", 5)) {
                Logger.w("NetCore", null, "onTokenChange, userId:$userId")
            }
            App.mainLoop.postTask(KotlinClosure1(this@NetCoreService::changed, 8))
        }

        override fun onServerNodeChange(bundle: Bundle?) {
            if (Logger.isLoggable("NetCore", 5)) {
                Logger.w("NetCore", null, "onServerNodeChange, bundle$bundle")
            }
            App.mainLoop.postTask(KotlinClosure1(this@NetCoreService::changed, 1))
        }

        /**
         * Errors are only logged; the listener is not notified.
         */
        override fun onServerError(error: Int) {
            if (Logger.isLoggable("NetCore", 5)) {
                Logger.w("NetCore", null, "onServerError, errorCode$error")
            }
        }
    }

    companion object {
        /**
         * A single shared instance, so every throw carries the stack trace captured when the
         * companion was initialized.
         */
        private val UNSUPPORTED_ERROR = ApiException(1, 12, "Conscrypt not usable in old impl.")
    }

    fun throwUnsupported(): Nothing = throw UNSUPPORTED_ERROR
}
