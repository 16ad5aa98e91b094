package ashy.earl.cache.core

import ashy.earl.app.App
import ashy.earl.app.Module
import ashy.earl.cache.core.CacheStore.CacheEntry
import ashy.earl.cache.core.CacheTask.CacheState
import ashy.earl.cache.data.CacheItem
import ashy.earl.cache.loader.ResourceLoader
import ashy.earl.cache.model.CachePage
import ashy.earl.cache.net.DownloadResponse
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.retry.ObserverList
import java.io.File
import ashy.earl.cache.model.CacheEntry as CacheFile

/**
 * The player's content cache: fetches the files an item plays (an image, a video with its cover,
 * a web page) into the app's storage through ResourceLoader, keeps each entry's state in the
 * "lite_player" CacheStore (saved across restarts), tells its listeners when a state changes and
 * answers lookups. Main thread only.
 */
class CacheManager private constructor() : Module() {

    /**
     * A fetch's result: true with the entry's files, or false and null when they can't be had.
     */
    fun interface FindCacheListener {
        fun onFindCacheFinish(succeed: Boolean, cache: CachePage?)
    }

    interface CacheEventListener {
        fun onEntryAdded(entry: CacheEntry, totalEntries: Int)

        /**
         * The LAN hosts that hold the entry; this cache shares nothing on the LAN, so it never calls it.
         */
        fun onHostsChanged(entry: CacheEntry, hps: HashSet<String>)

        /**
         * Nothing removes entries from this cache, so it never calls it.
         */
        fun onEntryRemoved(entry: CacheEntry, totalEntries: Int)

        fun onDownloadStart(entry: CacheEntry, downloadUrl: String)

        /**
         * entry.state is the new state; success is false when it is failed.
         */
        fun onStateChanged(entry: CacheEntry, oldState: CacheState, success: Boolean)

        fun onEntryDone(entry: CacheEntry)

        fun onDownloadError(entry: CacheEntry, downloadUrl: String, errorCode: Int, e: Throwable)

        fun onEntryChanged(entry: CacheEntry)

        fun onProgress(entry: CacheEntry, downloaded: Long, total: Long)

        fun onPartProgress(entry: CacheEntry, partialUrl: String, downloaded: Long, total: Long)

        fun onPartResponse(entry: CacheEntry, partialUrl: String, response: DownloadResponse)

        fun onEntriesLoaded(entries: List<CacheEntry>)
    }

    private val dir = File(App.context.filesDir, "cache")
    private val stores = HashMap<String, CacheStore>()
    private val listeners = ObserverList<CacheEventListener>()
    private val jobs = HashMap<CacheEntry, EntryJob>()
    private val store get() = getCache(STORE)

    fun getCache(name: String): CacheStore = stores.getOrPut(name) { CacheStore(name, dir) }

    /**
     * Tells the listeners what was cached before, and goes on fetching what was not finished.
     */
    override fun onInit() {
        val entries = store.getEntries()
        for (l in listeners) l.onEntriesLoaded(entries)
        entries.filter { it.cacheState != CacheState.CACHED }.forEach { download(it) }
        markInited()
    }

    fun addListener(listener: CacheEventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: CacheEventListener) {
        listeners.remove(listener)
    }

    fun isCached(id: String?) = store.find(id)?.cacheState == CacheState.CACHED

    fun getEntry(id: String?, alias: String?): CacheEntry? = store.find(id) ?: store.find(alias)

    fun fetch(url: String, key: String?, listener: FindCacheListener?): CacheTask = fetch(url, key, listener, false)

    /**
     * Fetches one url; the entry is named by the url, key is its version. With preview, an entry
     * cached under another key answers at once with the files it has while the new ones load.
     */
    fun fetch(url: String, key: String?, listener: FindCacheListener?, preview: Boolean): CacheTask =
        fetch(CacheItem(url, key, url), listOf(url), listener, preview)

    /**
     * Fetches the urls of one item (e.g. a video and its cover) into the entry named id.
     */
    fun fetch(id: String, urls: List<String>, listener: FindCacheListener?): CacheTask =
        fetch(CacheItem(id, null, id), urls, listener, false)

    private fun fetch(key: CacheItem, urls: List<String>, listener: FindCacheListener?, preview: Boolean): CacheTask {
        DeviceUtils.assertMainThread()
        val task = CacheTask(listener)
        val waiting = arrayListOf(task)
        var entry = store.find(key.id)
        if (entry == null) {
            entry = store.add(key, urls)
            for (l in listeners) l.onEntryAdded(entry, store.size)
            store.save()
        } else if (entry.key.key != key.key || entry.urls != urls) {
            if (preview && entry.cacheState == CacheState.CACHED) task.finish(true, entry.page())
            if (entry.key.key != key.key) {
                if (!preview) entry.files.values.forEach { File(it.path).delete() }
                entry.files.clear()
            }
            entry.key.key = key.key
            entry.urls = urls
            entry.files.keys.retainAll(urls.toSet())
            jobs.remove(entry)?.let {
                it.stop()
                waiting.addAll(it.tasks)
            }
            for (l in listeners) l.onEntryChanged(entry)
            store.save()
        }
        if (entry.isComplete()) {
            setState(entry, CacheState.CACHED)
            waiting.forEach { it.finish(true, entry.page()) }
        } else {
            download(entry).tasks.addAll(waiting)
        }
        return task
    }

    private fun download(entry: CacheEntry): EntryJob = jobs[entry] ?: EntryJob(entry).also {
        jobs[entry] = it
        setState(entry, CacheState.CACHING)
        it.start()
    }

    private fun setState(entry: CacheEntry, state: CacheState) {
        val old = entry.cacheState
        if (old == state) return
        entry.cacheState = state
        Logger.d(TAG, "%s: %s -> %s", entry.key.id, old, state)
        for (l in listeners) l.onStateChanged(entry, old, state != CacheState.FAILED)
    }

    /**
     * Loads the files an entry lacks; the entry is cached when all are loaded, failed when one fails.
     */
    private inner class EntryJob(private val entry: CacheEntry) : ResourceLoader.LoadListener {
        val tasks = ArrayList<CacheTask>()
        private val loads = HashMap<String, ResourceLoader.LoadTask>()
        private val progress = HashMap<String, Pair<Long, Long>>()

        fun start() {
            val loader = ResourceLoader.getInstance()
            for (url in entry.urls) {
                if (entry.files[url]?.let { File(it.path).exists() } == true || loads.containsKey(url)) continue
                for (l in listeners) l.onDownloadStart(entry, url)
                loads[url] = loader.load(url, this, null, "")
            }
        }

        fun stop() {
            loads.values.forEach { ResourceLoader.getInstance().cancel(it) }
        }

        override fun onLoadSucceed(url: String, resource: CacheFile, loadTask: ResourceLoader.LoadTask) {
            loads.remove(url)
            entry.files[url] = resource
            for (l in listeners) l.onPartResponse(entry, url, loadTask.response!!)
            if (loads.isEmpty()) finish(true)
        }

        override fun onLoadError(url: String, reason: Int, error: Throwable, loadTask: ResourceLoader.LoadTask) {
            Logger.w(TAG, error, "%s: can't load %s (%s)", entry.key.id, url, ResourceLoader.describeReason(reason))
            loads.remove(url)
            for (l in listeners) l.onDownloadError(entry, url, reason, error)
            stop()
            finish(false)
        }

        override fun onLoadProgress(url: String, loaded: Long, total: Long) {
            progress[url] = loaded to total
            for (l in listeners) l.onPartProgress(entry, url, loaded, total)
            val sum = progress.values.fold(0L to 0L) { s, p -> s.first + p.first to s.second + p.second }
            for (l in listeners) l.onProgress(entry, sum.first, sum.second)
        }

        private fun finish(ok: Boolean) {
            jobs.remove(entry)
            setState(entry, if (ok) CacheState.CACHED else CacheState.FAILED)
            if (ok) {
                for (l in listeners) l.onEntryDone(entry)
                store.save()
            }
            val page = if (ok) entry.page() else null
            tasks.forEach { it.finish(ok, page) }
        }
    }

    companion object {
        private const val TAG = "cache"

        /**
         * The store the player's entries are kept in.
         */
        const val STORE = "lite_player"

        private val INSTANCE by lazy { CacheManager() }

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
