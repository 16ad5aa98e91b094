/*
 * Switches the device to a named environment and fetches that environment's ROM baseline upgrade.
 * doExecute finds the environment by English name and resolves its lookup within 5000 ms. It then
 * registers the client, restoring it instead after a 414 rejection, signs in for a token and calls
 * get_env_baseline_up. These HTTP calls skip the engine's usual call path and go through
 * sendRequest. sendRequest walks the lookup's nodes for each service and method, moving to the
 * next node when the error handler allows it. The steps must run in this order, since each needs
 * the previous step's lookup, user info or token.
 */
package com.dorsazo.server.api

import android.os.Build
import android.os.SystemClock
import ashy.earl.retry.NetworkMonitor
import com.dorsazo.data.ApiResponse
import com.dorsazo.data.AppUpdateInfos
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.ApiException
import com.dorsazo.netcore.RequestBuilder as ApiRequest
import com.dorsazo.netcore.LocalNetcore
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.RequestType
import com.dorsazo.netcore.ResponseParser
import com.dorsazo.server.json.defaultJson
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.TimeZone

/**
 * The result comes from RomUpgradeParser, which either returns a RomUpdateInfo or throws.
 */
internal class SwitchEnvRequest(private val mEnv: String) : ApiCall<AppUpdateInfos.RomUpdateInfo?>("switch-env") {
    override fun doExecute(engine: NetCore): AppUpdateInfos.RomUpdateInfo? {
        val client = engine.getOkHttp()
        // Only the first environment whose nameEn matches is used. With no match the call fails
        // with type 6, code 0.
        val env = engine.getEnvInfo().envList.firstOrNull { it.nameEn == mEnv } ?:
            throw ApiException(6, 0, "Can't find env[$mEnv]")

        // The lookup is built from the target environment's base URLs, so every later request in
        // this method goes to that environment's nodes.
        val lookup = LocalNetcore(engine).fetchLookup(5000, env.baseUrls)
        val clientInfo = engine.getClientInfo()
        // Registration rejected with sub code 414 falls back to restoring the client.
        val userInfo = try {
            registerClient(client, clientInfo, lookup)
        } catch (err: ApiException) {
            if (err.type == 6 &&
            err.code == 414) {
                restoreClient(client, clientInfo, lookup)
            } else {
                throw err
            }
        }
        // The token is used only for the auth block of the final API call.
        val token = signIn(client, lookup, clientInfo, userInfo)
        return requestApi(
            "GC",
            "/geo/api_digital_signage/json",
            "get_env_baseline_up",
            client,
            clientInfo,
            lookup,
            token,
            """{"mod":"${Build.MODEL}"}""",
            RomUpgradeParser()
        ) as AppUpdateInfos.RomUpdateInfo
    }

    companion object {
        /**
         * Posts a call as a form-encoded data= field that holds a JSON object with a request id,
         * the method, client info, an auth block and params. The auth block combines the device
         * id, the token and client fields.
         */
        private fun <T> requestApi(
            service: String,
            url: String,
            method: String,
            okHttp: OkHttpClient,
            clientInfo: ClientInfo,
            lookup: Lookup,
            token: Token,
            params: String,
            parser: ResponseParser<T>,
            errorHandler: RequestType = NetCore.getDefaultErrorHandler()
        ): T {
            val contentType = MediaType.get("application/x-www-form-urlencoded")
            val clientInfoStr = clientInfo.jsonForApi
            return sendRequest(okHttp, lookup, service, method, { node ->
                val requestId = SystemClock.uptimeMillis()
                val authJson = """{"auth_id":"${clientInfo.did}", "auth_token":"${token.authToken}", "client_type":"${clientInfo.type}", "device_type":"${clientInfo.dType}", "client_version":"${clientInfo.version}"}"""
                // params is placed inside brackets, so the caller passes one JSON value and it
                // becomes the only element of params.
                val body = RequestBody.create(contentType, """data={"id":$requestId, "method":"$method", "client_info":$clientInfoStr, "auth":$authJson, "params":[$params]}""")
                Request.Builder().url(node.baseUrl + url).post(body).build()
            }, parser, errorHandler)
        }

        /**
         * Signs in to the US service with the api key from register or restore and decodes the
         * reply as a Token. It fails at once with type 2 when NetworkMonitor reports no
         * connection.
         */
        private fun signIn(okHttp: OkHttpClient, lookup: Lookup, clientInfo: ClientInfo, userInfo: UserInfo): Token {
            if (!NetworkMonitor.getInstance().isConnected()) {
                throw ApiException(2)
            }
            val contentType = MediaType.get("application/x-www-form-urlencoded")
            val body = RequestBody.create(contentType, "client_id=${clientInfo.did}&client_key=${userInfo.apiKey}&client_timezone=${TimeZone.getDefault().id}&force_act=0&client_info=${clientInfo.jsonForApi}")
            return sendRequest(okHttp, lookup, "US", "signin_client", { node ->
                val url = "${node.baseUrl}/travel/api/signin_client/${clientInfo.type}/"
                Request.Builder().url(url).post(body).build()
            }, { json ->
                Json.defaultJson().decodeFromString(Token.serializer(), json)
            })
        }

        /**
         * Registers the device under its did and type, posting the client info JSON as the body.
         * It passes the engine's handler for code 414 instead of the default, so that handler
         * decides which failures move on to another node.
         */
        private fun registerClient(okHttp: OkHttpClient, clientInfo: ClientInfo, lookup: Lookup): UserInfo {
            if (!NetworkMonitor.getInstance().isConnected()) {
                throw ApiException(2)
            }
            val errorHandler = NetCore.getNetCore().errorHandlerForCode(414)
            val contentType = MediaType.get("application/x-www-form-urlencoded")
            val body = RequestBody.create(contentType, clientInfo.jsonForApi)
            return sendRequest(okHttp, lookup, "US", "register_client", { node ->
                val url = "${node.baseUrl}/travel/api/register_client/${clientInfo.did}/${clientInfo.type}/"
                Request.Builder().url(url).post(body).build()
            }, { json ->
                Json.defaultJson().decodeFromString(
                    UserInfo.serializer(),
                    json
                )
            }, errorHandler)
        }

        /**
         * Restores an existing registration by device id and MAC address. Unlike registerClient
         * and signIn, it does not check connectivity first.
         */
        private fun restoreClient(okHttp: OkHttpClient, clientInfo: ClientInfo, lookup: Lookup): UserInfo {
            val contentType = MediaType.get("application/x-www-form-urlencoded")
            val body = RequestBody.create(contentType, "client_id=${clientInfo.did}&mac_addr=${clientInfo.mac}")
            return sendRequest(okHttp, lookup, "US", "restore_client", { node ->
                val url = "${node.baseUrl}/travel/api/restore_client/${clientInfo.type}/"
                Request.Builder().url(url).post(body).build()
            }, { json ->
                Json.defaultJson().decodeFromString(
                    UserInfo.serializer(),
                    json
                )
            })
        }

        /**
         * Tries each node that lookup.sortNodeOf returns for the service and method, in that
         * order, until one yields a parsed result. When errorHandler.shouldTryOtherNode rejects a
         * failure, it is thrown at once. Otherwise it is reported on the node and remembered, and
         * the next node is tried. After the last node the remembered error is thrown.
         */
        private fun <T> sendRequest(
            okHttp: OkHttpClient,
            lookup: Lookup,
            service: String,
            method: String,
            request: ApiRequest,
            parser: ResponseParser<T>,
            errorHandler: RequestType = NetCore.getDefaultErrorHandler()): T {
            val sortedNodes = lookup.sortNodeOf(service, method)
            // With no nodes the loop would end with error still null, so this case is rejected
            // first with type 1, code 7.
            if (sortedNodes.isEmpty()) {
                throw ApiException(1, 7, "No node for $service")
            }
            var error: ApiException? = null
            for (node in sortedNodes) {
                // A failure while building the request never moves to another node. An
                // ApiException passes through unchanged, and anything else becomes type 1, code 8.
                val req = try {
                    request.build(node)
                } catch (err: ApiException) {
                    // rethrow errors occurred from callback.
                    throw err
                } catch (err: Throwable) {
                    err.printStackTrace()
                    throw ApiException(1, 8, ApiException.errorMessage(8), err, null)
                }
                val resp = try {
                    okHttp.newCall(req).execute()
                } catch (err: IOException) {
                    error = NetCore.toNetError(err)
                    if (!errorHandler.shouldTryOtherNode(error)) {
                        throw error
                    }
                    node.reportHttpError(method)
                    continue
                } catch (err: Throwable) {
                    // unhandled error type.
                    throw ApiException(1, 8,
                        ApiException.errorMessage(8), err, null)
                }
                // Any status other than 200, such as 404 or 503, gives type 5 with the HTTP status
                // as code. The body text becomes both the message and the raw response, and the
                // failure counts as a server error.
                if (resp.code() != 200) {
                    val respStr = resp.body()?.string() ?: ""
                    error = ApiException(5, resp.code(), respStr, null, respStr)
                    if (!errorHandler.shouldTryOtherNode(error)) {
                        throw error
                    }
                    node.reportServerError(method)
                    continue
                }
                val respStr = resp.body()?.string()
                // A missing body gives type 6, code 0.
                if (respStr == null) {
                    error = ApiException(6, 0, "Response is empty")
                    if (!errorHandler.shouldTryOtherNode(error)) {
                        throw error
                    }
                    node.reportApiError(method)
                    continue
                }
                // The envelope is decoded only to detect an error reply, and the parser still
                // receives the whole raw string.
                val apiResp = try {
                    Json.defaultJson().decodeFromString(ApiResponse.serializer(), respStr)
                } catch (err: Throwable) {
                    error = ApiException(6, 0, err.message ?: "", err, respStr)
                    if (!errorHandler.shouldTryOtherNode(error)) {
                        throw error
                    }
                    node.reportApiError(method)
                    continue
                }
                // An error envelope keeps the server's own code and message. For example, code 414
                // from register_client arrives as type 6, code 414, which doExecute catches to
                // switch to restore.
                if (apiResp.type == "error") {
                    error = ApiException(6, apiResp.code, apiResp.message, null, respStr)
                    if (!errorHandler.shouldTryOtherNode(error)) {
                        throw error
                    }
                    node.reportApiError(method)
                    continue
                }
                // Parser failures become type 1, code 8 and may move on to the next node. This
                // includes RomUpgradeParser's type 6 rejection of incomplete ROM info.
                return try {
                    parser.parse(respStr)
                } catch (err: Throwable) {
                    error = ApiException(1, 8, err.message ?: "", err, respStr)
                    if (!errorHandler.shouldTryOtherNode(error)) {
                        throw error
                    }
                    node.reportApiError(method)
                    continue
                }
            }
            // This is reached only after every node failed with an error the handler let pass, so
            // error holds the last node's failure.
            throw error!!
        }
    }

    /**
     * Builds a RomUpdateInfo whose single AppUpdateInfo has type 3 and package name rom. The
     * version range comes from the nested version object, and when that object is absent both ends
     * are empty strings.
     */
    class RomUpgradeParser : ResponseParser.JsonResultParser<Any>() {
        override fun parse(json: JSONObject): Any {
            val version = json.optJSONObject("version")
            val versionFrom = version?.optString("from") ?: ""
            val versionTo = version?.optString("to") ?: ""
            val pkgInfo = AppUpdateInfos.AppUpdateInfo(
                type = 3,
                url = json.optString("url"),
                size = json.optLong("length"),
                from = versionFrom,
                version = versionTo,
                pkg = "rom",
                md5 = json.optString("md5"),
                timeRanges = UpgradeTimeParser.parse(
                    json.optString("up_during"),
                    json.optInt("upg_next_on", 0) == 1
                ),
                updateWhenUnbind = json.optInt("unbind_update", 0) == 1,
                forceUpdate = json.optInt("force_update", 0) == 1
            )
            // A ROM entry must have a URL, a positive length and an md5. For example, length 0 is
            // rejected even when url and md5 are set.
            if (pkgInfo.url.isEmpty() || pkgInfo.size <= 0 || pkgInfo.md5.isEmpty()) {
                throw ApiException(6, 0, "Wrong rom info:$pkgInfo")
            }
            // The outer version is the numeric last_version, separate from the version strings
            // inside pkgInfo.
            return AppUpdateInfos.RomUpdateInfo(
                version = json.optLong("last_version"),
                info = pkgInfo
            )
        }

    }
}
