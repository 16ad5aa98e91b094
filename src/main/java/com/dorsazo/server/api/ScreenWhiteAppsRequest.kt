/*
 * Fetches the app whitelist for one screen and builds an AppWhiteList from the reply's
 * last_version and apps_list. NetCore.parseArray turns each array entry into a WhiteApp. The
 * entry's from_type sets its package type, and its expire_status sets whether it is enabled.
 */
package com.dorsazo.server.api

import com.dorsazo.data.AppWhiteList
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser
import org.json.JSONObject

internal class ScreenWhiteAppsRequest(private val screenId: Long) :
    ApiCall<AppWhiteList>("get_screen_white_apps") {
    override fun doExecute(engine: NetCore): AppWhiteList {
        return engine.callApi("GC", "/geo/api_digital_signage/json", "get_screen_white_apps", """{"screen_id":"$screenId"}""", WhiteAppsParser()) as AppWhiteList
    }

    class WhiteAppsParser : ResponseParser.JsonResultParser<Any>() {
        override fun parse(json: JSONObject): Any {
            return AppWhiteList(
                version = json.optString("last_version"),
                list = NetCore.parseArray(json.optJSONArray("apps_list")) {
                    // Only source 60 maps to package type 2, every other source to type 1.
                    val packageType = when (it.optInt("from_type", 1)) {
                        // A missing from_type defaults to 1, so such an entry also gets package
                        // type 1.
                        1, 2 -> 1
                        60 -> 2
                        else -> 1
                    }
                    val pkg = it.optString("boundleid")
                    val name = it.optString("name")
                    val version = it.optString("p_app_version")
                    val url = it.optString("p_app_url")
                    // An app is enabled only when expire_status is 0 or missing, so 1 yields
                    // false.
                    val enabled = it.optInt("expire_status", 0) == 0
                    AppWhiteList.WhiteApp(pkg, name, packageType, version, url, enabled)
                }
            )
        }
    }
}
