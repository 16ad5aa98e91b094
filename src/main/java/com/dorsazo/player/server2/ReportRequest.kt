/*
 * Sends one JSON object per cache entry, with the state written by name through
 * CacheEntry.cacheStateName, together with the screen id, to the report_cache_state API. The
 * parser ignores the response and returns the entries list it was given.
 */
package com.dorsazo.player.server2

import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser
import com.dorsazo.player.playback.CacheReporter.CacheEntry
import org.json.JSONArray
import org.json.JSONObject

/** Reports the cache states of a screen's contents (CacheReporter); its result is the entries sent. */
internal class ReportRequest(
    private val screenId: Long,
    private val entries: MutableList<CacheEntry>
) : ApiCall<MutableList<CacheEntry>>("report_cache_state") {

    override fun doExecute(engine: NetCore): MutableList<CacheEntry> {
        val states = JSONArray()
        for (e in entries) {
            // JSONObject.put with a null value removes the key, so an entry with a null etag or
            // uri is sent without that field.
            states.put(JSONObject().put("uri", e.uri).put("schedule_id", e.scheduleId).put("section_id", e.sectionId)
                .put("cs_type", e.csType).put("etag", e.etag).put("cache_state", CacheEntry.cacheStateName(e.cacheState)))
        }
        val params = JSONObject().put("screen_id", screenId).put("cache_states", states)
        return engine.callApi("GC", "/geo/api_digital_signage/json", "report_cache_state", params.toString(),
            ResponseParser { entries })
    }
}
