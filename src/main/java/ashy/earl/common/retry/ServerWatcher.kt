package ashy.earl.common.retry

/** Tells of the state changes (RetryClient states) of the server a client binds. */
object ServerWatcher {
    fun interface Listener {
        fun onServerChanged(status: Int)
    }
}
