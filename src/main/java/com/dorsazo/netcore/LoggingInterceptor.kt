/*
 * Logs OkHttp traffic through a Logger at a chosen Level: first the request line, then headers and
 * body, then the response line with timing, headers and body. The default Logger appends to a
 * BigCache and mirrors each line to logcat. Bodies are logged only when isPlaintext judges a
 * sample to be text. The request body is written into a buffer that starts with logMarker. A
 * BinaryPlaceholderBody made by wrapPart sees that marker when written into the buffer and writes
 * a short placeholder instead of its content, testing its own body through a 64-byte BufferSink
 * sample.
 */
package com.dorsazo.netcore

import android.util.Log
import ashy.earl.common.util.log.BigCache
import okio.Buffer
import okio.BufferedSink
import okio.ByteString
import okio.GzipSource
import okio.Source
import okio.Timeout
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.http.HttpHeaders

class LoggingInterceptor(private val logger: Logger = Logger.log) : Interceptor {
    interface Logger {
        companion object {
            /**
             * Shared by every default Logger; it is given a size of 2 MiB (2 * 1024 * 1024) and
             * the cache directory for netcore.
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
     * Volatile so that a level set by setLevel on one thread is seen by requests running on other
     * threads.
     */
    @Volatile
    private var level = Level.NONE

    /** Change the level at which this interceptor logs. */
    fun setLevel(level: Level): LoggingInterceptor {
        this.level = level
        return this
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            // Read once so a concurrent setLevel cannot change the level halfway through one
            // request's log.
            val level = this.level

            val request = chain.request()
            if (level == Level.NONE) {
                return chain.proceed(request)
            }

            // BODY implies headers, so BODY logs everything HEADERS does plus bodies, while BASIC
            // logs only the two summary lines.
            val logBody = level == Level.BODY
            val logHeaders = logBody || level == Level.HEADERS

            val requestBody = request.body()

            val connection = chain.connection()
            var requestStartMessage =
                    "--> " + request.method() + ' ' + request.url() + if (connection != null) " " + connection.protocol() else ""
            // The byte count is added only when headers are not logged, since the header block
            // reports Content-Length itself; an unknown length prints as -1.
            if (!logHeaders && requestBody != null) {
                requestStartMessage += " (" + requestBody.contentLength() + "-byte body)"
            }
            logger.log(requestStartMessage)

            if (logHeaders) {
                if (requestBody != null) {
                    if (requestBody.contentType() != null) {
                        logger.log("Content-Type: " + requestBody.contentType())
                    }
                    // -1 means the length is unknown, so no Content-Length line is written for it.
                    if (requestBody.contentLength() != -1L) {
                        logger.log("Content-Length: " + requestBody.contentLength())
                    }
                }

                val headers = request.headers()
                var i = 0
                val count = headers.size()
                while (i < count) {
                    val name = headers.name(i)
                    // Skip headers from the request body as they are explicitly logged above.
                    if (!"Content-Type".equals(name, ignoreCase = true) && !"Content-Length".equals(name, ignoreCase = true)) {
                        logger.log(name + ": " + headers.value(i))
                    }
                    i++
                }

                when {
                    !logBody || requestBody == null -> logger.log("--> END " + request.method())
                    // Compressed request bodies other than gzip are not logged; see isEncoded.
                    isEncoded(request.headers()) -> logger.log("--> END " + request.method() + " (encoded body omitted)")
                    else -> {
                        val buffer = Buffer()
                        // The marker goes first so a BinaryPlaceholderBody written into this
                        // buffer recognizes it as the logging buffer and writes a placeholder
                        // instead of binary content; the marker also stays at the start of the
                        // logged text.
                        buffer.write(logMarker)
                        requestBody.writeTo(buffer)

                        var charset = UTF8
                        val contentType = requestBody.contentType()
                        if (contentType != null) {
                            // charset(UTF8) returns UTF-8 when the content type declares no
                            // charset.
                            charset = contentType.charset(UTF8)!!
                        }

                        logger.log("")
                        // Only a leading sample is checked, so a body that turns binary after the
                        // first 64 bytes is still logged as a string.
                        if (isPlaintext(buffer)) {
                            logger.log(buffer.readString(charset))
                            logger.log("--> END " + request.method() + " (" + requestBody.contentLength() + "-byte body)")
                        } else {
                            logger.log("--> END " + request.method() + " (binary " + requestBody.contentLength() + "-byte body omitted)")
                        }
                    }
                }
            }

            // Timing covers only chain.proceed, that is, the rest of the chain and the network
            // exchange, not the logging above.
            val startNs = System.nanoTime()
            val response: Response
            try {
                response = chain.proceed(request)
            } catch (e: Exception) {
                // Failures are logged and rethrown unchanged, so callers still see the original
                // exception.
                logger.log("<-- HTTP FAILED: $e")
                throw e
            }

            val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

            val responseBody = response.body()!!
            val contentLength = responseBody.contentLength()
            // For example, contentLength 512 gives "512-byte" and -1 gives "unknown-length"; this
            // only appears on the response line when headers are not logged.
            val bodySize = if (contentLength != -1L) contentLength.toString() + "-byte" else "unknown-length"
            logger.log(
                    ("<-- "
                            + response.code()
                            + (if (response.message().isEmpty()) "" else " " + response.message())
                            + ' '
                            + response.request().url()
                            + " (" + tookMs + "ms" + (if (!logHeaders) ", $bodySize body" else "") + ')')
            )

            if (logHeaders) {
                val headers = response.headers()
                var i = 0
                val count = headers.size()
                while (i < count) {
                    logger.log(headers.name(i) + ": " + headers.value(i))
                    i++
                }

                when {
                    // HttpHeaders.hasBody is false for HEAD requests and, unless a length or
                    // chunked encoding says otherwise, for 1xx, 204 and 304 responses.
                    !logBody || !HttpHeaders.hasBody(response) -> logger.log("<-- END HTTP")
                    isEncoded(response.headers()) -> logger.log("<-- END HTTP (encoded body omitted)")
                    else -> {
                        val source = responseBody.source()
                        // Buffers the whole body in memory; that buffer is afterwards read only
                        // through clones, so the caller still receives every byte.
                        source.request(java.lang.Long.MAX_VALUE)
                        var buffer = source.buffer()

                        var gzippedLength: Long? = null
                        // A gzip body is inflated from a clone into a fresh buffer, leaving the
                        // response's own buffer compressed and unread; gzippedLength keeps the
                        // compressed size for the END line.
                        if ("gzip".equals(headers.get("Content-Encoding"), ignoreCase = true)) {
                            gzippedLength = buffer.size()
                            var gzippedResponseBody: GzipSource? = null
                            try {
                                gzippedResponseBody = GzipSource(buffer.clone())
                                buffer = Buffer()
                                buffer.writeAll(gzippedResponseBody)
                            } finally {
                                gzippedResponseBody?.close()
                            }
                        }

                        var charset = UTF8
                        val contentType = responseBody.contentType()
                        if (contentType != null) {
                            charset = contentType.charset(UTF8)!!
                        }

                        // Binary responses log only their size and return early, skipping the END
                        // line below.
                        if (!isPlaintext(buffer)) {
                            logger.log("")
                            logger.log("<-- END HTTP (binary " + buffer.size() + "-byte body omitted)")
                            return response
                        }

                        // A length of 0 skips the text, while an unknown length (-1) still logs
                        // whatever was buffered.
                        if (contentLength != 0L) {
                            logger.log("")
                            // Cloned so that reading does not drain the buffer; for non-gzip
                            // bodies it is the response's own buffer, which the caller still has
                            // to read.
                            logger.log(buffer.clone().readString(charset))
                        }

                        if (gzippedLength != null) {
                            logger.log("<-- END HTTP (" + buffer.size() + "-byte, " + gzippedLength + "-gzipped-byte body)")
                        } else {
                            logger.log("<-- END HTTP (" + buffer.size() + "-byte body)")
                        }
                    }
                }
            }

            return response
        } catch (e: Throwable) {
            // Any throwable, including failures already logged above, is printed and then rethrown
            // unchanged.
            e.printStackTrace()
            throw e
        }
    }

    /** Sink that keeps only a sample of what is written to it, used to sniff a body. */
    internal class BufferSink(private val limit: Int) : BufferedSink {
        private val buffer: Buffer
        private val outputStream: NullOutputStream

        override fun emitCompleteSegments(): BufferedSink = this
        override fun emit(): BufferedSink = this
        override fun outputStream(): OutputStream = outputStream

        override fun close() = Unit
        override fun flush() = Unit
        override fun isOpen() = true
        override fun timeout(): Timeout = Timeout.NONE
        override fun write(source: Buffer, byteCount: Long) {
            // Each call keeps at most limit bytes: with limit 64, writing 100 bytes stores 64, but
            // two writes of 40 store 80, so limit caps a single write, not the total.
            buffer.write(source, byteCount.coerceAtMost(limit.toLong()))
        }

        override fun buffer(): Buffer = buffer

        /**
         * Writes of ByteString, strings, numbers, ByteBuffer and Source are passed to the buffer
         * without the limit.
         */
        override fun write(byteString: ByteString): BufferedSink {
            buffer.write(byteString)
            return this
        }

        override fun write(source: ByteArray): BufferedSink {
            buffer.write(source, 0, Math.min(source.size, limit))
            return this
        }

        override fun write(source: ByteArray, offset: Int, byteCount: Int): BufferedSink {
            buffer.write(source, offset, Math.min(byteCount, limit))
            return this
        }

        override fun write(src: ByteBuffer): Int = buffer.write(src)
        override fun writeString(string: String, charset: Charset): BufferedSink {
            buffer.writeString(string, charset)
            return this
        }
        override fun writeUtf8(string: String): BufferedSink {
            buffer.writeUtf8(string)
            return this
        }
        override fun writeAll(source: Source): Long {
            var total = 0L
            while (total < limit) {
                // Reads at most what is left of limit: with limit 64, a first read of 50 leaves
                // room for 14, and the loop ends at 64 bytes or at the end of the source.
                val read = source.read(buffer, limit - total)
                if (read == -1L) break
                total += read
            }
            return total
        }
        override fun writeByte(b: Int): BufferedSink {
            buffer.writeByte(b)
            return this
        }
        override fun writeShort(s: Int): BufferedSink {
            buffer.writeShort(s)
            return this
        }
        override fun writeInt(i: Int): BufferedSink {
            buffer.writeInt(i)
            return this
        }
        override fun writeLong(v: Long): BufferedSink {
            buffer.writeLong(v)
            return this
        }
        override fun writeDecimalLong(v: Long): BufferedSink {
            buffer.writeDecimalLong(v)
            return this
        }
        override fun write(source: Source, byteCount: Long): BufferedSink = apply { buffer.write(source, byteCount) }
        override fun writeUtf8(string: String, beginIndex: Int, endIndex: Int): BufferedSink = apply { buffer.writeUtf8(string, beginIndex, endIndex) }
        override fun writeUtf8CodePoint(codePoint: Int): BufferedSink = apply { buffer.writeUtf8CodePoint(codePoint) }
        override fun writeString(string: String, beginIndex: Int, endIndex: Int, charset: Charset): BufferedSink = apply { buffer.writeString(string, beginIndex, endIndex, charset) }
        override fun writeShortLe(s: Int): BufferedSink = apply { buffer.writeShortLe(s) }
        override fun writeIntLe(i: Int): BufferedSink = apply { buffer.writeIntLe(i) }
        override fun writeLongLe(v: Long): BufferedSink = apply { buffer.writeLongLe(v) }
        override fun writeHexadecimalUnsignedLong(v: Long): BufferedSink = apply { buffer.writeHexadecimalUnsignedLong(v) }

        init {
            this.buffer = Buffer()
            this.outputStream = NullOutputStream()
        }

        class NullOutputStream : OutputStream() {
            override fun write(b: Int) = Unit
        }
    }

    /** Writes a placeholder instead of the body when it is written into the logging buffer. */
    class BinaryPlaceholderBody
    /**
     * org is the real part body; when forwardBinary is set, even a text body appears in the log as
     * a placeholder.
     */
    internal constructor(private val org: RequestBody, private val forwardBinary: Boolean) : RequestBody() {

        override fun contentType(): MediaType? = org.contentType()

        @Throws(IOException::class)
        override fun contentLength(): Long = org.contentLength()

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            try {
                // A placeholder is written only into a logging buffer (one starting with
                // logMarker), and only when forwardBinary is set or org samples as binary. For
                // example, with forwardBinary false a text org logs its real text, and any other
                // sink gets org's bytes.
                if (isPlaintext(sink) && (forwardBinary || !isPlaintext(org))) {
                    sink.writeString("<<<bin-body, type:${org.contentType()}, length:${org.contentLength()}>>>", Charset.defaultCharset())
                } else {
                    org.writeTo(sink)
                }
            } catch (e: FileNotFoundException) {
                // A missing source file is reported as an InterruptedIOException carrying the same
                // message.
                throw InterruptedIOException(e.message)
            }
        }
    }

    /**
     * gzip counts as not encoded because intercept inflates gzip responses itself; identity means
     * no encoding, and a missing header also counts as not encoded.
     */
    private fun isEncoded(headers: Headers): Boolean {
        val contentEncoding = headers.get("Content-Encoding")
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

        /**
         * Written at the start of each request-body logging buffer; isPlaintext(sink) tests for it
         * at offset 0.
         */
        val logMarker = ByteString.encodeUtf8("##JohnDoeLOG##\n")

        /**
         * Returns true if the body in question probably contains human readable text. Uses a small sample
         * of code points to detect unicode control characters commonly used in binary file signatures.
         */
        fun isPlaintext(buffer: Buffer): Boolean {
            try {
                val prefix = Buffer()
                // Samples at most 64 bytes and 16 code points. For example, a body starting with a
                // NUL byte is binary, while tabs and newlines pass because they count as
                // whitespace.
                val byteCount = if (buffer.size() < 64) buffer.size() else 64L
                buffer.copyTo(prefix, 0, byteCount)
                for (i in 0..15) {
                    // An empty or short body runs out before 16 code points and counts as text.
                    if (prefix.exhausted()) {
                        break
                    }
                    val codePoint = prefix.readUtf8CodePoint()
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
        fun isPlaintext(sink: BufferedSink): Boolean {
            if (sink is Buffer) {
                return sink.rangeEquals(0, logMarker)
            }
            return false
        }

        fun isPlaintext(body: RequestBody): Boolean {
            // Writes the body into a 64-byte sampling sink, matching the 64-byte sample
            // isPlaintext(buffer) reads, so the body's writeTo runs an extra time here.
            val bufferSink = BufferSink(64)
            body.writeTo(bufferSink)
            return isPlaintext(bufferSink.buffer())
        }

        fun wrapPart(part: MultipartBody.Part, forwardBinary: Boolean): MultipartBody.Part {
            val headers = part.headers()
            val body = part.body()
            // Keeps the part's headers and swaps in a BinaryPlaceholderBody, so only how this part
            // is logged changes.
            return MultipartBody.Part.create(headers, BinaryPlaceholderBody(body, forwardBinary))
        }
    }
}
