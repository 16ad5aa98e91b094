/*
 * Fetches a screen's function configuration. call sends the screen id to the
 * get_ds_func_config_info endpoint, and ConfigInfoParser turns the reply into a ConfigInfo. That
 * ConfigInfo holds last_version and a map from each entry's type to the entry's remaining fields
 * as JSON text.
 */
package com.dorsazo.server.screen

import com.dorsazo.data.ConfigInfo
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser as ResultParser
import org.json.JSONObject
import java.util.HashMap

internal class ConfigInfoRequest(
    private var screenId: Long
) : ApiCall<ConfigInfo>("get-config-info") {

    override fun doExecute(engine: NetCore): ConfigInfo {
        return call(engine)
    }

    fun call(engine: NetCore): ConfigInfo {
        val params = "{\"screen_id\":$screenId}"
        return engine.callApi("GC", "/geo/api_digital_signage/json","get_ds_func_config_info", params, ConfigInfoParser()) as ConfigInfo
    }

    class ConfigInfoParser : ResultParser.JsonResultParser<Any>() {
        override fun parse(json: JSONObject): Any {
            val dicts = json.optJSONArray("config_dict_list")
            val configs = HashMap<String, String>()
            if (dicts != null) {
                for (i in 0 until dicts.length()) {
                    val dict = dicts.optJSONObject(i)
                    if (dict != null) {
                        val type = dict.optString("type")
                        if (type != null) {
                            // Removing type before serialising keeps only the other fields, so
                            // {"type":"a","x":1} is stored as configs["a"] = {"x":1}. A later
                            // entry with the same type replaces the earlier one.
                            dict.remove("type")
                            configs[type] = dict.toString()
                        }
                    }
                }
            }
            return ConfigInfo(json.optLong("last_version"), configs)
        }
    }
}
