/*
 * Thread-safe map from each domain to its latest DnsResult. Expired results are never stored, a
 * later put replaces the earlier one, and getAll returns a copy.
 */
package com.dorsazo.dns

import com.dorsazo.data.DnsResult

class DnsCache {
    private val cache = HashMap<String, DnsResult>()
    @Synchronized
    fun put(dns: DnsResult) {
        // 不缓存过期数据
        if (dns.isExpired()) return
        cache[dns.domain] = dns
    }

    @Synchronized
    operator fun get(domain: String): DnsResult? {
        return cache[domain]
    }

    @Synchronized
    fun getAll(): Map<String, DnsResult> {
        return cache.toMap()
    }
}
