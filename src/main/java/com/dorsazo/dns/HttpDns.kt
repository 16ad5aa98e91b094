/*
 * Resolves a domain with one HTTP GET to the given server and turns the text reply into a
 * DnsResult whose expiry is on the uptime clock. Any I/O failure is rethrown as DnsException.
 */
package com.dorsazo.dns

import android.os.SystemClock
import ashy.earl.retry.IoUtils
import ashy.earl.retry.Logger
import com.dorsazo.data.DnsResult
import com.dorsazo.dns.DnsResolver.DnsException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class HttpDns(

        private val serverIp: String = "119.29.29.29"
) : DnsResolver {
    private val timeoutMs = 2000L
    private val httpClient = OkHttpClient.Builder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
    @Throws(DnsResolver.DnsException::class)
    override fun resolve(domain: String, timeout: Int): DnsResult {

        val request = Request.Builder().get()
                .url("http://$serverIp/d?ttl=1&dn=$domain")
                .build()
        var resp: Response? = null
        try {
            // A caller timeout other than the 2000 ms default gets a derived client with that
            // timeout for connect, read and write; otherwise the shared client is reused.
            resp = if (timeoutMs != timeout.toLong()) {
                httpClient.newBuilder()
                        .connectTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                        .readTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                        .writeTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                        .build()
            } else {
                httpClient
            }.newCall(request).execute()
            if (resp.code() != 200) {
               throw DnsException("Dns response code error:${resp.code()}")
            }
            val body = resp.body() ?: return DnsResult.empty()
            // An unknown length, reported as -1, is not rejected here.
            if (body.contentLength() > 1024) {
                throw DnsException("Response too big: ${body.contentLength()}")
            }
            val respStr = body.string()
            // The expected reply is ips,ttl, with the ips separated by semicolons. For example,
            // a;b;,300 gives ips [a, b] once the blank is dropped, and an expiry 300000 ms past
            // now.
            val arr = respStr.split(',')
            if (arr.size != 2) {
                throw  DnsException("Wrong response: $arr")
            }
            val ttl = arr[1].toIntOrNull() ?: let {
                throw DnsException("Can't parse ttl: ${arr[1]}")
            }
            val ips = arr[0].split(';').filter { it.isNotEmpty() }
            if (ips.isEmpty()) {
                throw  DnsException("No ip found: ${arr[0]}")
            }
            val time = SystemClock.uptimeMillis()
            Logger.debug("ddd", "domain: $domain, ips:$ips")
            return DnsResult(domain, ips, time + ttl * 1000)
        } catch (e: IOException){
            // A DnsException passes through unchanged; any other IOException is wrapped, so
            // callers only ever see DnsException.
            if(e is DnsException) throw e
            throw DnsException(e.message+"")
        } finally {
            IoUtils.closeQuietly(resp)
        }
    }

    override fun toString(): String {
        return "HttpDns[$serverIp]"
    }

}
