/*
 * Provides NetCore's backend operations from local sources: env.json in the app assets, a
 * live-node list fetched over HTTP, the device MAC address, and the register, restore and sign-in
 * endpoints. Most methods call back into mNetCore (getEnvInfo, getClientInfo, getUserInfo,
 * getOkHttp, callRequest) instead of their own siblings. As a result, the chain env info → client
 * info → user info → token runs through the owning NetCore. The lookup, register, restore and
 * sign-in paths check NetworkMonitor first and throw ApiException type 2 when offline. The only
 * state kept here is the resolver list taken at construction and the Conscrypt provider or its
 * load failure.
 */
package com.dorsazo.netcore

import android.content.Context
import android.text.TextUtils
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.retry.NetworkMonitor
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsResult
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.LiveNodes
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.network.NetworkUtils2
import com.dorsazo.server.json.defaultJson
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.Provider
import java.util.ArrayList
import java.util.TimeZone
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

open class LocalNetcore(private val mNetCore: NetCore) : NetCore.NetCoreImpl {
    /**
     * Read once when the object is built, so later changes to NetCore's DNS server list are not
     * seen here.
     */
    private val dnsResolvers = mNetCore.getDnsServers()
    private var provider: Provider? = null
    private var initError: ApiException? = null

    override fun init(context: Context, listener: NetCoreListener) {}

    override fun refreshToken(id: Long) {}

    override fun getEnvInfo(id: Long): EnvInfo {
        val assetManager = App.context.assets
        // Lists the root of the assets folder; a null listing is treated as no assets, which leads
        // to the not-found error below.
        val assets = assetManager.list("") ?: arrayOf()

        if (!("env.json" in assets)) {
            throw ApiException(1, 5, "local netcore impl - env.json not found!")
        }
        try {
            val json = NetworkUtils2.readAssetFile(assetManager, "env.json")
            val env = Json.defaultJson().decodeFromString(EnvInfo.serializer(), json)
            return env.applyBuildEnv()
        } catch (t: Throwable) {
            throw ApiException(1, 5, "Can't read env.json!", t, null)
        }
    }

    // Uses the ENV field of the host app's BuildConfig, if it has one.
    private fun EnvInfo.applyBuildEnv(): EnvInfo {
        val env = try {
            val clzName = "${App.pkg}.BuildConfig"
            // A missing class, a missing field or a non-String value all land in the catch, so the
            // env is returned unchanged.
            Class.forName(clzName).getDeclaredField("ENV").get(null) as String
        } catch (t: Throwable) {
            null
        }
        return if (env != null) {
            pullEnv(env)
        } else {
            this
        }
    }

    fun fetchLookup(id: Long, baseUrls: List<String>): Lookup {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw ApiException(2)
        }
        val client = mNetCore.getOkHttp(id)
        var fallbackException: ApiException? = null
        // Base URLs are tried in order, and the first one that yields at least one usable node
        // returns. A null body skips that URL without recording an error.
        baseUrls.forEach {
            try {
                val request = Request.Builder().get().url("$it/get_system_live_nodes").build()
                val response = client.newCall(request).execute().body() ?: return@forEach
                val lookupJson = Json.defaultJson().decodeFromString(LiveNodes.serializer(), response.string())
                val tmp = ArrayList<Lookup.Node>()
                for ((region, items) in lookupJson.nodes) {
                    for (node in items) {
                        // A node is dropped only when both host and ip are empty; either one alone
                        // is enough to keep it.
                        if (TextUtils.isEmpty(node.host) && TextUtils.isEmpty(node.ip)) {
                            if (Logger.isLoggable("netcore", 5)) {
                                Logger.warn("netcore", null, "LocalNetcoreImpl~ Lookup~ ignore node: $region -> $node")
                            }
                        } else {
                            tmp.add(node.toNode(region))
                        }
                    }
                }
                if (tmp.isEmpty()) {
                    // Thrown so that a list with no usable nodes is reported as type 6, like
                    // malformed JSON, and the next URL is tried.
                    throw SerializationException("Lookup node is empty!")
                }
                return Lookup(tmp)
            } catch (t: Throwable) {
                t.printStackTrace()
                if (Logger.isLoggable("LocalNetcoreImpl", 6)) {
                    Logger.error("LocalNetcoreImpl", t, "Can't fetchLookup use $it")
                }
                // SocketTimeoutException is matched before IOException because it is a subclass;
                // reversing the order would report timeouts as type 2. Only the last URL's error
                // survives.
                fallbackException = when (t) {
                    is SocketTimeoutException -> ApiException(3, 0, "", t, null)
                    is SerializationException -> ApiException(6, 0, "", t, null)
                    is IOException -> ApiException(2, 0, "", t, null)
                    else -> ApiException(1, 0, "", t, null)
                }
            }
        }
        // No recorded error means every URL returned a null body or the list was empty. The !! is
        // needed because the var is captured by the forEach lambda, so Kotlin cannot smart-cast
        // it.
        if (fallbackException == null) {
            throw ApiException(1, 0, "Can't fetchLookup use env.Json!")
        } else {
            throw fallbackException!!
        }
    }

    override fun getLookup(id: Long): Lookup {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw ApiException(2)
        }
        // Only the base URLs of the first env entry are used.
        val baseUrls = mNetCore.getEnvInfo(id).envList[0].baseUrls
        return fetchLookup(id, baseUrls)
    }

    protected open fun getMac(from: String): String {
        // Only the exact value "wlanMac" selects wlan0; any other didFrom value reads eth0.
        val mac = if ("wlanMac" == from) {
            NetworkUtils2.getMacAddress("wlan0")
        } else {
            NetworkUtils2.getMacAddress("eth0")
        }
        return mac ?: throw ApiException(1, 0, "Can't get mac!")
    }

    override fun getClientInfo(id: Long): ClientInfo {
        val env = mNetCore.getEnvInfo(id)
        val mac = getMac(env.myDevice().didFrom)
        // The device id is the MD5 of the MAC, so the same interface always yields the same did.
        val did = DeviceUtils.md5(mac)
        val model: String
        val type: String
        // For example, 600 gives AndroidPad with type "12", and 411 gives Android with type "2".
        // The type later goes into the register, restore and sign-in URLs.
        if (App.context.resources.configuration.smallestScreenWidthDp >= 600) {
            model = "AndroidPad"
            type = "12"
        } else {
            model = "Android"
            type = "2"
        }
        return ClientInfo(mac, did, model, type)
    }

    override fun getUserInfo(id: Long): UserInfo {
        val client = mNetCore.getClientInfo(id)
        val okhttp = mNetCore.getOkHttp(id)
        return try {
            registerClient(okhttp, client)
        } catch (e: ApiException) {
            // Only type 6 with code 414 from registration switches to restoreClient with the same
            // client and OkHttp client. Every other failure propagates unchanged.
            if (e.type == 6 && e.code == 414) {
                restoreClient(okhttp, client)
            } else {
                throw e
            }
        }
    }

    private fun registerClient(okhttp: OkHttpClient, client: ClientInfo): UserInfo {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw ApiException(2)
        }
        // This handler is passed only to the register call; restoreClient and getToken call
        // callRequest without one.
        val errorHandler = mNetCore.errorHandlerForCode(414)
        val contentType = MediaType.parse("application/x-www-form-urlencoded")
        val requestBody = RequestBody.create(contentType, client.jsonForApi)
        return mNetCore.callRequest(
            okhttp,
            "US",
            "register_client",
            {
                // The builder receives the target chosen by callRequest and takes only its
                // baseUrl; the did and type become path segments.
                val url = "${it.baseUrl}/travel/api/register_client/${client.did}/${client.type}/"
                Request.Builder().url(url).post(requestBody).build()
            },
            { Json.defaultJson().decodeFromString(UserInfo.serializer(), it) },
            errorHandler
        )
    }

    private fun restoreClient(okhttp: OkHttpClient, client: ClientInfo): UserInfo {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw ApiException(2)
        }
        val contentType = MediaType.parse("application/x-www-form-urlencoded")
        // The restore body identifies the client by did as client_id plus its MAC.
        val requestBody = RequestBody.create(contentType, "client_id=${client.did}&mac_addr=${client.mac}")
        return mNetCore.callRequest(
            okhttp,
            "US",
            "restore_client",
            {
                val url = "${it.baseUrl}/travel/api/restore_client/${client.type}/"
                Request.Builder().url(url).post(requestBody).build()
            },
            { Json.defaultJson().decodeFromString(UserInfo.serializer(), it) }
        )
    }

    override fun getToken(id: Long): Token {
        if (!NetworkMonitor.getInstance().isConnected()) {
            throw ApiException(2)
        }
        val client = mNetCore.getClientInfo(id)
        // User info is fetched through mNetCore, so signing in goes through the
        // register-or-restore step in getUserInfo.
        val user = mNetCore.getUserInfo(id)
        val okhttp = mNetCore.getOkHttp(id)
        val contentType = MediaType.parse("application/x-www-form-urlencoded")
        // Sends the device's current default time zone id and force_act=0 with the api key from
        // the user info.
        val body = "client_id=${client.did}&client_key=${user.apiKey}&client_timezone=${TimeZone.getDefault().id}&force_act=0&client_info=${client.jsonForApi}"
        val requestBody = RequestBody.create(contentType, body)
        return mNetCore.callRequest(
            okhttp,
            "US",
            "signin_client",
            {
                val url = "${it.baseUrl}/travel/api/signin_client/${client.type}/"
                Request.Builder().url(url).post(requestBody).build()
            },
            { Json.defaultJson().decodeFromString(Token.serializer(), it) }
        )
    }

    override fun getTimeSyncInfo(id: Long): TimeSyncInfo {
        return mNetCore.getNetworkTime(id)
    }

    @Throws(ApiException::class)
    override fun dnsLookup(id: Long, domain: String): DnsResult {
        for (resolver in dnsResolvers) {
            try {
                // The Long id is narrowed with toInt(), so only its low 32 bits reach the
                // resolver.
                val rst = resolver.resolve(domain, id.toInt())
                if (Logger.isLoggable("netcore", 6)) {
                    Logger.error("netcore", null, "LocalNetcoreImpl~ dnsLookup use $resolver, rst: $rst")
                }
                return rst
            } catch (ignore: IOException) {
            }
        }
        // Reached when no resolver is configured or every one threw an IOException.
        throw ApiException(2, 11)
    }

    override fun getConfig(id: Long): NetCoreConfig {
        return NetCore.getDefaultConfig()
    }

    override fun isMethodBlocked(method: String): Boolean {
        // No method is ever reported as blocked by this implementation.
        return false
    }

    override fun logEvent(
        method: String,
        uploadBytes: Int,
        downloadBytes: Int,
        firstResponseAfter: Int,
        gotAllResponseAfter: Int,
        status: String
    ) {
    }

    override fun close() {
        // Only the cached provider is cleared. A remembered initError stays, so a failed load
        // keeps failing after close, and a successful one is loaded again.
        provider = null
    }

    // Loads the Conscrypt provider reflectively; a failure is kept and rethrown on later calls.
    override fun getProvider(): Provider {
        // A cached provider wins over a remembered error, and both are checked before any loading.
        provider?.let { return it }
        initError?.let { throw it }
        // Conscrypt is loaded only inside the com.dorsazo.server package. Any other host fails at
        // once and the failure is remembered.
        if (App.pkg != "com.dorsazo.server") {
            val ex = ApiException(1, 12, "Conscrypt not usable in local impl.")
            initError = ex
            throw ex
        }

        return try {
            val clz = LocalNetcore::class.java.classLoader!!.loadClass("com.dorsazo.server.security.ConscryptProvider")
            val newProvider = clz.getDeclaredMethod("newProvider")
            // Invoked with a null receiver, which requires newProvider to be static.
            newProvider(null) as Provider
        } catch (t: Throwable) {
            val ex = ApiException(1, 12, "Conscrypt not usable in local impl.", t, null)
            initError = ex
            throw ex
        }.also {
            provider = it
        }
    }
}
