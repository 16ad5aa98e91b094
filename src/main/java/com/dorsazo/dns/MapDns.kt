/*
 * Serves fixed domain-to-IP mappings loaded from a map, one IP per domain. load replaces every
 * entry with a 5-second expiry, and resolve renews an expired entry for another 5 seconds. An
 * entry therefore stays until the next load, and an unknown domain throws DnsException.
 */
package com.dorsazo.dns

import android.os.SystemClock
import com.dorsazo.data.DnsResult

class MapDns : DnsResolver {
    private val cache = HashMap<String, DnsResult>()

    @Synchronized
    fun load(map: Map<String, String>) {
        cache.clear()
        val expire = SystemClock.uptimeMillis() + 5000
        map.entries.forEach {
            val domain = it.key
            val ip = it.value
            val record = DnsResult(domain, listOf(ip), expire)
            cache[domain] = record
        }
    }

    @Synchronized
    @Throws(DnsResolver.DnsException::class)
    override fun resolve(domain: String, timeout: Int): DnsResult {
        var r = cache[domain]
        if (r == null) {
            throw DnsResolver.DnsException("Not found")
        }
        if (r.isExpired()) {
            r = r.copy(
                    expire = SystemClock.uptimeMillis() + 5000
            )
            cache[domain] = r
        }
        return r
    }

    override fun toString(): String {
        return "MapDns[${cache.size} items]"
    }

    companion object
}
