/*
 * Downloads one URL into a local file with OkHttp on a task runner thread, resuming from the
 * file's current length through a Range header. downloadImpl sorts the response by status code and
 * reports marks, response info, progress and finally an error or null through the Loader notify
 * methods. When the partial data can't be reused, it deletes the file and calls itself again from
 * scratch. The active Call is kept so that a stop or a rejected response can cancel it.
 */
package ashy.earl.downloader

import ashy.earl.retry.IoUtils
import ashy.earl.task.UnaryTask
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Date

internal class HttpLoader(listener: Loader.Listener, config: Downloader.Config) : Loader(listener, config) {

    /**
     * Holds the in-flight call so cancelCall can abort it; it is cleared to null once cancelled.
     */
    private var call: Call? = null

    /**
     * The work runs on the config's task runner, not the caller's thread, so the blocking
     * execute() below does not hold up the caller.
     */
    fun enqueue(request: RequestInfo) {
        // post to scheduler
        config.getOrCreateTaskRunner().postTask(
                UnaryTask(this::downloadImpl, request)
        )
    }

    /**
     * A running download notices the stop through the isStopped() checks in downloadImpl and
     * writeResponseBody.
     */
    override fun onStop() {
        // do nothing.
    }

    /**
     * Every restart path deletes the file first, so the recursive call sees length 0, sends no
     * Range header and normally lands in the 200 branch.
     */
    private fun downloadImpl(request: RequestInfo) {
        if (isStopped()) {
            return
        }

        notifyMark("network-loader-check")

        try {
            val okRequestBuilder = Request.Builder().url(request.url).get()
            // 使用Range来实现断点续传
            if (request.file.length() > 0) {
                okRequestBuilder.header("Range", "bytes=${request.file.length()}-")
                notifyMark("resume-load-${request.file.length()}")
            }

            val newCall = config.okHttp2
                    .newCall(okRequestBuilder.build())
            this.call = newCall

            val okResponse = newCall.execute()
            if (abortIfCancelled()) {
                return
            }

            val code = okResponse.code()
            notifyMark("network-loader-connected-$code")
            val etag = findHeader(okResponse, "ETag")
            val lastModified = findHeader(okResponse, "Last-Modified")
            val expiresMs = getDateHeader(okResponse, "Expires", -1L)
            val dateMs = getDateHeader(okResponse, "Date", -1L)
            // When Expires is set and not later than Date, ETag and Last-Modified are ignored and
            // the validator comes out empty. A missing or unparsable header yields -1, which keeps
            // this false.
            val fixEtagAndModifiedOnServers = 1 <= expiresMs && expiresMs <= dateMs
            // The 206 branch compares this validator with the one stored in the request to detect
            // content that changed since the partial file was written.
            val etagOrModify = request.validator(
                    if (fixEtagAndModifiedOnServers) null else etag,
                    if (fixEtagAndModifiedOnServers) null else lastModified
            )

            val okResponseBody = okResponse.body()

            // check okResponse and status code
            if (okResponseBody == null) {
                throw IOException("body is null")
            }

            val contentLength = okResponseBody.contentLength()
            val contentType = findHeader(okResponse, "Content-Type") ?: ""
            val mime = extractMimeType(contentType)
            val encoding = extractCharset(contentType)
            // A 304 treats the local file as complete only if it has bytes, and it reports the
            // stored md5 without recomputing it.
            if (code == 304) {
                // not modified
                cancelCall()
                if (!request.file.exists() || request.file.length() <= 0) {
                    request.file.delete()
                    downloadImpl(request)
                    return
                }
                val info = ResponseInfo(
                        request, etagOrModify, mime, encoding, request.file.length(),
                        contentLength, request.md5
                )
                notifyMark("network-loader-304")
                notifyResponse(info)
                // A null error tells the listener the download finished successfully.
                notifyError(null)
                return
            } else if (code == 416) {
                // range-not-satisfiable
                notifyMark("network-loader-416-range-not-satisfiable")
                // The server refused the requested offset, so the partial file is dropped and the
                // resource is fetched whole.
                cancelCall()
                request.file.delete()
                downloadImpl(request)
                return
            } else if (code / 100 != 2) {
                cancelCall()
                notifyMark("network-loader-$code")
                notifyError(HttpStatusException(code, request))
                return
            }

            var offset: Long
            when (code) {
                200 -> {
                    notifyMark("network-loader-200")
                    // This info is sent before the body is written, with offset 0 and an empty
                    // md5. It is sent again afterwards carrying the computed md5.
                    val info = ResponseInfo(
                            request, etagOrModify, mime, encoding, 0L,
                            contentLength, ""
                    )
                    notifyResponse(info)

                    // A 200 carries the full body even when a Range was sent, so any partial file
                    // is removed and writing starts at offset 0.
                    request.file.delete()
                    writeResponseBody(okResponse, request.file, 0, contentLength)
                    if (abortIfCancelled()) {
                        return
                    }
                    notifyMark("network-loader-downloaded")
                    // check md5
                    val actualMd5 = computeMd5(request.file) ?: ""
                    notifyMark("network-loader-got-md5-$actualMd5")
                    if (request.md5.isNotEmpty() && request.md5 != actualMd5) {
                        throw Md5MismatchException("md5 mismatch, $actualMd5 vs ${request.md5}")
                    }
                    notifyResponse(info.copy(md5 = actualMd5))
                    notifyError(null)
                    return
                }
                206 -> {
                    // The two validators are equal when both are empty, so a server without ETag
                    // or Last-Modified always passes this check.
                    if (request.etagOrModify != etagOrModify) {
                        notifyMark("network-loader-206-content-mismatch-$etagOrModify-vs-${request.etagOrModify}")
                        cancelCall()
                        request.file.delete()
                        downloadImpl(request)
                        return
                    }
                    val contentRange = parseContentRange(findHeader(okResponse, "Content-Range")
                            ?: "")
                    // The range must start exactly where the file ends. For example, a 1000-byte
                    // file needs "bytes 1000-4999/5000". A missing or malformed header gives start
                    // -1.
                    if (contentRange.start == -1L || contentRange.start != request.file.length()) {
                        notifyMark("network-loader-206-range-not-match-${contentRange.start}-vs-${request.file.length()}")
                        cancelCall()
                        request.file.delete()
                        downloadImpl(request)
                        return
                    }
                    notifyMark("network-loader-206")
                    // The total is the size after the slash, meaning the full resource length, so
                    // progress runs from the resumed offset up to the whole file.
                    val info = ResponseInfo(
                            request, etagOrModify, mime, encoding,
                            request.file.length(), contentRange.size, ""
                    )
                    notifyResponse(info)

                    offset = contentRange.start
                    writeResponseBody(okResponse, request.file, offset, contentRange.size)
                    if (abortIfCancelled()) {
                        return
                    }
                    notifyMark("network-loader-downloaded")
                    // check md5
                    val actualMd5 = computeMd5(request.file) ?: ""
                    notifyMark("network-loader-got-md5-$actualMd5")
                    // Unlike the 200 branch, a mismatch after resuming deletes the file and
                    // downloads it fresh instead of failing.
                    if (request.md5.isNotEmpty() && request.md5 != actualMd5) {
                        notifyMark("md5-mismatch-redownload")
                        request.file.delete()
                        downloadImpl(request)
                        return
                    }
                    notifyResponse(info.copy(md5 = actualMd5))
                    notifyError(null)
                }
                else -> {
                    cancelCall()
                    notifyError(HttpStatusException(code, request))
                }
            }
        } catch (e: IOException) {
            // Network and file errors, including Md5MismatchException, cancel the call and are
            // passed to notifyError.
            cancelCall()
            notifyError(e)
        }
    }

    /**
     * Returns true after cancelling the call once stop() has run, so the caller returns without
     * sending any further response or result.
     */
    private fun abortIfCancelled(): Boolean {
        // cancelled?
        if (!isStopped()) {
            return false
        }

        cancelCall()
        return true
    }

    private fun cancelCall() {
        val current = call
        if (current != null) {
            current.cancel()
            call = null
        }
    }

    /**
     * Header names are compared case-insensitively. The value under the first matching name is
     * returned, or null if no name matches.
     */
    private fun findHeader(response: Response, key: String): String? {
        response.headers().names()
                .forEach { if (key.equals(it, true)) return response.header(it) }
        return null
    }

    /**
     * Parses an HTTP date to epoch milliseconds. A value without "GMT" has it appended so it is
     * read as UTC, and a missing header or any parse failure returns def.
     */
    private fun getDateHeader(response: Response, key: String, def: Long): Long {
        val dateString = findHeader(response, key)  ?: return def

        try {
            if (dateString.contains("GMT")) {
                return Date.parse(dateString)
            } else {
                return Date.parse("$dateString GMT")
            }
        } catch (t: Throwable) {
            return def
        }
    }

    /**
     * Writes the body into the file from lastOffset onward, creating parent directories and the
     * file when needed. A stop ends the loop without throwing, so callers check abortIfCancelled
     * afterwards. The finally block syncs the file to disk before closing both streams.
     */
    @Throws(IOException::class)
    private fun writeResponseBody(response: Response, toFile: File, lastOffset: Long, total: Long) {
        var stream: InputStream? = null
        var raf: RandomAccessFile? = null
        var offset = lastOffset

        try {
            val body = response.body()!!
            stream = body.byteStream()

            val dir = toFile.parentFile
            if (!dir.exists()) {
                dir.mkdirs()
            }

            if (!toFile.exists()) {
                toFile.createNewFile()
            }

            raf = RandomAccessFile(toFile, "rw")
            raf.seek(offset)

            val buffer = ByteArray(4096)
            while (true) {
                val got = stream.read(buffer)
                if (got < 0) {
                    break
                }
                if (abortIfCancelled()) {
                    break
                }
                raf.write(buffer, 0, got)
                offset += got.toLong()
                // Progress reports the absolute file position, not the bytes received in this
                // response, against total.
                notifyProgress(offset, total)
            }
        } finally {
            raf?.fd?.sync()
            IoUtils.closeQuietly(raf)
            IoUtils.closeQuietly(stream)
        }
    }

    /**
     * Thrown when a full download's digest differs from the expected md5.
     */
    internal class Md5MismatchException(msg : String) : IOException(msg)

}

/**
 * Carries the non-2xx (or unhandled 2xx) status code together with the request that received it.
 */
class HttpStatusException internal constructor(val statusCode: Int, internal val request: Loader.RequestInfo) : IOException()
