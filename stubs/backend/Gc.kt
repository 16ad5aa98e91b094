// Part of the cloud backend stand-in (see Backend.kt): the GC dispatcher. The app posts
// data={id, method, client_info, auth, params} to a path; the call runs the handler registered
// for that path and method once the auth token checks out. An area adds its methods in a class
// of its own, e.g. ScreenArea(gc) registering gc.method(PATH, "screen_register") { ... }, and is
// created in Backend's init.
package backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLDecoder

/** An API error: the reply carries status "error" with code and message. */
class ApiError(val code: Int, override val message: String) : Exception(message)

/** One GC call: the signed-in client and the call's params. */
class GcCall(val backend: Backend, val client: Backend.Client, val params: JsonArray) {
    /** params[i] as an object, the form most methods take. */
    fun param(i: Int = 0): JsonObject = params.getOrNull(i) as? JsonObject ?: throw ApiError(400, "Bad params")
}

class Gc(private val backend: Backend) {
    private val methods = HashMap<String, HashMap<String, (GcCall) -> JsonObject>>()

    /** Registers handler for method at path; its result's fields go into the reply. */
    @Synchronized
    fun method(path: String, method: String, handler: (GcCall) -> JsonObject) {
        methods.getOrPut(path) { HashMap() }[method] = handler
    }

    @Synchronized
    fun serves(path: String) = methods.containsKey(path)

    fun call(path: String, body: String): JsonObject {
        val data = parse(body.removePrefix("data="))
        val auth = data["auth"]?.jsonObject ?: throw ApiError(416, "No auth")
        val session = backend.session(auth["auth_id"]!!.jsonPrimitive.content, auth["auth_token"]!!.jsonPrimitive.content)
        val method = data["method"]?.jsonPrimitive?.content
        val handler = synchronized(this) { methods[path]?.get(method) } ?: throw ApiError(404, "No method $method")
        val params = data["params"]?.jsonArray ?: JsonArray(emptyList())
        return synchronized(backend) { Backend.ok(handler(GcCall(backend, session.client, params))) }
    }

    /** The app sends the JSON as is; a form-encoded one is decoded first. */
    private fun parse(text: String): JsonObject = try {
        Json.parseToJsonElement(text).jsonObject
    } catch (e: IllegalArgumentException) {
        Json.parseToJsonElement(URLDecoder.decode(text, "UTF-8")).jsonObject
    }
}
