/*
 * Reports the status of an upgrade plan for one screen and device, adding the device model from
 * Build.MODEL. doExecute returns whether the reply's done field equals 1, and a missing done
 * counts as 0. Its Boolean cast relies on ReportPlanStatusParser producing a Boolean.
 */
package com.dorsazo.server.api

import android.os.Build
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser
import org.json.JSONObject

internal class ReportUpgradePlanStatusRequest(
    private val screenId: Long,
    private val mDid: String,
    private val mStatus: String,
    private val mDesc: String
) : ApiCall<Boolean>("report_upgrade_plan_status") {
    override fun doExecute(engine: NetCore): Boolean {
        return engine.callApi("GC", "/geo/api_digital_signage/json", "report_upgrade_plan_status", """{"screen_id":"$screenId", "did":"$mDid", "status":"$mStatus", "desc":${JSONObject.quote(mDesc)}, "mod":"${Build.MODEL}"}""", ReportPlanStatusParser()) as Boolean
    }

    class ReportPlanStatusParser : ResponseParser.JsonResultParser<Any>() {
        override fun parse(json: JSONObject): Any {
            return json.optInt("done", 0) == 1
        }
    }

    companion object
}
