package ashy.earl.cache.model

/**
 * What a fetch hands back: the cached files of one entry, and the entry's address (info.url) with
 * the urls it holds (info.resources).
 */
class CachePage(@JvmField val entries: List<CacheEntry>, @JvmField val info: Info) {
    class Info(@JvmField val url: String, @JvmField val resources: Array<String>)
}
