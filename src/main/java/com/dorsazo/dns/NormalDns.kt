/*
 * Resolves a domain by sending one UDP DNS query to port 53 of the given server and keeping the
 * A-type answers. A random id ties the query to its response during parsing. The result expires
 * when the shortest record TTL ends, converted onto the uptime clock.
 */
package com.dorsazo.dns

import android.os.SystemClock
import com.dorsazo.data.DnsResult
import com.dorsazo.dns.DnsResolver.DnsException
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom

class NormalDns(

        private val serverIp: String
) : DnsResolver {
    /**
     * The server name is resolved once, at construction.
     */
    private val serverAddress = InetAddress.getByName(serverIp)
    private val idGenerator = SecureRandom()
    @Synchronized
    private fun nextId(): Int {
        // 32767 是int16化码的最大值
        return idGenerator.nextInt(32767)
    }
    @Throws(IOException::class)
    override fun resolve(domain: String, timeout: Int): DnsResult {
        val queryId = nextId()
        val packet = DnsPacket.buildQuery(domain, queryId)
        val resp = query(packet, timeout) ?: throw DnsException("No response!")
        val records = DnsPacket.parseResponse(resp, queryId, domain)
        if (records == null || records.isEmpty()) {
            throw DnsException("No records")
        }
        val ips = mutableListOf<String>()
        var expire = Long.MAX_VALUE
        // Only type 1 records are kept, and expire ends as the earliest (ttl + timeStamp) in
        // milliseconds across them.
        for (e in records) {
            if (e.type != 1) {
                continue
            }
            ips += e.value
            val rce = (e.ttl + e.timeStamp) * 1000
            if (rce < expire) {
                expire = rce
            }
        }
        if (ips.isEmpty()) {
            throw DnsException("No records")
        }
        // Moves the wall-clock expiry onto the uptime clock that DnsResult uses. With timeStamp T
        // s, ttl 60, wall clock T*1000 ms and uptime 5000 ms, expire becomes 65000.
        expire = expire - System.currentTimeMillis() + SystemClock.uptimeMillis()
        return DnsResult(domain, ips, expire)
    }

    @Throws(DnsResolver.DnsException::class)
    private fun query(bytes: ByteArray, timeout: Int): ByteArray? {
        var socket : DatagramSocket? = null
        try {
            socket = DatagramSocket()
            val packet = DatagramPacket(bytes, bytes.size, serverAddress, 53)
            socket.soTimeout = timeout
            socket.send(packet)
            // A reply longer than 1500 bytes is cut to the buffer. soTimeout makes receive give up
            // after timeout ms, and that failure surfaces as DnsException.
            val response = ByteArray(1500)
            val recv = DatagramPacket(response, response.size)
            socket.receive(recv)
            return recv.data
        } catch (e: IOException) {
            throw DnsException(e.message + "")
        } finally {
            socket?.close()
        }
    }

    override fun toString(): String {
        return "NormalDns[$serverIp]"
    }
}
