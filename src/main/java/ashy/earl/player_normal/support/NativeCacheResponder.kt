package ashy.earl.player_normal.support

import android.webkit.WebResourceResponse
import ashy.earl.cache.model.CacheEntry
import java.io.FileInputStream

/**
 * Answers a web page's request straight from the cached file, with the entry's own type and
 * encoding, where the section player would otherwise go through CacheStream. Off in this build.
 */
class NativeCacheResponder private constructor() {
    fun isEnabled() = false

    fun respond(entry: CacheEntry) = WebResourceResponse(entry.mimeType, entry.encoding, FileInputStream(entry.path))

    companion object {
        private val instance = NativeCacheResponder()

        @JvmStatic
        fun getInstance() = instance
    }
}
