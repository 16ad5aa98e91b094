// Part of the cloud backend stand-in (see Backend.kt): the dispatch versions of the GC service, one number per
// kind of data (content, apps, config, ...) that goes up each time that data changes.
package backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class DispatchArea(gc: Gc) {
    private val versions = HashMap<String, Long>()

    init {
        gc.method(ScreenArea.PATH, "chk_ds_release_version") { _ ->
            synchronized(versions) { JsonObject(versions.mapValues { JsonPrimitive(it.value) }) }
        }
    }

    /** The data of kind name changed: its version goes up. */
    fun changed(name: String) = synchronized(versions) { versions[name] = (versions[name] ?: 0L) + 1 }
}
