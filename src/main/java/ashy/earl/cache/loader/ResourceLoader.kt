/*
 * Each load makes a LoadTask, a Task started at once whose execute hands a request to one shared
 * Downloader, which writes under the same "cache" folder of filesDir as CacheManager. The
 * downloader reports back to that task, which forwards progress and turns the last success or
 * failure into one listener call with a reason code. Once a task is cancelled, its callbacks stop
 * reaching the listener.
 */
package ashy.earl.cache.loader

import ashy.earl.app.App
import ashy.earl.cache.model.CacheEntry
import ashy.earl.cache.net.DownloadResponse
import ashy.earl.common.task.Task
import ashy.earl.downloader.Downloader
import ashy.earl.downloader.HttpStatusException
import ashy.earl.downloader.HttpLoader
import ashy.earl.downloader.data.Resource
import ashy.earl.task.Tracker
import okhttp3.OkHttpClient
import java.io.File

/**
 * Loads one url into the cache directory through the Downloader (resumed after a break, checked
 * against its md5 when one is given): the cache's entries and the players' single loads go
 * through it. Main thread only.
 */
class ResourceLoader private constructor() {

    /**
     * A load ends with onLoadSucceed or onLoadError; onLoadProgress comes before that, as often as
     * the downloader reports.
     */
    interface LoadListener {
        fun onLoadSucceed(url: String, resource: CacheEntry, loadTask: LoadTask)

        fun onLoadError(url: String, reason: Int, error: Throwable, loadTask: LoadTask)

        fun onLoadProgress(url: String, loaded: Long, total: Long)
    }

    /**
     * Empty bodies let a caller override only the callbacks it needs.
     */
    open class LoadListenerAdapter : LoadListener {
        override fun onLoadSucceed(url: String, resource: CacheEntry, loadTask: LoadTask) {
        }

        override fun onLoadError(url: String, reason: Int, error: Throwable, loadTask: LoadTask) {
        }

        override fun onLoadProgress(url: String, loaded: Long, total: Long) {
        }
    }

    /**
     * All loads share this downloader; the lambda supplies its OkHttpClient.
     */
    private val downloader = Downloader().apply {
        configure(Downloader.Config(2, File(App.context.filesDir, "cache"), "cache") { OkHttpClient() })
    }

    inner class LoadTask internal constructor(
        val url: String,
        private val listener: LoadListener,
        private val saveTo: File?,
        private val md5: String
    ) : Task("LoadTask"), Downloader.Listener {
        /**
         * Stays null until execute runs, so a cancel before that marks the task but has no request
         * to cancel.
         */
        private var request: Downloader.PendingRequest? = null

        /**
         * What the server gave, once the file is loaded.
         */
        var response: DownloadResponse? = null
            private set

        override fun execute() {
            request = downloader.load(Downloader.Request(url, saveTo, md5), this)
        }

        /**
         * The guard makes a second cancel do nothing; the callbacks below check isCancelled, so a
         * cancelled task no longer reaches its listener.
         */
        internal fun cancel() {
            if (isCancelled) return
            finish()
            markCancelled("cancel", "ResourceLoader")
            request?.let { downloader.cancel(it) }
        }

        override fun onStarted(request: Downloader.Request) {
        }

        override fun onProgress(request: Downloader.Request, loaded: Long, total: Long) {
            if (!isCancelled) listener.onLoadProgress(url, loaded, total)
        }

        /**
         * response is set before onLoadSucceed because the listener reads it from the task, as
         * CacheManager does with response!!.
         */
        override fun onFinished(request: Downloader.Request, resource: Resource, tracker: Tracker) {
            if (isCancelled) return
            finish()
            markOk("loaded")
            response = DownloadResponse(resource.url, resource.etag, resource.mime, resource.size, resource.md5)
            listener.onLoadSucceed(url, CacheEntry(url, resource.path, resource.mime, resource.encoding), this)
        }

        override fun onFailed(request: Downloader.Request, e: Throwable, willRetry: Boolean, tracker: Tracker) {
            // The downloader retries network errors itself; only its last failure ends the load.
            if (willRetry || isCancelled) return
            finish()
            markFailed(e.toString())
            // The reason reaches the listener as a code; a timeout or other IO failure falls to
            // else, so it gives REASON_NETWORK (1).
            val reason = when (e) {
                is HttpStatusException -> REASON_HTTP_STATUS
                is HttpLoader.Md5MismatchException -> REASON_MD5_MISMATCH
                else -> REASON_NETWORK
            }
            listener.onLoadError(url, reason, e, this)
        }
    }

    /**
     * saveTo null keeps the file under a name made from the url; md5 "" or null skips the check.
     */
    fun load(url: String, listener: LoadListener, saveTo: File?, md5: String?): LoadTask =
        LoadTask(url, listener, saveTo, md5 ?: "").also { it.start() }

    /**
     * Cancelling an already cancelled task does nothing.
     */
    fun cancel(task: LoadTask) {
        task.cancel()
    }

    companion object {
        /**
         * The codes that onLoadError passes as its reason.
         */
        const val REASON_NETWORK = 1
        const val REASON_HTTP_STATUS = 2
        const val REASON_MD5_MISMATCH = 3

        /**
         * One loader, made on first use, so every caller shares the one downloader.
         */
        private val INSTANCE by lazy { ResourceLoader() }

        @JvmStatic
        fun getInstance() = INSTANCE

        @JvmStatic
        fun describeReason(reason: Int) = when (reason) {
            REASON_NETWORK -> "network"
            REASON_HTTP_STATUS -> "http-status"
            REASON_MD5_MISMATCH -> "md5-mismatch"
            else -> "unknown-$reason"
        }
    }
}
