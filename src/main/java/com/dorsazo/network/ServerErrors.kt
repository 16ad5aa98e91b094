package com.dorsazo.network

import com.dorsazo.netcore.ApiException

/**
 * One value fetched from the server and kept in memory. load fetches it once at a time: other
 * callers wait for that fetch instead of starting their own.
 */
class ServerErrors<T, E : Throwable> {
    private val lock = Object()
    private var value: T? = null
    private var loading = false

    /** The value, waiting up to timeoutMs (0: no wait) for one to be set. */
    fun get(timeoutMs: Long = 0): T? = synchronized(lock) {
        val end = System.currentTimeMillis() + timeoutMs
        while (value == null) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        value
    }

    fun set(v: T) = synchronized(lock) {
        value = v
        lock.notifyAll()
    }

    fun clear() = synchronized(lock) {
        value = null
    }

    /** The value; when there is none, fetch's result, or null when another fetch outlasts timeoutMs. */
    fun load(timeoutMs: Long, fetch: () -> T): T? {
        synchronized(lock) {
            value?.let { return it }
            if (loading) {
                lock.wait(timeoutMs.coerceAtLeast(1))
                return value
            }
            loading = true
        }
        try {
            val v = fetch()
            synchronized(lock) { value = v }
            return v
        } finally {
            synchronized(lock) {
                loading = false
                lock.notifyAll()
            }
        }
    }

    /** The server answered without the data asked for. */
    class DataMissingException : ApiException(6, 0, "Data missing")
}
