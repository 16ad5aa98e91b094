/*
 * Gets temporary credentials (key id, secret, security token) and uses them to build a storage
 * client that puts a local file. putObject asks getToken, which goes through tokenCache; the
 * cache's loader, loadToken, reuses the token saved under "alioss_token" in SettingsStore if it is
 * still in date, and otherwise fetches one from the server through requestStsToken and
 * StsTokenParser. One shared instance comes from getInstance, so every caller shares the cache.
 * clear empties the cache, so the next getToken call loads again.
 */
package com.dorsazo.server.report

import android.util.Log
import ashy.earl.app.App
import ashy.earl.retry.Logger
import com.a.a.a.a.a_2
import com.a.a.a.a.b.a.b_2
import com.a.a.a.a.b.a.g
import com.a.a.a.a.d_2
import com.a.a.a.a.e.v
import com.a.a.a.a.e.w
import com.dorsazo.netcore.ApiException
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser
import com.dorsazo.network.ServerErrors
import com.dorsazo.server.client.SettingsStore
import com.dorsazo.server.json.defaultJson
import com.dorsazo.server.json.getObject as optObject
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class AliOss private constructor() {

    /**
     * Form kept in the cache and in settings; the defaults let a stored value that lacks fields
     * still decode, and timeout is compared with the current epoch seconds in loadToken.
     */
    @Serializable
    data class OssStsToken(
        val accessKeyId:String = "",
        val accessKeySecret:String = "",
        val securityToken:String = "",
        val timeout:Long = 0, //过时时间（秒）
    )

    fun clear() {
        tokenCache.clear() //清空token
    }

    /**
     * Passes millis and loadToken to tokenCache.load; a null result becomes ApiException(3), so
     * callers never receive null.
     */
    fun getToken(millis:Long = 5000): OssStsToken {
        return tokenCache.load(millis) {
            loadToken()
        } ?: throw ApiException(3)
    }

    //token缓存，由loadToken()加载。
    private var tokenCache: ServerErrors<OssStsToken, ApiException> = ServerErrors()

    private val netCore = NetCore.getNetCore()
    private val settings = SettingsStore.getInstance()

    /**
     * Matches the server's capitalized key names inside "Credentials" and is used only by
     * StsTokenParser.
     */
    @Serializable
    private data class OssToken(
        @SerialName("AccessKeyId")
        val accessKeyId: String,
        @SerialName("AccessKeySecret")
        val accessKeySecret: String,
        @SerialName("SecurityToken")
        val securityToken: String,
    )

    /**
     * The token is fetched before anything else, so a token failure throws before a client exists;
     * a new client is built on each call.
     */
    fun putObject(
        bucket: String,
        obj: String,
        path: String
    ): w {
        val token = getToken()
        //创建一个config
        val config = a_2()
        config.c(15 * 1000)
        config.b(15 * 1000)
        config.a(1)
        config.d(2)
        com.a.a.a.a.b.d_2.a()
        //使用自定义的凭证提供者（STS）
        val credentialProvider: b_2 = g(
            token.accessKeyId, token.accessKeySecret, token.securityToken
        )
        // Only the first node is used, and an empty result throws at the index.
        val nodeApi:String = NetCore.getNetCore().getLookup().nodeOf("UGCBE")[0].baseUrl
        val aliOss = d_2(App.context, nodeApi, credentialProvider, config)
        val file: v = v(bucket, obj, path)
        return aliOss.a(file)
    }

    private fun loadToken(): OssStsToken {
        val settings = this.settings
        val token = settings.get("alioss_token", settings.typeOf(OssStsToken.serializer()))
        // Seconds, to match timeout: a token with timeout 1700 is reused at second 1699 and
        // replaced at 1700.
        val timeout = (System.currentTimeMillis() / 1000).toInt()
        if (token != null && token.timeout > timeout) {
            val msg = "AliOss~ Got token:${token.accessKeyId}"
            if (Logger.isLoggable("netcore", Log.DEBUG)) {
                Logger.d("netcore", null, msg)
            }
            return token//token可用，本地返回
        }
        val newToken = requestStsToken() //向服务器申请新的token
        // Data-class equality compares all four fields, so settings are written only when the
        // fetched token differs from the stored one.
        if (newToken != token) {
            val msg = "AliOss~ Got token:${newToken.accessKeyId}, old token invalid"
            if (Logger.isLoggable("netcore", Log.DEBUG)) {
                Logger.d("netcore", null, msg)
            }
            settings.put("alioss_token", settings.typeOf(OssStsToken.serializer()), newToken)
        } else {
            val msg = "AliOss~ Got token:${newToken.accessKeyId}"
            if (Logger.isLoggable("netcore", Log.DEBUG)) {
                Logger.d("netcore", null, msg)
            }
        }
        return newToken
    }
    private fun requestStsToken(): OssStsToken {
        return netCore.callApi("GC",
            "/file/api/v2/json", "refresh_ali_sts", """{"expire_tm":"3600"}""",
            StsTokenParser()
        )
    }
    private class StsTokenParser: ResponseParser.JsonParser<OssStsToken>() {
        override fun parse(json: JsonObject): OssStsToken {
            // A response without a "Credentials" object fails the call with
            // IllegalArgumentException.
            val dataObj = json.optObject("Credentials") ?: throw IllegalArgumentException()
            val token = Json.defaultJson().decodeFromJsonElement(OssToken.serializer(), dataObj)
            return OssStsToken(
                token.accessKeyId,
                token.accessKeySecret,
                token.securityToken,
                0
            )
        }
    }

    companion object {

        /**
         * lazy is synchronized by default, so concurrent first calls still share one instance.
         */
        private val SELF by lazy { AliOss() }

        fun getInstance(): AliOss = SELF
    }
}
