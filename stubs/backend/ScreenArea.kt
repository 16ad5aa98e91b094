// Part of the cloud backend stand-in (see Backend.kt): the screens of the GC service. A device
// registers its screen (one per did, owned by the user that registered it last); the screen is
// unbound until bound to a user (bind, or the admin route /admin/screen_bind with screen_id and
// user_id), and carries its display, volume, play status, function configs and what the device
// reported (edits, bind states, acked commands, cache states). A change an owner makes to the
// screen's bind, play status (/admin/play_status) or marquee (/admin/marquee) is pushed to the
// screen over IM as the matching command.
package backend

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

class ScreenArea(private val backend: Backend) {
    class Screen(val id: Long, val did: String, val key: String, var ownerId: Long) {
        /** The info and config versions at this screen's last change (its last_version). */
        var version = 0L
        var bindUserId = 0L
        var vertical = false
        var reverseRotate = 0
        var physicalRotate = 0
        var volume = 50
        /** The marquee (subtitle) config the player shows, or none. */
        var marquee: JsonObject? = null
        /** start or stop, as the screen's owner sets it (the player follows it). */
        var playStatus = "start"
        var configVersion = 0L
        /** Function configs by type (e.g. default_play), each with its fields. */
        val configs = LinkedHashMap<String, JsonObject>()
        val hardware = HashMap<String, JsonElement>()
        /** What the device sent: its screen_edit params, bind states (screen_bind), acked commands. */
        val edits = ArrayList<JsonObject>()
        val reportedBinds = ArrayList<String>()
        val acks = ArrayList<String>()
        /** The cache states the player reported (report_cache_state), latest last. */
        val cacheStates = ArrayList<JsonElement>()
    }

    private val screens = LinkedHashMap<Long, Screen>()
    /** Sends the IM commands in order, off the backend's lock (a send waits for the screen to be online). */
    private val pushes = Executors.newSingleThreadExecutor { Thread(it, "screen-push").apply { isDaemon = true } }
    private var nextId = 1001L
    /** Go up with each change of any screen's info or configs, in step with the dispatch versions. */
    private var infoVersion = 0L
    private var configsVersion = 0L

    init {
        val gc = backend.gc
        gc.method(PATH, "screen_register") { call ->
            val param = call.param()
            val did = param["device_did"]?.jsonPrimitive?.content ?: call.client.did
            val screen = screens.values.firstOrNull { it.did == did }
                ?: Screen(nextId++, did, UUID.randomUUID().toString().replace("-", ""), call.client.userId)
                    .also { screens[it.id] = it }
            screen.ownerId = call.client.userId
            param["display_info"]?.jsonObject?.get("physical_rotate")?.let { screen.physicalRotate = it.jsonPrimitive.int }
            param["hardware_info"]?.jsonObject?.let { screen.hardware.putAll(it) }
            buildJsonObject { put("screen_id", screen.id) }
        }
        gc.method(PATH, "get_screen_info") { call -> info(byId(call.param())) }
        gc.method(PATH, "get_ds_func_config_info") { call ->
            val screen = byId(call.param())
            buildJsonObject {
                put("last_version", screen.configVersion)
                putJsonArray("config_dict_list") {
                    for ((type, fields) in screen.configs) add(JsonObject(fields + ("type" to JsonPrimitive(type))))
                }
            }
        }
        gc.method(PATH, "screen_edit") { call ->
            val param = call.param()
            val screen = byKey(param)
            if (screen.ownerId != call.client.userId) throw ApiError(6014, "Screen of another user")
            param["hardware_info"]?.jsonObject?.let { screen.hardware.putAll(it) }
            param["display_info"]?.jsonObject?.get("physical_rotate")?.let { screen.physicalRotate = it.jsonPrimitive.int }
            screen.edits += param
            buildJsonObject { }
        }
        gc.method(PATH, "screen_bind") { call ->
            val param = call.param()
            byKey(param).reportedBinds += param["status"]!!.jsonPrimitive.content
            buildJsonObject { }
        }
        gc.method(PATH, "send_player_ack_cmd") { call ->
            val param = call.param()
            byKey(param).acks += param["cmd"]!!.jsonPrimitive.content
            buildJsonObject { }
        }
        gc.method(PATH, "report_cache_state") { call ->
            val param = call.param()
            byId(param).cacheStates.add(param["cache_states"]!!.jsonArray)
            buildJsonObject { }
        }
        backend.route(ADMIN_BIND) { _, body ->
            val form = form(body)
            bind(form["screen_id"]!!.toLong(), form["user_id"]!!.toLong())
            buildJsonObject { }
        }
        backend.route(ADMIN_PLAY_STATUS) { _, body ->
            val form = form(body)
            val status = form["status"]!!
            if (status != "start" && status != "stop") throw ApiError(400, "Status is start or stop")
            setPlayStatus(form["screen_id"]!!.toLong(), status)
            buildJsonObject { }
        }
        backend.route(ADMIN_MARQUEE) { _, body ->
            val form = form(body)
            val content = form["content"].orEmpty()
            setMarquee(form["screen_id"]!!.toLong(), if (content.isEmpty()) null else buildJsonObject {
                put("content", content)
                put("direction", form["direction"] ?: "down")
                put("font_size", form["font_size"] ?: "34")
                put("speed", form["speed"] ?: "normal")
            })
            buildJsonObject { }
        }
    }

    fun screen(id: Long) = screens[id]

    /** Binds the screen to userId (0 unbinds it). */
    fun bind(id: Long, userId: Long) {
        update(id, INFO) { bindUserId = userId }
        push(id, "bind_switch")
    }

    fun setDisplay(id: Long, vertical: Boolean, reverse: Boolean) =
        update(id, INFO) { this.vertical = vertical; reverseRotate = if (reverse) 1 else 0 }

    fun setPlayStatus(id: Long, status: String) {
        update(id, INFO) { playStatus = status }
        push(id, status)
    }

    fun setVolume(id: Long, volume: Int) = update(id, INFO) { this.volume = volume }

    /** Sets the marquee the screen shows (null clears it). */
    fun setMarquee(id: Long, config: JsonObject?) {
        update(id, INFO) { marquee = config }
        push(id, "screen_attr_changed")
    }

    fun setConfig(id: Long, type: String, fields: JsonObject) = update(id, CONFIG) { configs[type] = fields }

    private fun update(id: Long, dispatchName: String, change: Screen.() -> Unit) = synchronized(backend) {
        val screen = screens[id] ?: throw ApiError(404, "No screen $id")
        screen.change()
        if (dispatchName == INFO) screen.version = ++infoVersion else screen.configVersion = ++configsVersion
        backend.dispatch.changed(dispatchName)
    }

    /** Tells the screen's device (the IM account of the user that registered it) to re-check: cmd as a control message. */
    private fun push(id: Long, cmd: String) {
        val owner = synchronized(backend) { screens[id]!!.ownerId }
        pushes.execute { backend.xmpp.sendChat(owner.toString(), "[@ds_control@][[##json##:{\"cmd\":\"$cmd\"}]]") }
    }

    /** The fields of an admin form body, URL-decoded. */
    private fun form(body: ByteArray) = String(body).split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun byId(param: JsonObject) =
        screens[param["screen_id"]!!.jsonPrimitive.long] ?: throw ApiError(6001, "No such screen")

    private fun byKey(param: JsonObject) = param["screen_key"]!!.jsonPrimitive.content.let { key ->
        screens.values.firstOrNull { it.key == key } ?: throw ApiError(6001, "No such screen")
    }

    private fun info(screen: Screen) = buildJsonObject {
        putJsonArray("data") {
            add(buildJsonObject {
                put("screen_id", screen.id)
                put("screen_key", screen.key)
                put("screen_name", "screen-${screen.id}")
                put("screen_label", "")
                put("device_did", screen.did)
                put("last_version", screen.version.toString())
                put("status", if (screen.bindUserId > 0) "bind" else "unbind")
                put("bind_user_id", screen.bindUserId)
                put("sg_status", "unjoined")
                put("play_status", screen.playStatus)
                putJsonObject("display") {
                    put("v_or_h", if (screen.vertical) "vertical" else "horizontal")
                    put("reverse_rotate", screen.reverseRotate)
                    put("physical_rotate", screen.physicalRotate)
                }
                put("hardware_info", JsonObject(screen.hardware))
                putJsonObject("deploy_info") {
                    put("curr_volume", screen.volume)
                    screen.marquee?.let { put("marquee_flag", 1); put("marquee_config", it) }
                }
            })
        }
    }

    companion object {
        const val PATH = "/geo/api_digital_signage/json"
        const val ADMIN_BIND = "/admin/screen_bind"
        const val ADMIN_PLAY_STATUS = "/admin/play_status"
        const val ADMIN_MARQUEE = "/admin/marquee"
        private const val INFO = "get_screen_info"
        private const val CONFIG = "get_ds_func_config_info"
    }
}
