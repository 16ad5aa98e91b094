/*
 * Runs file downloads: each URL gets one LoadJob, however many requests ask for it, and jobs start
 * in queue order up to the configured thread count. Jobs start only after a first pass on the file
 * loop has dropped database records whose files are gone. A job looks up stored records for its
 * URL to reuse a finished file, resume a partial "_tmp" file with its etag, or download afresh
 * through HttpLoader. Loader callbacks keep the stored record current and send IO errors to a
 * shared retry policy; on success the temp file is renamed and every listener is told. Job
 * bookkeeping runs on the main loop and database and file work on App.fileLoop, and configure must
 * come before load because each job reads the config when it is built.
 */
package ashy.earl.downloader

import ashy.earl.app.App
import ashy.earl.downloader.data.Resource
import ashy.earl.downloader.data.ResourceDb
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.retry.NetworkRetryPolicy
import ashy.earl.retry.RetryPolicy
import ashy.earl.retry.RetryTask
import ashy.earl.task.NullaryTask
import ashy.earl.task.Scheduler
import ashy.earl.task.ScheduledTask
import ashy.earl.common.task.Task
import ashy.earl.task.Tracker
import ashy.earl.task.UnaryTask
import okhttp3.OkHttpClient
import okhttp3.internal.http2.StreamResetException
import java.io.File
import java.io.IOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.TimeUnit

class Downloader {

    /**
     * Equality covers url, saveTo and md5, but jobs are grouped by url alone, so requests for one
     * url with different saveTo or md5 share a job, and the first request added to that job
     * decides where the file goes and which md5 is used.
     */
    class Request(val url: String, val saveTo: File?, val md5: String) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Request) return false

            if (url != other.url) return false
            if (saveTo != other.saveTo) return false
            if (md5 != other.md5) return false

            return true
        }

        override fun hashCode(): Int {
            var result = url.hashCode()
            result = 31 * result + (saveTo?.hashCode() ?: 0)
            result = 31 * result + md5.hashCode()
            return result
        }

        override fun toString(): String {
            return "Request(url=$url, saveTo=$saveTo, md5=$md5)"
        }

    }

    /**
     * Handle returned by load and given back to cancel; it has no equals override, so a job
     * removes it by identity.
     */
    class PendingRequest(val request: Request, val listener: Listener)

    data class Config(
            val threadCount: Int,
            val downloadTo: File,
            val name: String,
            private val mOkhttp: OkHttpProvider
    ) {
        /**
         * Built once, on the first read of okHttp2, from the provider's client with its
         * interceptors cleared and 20000 ms (20 s) connect, read and write timeouts.
         */
        private val okHttpLazy by lazy {
            val httpBuilder = this.mOkhttp.okHttp.newBuilder()
            httpBuilder.interceptors().clear()
            httpBuilder.connectTimeout(NET_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(NET_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(NET_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
            httpBuilder.build()
        }

        /**
         * The scheduler is created on demand and quit by the idle timer; the next
         * getOrCreateTaskRunner call builds a fresh one.
         */
        private var taskRunner: Scheduler? = null
        private var idleCheckTask: ScheduledTask? = null

        val okHttp2: OkHttpClient get() = okHttpLazy

        @Synchronized
        fun getOrCreateTaskRunner(): Scheduler {
            idleCheckTask?.also {
                it.cancel()
                idleCheckTask = null
            }
            return taskRunner ?: (Scheduler.create(name).also { taskRunner = it })
        }

        /**
         * Restarts a 100 * 1000 ms (100 s) timer on the main loop; each call cancels the previous
         * timer, so the runner quits only after 100 s with no new call.
         */
        fun scheduleIdleCheck() {
            idleCheckTask?.also {
                it.cancel()
            }
            idleCheckTask = App.mainLoop.postTaskDelayed(NullaryTask(this::networkLoopUseless), 100 * 1000L)
        }

        private fun networkLoopUseless() {
            Logger.d("Downloader", name + "~ networkLoopUseless quit...")
            idleCheckTask = null
            taskRunner?.also {
                it.quit()
                taskRunner = null
            }
        }

        companion object {

            private const val NET_CONNECT_TIMEOUT = 20000L
            private const val NET_READ_TIMEOUT = 20000L
            private const val NET_WRITE_TIMEOUT = 20000L

        }

    }

    /**
     * Holds every live job, pending or running; until removeJob, a job sits in exactly one of the
     * two lists below.
     */
    private val jobsByUrl = HashMap<String, LoadJob>()
    private val pendingJobs = LinkedList<LoadJob>()
    private val runningJobs = LinkedList<LoadJob>()

    /**
     * Stays false until the first check has finished; until then scheduleJobs leaves jobs queued.
     */
    private var started = false
    private lateinit var mConfig: Config

    /**
     * Lazy because it needs mConfig, which is set only in configure.
     */
    private val resourceDb: ResourceDb by lazy {
        ResourceDb(mConfig.name)
    }

    interface Listener {

        fun onStarted(request: Request)

        fun onProgress(request: Request, loaded: Long, total: Long)

        fun onFinished(request: Request, resource: Resource, tracker: Tracker)

        /**
         * willRetry true means the job stays alive and a retry is scheduled; false means the job
         * has already been removed.
         */
        fun onFailed(request: Request, e: Throwable, willRetry: Boolean, tracker: Tracker)

    }

    open class DefaultListener : Listener {
        override fun onStarted(request: Request) {
        }

        override fun onProgress(request: Request, loaded: Long, total: Long) {
        }

        override fun onFinished(request: Request, resource: Resource, tracker: Tracker) {
        }

        override fun onFailed(request: Request, e: Throwable, willRetry: Boolean, tracker: Tracker) {
        }

    }

    /**
     * Can be called only once; a second call throws IllegalAccessError. The first database check
     * is posted to the file loop here.
     */
    fun configure(config: Config) {
        if (this::mConfig.isInitialized) {
            throw IllegalAccessError("Downloader already config!")
        }
        this.mConfig = config
        App.fileLoop.postTask(NullaryTask(this::check))
    }

    /**
     * Runs the stale-record pass again; after the first pass, started is already true, so didCheck
     * schedules nothing more.
     */
    fun checkDownloads() {
        App.fileLoop.postTask(NullaryTask(this::check))
    }

    // Drops records whose files are gone, then lets jobs start.
    private fun check() {
        val resources = resourceDb.all()
        val deletes = ArrayList<Resource>()
        resources.forEach {
            if (!File(it.path).exists()) {
                deletes.add(it)
            }
        }
        if (deletes.isNotEmpty()) {
            resourceDb.deleteAll(deletes)
        }
        // Goes back to the main loop because started and the job lists are main-loop state.
        App.mainLoop.postTask(NullaryTask(this::didCheck))
    }

    private fun didCheck() {
        if (!started) {
            started = true
            scheduleJobs()
        }
    }

    /**
     * A request for a url that already has a job joins it, even if that job is running; it then
     * gets progress and finish calls but no onStarted, which execute sends only to requests
     * present when the job starts.
     */
    fun load(request: Request, listener: Listener): PendingRequest {
        val url = request.url
        val r = PendingRequest(request, listener)
        var job = jobsByUrl[url]
        if (job == null) {
            job = LoadJob(request, this, retryPolicy)
            job.addRequest(r)
            jobsByUrl[url] = job
            pendingJobs.add(job)
            scheduleJobs()
        } else {
            job.addRequest(r)
        }
        return r
    }

    /**
     * Does nothing if the url has no job; the job removes itself once its last request is gone.
     */
    fun cancel(request: PendingRequest) {
        DeviceUtils.assertMainThread()
        val job = jobsByUrl[request.request.url] ?: return
        job.removeRequest(request)
        scheduleJobs()
    }

    /**
     * Also cancels any pending retry, then calls scheduleJobs so a pending job can take the freed
     * slot.
     */
    private fun removeJob(job: LoadJob) {
        runningJobs.remove(job)
        pendingJobs.remove(job)
        jobsByUrl.remove(job.request.url)
        retryPolicy.cancelRetry(job.retryTask)
        scheduleJobs()
    }

    private fun scheduleJobs() {
        if (!started) {
            return
        }
        // This starts pending jobs until running jobs reach threadCount. Each load, cancel and
        // removeJob calls it again, which keeps running jobs at or below threadCount.
        while (mConfig.threadCount - runningJobs.size > 0 && pendingJobs.isNotEmpty()) {
            val job = pendingJobs.removeFirst()
            runningJobs.add(job)
            job.start()
        }
        // With nothing queued or running, the idle timer is armed so the download scheduler can be
        // shut down.
        if (runningJobs.isEmpty() && pendingJobs.isEmpty()) {
            mConfig.scheduleIdleCheck()
        }
    }

    /**
     * One download of one url, shared by all PendingRequests for it, and also the Loader's
     * listener for that download.
     */
    private class LoadJob(val request: Request, private val mDownloader: Downloader, private val mPolicy: RetryPolicy<Throwable>) : Task("LoadJob"), Loader.Listener {

        private val tag = mDownloader.mConfig.name
        private val resourceDb: ResourceDb = mDownloader.resourceDb
        private var resource: Resource? = null
        private var loader: Loader? = null
        private var requestInfo: Loader.RequestInfo? = null
        private val pendingRequests = ArrayList<PendingRequest>(2)
        private val scheduler = App.fileLoop

        /**
         * When the policy fires a retry, this reruns didGotResource with the current record, so a
         * saved partial record resumes with its etag and a null record starts over.
         */
        val retryTask: RetryTask<Throwable> = object : RetryTask<Throwable>("pkg", "LoadJob", "pkg-download", mPolicy) {
            override fun execute() {
                didGotResource(resource, null)
            }
        }

        /**
         * The record lookup runs on the file loop and its result goes to didGotResource; bindTask
         * ties that work to STEP_CHECK.
         */
        override fun execute() {
            val url = request.url
            val checkTask = UnaryTask(::checkAndGetResource, url).then(this::didGotResource)
            bindTask(STEP_CHECK, checkTask)
            scheduler.postTask(checkTask)
            pendingRequests.forEach {
                it.listener.onStarted(it.request)
            }
        }

        fun addRequest(request: PendingRequest) {
            DeviceUtils.assertMainThread()
            pendingRequests.add(request)
        }

        /**
         * Once the last request leaves, the loader is stopped and the job is marked cancelled
         * before it is removed, so later callbacks that check isCancelled return early.
         */
        fun removeRequest(rh: PendingRequest) {
            if (isCancelled) {
                return
            }
            pendingRequests.remove(rh)
            if (pendingRequests.isEmpty()) {
                loader?.stop()
                loader = null
                finish()
                markCancelled("cancel-no-request-" + lastChars(request.url), "LoadJob")
                mDownloader.removeJob(this)
            }
        }

        @Synchronized
        private fun getResource(): Resource? {
            return resource
        }

        // Keeps the first complete file or else the longest partial one, and removes the other records.
        private fun checkAndGetResource(url: String): Resource? {
            val list = resourceDb.query(url)
            if (list.isEmpty()) {
                return null
            }

            var perfect: Resource? = null
            for (item in list) {
                val file = File(item.path)
                if (!file.exists()) {
                    continue
                }
                // A file longer than a known recorded size is skipped; for example, a record of
                // 1000 bytes with a 1200-byte file is never chosen.
                if (item.size > 0L && file.length() > item.size) {
                    continue
                }
                if (item.path.contains(SUFFIX_TMP)) {
                    if (perfect == null || file.length() > File(perfect.path).length()) {
                        perfect = item
                    }
                } else if (item.size > 0L && file.length() == item.size) {
                    perfect = item
                    break
                }
            }
            if (perfect == null) {
                return null
            }

            // Records are compared by identity, so every row except the chosen one is deleted,
            // even rows whose file is already missing.
            val deletes = ArrayList<Resource>()
            list.forEach {
                if (perfect !== it) deletes.add(it)
            }
            if (deletes.isNotEmpty()) {
                resourceDb.deleteAll(deletes)
                deletes.forEach {
                    val file = File(it.path)
                    if (file.exists()) {
                        if (file.delete()) {
                            Logger.v(tag, "LoadJob~ delete $file")
                        } else {
                            Logger.w(tag, "LoadJob~ can't delete $file")
                        }
                    }
                }
            }
            return perfect
        }

        private fun buildTempFile(parentDir: File, url: String): File {
            // The name is the md5 of each half of the url, joined by "-"; a 9-character url splits
            // into its first 4 and its last 5 characters.
            val l = url.length
            val startMd5 = DeviceUtils.md5(url.substring(0, l / 2))
            val endMd5 = DeviceUtils.md5(url.substring(l / 2))
            return File(parentDir, "$startMd5-$endMd5")
        }

        /**
         * Reached from the check task and from retryTask; a check error is rethrown after the step
         * and the mark are recorded.
         */
        private fun didGotResource(resource: Resource?, e: Throwable?) {
            if (isCancelled) return

            step = STEP_CHECK
            Logger.e("ddd", "didGotResource:${resource?.id}")
            addMark("did-got-resource-${resource?.id}")
            if (e != null) {
                throw e
            }

            if (resource == null) {
                // 重新下载
                loader?.stop()
                // For a fresh download the target is saveTo or a generated name in downloadTo,
                // with "_tmp" added, so "/d/a.apk" downloads to "/d/a.apk_tmp" with an empty etag.
                val file = pendingRequests[0].request.saveTo ?: buildTempFile(mDownloader.mConfig.downloadTo, request.url)
                val md5 = pendingRequests[0].request.md5
                val tempFile = File(file.parent, file.name + SUFFIX_TMP)
                val r = Loader.RequestInfo(request.url, "", tempFile, md5)
                val fetcher = HttpLoader(this, mDownloader.mConfig)
                fetcher.enqueue(r)
                requestInfo = r
                loader = fetcher
            } else {
                // A path without "_tmp" is a finished file, so listeners are told at once without
                // any network work; the job is removed before they are called.
                if (resource.path.contains(SUFFIX_TMP).not()) {
                    finish()
                    markOk("resource ok")
                    mDownloader.removeJob(this)
                    pendingRequests.forEach {
                        it.listener.onFinished(it.request, resource, mTracker)
                    }
                    return
                }
                // 继续下载
                val md5 = pendingRequests[0].request.md5
                val file = if (resource.path.contains(SUFFIX_TMP)) {
                    File(resource.path)
                } else {
                    File(resource.path + SUFFIX_TMP)
                }
                // Resumes with the stored etag so the loader can continue the partial file.
                val r = Loader.RequestInfo(request.url, resource.etag, file, md5)
                requestInfo = r
                synchronized(this) {
                    this.resource = resource
                }
                loader?.stop()
                val fetcher = HttpLoader(this, mDownloader.mConfig)
                fetcher.enqueue(r)
                loader = fetcher
            }
        }

        override fun onMark(mark: String) {
            addMark(mark)
        }

        override fun onProgress(loaded: Long, total: Long) {
            pendingRequests.forEach {
                it.listener.onProgress(it.request, loaded, total)
            }
        }

        /**
         * A new request info or a missing record gives a fresh record with id 0 built from the
         * response. The file loop then deletes the previous record and stores the new one, keeping
         * the item upsert returns.
         */
        override fun onResponse(response: Loader.ResponseInfo) {
            if (response.request != requestInfo || resource == null) {
                requestInfo = response.request
                val preResource = getResource()
                val newResource = Resource(
                    id = 0,
                    url = response.request.url,
                    etag = response.etag,
                    path = response.request.file.path,
                    size = response.total,
                    md5 = response.md5,
                    mime = response.mime,
                    encoding = response.encoding
                )
                synchronized(this) {
                    this.resource = newResource
                }
                scheduler.postTask(NullaryTask {
                    preResource?.also {
                        resourceDb.delete(it)
                    }
                    val dbItem = resourceDb.upsert(newResource)
                    synchronized(this) {
                        resource = dbItem
                    }
                })
            } else {
                val resource2 = getResource()!!
                // The record is saved again when its size is unknown, its md5 is empty, or its md5
                // differs from the response; the md5 is updated in memory at once and size and md5
                // are written on the file loop.
                if (resource2.size <= 0L || resource2.md5.isEmpty() || resource2.md5 != response.md5) {
                    synchronized(this) {
                        resource = resource2.copy(md5 = response.md5)
                    }
                    scheduler.postTask(NullaryTask {
                        val res = getResource()!!
                        val newDbItem = res.copy(size = response.total, md5 = response.md5)
                        resourceDb.upsert(newDbItem)
                    })
                }
            }
        }

        /**
         * A null error is treated as a finished download and leads to the rename step.
         */
        override fun onError(e: IOException?) {
            if (isCancelled) {
                return
            }
            if (e != null) {
                // The previous retry attempt is closed before retry2, so the policy does not
                // count it as still running.
                mPolicy.cancelRetry(retryTask, false)
                // If retry2 accepts the error, the job keeps its running slot and listeners get
                // willRetry true; otherwise it finishes as failed, is removed, and listeners get
                // false.
                if (mPolicy.retry2(retryTask, e)) {
                    pendingRequests.forEach {
                        it.listener.onFailed(it.request, e, true, mTracker)
                    }
                } else {
                    finish()
                    markFailed(e.message.toString())
                    mDownloader.removeJob(this)
                    pendingRequests.forEach {
                        it.listener.onFailed(it.request, e, false, mTracker)
                    }
                }
                return
            }

            // Needs a record, which onResponse or didGotResource sets before the loader reports
            // completion.
            val checkTask = UnaryTask(::finishLoad, getResource()!!).then(this::didFinishLoad)
            bindTask(STEP_FINISH, checkTask)
            scheduler.postTask(checkTask)
        }

        /**
         * Runs on the file loop: strips "_tmp" from the file name, so "/d/a.apk_tmp" becomes
         * "/d/a.apk", fills an unknown size (0 or less) from the file length, and saves the
         * record.
         */
        private fun finishLoad(
            resource: Resource
        ): Resource {
            var path = resource.path
            if (path.contains(SUFFIX_TMP)) {
                val file = File(path)
                val newFile = File(file.parent, file.name.replace(SUFFIX_TMP, ""))
                file.renameTo(newFile)
                path = newFile.path
            }

            var size = resource.size
            if (size <= 0L) {
                size = File(path).length()
            }
            val newResource = resource.copy(path = path, size = size)
            resourceDb.upsert(newResource)
            return newResource
        }

        /**
         * Same order as a reused file: the job is removed first, then every listener gets
         * onFinished with the renamed record.
         */
        private fun didFinishLoad(newResource: Resource?, e: Throwable?) {
            if (isCancelled) return

            step = STEP_FINISH
            if (e != null) {
                throw e
            }
            finish()
            markOk("resource ok")
            mDownloader.removeJob(this)
            newResource!!
            pendingRequests.forEach {
                it.listener.onFinished(it.request, newResource, mTracker)
            }
        }

        companion object {

            /**
             * Step ids passed to bindTask and set on step in the matching callback.
             */
            private const val STEP_CHECK = 1
            private const val STEP_FINISH = 2
            /**
             * Any path containing this text, anywhere in it, is treated as an unfinished download.
             */
            private const val SUFFIX_TMP = "_tmp"

        }
    }

    companion object {

        /**
         * Shared by every Downloader, since it lives in the companion object. shouldRetry returns
         * true only for the five network exceptions listed, so a FileNotFoundException, for
         * example, gets false.
         */
        private val retryPolicy = object : NetworkRetryPolicy<Throwable>() {
            override fun shouldRetry(retryable: RetryTask<in Throwable>, e: Throwable): Boolean {
                Logger.e("pkg", "Downloader~ shouldRetry: $e")
                return e is UnknownHostException || e is SocketTimeoutException || e is SocketException ||
                        e is ProtocolException || e is StreamResetException
            }
        }

    }

}
