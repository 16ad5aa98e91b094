package com.dorsazo.server.api

import com.dorsazo.data.AppInfo
import com.dorsazo.data.AppUpdateInfos
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks the server (GC chk_apk_update, the dispatch key that gates it) which of the screen's apps
 * have upgrades: an entry per app as get_env_baseline_up gives the ROM, at the list's last_version.
 */
internal class AppCheckRequest(
    private val screenId: Long,
    private val did: String,
    private val cenv: String,
    private val envName: String,
    private val apps: List<AppInfo>,
    private val unbound: Boolean
) : ApiCall<AppUpdateInfos>("chk_apk_update") {
    override fun doExecute(engine: NetCore): AppUpdateInfos {
        val list = JSONArray()
        for (app in apps) {
            list.put(JSONObject().put("pkg", app.pkg).put("version", app.version).put("type", app.type))
        }
        val params = JSONObject().put("screen_id", "$screenId").put("did", did).put("cenv", cenv)
            .put("env", envName).put("unbind", if (unbound) 1 else 0).put("apps", list)
        return engine.callApi("GC", "/geo/api_digital_signage/json", "chk_apk_update", params.toString(),
            ResponseParser { response ->
                val json = JSONObject(response)
                AppUpdateInfos(json.optLong("last_version").toString(),
                    NetCore.parseArray(json.optJSONArray("apps_list"), key = "apps_list") {
                        val version = it.optJSONObject("version")
                        AppUpdateInfos.AppUpdateInfo(
                            it.optInt("type", 1),
                            it.getString("url"),
                            it.optLong("length"),
                            version?.optString("from") ?: "",
                            version?.optString("to") ?: "",
                            it.getString("pkg"),
                            it.getString("md5"),
                            UpgradeTimeParser.parse(it.optString("up_during"), it.optInt("upg_next_on", 0) == 1),
                            it.optInt("unbind_update", 0) == 1,
                            it.optInt("force_update", 0) == 1
                        )
                    })
            })
    }
}
