package ashy.earl.cache.core

import ashy.earl.cache.core.CacheManager.FindCacheListener
import ashy.earl.cache.model.CachePage

/**
 * One fetch's wait for its entry. It finishes once its listener has the result; cancel() drops the
 * listener, while the entry's files go on downloading for whoever needs them next.
 */
class CacheTask internal constructor(private var listener: FindCacheListener?) {

    /**
     * An entry's state; its ordinal is CacheStore.CacheEntry.state.
     */
    enum class CacheState { NEW, CACHING, CACHED, FAILED }

    var isFinished = false
        private set

    fun cancel() {
        isFinished = true
        listener = null
    }

    internal fun finish(succeed: Boolean, page: CachePage?) {
        if (isFinished) return
        isFinished = true
        val l = listener
        listener = null
        l?.onFindCacheFinish(succeed, page)
    }
}
