// Part of the cloud backend stand-in (see Backend.kt): the event reports of the file service and the object store
// (the OSS "UGCBE" node) they may go through. A report batch arrives either as a multipart zip (userfile,
// batch_job=device_upt) or as an object PUT into the store, announced by prepare_blob_for_oss, marked by
// update_blob_for_oss and handed in by its blob key; refresh_ali_sts gives out the store's credentials.
package backend

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.UUID

class ReportArea(private val backend: Backend) {
    /** A batch received: its form fields and its zip. */
    class Upload(val fields: Map<String, String>, val zip: ByteArray)

    /** An object the app announced, and what it said of its upload ("ok" or "error"). */
    class Blob(val bucket: String, val objectStr: String, val size: Long, val md5: String, var stat: String = "")

    val uploads = ArrayList<Upload>()
    val blobs = HashMap<String, Blob>()
    /** The object store: bytes by "bucket/object". */
    val objects = HashMap<String, ByteArray>()
    /** Security tokens by the STS access key id they were given with. */
    private val credentials = HashMap<String, String>()

    init {
        backend.gc.method(PATH, "refresh_ali_sts") {
            val keyId = "STS." + UUID.randomUUID()
            credentials[keyId] = "token-" + UUID.randomUUID()
            buildJsonObject {
                putJsonObject("Credentials") {
                    put("AccessKeyId", keyId)
                    put("AccessKeySecret", "secret-" + UUID.randomUUID())
                    put("SecurityToken", credentials[keyId])
                }
            }
        }
        backend.gc.method(PATH, "prepare_blob_for_oss") { call ->
            val args = call.param()
            val blobKey = "blob-" + UUID.randomUUID()
            val objectStr = "report/${call.client.did}/$blobKey.zip"
            blobs[blobKey] = Blob(BUCKET, objectStr, args.text("file_size").toLong(), args.text("md5"))
            buildJsonObject {
                put("blob_key", blobKey)
                put("object_str", objectStr)
                put("bucket", BUCKET)
            }
        }
        backend.gc.method(PATH, "update_blob_for_oss") { call ->
            blob(call.param().text("blob_key")).stat = call.param().text("remote_stat")
            buildJsonObject {}
        }
        backend.route("/$BUCKET/") { exchange, body -> putObject(exchange, body) }
        backend.route("/file/upload_batch_files_process") { exchange, body -> batch(exchange, body) }
    }

    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content ?: throw ApiError(400, "No $key")

    private fun blob(key: String?) = blobs[key] ?: throw ApiError(404, "No blob $key")

    private fun putObject(exchange: HttpExchange, body: ByteArray): JsonObject {
        val keyId = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("OSS ")
        if (exchange.requestMethod != "PUT" || keyId == null ||
            credentials[keyId] != exchange.requestHeaders.getFirst("x-oss-security-token")) {
            throw HttpError(403, "<Error><Code>InvalidAccessKeyId</Code></Error>")
        }
        objects[exchange.requestURI.path.removePrefix("/")] = body
        return buildJsonObject {}
    }

    /** A batch: the zip itself in userfile, or the blob key of an object stored and marked ok. */
    private fun batch(exchange: HttpExchange, body: ByteArray): JsonObject {
        val parts = multipart(exchange, body)
        val fields = parts.filterKeys { it != "userfile" }.mapValues { String(it.value) }
        backend.session(fields["auth_id"] ?: "", fields["auth_token"] ?: "")
        if (fields["batch_job"] != "device_upt") throw ApiError(400, "Bad batch_job")
        val zip = if (fields["upload_type"] == "upl_file_blob_key") {
            val blob = blob(fields["upl_file_blob_key"])
            if (blob.stat != "ok") throw ApiError(400, "Blob not uploaded")
            objects["${blob.bucket}/${blob.objectStr}"] ?: throw ApiError(404, "No object")
        } else {
            parts["userfile"] ?: throw ApiError(400, "No userfile")
        }
        uploads += Upload(fields, zip)
        return buildJsonObject {}
    }

    /** The parts of a multipart/form-data body, by name. */
    private fun multipart(exchange: HttpExchange, body: ByteArray): Map<String, ByteArray> {
        val boundary = "--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        return String(body, Charsets.ISO_8859_1).split(boundary).drop(1).dropLast(1).associate { part ->
            val name = part.substringBefore("\r\n\r\n").substringAfter("name=\"").substringBefore('"')
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    companion object {
        const val PATH = "/file/api/v2/json"
        const val BUCKET = "reports"
    }
}
