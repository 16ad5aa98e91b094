package ashy.earl.cache.model

/**
 * One cached file: the url it was fetched from, its path on disk, and its type as the server gave
 * it ("" when it gave none).
 */
class CacheEntry(
    @JvmField val url: String,
    @JvmField val path: String,
    @JvmField val mimeType: String,
    @JvmField val encoding: String
) {
    override fun toString() = "CacheEntry($url -> $path, $mimeType)"
}
