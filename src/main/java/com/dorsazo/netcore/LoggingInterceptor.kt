package com.dorsazo.netcore

import android.util.Log
import ashy.earl.common.util.log.BigCache
import d.t
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.ab
import okhttp3.ac
import okhttp3.u
import okhttp3.v
import okhttp3.w

/**
 * Logs each exchange at the current Level. BASIC writes start and end lines, HEADERS adds headers,
 * BODY adds bodies.
 */
internal class LoggingInterceptor(private val logger: Logger = Logger.log) : u {
    interface Logger {
        companion object {
            /**
             * Log text goes to a BigCache with capacity argument 2 * 1024 * 1024 = 2,097,152 under
             * the "netcore" directory, as well as to logcat.
             */
            private val cache = BigCache(2 * 1024 * 1024, BigCache.dirFor("netcore"))
            val log: Logger = object : Logger {
                override fun log(message: String) {
                    cache.append("netcore", null, message)
                    // show logs through shell:
                    for (msg in message.split('\n')) {
                        Log.v("netcore", msg)
                    }
                }
            }
        }

        fun log(message: String)
    }


    /**
     * Volatile so that a setLevel from another thread is seen. The level is read once per
     * exchange, so one request is logged at a single level.
     */
    @Volatile
    private var level = Level.NONE

    /** Change the level at which this interceptor logs. */
    fun setLevel(level: Level): LoggingInterceptor {
        this.level = level
        return this
    }

    @Throws(IOException::class)
    override fun a(chain: u.a_2): ac {
        try {
            val level = this.level

            val request = chain.a()
            if (level == Level.NONE) {
                return chain.a(request)
            }

            val logBody = level == Level.BODY
            // BODY implies HEADERS.
            val logHeaders = logBody || level == Level.HEADERS

            val requestBody = request.d()

            val connection = chain.b()
            var requestStartMessage =
                    "--> " + request.b() + ' ' + request.a() + if (connection != null) " " + connection.a() else ""
            // The byte count only goes on the start line when headers are off; otherwise
            // Content-Length is logged on its own line.
            if (!logHeaders && requestBody != null) {
                requestStartMessage += " (" + requestBody.b() + "-byte body)"
            }
            logger.log(requestStartMessage)

            if (logHeaders) {
                if (requestBody != null) {
                    if (requestBody.a() != null) {
                        logger.log("Content-Type: " + requestBody.a())
                    }
                    // -1 means the length is unknown, so no Content-Length line is written.
                    if (requestBody.b() != -1L) {
                        logger.log("Content-Length: " + requestBody.b())
                    }
                }

                val headers = request.c()
                var i = 0
                val count = headers.a()
                while (i < count) {
                    val name = headers.a(i)
                    // Skip headers from the request body as they are explicitly logged above.
                    if (!"Content-Type".equals(name, ignoreCase = true) && !"Content-Length".equals(name, ignoreCase = true)) {
                        logger.log(name + ": " + headers.b(i))
                    }
                    i++
                }

                when {
                    !logBody || requestBody == null -> logger.log("--> END " + request.b())
                    isEncoded(request.c()) -> logger.log("--> END " + request.b() + " (encoded body omitted)")
                    else -> {
                        val buffer = d.c_2()
                        // The buffer starts with logMarker so BinaryPlaceholderBody recognises it
                        // as the logging buffer and writes a placeholder there instead of binary
                        // bytes. The marker also appears in the logged text.
                        buffer.b(logMarker)
                        requestBody.a(buffer)

                        var charset = UTF8
                        val contentType = requestBody.a()
                        if (contentType != null) {
                            charset = contentType.a(UTF8)
                        }

                        logger.log("")
                        if (isPlaintext(buffer)) {
                            logger.log(buffer.a(charset))
                            logger.log("--> END " + request.b() + " (" + requestBody.b() + "-byte body)")
                        } else {
                            logger.log("--> END " + request.b() + " (binary " + requestBody.b() + "-byte body omitted)")
                        }
                    }
                }
            }

            val startNs = System.nanoTime()
            val response: ac
            try {
                response = chain.a(request)
            } catch (e: Exception) {
                logger.log("<-- HTTP FAILED: $e")
                throw e
            }

            val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

            val responseBody = response.f()!!
            val contentLength = responseBody.b()
            val bodySize = if (contentLength != -1L) contentLength.toString() + "-byte" else "unknown-length"
            logger.log(
                    ("<-- "
                            + response.b()
                            + (if (response.c().isEmpty()) "" else " " + response.c())
                            + ' '
                            + response.a().a()
                            + " (" + tookMs + "ms" + (if (!logHeaders) ", $bodySize body" else "") + ')')
            )

            if (logHeaders) {
                val headers = response.e()
                var i = 0
                val count = headers.a()
                while (i < count) {
                    logger.log(headers.a(i) + ": " + headers.b(i))
                    i++
                }

                when {
                    !logBody || !okhttp3.internal.c.e.b(response) -> logger.log("<-- END HTTP")
                    isEncoded(response.e()) -> logger.log("<-- END HTTP (encoded body omitted)")
                    else -> {
                        val source = responseBody.c()
                        source.d(java.lang.Long.MAX_VALUE)
                        var buffer = source.b()

                        var gzippedLength: Long? = null
                        // gzip is the only non-identity encoding that reaches this point.
                        // gzippedLength keeps the buffer size from before the buffer is replaced,
                        // for the END line.
                        if ("gzip".equals(headers.a("Content-Encoding"), ignoreCase = true)) {
                            gzippedLength = buffer.d()
                            var gzippedResponseBody: d.j? = null
                            try {
                                gzippedResponseBody = d.j(buffer.u() as d.s)
                                buffer = d.c_2()
                                buffer.a(gzippedResponseBody)
                            } finally {
                                // Closed in finally, so it is released even if rebuilding the
                                // buffer throws.
                                gzippedResponseBody?.close()
                            }
                        }

                        var charset = UTF8
                        val contentType = responseBody.a()
                        if (contentType != null) {
                            charset = contentType.a(UTF8)
                        }

                        if (!isPlaintext(buffer)) {
                            logger.log("")
                            logger.log("<-- END HTTP (binary " + buffer.d() + "-byte body omitted)")
                            return response
                        }

                        // A declared length of 0 skips the body text. Unknown length (-1) still
                        // logs it.
                        if (contentLength != 0L) {
                            logger.log("")
                            logger.log(buffer.u().a(charset))
                        }

                        if (gzippedLength != null) {
                            logger.log("<-- END HTTP (" + buffer.d() + "-byte, " + gzippedLength + "-gzipped-byte body)")
                        } else {
                            logger.log("<-- END HTTP (" + buffer.d() + "-byte body)")
                        }
                    }
                }
            }

            return response
        } catch (e: Throwable) {
            e.printStackTrace()
            throw e
        }
    }

    /** Sink that keeps only a sample of what is written to it, used to sniff a body. */
    internal class BufferSink(private val limit: Int) : d.d_2 {
        private val buffer: d.c_2
        private val outputStream: NullOutputStream

        override fun c(): d.d_2 = this

        override fun close() = Unit
        override fun flush() = Unit
        override fun isOpen() = true
        override fun a(): t = t.c
        /**
         * With limit 64, a 1000-byte write keeps 64 bytes.
         */
        override fun a_(source: d.c_2, byteCount: Long) {
            buffer.a_(source, byteCount.coerceAtMost(limit.toLong()))
        }

        override fun b(): d.c_2 = buffer

        override fun a(byteString: d.f): d.d_2 {
            buffer.b(byteString)
            return this
        }

        override fun a(source: ByteArray): d.d_2 {
            buffer.c(source, 0, Math.min(source.size, limit))
            return this
        }

        override fun a(source: ByteArray, offset: Int, byteCount: Int): d.d_2 {
            buffer.c(source, offset, Math.min(byteCount, limit))
            return this
        }

        override fun write(src: ByteBuffer): Int = buffer.write(src)
        override fun a(string: String, charset: Charset): d.d_2 {
            buffer.b(string, charset)
            return this
        }
        override fun a(string: String): d.d_2 {
            buffer.b(string)
            return this
        }
        override fun a(source: d.s): Long {
            buffer.a(source, limit.toLong())
            return limit.toLong()
        }
        override fun a(b: Int): d.d_2 {
            buffer.f(b)
            return this
        }
        override fun b(s: Int): d.d_2 {
            buffer.g(s)
            return this
        }
        override fun c(i: Int): d.d_2 {
            buffer.e(i)
            return this
        }
        override fun a(v: Long): d.d_2 {
            buffer.m(v)
            return this
        }
        override fun b(v: Long): d.d_2 {
            buffer.l(v)
            return this
        }

        init {
            this.buffer = d.c_2()
            this.outputStream = NullOutputStream()
        }

        class NullOutputStream : OutputStream() {
            override fun write(b: Int) = Unit
        }
    }

    /** Writes a placeholder instead of the body when it is written into the logging buffer. */
    class BinaryPlaceholderBody
    /**
     * In a logging buffer, this writes a placeholder when forwardBinary is set or the wrapped body
     * does not sample as plaintext. Any other sink gets the real body. The sampling writes the
     * wrapped body once more, so it must be writable repeatedly.
     */
    internal constructor(private val org: ab, private val forwardBinary: Boolean) : ab() {

        override fun a(): v? = org.a()

        @Throws(IOException::class)
        override fun b(): Long = org.b()

        @Throws(IOException::class)
        override fun a(sink: d.d_2) {
            try {
                if (isPlaintext(sink) && (forwardBinary || !isPlaintext(org))) {
                    sink.a("<<<bin-body, type:${org.a()}, length:${org.b()}>>>", Charset.defaultCharset())
                } else {
                    org.a(sink)
                }
            } catch (e: FileNotFoundException) {
                // Only the message is carried over to the InterruptedIOException; the original
                // stack trace is not kept.
                throw InterruptedIOException(e.message)
            }
        }
    }

    /**
     * A missing header, identity or gzip counts as not encoded. Any other value, such as br,
     * counts as encoded.
     */
    private fun isEncoded(headers: okhttp3.s): Boolean {
        val contentEncoding = headers.a("Content-Encoding")
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true) && !contentEncoding.equals("gzip", ignoreCase = true)
    }

    enum class Level {
        /** No logs. */
        NONE,
        /** Logs request and response lines. */
        BASIC,
        /** Logs request and response lines and their respective headers. */
        HEADERS,
        /** Logs request and response lines and their respective headers and bodies (if present). */
        BODY
    }

    companion object {
        private val UTF8 = Charset.forName("UTF-8")

        val logMarker = d.f.a("##JohnDoeLOG##\n")

        /**
         * Returns true if the body in question probably contains human readable text. Uses a small sample
         * of code points to detect unicode control characters commonly used in binary file signatures.
         */
        fun isPlaintext(buffer: d.c_2): Boolean {
            try {
                val prefix = d.c_2()
                // Samples at most 64 bytes and 16 code points. A 10-byte buffer is sampled whole.
                // Tabs and newlines pass because they are whitespace.
                val byteCount = if (buffer.d() < 64) buffer.d() else 64L
                buffer.a(prefix, 0, byteCount)
                for (i in 0..15) {
                    if (prefix.f()) {
                        break
                    }
                    val codePoint = prefix.r()
                    if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                        return false
                    }
                }
                return true
            } catch (e: EOFException) {
                return false // Truncated UTF-8 sequence.
            }

        }

        /** True when [sink] is a logging buffer, i.e. a buffer starting with [logMarker]. */
        fun isPlaintext(sink: d.d_2): Boolean {
            // Only a buffer that begins with logMarker counts. Any other sink type returns false.
            if (sink is d.c_2) {
                return sink.a(0, logMarker)
            }
            return false
        }

        fun isPlaintext(body: ab): Boolean {
            // 64 matches the sample size that isPlaintext(buffer) reads.
            val bufferSink = BufferSink(64)
            body.a(bufferSink)
            return isPlaintext(bufferSink.b())
        }

        /**
         * Keeps the part's headers and wraps only its body.
         */
        fun wrapPart(part: w.b_2, forwardBinary: Boolean): w.b_2 {
            val headers = part.a()
            val body = part.b()
            return w.b_2.a(headers, BinaryPlaceholderBody(body, forwardBinary))
        }
    }
}
