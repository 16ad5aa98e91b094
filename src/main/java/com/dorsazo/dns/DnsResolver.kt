package com.dorsazo.dns

import com.dorsazo.data.DnsResult
import java.io.IOException

interface DnsResolver {
    /**
     * 查询需要解析的域名$domain 对应的ip
     *
     * @param domain    需要解析的域名
     * @param timeout   超时时间
     */

    @Throws(IOException::class)
    fun resolve(domain: String, timeout: Int): DnsResult

    companion object

    class DnsException(msg: String) : IOException(msg)
}
