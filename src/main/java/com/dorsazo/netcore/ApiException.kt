package com.dorsazo.netcore

import com.dorsazo.server.client.ServiceException
import java.io.IOException

/**
 * A failed backend call. type: 1 client, 2 network, 3 timeout, 4 I/O, 5 HTTP status (code is the
 * status), 6 API error (code is the reply's code). body is the reply text, when there was one.
 */
open class ApiException @JvmOverloads constructor(
    val type: Int,
    val code: Int = 0,
    val msg: String = "",
    cause: Throwable? = null,
    val body: String? = null
) : IOException(msg, cause) {

    /** The server could not be used at all, so data kept from earlier may stand in. */
    fun isUnusable() = type in 2..5

    fun reason() = "$type-$code"

    override fun toString() = "ApiException[${reason()}]: $msg"

    companion object {
        @JvmStatic
        fun errorMessage(code: Int): String = when (code) {
            6 -> "file not found"
            7 -> "no node"
            8 -> "unexpected error"
            9 -> "time not synced"
            11 -> "dns failed"
            12 -> "security provider unusable"
            13 -> "timeout"
            14 -> "connect failed"
            15 -> "unexpected end of stream"
            16 -> "malformed url"
            17 -> "protocol error"
            18, 19, 20, 21, 22 -> "ssl error"
            23 -> "unknown host"
            24 -> "unsupported encoding"
            25 -> "socket error"
            26 -> "api blocked"
            27 -> "network unreachable"
            else -> "error $code"
        }

        /** A binder failure of the server module: a timeout (4) or a client error. */
        @JvmStatic
        fun convert(e: ServiceException) =
            ApiException(if (e.code == 4) 3 else 1, e.code, e.message ?: "", e, null)
    }
}
