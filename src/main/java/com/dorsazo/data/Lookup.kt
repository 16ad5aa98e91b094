package com.dorsazo.data

import android.os.SystemClock
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** The backend's nodes by type (GC, US, CS, NTP, BLOCK, ...). */
@Serializable
data class Lookup(
    val nodes: List<Node>
) : JsonParcelable() {
    @Serializable
    data class Node(
        val type: String,
        val host: String = "",
        val ip: String = "",
        val port: Int = 0,
        val baseUrl: String = "",
        val region: String = ""
    ) {
        /** The uptime of the last failure per api key; not part of equality. */
        @Transient
        private val failures = HashMap<String, Long>()

        fun reportHttpError(key: String) = fail(key)

        fun reportServerError(key: String) = fail(key)

        fun reportApiError(key: String) = fail(key)

        private fun fail(key: String) = synchronized(failures) {
            failures[key] = SystemClock.uptimeMillis()
        }

        internal fun lastFailure(key: String) = synchronized(failures) { failures[key] ?: 0L }
    }

    fun nodeOf(type: String) = nodes.filter { it.type == type }

    /** The nodes of type, those that never failed for key first, then the longest ago failed. */
    fun sortNodeOf(type: String, key: String) = nodeOf(type).sortedBy { it.lastFailure(key) }

    companion object {
        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
