package ashy.earl.cache.core

import ashy.earl.app.App
import ashy.earl.cache.core.CacheTask.CacheState
import ashy.earl.cache.data.CacheItem
import ashy.earl.cache.model.CachePage
import ashy.earl.common.json.JsonUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import ashy.earl.cache.model.CacheEntry as CacheFile

/**
 * A named set of cache entries, saved as "<name>.json" in the cache directory so that what was
 * cached before a restart is cached after it. Main thread only.
 */
class CacheStore internal constructor(val name: String, private val dir: File) {

    /**
     * One cached item: its key (id, version, address), the urls it needs and the files it has.
     * state is CacheState's ordinal: 0 new, 1 caching, 2 cached, 3 failed.
     */
    class CacheEntry internal constructor(private val store: String, @JvmField val key: CacheItem, urls: List<String>) {
        var urls = urls
            internal set
        internal val files = LinkedHashMap<String, CacheFile>()
        internal var cacheState = CacheState.NEW

        val state: Int
            get() = cacheState.ordinal

        val name: String
            get() = key.id

        fun isCached(store: String) = store == this.store && cacheState == CacheState.CACHED

        /**
         * True when each url has its file on disk.
         */
        internal fun isComplete() = urls.all { url -> files[url]?.let { File(it.path).exists() } == true }

        internal fun page() = CachePage(urls.mapNotNull { files[it] }, CachePage.Info(key.uri, urls.toTypedArray()))

        override fun toString() = "CacheEntry(${key.id}, ${stateName(state)}, ${files.size}/${urls.size} files)"

        companion object {
            @JvmStatic
            fun stateName(state: Int): String =
                CacheState.values().getOrNull(state)?.name?.lowercase() ?: "unknown-$state"
        }
    }

    private val file = File(dir, "$name.json")
    private val entries = LinkedHashMap<String, CacheEntry>()

    init {
        if (file.exists()) {
            val array = JSONArray(file.readText())
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                val id = o.getString("id")
                val entry = CacheEntry(name, CacheItem(id, o.optString("key", null), id),
                        JsonUtils.toStringList(o.getJSONArray("urls")))
                val files = o.getJSONArray("files")
                for (j in 0 until files.length()) {
                    val f = files.getJSONObject(j)
                    entry.files[f.getString("url")] = CacheFile(f.getString("url"), f.getString("path"),
                            f.getString("mime"), f.getString("encoding"))
                }
                if (entry.isComplete()) entry.cacheState = CacheState.CACHED
                entries[id] = entry
            }
        }
    }

    fun getEntries(): List<CacheEntry> = ArrayList(entries.values)

    internal val size get() = entries.size

    internal fun find(id: String?) = entries[id]

    internal fun add(key: CacheItem, urls: List<String>) = CacheEntry(name, key, urls).also { entries[key.id] = it }

    /**
     * Writes the entries on the file loop, through a temporary file so that a crash leaves the
     * last whole copy.
     */
    internal fun save() {
        val array = JSONArray()
        for (e in entries.values) {
            val files = JSONArray()
            e.files.values.forEach {
                files.put(JSONObject().put("url", it.url).put("path", it.path).put("mime", it.mimeType)
                        .put("encoding", it.encoding))
            }
            array.put(JSONObject().put("id", e.key.id).put("key", e.key.key).put("urls", JSONArray(e.urls))
                    .put("files", files))
        }
        val text = array.toString()
        App.fileLoop.post {
            dir.mkdirs()
            val tmp = File(dir, "$name.json.tmp")
            tmp.writeText(text)
            tmp.renameTo(file)
        }
    }
}
