package com.dorsazo.player.core.playback

import ashy.earl.app.App
import com.dorsazo.server.report.ReportManager
import org.json.JSONObject

/**
 * Reports each section that starts playing, as a `playback` event of ReportManager: what it is, its
 * page and how long it took to load.
 */
object PlaybackReporter {
    @JvmStatic
    fun report(id: Long, name: String?, scheduleId: Long, type: String?, pageUrl: String?,
               duration: Float, loadSeconds: Float) {
        val event = JSONObject().put("id", id).put("name", name).put("schedule_id", scheduleId).put("type", type)
            .put("page", pageUrl).put("duration", duration.toDouble()).put("load", loadSeconds.toDouble())
        ReportManager.getInstance().reportEvent(App.pkg, "playback", event.toString())
    }
}
