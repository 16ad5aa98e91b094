package ashy.earl.cache.debug

object NetworkFormat {
    /**
     * The url without its fragment and query, so a request for "a.js?v=2#top" finds "a.js".
     */
    @JvmStatic
    fun normalize(url: String): String = url.substringBefore('#').substringBefore('?')
}
