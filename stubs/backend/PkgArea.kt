// Part of the cloud backend stand-in (see Backend.kt): the package service of GC. It keeps a
// catalogue of app, H5 and ROM versions whose files it serves itself (Backend.serveFile), the
// screens' white list, and the upgrade states the screens report; it answers the app and ROM
// checks (chk_apk_update, chk_rom_update: the dispatch keys that gate them), the white list
// (get_screen_white_apps), the env baseline (get_env_baseline_up) and the two reports from it.
package backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.security.MessageDigest

class PkgArea(gc: Gc, private val backend: Backend, private val changed: (String) -> Unit = {}) {
    /**
     * A published version: type 1 app, 2 H5, 3 ROM; during is the install window ("" any time,
     * "HH:mm~HH:mm" every day, "yyyy-MM-dd HH:mm~yyyy-MM-dd HH:mm" once, "w HH:mm~w HH:mm" weekly),
     * nextBoot installs in the first minutes after a boot, unbind while the screen is unbound.
     */
    class Entry(val pkg: String, val type: Int, val version: String, val url: String, val size: Long,
                val md5: String, val during: String, val nextBoot: Boolean, val unbind: Boolean)

    private val apps = LinkedHashMap<String, Entry>()
    private var rom: Entry? = null
    private val whiteList = LinkedHashMap<String, Entry>()
    private val versions = HashMap<String, Long>()
    /** What the screens reported, in order: report_package_update_status and report_upgrade_plan_status params. */
    val reports = ArrayList<JsonObject>()

    init {
        gc.method(ScreenArea.PATH, "chk_apk_update") { call ->
            val installed = call.param()["apps"]!!.jsonArray.associate {
                it.jsonObject["pkg"]!!.jsonPrimitive.content to it.jsonObject["version"]!!.jsonPrimitive.content
            }
            buildJsonObject {
                put("last_version", versions["chk_apk_update"] ?: 0)
                putJsonArray("apps_list") {
                    for (e in apps.values) {
                        val has = installed[e.pkg] ?: continue
                        if (newer(e.version, has)) add(entry(e))
                    }
                }
            }
        }
        gc.method(ScreenArea.PATH, "chk_rom_update") { _ -> romReply("chk_rom_update") }
        gc.method(ScreenArea.PATH, "get_env_baseline_up") { _ -> romReply("get_env_baseline_up") }
        gc.method(ScreenArea.PATH, "get_screen_white_apps") { _ ->
            buildJsonObject {
                put("last_version", (versions["get_screen_white_apps"] ?: 0).toString())
                putJsonArray("apps_list") {
                    for (e in whiteList.values) add(buildJsonObject {
                        put("from_type", if (e.type == 2) 60 else 1)
                        put("boundleid", e.pkg)
                        put("name", e.pkg)
                        put("p_app_version", e.version)
                        put("p_app_url", e.url)
                        put("expire_status", 0)
                    })
                }
            }
        }
        for (method in arrayOf("report_package_update_status", "report_upgrade_plan_status")) {
            gc.method(ScreenArea.PATH, method) { call ->
                reports += JsonObject(call.param() + ("method" to JsonPrimitive(method)))
                buildJsonObject { put("done", 1) }
            }
        }
    }

    /**
     * Publishes version of pkg with the file bytes (md5 as given, or theirs); type 3 is the ROM,
     * white = true lists it in the white list instead. The dispatch key of what changed goes up.
     */
    fun publish(pkg: String, type: Int, version: String, bytes: ByteArray, during: String = "",
                nextBoot: Boolean = false, unbind: Boolean = false, white: Boolean = false,
                md5: String = md5(bytes)): Entry {
        val url = backend.serveFile("$pkg-$version", bytes)
        val entry = Entry(pkg, type, version, url, bytes.size.toLong(), md5, during, nextBoot, unbind)
        val key = synchronized(backend) {
            when {
                type == 3 -> "chk_rom_update".also { rom = entry }
                white -> "get_screen_white_apps".also { whiteList[pkg] = entry }
                else -> "chk_apk_update".also { apps[pkg] = entry }
            }.also { versions[it] = (versions[it] ?: 0L) + 1 }
        }
        changed(key)
        return entry
    }

    private fun romReply(key: String): JsonObject {
        val e = rom ?: return buildJsonObject { put("last_version", versions[key] ?: 0) }
        return JsonObject(entry(e) + ("last_version" to JsonPrimitive(versions["chk_rom_update"] ?: 0)))
    }

    private fun entry(e: Entry) = buildJsonObject {
        put("pkg", e.pkg)
        put("type", e.type)
        putJsonObject("version") {
            put("from", "")
            put("to", e.version)
        }
        put("url", e.url)
        put("length", e.size)
        put("md5", e.md5)
        put("up_during", e.during)
        put("upg_next_on", if (e.nextBoot) 1 else 0)
        put("unbind_update", if (e.unbind) 1 else 0)
        put("force_update", 0)
    }

    companion object {
        fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

        /** Whether version a is above b, part by part as numbers. */
        fun newer(a: String, b: String): Boolean {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
    }
}
