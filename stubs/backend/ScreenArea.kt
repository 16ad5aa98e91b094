// Part of the cloud backend stand-in (see Backend.kt): the screens of the GC service.
package backend

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ScreenArea(gc: Gc) {
    /** Screen ids by the did of the device that registered them. */
    private val screens = HashMap<String, Long>()
    private var nextId = 1001L

    init {
        gc.method(PATH, "screen_register") { call ->
            val did = call.param()["device_did"]?.jsonPrimitive?.content ?: call.client.did
            buildJsonObject { put("screen_id", screens.getOrPut(did) { nextId++ }) }
        }
    }

    companion object {
        const val PATH = "/geo/api_digital_signage/json"
    }
}
