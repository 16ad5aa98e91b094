/*
 * Asks the server for this screen's release versions and turns the JSON reply into a
 * DispatchVersion tagged with the current env token.
 */
package com.dorsazo.server.dispatch

import kotlinx.serialization.json.JsonObject
import com.dorsazo.data.DispatchVersion
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser
import com.dorsazo.server.json.getLongOrNull
import com.dorsazo.server.netcore.NetCoreManager

internal class GetReleaseVersionTask(private val screenId : Long) : ApiCall<DispatchVersion?>("get-release-version") {
    protected override fun doExecute(engine: NetCore): DispatchVersion?
    {
        // For screen id 42 the body is {"screen_id":42}.
        val reqParams = "{\"screen_id\":$screenId}"
        return engine.callApi("GC",
                "/geo/api_digital_signage/json",
                "chk_ds_release_version", reqParams, VersionParser()) as DispatchVersion?
    }

    /**
     * Each top-level key whose value is a number, or a string that parses as a long, becomes a
     * Version: {"a":3,"b":"x"} yields only a -> 3. An object or array value makes jsonPrimitive
     * throw.
     */
    class VersionParser : ResponseParser.JsonParser<Any?>() {
        protected override fun parse(json: JsonObject): Any? {
            val versions = ArrayList<DispatchVersion.Version>()
            val keys = json.keys
            for (key in keys) {
                val version = json.getLongOrNull(key)
                // Entries without a numeric version are skipped
                versions += DispatchVersion.Version(key, version ?: continue)
            }
            return DispatchVersion(NetCoreManager.getInstance().firstEnv.envToken, versions)
        }
    }
}
