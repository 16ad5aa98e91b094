// Stand-in for the cloud backend (an outside host): a small HTTP server on 127.0.0.1 with real
// state. It serves the node lookup, the US login calls (clients, users, tokens that expire) and
// the GC calls, which areas of this package register by method (see Gc.kt).
// Run: Backend [port] [xmpp port] (defaults 18080, the port src/main/assets/env.json names, and 15222).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.InetSocketAddress
import java.util.UUID

/** An answer with another HTTP status than 200, such as an object store's error. */
class HttpError(val status: Int, val text: String) : Exception(text)

class Backend(port: Int = DEFAULT_PORT, xmppPort: Int = if (port == 0) 0 else DEFAULT_XMPP_PORT,
              private val clock: () -> Long = System::currentTimeMillis) {
    /** A client the US service registered, and the user it was given. */
    class Client(val did: String, val type: String, val mac: String, val info: String,
                 val userId: Long, val apiKey: String)

    class Session(val client: Client, val authToken: String, val chatToken: String, val expiresAt: Long)

    /** A node of the lookup: type (GC, US, NTP, ...) served at 127.0.0.1:port. */
    class Node(val type: String, val port: Int, val host: String = "", val protocol: String = "http")

    /** Requests an area takes whole (a multipart form, an object PUT), by path prefix. */
    private val routes = HashMap<String, (HttpExchange, ByteArray) -> JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int = server.address.port
    private val clients = HashMap<String, Client>()
    private val sessions = HashMap<String, Session>()
    private val nodes = ArrayList<Node>()
    private var nextUserId = 10001L
    /** How long a signed-in token lives. */
    var tokenTtlMs = 24 * 3600 * 1000L
    val gc = Gc(this)
    val dispatch = DispatchArea(gc)
    val reports = ReportArea(this)
    val screens = ScreenArea(this)
    val binds = BindArea(this)
    val schedules = ScheduleArea(this)
    /** The IM server (the "CS" node): each signed-in client's chat account is its user id and chat token. */
    val xmpp = XmppServer(XMPP_DOMAIN, xmppPort)
    private val files = HashMap<String, ByteArray>()
    val pkg = PkgArea(gc, this) { dispatch.changed(it) }
    val time: TimeArea

    init {
        nodes += Node("GC", this.port)
        nodes += Node("US", this.port)
        time = TimeArea(this)
        server.createContext("/") { exchange -> handle(exchange) }
        server.createContext("/files/") { exchange ->
            val bytes = synchronized(this) { files[exchange.requestURI.path.removePrefix("/files/")] }
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (bytes != null) it.write(bytes) }
        }
    }

    fun start() = apply {
        server.start()
        xmpp.start()
        nodes += Node("CS", xmpp.port, XMPP_DOMAIN)
    }

    fun stop() {
        server.stop(0)
        xmpp.stop()
        time.stop()
    }

    fun now() = clock()

    /** Serves bytes at /files/name; returns their URL. */
    @Synchronized
    fun serveFile(name: String, bytes: ByteArray): String {
        files[name] = bytes
        return "http://127.0.0.1:$port/files/$name"
    }

    /** Puts a node of type at the head of the lookup. */
    @Synchronized
    fun addNode(type: String, port: Int, protocol: String = "http") = nodes.add(0, Node(type, port, protocol = protocol))

    /** Hands the requests whose path starts with prefix to handler; its result's fields go into the reply. */
    @Synchronized
    fun route(prefix: String, handler: (HttpExchange, ByteArray) -> JsonObject) {
        routes[prefix] = handler
    }

    /** The session of token, or ApiError 416 for a token never issued to did, 415 for an expired one. */
    @Synchronized
    fun session(did: String, token: String): Session {
        val session = sessions[token]
        if (session == null || session.client.did != did) throw ApiError(416, "Token invalid")
        if (now() > session.expiresAt) throw ApiError(415, "Token expired")
        return session
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val bytes = exchange.requestBody.readBytes()
        val body = bytes.toString(Charsets.UTF_8)
        val route = synchronized(this) { routes.entries.firstOrNull { path.startsWith(it.key) }?.value }
        val parts = path.trim('/').split('/')
        val reply = try {
            when {
                path == "/get_system_live_nodes" -> liveNodes()
                path.startsWith("/travel/api/register_client/") && parts.size == 5 ->
                    register(parts[3], parts[4], body)
                path.startsWith("/travel/api/restore_client/") -> restore(form(body))
                path.startsWith("/travel/api/signin_client/") -> signIn(form(body))
                // Admin: POST /admin/im/send?to=<user id> sends the body as a chat message to that screen.
                path == "/admin/im/send" -> ok(JsonObject(emptyMap())).also {
                    xmpp.sendChat(exchange.requestURI.query.substringAfter("to="), body)
                }
                gc.serves(path) -> gc.call(path, body)
                route != null -> synchronized(this) { ok(route(exchange, bytes)) }
                else -> {
                    send(exchange, 404, "{}")
                    return
                }
            }
        } catch (e: ApiError) {
            buildJsonObject {
                put("status", "error")
                put("code", e.code)
                put("message", e.message)
            }
        } catch (e: HttpError) {
            send(exchange, e.status, e.text)
            return
        } catch (e: Exception) {
            send(exchange, 500, "{}")
            return
        }
        send(exchange, 200, reply.toString())
    }

    private fun send(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun liveNodes() = ok(buildJsonObject {
        putJsonObject("nodes") {
            putJsonArray("local") {
                for (node in nodes) add(buildJsonObject {
                    put("type", node.type)
                    put("host", node.host)
                    put("ip", "127.0.0.1")
                    put("port", node.port)
                    put("protocol", node.protocol)
                })
            }
        }
    })

    @Synchronized
    private fun register(did: String, type: String, info: String): JsonObject {
        if (clients.containsKey(did)) throw ApiError(414, "Client exists")
        val mac = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(info) as JsonObject }
            .getOrNull()?.get("mac")?.let { (it as JsonPrimitive).content } ?: ""
        val client = Client(did, type, mac, info, nextUserId++, UUID.randomUUID().toString().replace("-", ""))
        clients[did] = client
        return user(client)
    }

    @Synchronized
    private fun restore(form: Map<String, String>): JsonObject {
        val client = clients[form["client_id"]]
        if (client == null || client.mac != form["mac_addr"]) throw ApiError(413, "No such client")
        return user(client)
    }

    @Synchronized
    private fun signIn(form: Map<String, String>): JsonObject {
        val client = clients[form["client_id"]] ?: throw ApiError(413, "No such client")
        if (client.apiKey != form["client_key"]) throw ApiError(417, "Wrong client key")
        val session = Session(client, "auth-" + UUID.randomUUID(), "chat-" + UUID.randomUUID(), now() + tokenTtlMs)
        sessions[session.authToken] = session
        xmpp.setAccount(client.userId.toString(), session.chatToken)
        return ok(buildJsonObject {
            put("auth_token", session.authToken)
            put("chat_token", session.chatToken)
            put("expire_time", session.expiresAt / 1000)
        })
    }

    private fun user(client: Client) = ok(buildJsonObject {
        put("id", client.userId)
        put("name", "client-${client.userId}")
        put("api_key", client.apiKey)
    })

    /** The fields of a form body; client_info, the last one, is taken whole. */
    private fun form(body: String): Map<String, String> {
        val map = body.substringBefore("&client_info=").split('&')
            .filter { it.contains('=') }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        return if (body.contains("client_info=")) map + ("client_info" to body.substringAfter("client_info=")) else map
    }

    companion object {
        const val DEFAULT_PORT = 18080
        const val DEFAULT_XMPP_PORT = 15222
        const val XMPP_DOMAIN = "im.backend.local"

        /** The reply envelope: status ok with the result's fields beside it. */
        fun ok(result: JsonObject) = JsonObject(mapOf("status" to JsonPrimitive("ok"), "code" to JsonPrimitive(0),
            "message" to JsonPrimitive("")) + result)

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend(args.getOrNull(0)?.toInt() ?: DEFAULT_PORT, args.getOrNull(1)?.toInt() ?: DEFAULT_XMPP_PORT).start()
            println("backend listening on 127.0.0.1:${backend.port}")
        }
    }
}
