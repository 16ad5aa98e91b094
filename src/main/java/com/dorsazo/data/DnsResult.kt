/*
 * Holds one domain's resolved addresses with an expiry time on the uptime clock, and crosses
 * binder as JSON through JsonParcelable.
 */
package com.dorsazo.data

import android.os.SystemClock
import kotlinx.serialization.Serializable
import java.net.InetAddress

/** The addresses of domain, valid until expire (uptime ms). */
@Serializable
data class DnsResult(
    val domain: String,
    val ips: List<String>,
    val expire: Long
) : JsonParcelable() {
    /**
     * An expiry equal to the current uptime still counts as valid; only a later time expires the
     * result.
     */
    fun isExpired() = SystemClock.uptimeMillis() > expire

    val isFailed: Boolean
        get() = ips.isEmpty()

    /**
     * The strings are parsed again on each read; for IP literals, getByName does no lookup.
     */
    val addresses: List<InetAddress>
        get() = ips.map { InetAddress.getByName(it) }

    companion object {
        fun empty() = DnsResult("", emptyList(), 0)

        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
