// Part of the cloud backend stand-in (see Backend.kt): binding a screen to a user. An unbound
// screen gets a verify code (get_bind_verify_code), kept until the screen is bound; an owner binds
// the screen by that code (the admin route /admin/bind_code with code and user_id, as the owner's
// phone would), and the screen is told so over IM (bind_switch). get_wxapp_qrcode gives the link
// of the screen's bind page for its QR code.
package backend

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.security.SecureRandom

class BindArea(private val backend: Backend) {
    /** The verify code of each unbound screen that asked for one, by screen id. */
    private val codes = HashMap<Long, String>()
    private val random = SecureRandom()

    init {
        backend.gc.method(ScreenArea.PATH, "get_bind_verify_code") { call ->
            val id = call.param()["screen_id"]!!.jsonPrimitive.content.toLong()
            val screen = backend.screens.screen(id) ?: throw ApiError(6001, "No such screen")
            if (screen.bindUserId > 0) {
                buildJsonObject {
                    put("rst", "error")
                    put("error_msg", "screen bind with others")
                }
            } else {
                val code = codes.getOrPut(id) { newCode() }
                buildJsonObject {
                    put("rst", "ok")
                    putJsonArray("data") { add(buildJsonObject { put("verify_code", code) }) }
                }
            }
        }
        backend.gc.method(QR_PATH, "get_wxapp_qrcode") { call ->
            val param = call.param()
            val id = param["screen_id"]!!.jsonPrimitive.content.toLong()
            backend.screens.screen(id) ?: throw ApiError(6001, "No such screen")
            buildJsonObject {
                put("qrcode_url", "http://127.0.0.1:${backend.port}/wxapp/${param["app_id"]!!.jsonPrimitive.content}" +
                        "/bind?scene=${param["params"]!!.jsonPrimitive.content}")
            }
        }
        backend.route(ADMIN_BIND_CODE) { _, body ->
            val form = String(body).split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            buildJsonObject { put("screen_id", bindByCode(form["code"]!!, form["user_id"]!!.toLong())) }
        }
    }

    /** Binds the screen that was given code to userId; the code is used up. */
    fun bindByCode(code: String, userId: Long): Long {
        val id = synchronized(backend) { codes.entries.firstOrNull { it.value == code }?.key?.also { codes.remove(it) } }
            ?: throw ApiError(6002, "No such verify code")
        backend.screens.bind(id, userId)
        return id
    }

    private fun newCode(): String {
        while (true) {
            val code = String.format("%06d", random.nextInt(1_000_000))
            if (code !in codes.values) return code
        }
    }

    companion object {
        const val QR_PATH = "/mall/api/json"
        const val ADMIN_BIND_CODE = "/admin/bind_code"
    }
}
