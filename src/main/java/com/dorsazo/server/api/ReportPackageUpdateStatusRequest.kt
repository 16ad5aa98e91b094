/*
 * Reports the outcome of one package update for a screen and device to the digital signage JSON
 * endpoint, sending the package, version range, status and description. The parser turns the
 * reply's done field into a Boolean, but doExecute ignores that value and returns the same
 * ReportInfo it received.
 */
package com.dorsazo.server.api

import com.dorsazo.data.ReportInfo
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser
import org.json.JSONObject

internal class ReportPackageUpdateStatusRequest(
    private val screenId: Long,
    private val mDid: String,
    private val mReportInfo: ReportInfo
) : ApiCall<ReportInfo>("report_package_update_status") {
    override fun doExecute(engine: NetCore): ReportInfo {
        // An empty source version is sent as 0.0, so the from field is never an empty string.
        val fromVersion = if (mReportInfo.from.isEmpty()) "0.0" else mReportInfo.from
        // Only desc is escaped by JSONObject.quote, and status is inserted as a bare JSON value.
        val params = """{"screen_id":"$screenId", "did":"$mDid", "pkg":"${mReportInfo.pkg}", "from":"$fromVersion", "to":"${mReportInfo.to}", "status":${mReportInfo.state}, "desc":${JSONObject.quote(mReportInfo.extra)}}"""
        engine.callApi("GC",
            "/geo/api_digital_signage/json", "report_package_update_status",
            params, ReportPackageStatusParser())
        return mReportInfo
    }

    class ReportPackageStatusParser : ResponseParser.JsonResultParser<Any>() {
        override fun parse(json: JSONObject): Any {
            return json.optInt("done", 0) == 1
        }
    }
}
