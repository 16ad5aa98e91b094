package ashy.earl.player_normal.support

import android.webkit.WebResourceResponse
import ashy.earl.cache.model.CacheEntry
import java.io.FileInputStream

/**
 * Answers a web page's request straight from the cached file, with the entry's own type and
 * encoding, where the section player would otherwise go through CacheStream. Off unless enabled.
 */
class NativeCacheResponder private constructor() {
    @Volatile
    var enabled = false

    fun isEnabled() = enabled

    fun respond(entry: CacheEntry) = WebResourceResponse(entry.mimeType, entry.encoding, FileInputStream(entry.path))

    companion object {
        private val instance = NativeCacheResponder()

        @JvmStatic
        fun getInstance() = instance
    }
}
