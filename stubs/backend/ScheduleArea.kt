// Part of the cloud backend stand-in (see Backend.kt): the play tasks of the screens. An operator sets a screen's
// schedule (the JSON that get_ds_player_schedule answers with: its timelines, each with its sections) with the admin
// route POST /admin/screen_schedule?screen_id=<id>, the schedule as the body; each set bumps the dispatch version of
// get_ds_player_schedule, so the player fetches it on its next version check.
package backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class ScheduleArea(private val backend: Backend) {
    private val schedules = HashMap<Long, JsonObject>()

    init {
        backend.gc.method(ScreenArea.PATH, METHOD) { call ->
            val id = call.param()["screen_id"]!!.jsonPrimitive.long
            backend.screens.screen(id) ?: throw ApiError(6001, "No such screen")
            schedules[id] ?: JsonObject(emptyMap())
        }
        backend.route(ADMIN) { exchange, body ->
            set(exchange.requestURI.query.substringAfter("screen_id=").substringBefore('&').toLong(),
                Json.parseToJsonElement(String(body)).jsonObject)
            buildJsonObject { }
        }
    }

    /** Sets the schedule of screen id. */
    fun set(id: Long, schedule: JsonObject) = synchronized(backend) {
        backend.screens.screen(id) ?: throw ApiError(404, "No screen $id")
        schedules[id] = schedule
        backend.dispatch.changed(METHOD)
    }

    companion object {
        const val METHOD = "get_ds_player_schedule"
        const val ADMIN = "/admin/screen_schedule"
    }
}
