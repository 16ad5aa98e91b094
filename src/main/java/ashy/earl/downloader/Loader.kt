/*
 * Base for loaders that fetch a request into a file. Subclasses work on a background thread and
 * report through the notify methods, which run listener callbacks on the main loop or post them
 * there. A stopped flag guarded by the instance lock is set by stop() or by the first delivered
 * error. Once it is set, posted response, progress and error callbacks are dropped, so onError
 * reaches the listener at most once.
 */
package ashy.earl.downloader

import android.os.SystemClock
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.task.NullaryTask
import ashy.earl.task.Scheduler
import java.io.File
import java.io.IOException
import java.util.regex.Pattern

internal abstract class Loader(
        private val mListener: Listener,
        val config: Downloader.Config
) {

    interface Listener {
        fun onProgress(downloadedBytes: Long, totalBytes: Long)
        fun onResponse(info: ResponseInfo)
        fun onError(e: IOException?)
        fun onMark(mark: String)
    }

    data class RequestInfo(
            val url: String,
            val etagOrModify: String,
            val file: File,
            val md5: String
    ) {
        /**
         * Prefers the ETag, so etag "abc" gives "etag-abc". Last-Modified alone gives "last-" plus
         * its value, and neither gives an empty string.
         */
        fun validator(etag: String?, lastModify: String?): String {
            if (etag != null) {
                return "etag-$etag"
            } else if (lastModify != null) {
                return "last-$lastModify"
            }
            return ""
        }

        companion object
    }

    data class ResponseInfo(
            val request: RequestInfo,
            val etag: String,
            val mime: String,
            val encoding: String,
            val offset: Long,
            val total: Long,
            val md5: String
    )

    /**
     * Only ever set to true here, so a loader cannot be restarted after it stops.
     */
    private var stopped: Boolean = false
    /**
     * Elapsed-realtime of the last progress report, used to throttle reports to one per 500 ms.
     */
    private var lastProgressTime: Long = -1
    /**
     * Response, progress and error callbacks reach the listener on this loop.
     */
    private val dispatcher = App.mainLoop

    /**
     * The check and set happen under the lock, so onStop() runs only once even if stop() is
     * called again or from several threads.
     */
    fun stop() {
        synchronized(this) {
            if (stopped) {
                return
            }
            stopped = true
        }
        onStop()
    }

    abstract fun onStop()

    @Synchronized protected fun isStopped() = stopped

    /**
     * Keeps everything before the first ';', so "text/html; charset=utf-8" gives "text/html".
     */
    protected fun extractMimeType(contentType: String) : String {
        if (contentType.isEmpty()) {
            return ""
        }
        var result = contentType
        val idx = result.indexOf(';')
        if (idx != -1) {
            result = result.substring(0, idx)
        }
        return result
    }

    /**
     * Takes everything after "charset=" and trims whitespace, so "text/html; charset=utf-8" gives
     * "utf-8".
     */
    protected fun extractCharset(contentType: String) : String {
        if (contentType.isEmpty()) {
            return ""
        }
        if (!contentType.contains("charset=")) {
            return ""
        }
        val idx = contentType.indexOf("charset=")
        if (idx == -1) {
            return ""
        }
        return contentType.substring(idx + "charset=".length).trim { it <= ' ' }
    }

    /**
     * The fields mirror Content-Range "bytes start-limit/size", with -1 marking a missing or
     * unparsable part.
     */
    protected data class Range(val start: Long, val limit: Long, val size: Long)

    protected fun parseContentRange(value: String): Range {
        val m = CONTENT_RANGE_PATTERN.matcher(value)
        if (Logger.isLoggable("ddd", 6)) {
            Logger.logError("ddd", null, "match: $value")
        }
        if (m.find() && m.groupCount() == 3) {
            var start = -1L
            var limit = -1L
            var size = -1L
            try { start = m.group(1).toLong() } catch (e: NumberFormatException) {}
            try { limit = m.group(2).toLong() } catch (e: NumberFormatException) {}
            try { size = m.group(3).toLong() } catch (e: NumberFormatException) {}

            if (Logger.isLoggable("ddd", 6)) {
                Logger.logError("ddd", null, "$start, $limit, $size")
            }
            return Range(start, limit, size)
        }
        return Range(-1, -1, -1)
    }

    protected fun notifyResponse(response: ResponseInfo) {
        // 派发回调
        if (Scheduler.current() == dispatcher) {
            mListener.onResponse(response)
        } else {
            dispatcher.postTask(NullaryTask {
                if (isStopped()) {
                    return@NullaryTask
                }
                mListener.onResponse(response)
            })
        }
    }

    /**
     * Marks go to the listener on the calling thread, not through the dispatcher.
     */
    protected fun notifyMark(mark: String) {
        mListener.onMark(mark)
    }

    protected fun notifyProgress(downloadedBytes: Long, totalBytes: Long) {
        val now = SystemClock.elapsedRealtime()
        // For example, chunks at 0, 200 and 600 ms produce reports only at 0 and 600. A first call
        // always passes, because lastProgressTime starts at -1.
        if (now - lastProgressTime < 500) {
            return
        }
        lastProgressTime = now
        mListener.onMark("progress-$totalBytes-$downloadedBytes")
        // 派发回调
        if (Scheduler.current() == dispatcher) {
            mListener.onProgress(downloadedBytes, totalBytes)
        } else {
            dispatcher.postTask(NullaryTask {
                if (isStopped()) {
                    return@NullaryTask
                }
                mListener.onProgress(downloadedBytes, totalBytes)
            })
        }
    }

    /**
     * A null e means success. The listener hears it only if not already stopped, and stopped is
     * set afterwards so that later posted callbacks are skipped.
     */
    protected fun notifyError(e: IOException?) {
        // 派发回调
        if (Scheduler.current() == dispatcher) {
            if (!isStopped()) {
                mListener.onError(e)
            }
            stopped = true
        } else {
            dispatcher.postTask(NullaryTask {
                if (!isStopped()) {
                    mListener.onError(e)
                }
                stopped = true
            })
        }
    }

    companion object {
        /**
         * The digit groups may be empty; parseContentRange turns those into -1.
         */
        private val CONTENT_RANGE_PATTERN = Pattern.compile("bytes (\\d*)-(\\d*)/(\\d*)")
    }
}
