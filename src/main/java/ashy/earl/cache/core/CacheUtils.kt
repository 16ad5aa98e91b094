package ashy.earl.cache.core

object CacheUtils {
    /**
     * A page's resource key to its url: "web:http://h/p.html" gives "http://h/p.html".
     */
    @JvmStatic
    fun toUrl(key: String): String = key.removePrefix("web:")
}
