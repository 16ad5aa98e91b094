package com.dorsazo.server.api

import com.dorsazo.data.AppUpdateInfos
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser
import org.json.JSONObject

/**
 * Asks the server (GC chk_rom_update, the dispatch key that gates it) for this device's ROM
 * upgrade on channel: the reply is get_env_baseline_up's; one without a url offers none.
 */
internal class RomCheckRequest(
    private val screenId: Long,
    private val did: String,
    private val channel: String,
    private val envName: String,
    private val unbound: Boolean
) : ApiCall<AppUpdateInfos.RomUpdateInfo>("chk_rom_update") {
    override fun doExecute(engine: NetCore): AppUpdateInfos.RomUpdateInfo {
        val params = JSONObject().put("screen_id", "$screenId").put("did", did).put("channel", channel)
            .put("env", envName).put("unbind", if (unbound) 1 else 0).put("mod", android.os.Build.MODEL)
            .put("rom_version", android.os.Build.VERSION.INCREMENTAL)
        return engine.callApi("GC", "/geo/api_digital_signage/json", "chk_rom_update", params.toString(),
            ResponseParser { response ->
                val json = JSONObject(response)
                if (json.optString("url").isEmpty()) {
                    AppUpdateInfos.RomUpdateInfo(json.optLong("last_version"),
                        AppUpdateInfos.RomUpdateInfo.getDefault().info)
                } else {
                    SwitchEnvRequest.RomUpgradeParser().parse(response) as AppUpdateInfos.RomUpdateInfo
                }
            })
    }
}
