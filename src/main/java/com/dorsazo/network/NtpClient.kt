/*
 * Sends one SNTP client request over UDP and turns the server's transmit timestamp into a
 * TimeSyncInfo. The round trip is timed with elapsedRealtime, and the offset assumes the reply
 * took half of it.
 */
package com.dorsazo.network

import android.os.SystemClock
import com.dorsazo.data.TimeSyncInfo
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

/** An SNTP (RFC 4330) client: one request to server ("host" or "host:port", port 123 by default). */
object NtpClient {
    /**
     * Seconds from 1900 to 1970: 70 years of 365 days plus 17 leap days.
     */
    private const val OFFSET_1900_TO_1970 = (365L * 70 + 17) * 24 * 3600

    @JvmStatic
    @Throws(IOException::class)
    fun syncTime(server: String, timeout: Int): TimeSyncInfo {
        val host = server.substringAfter("://").substringBefore(':')
        // "host:1234" gives port 1234, and no colon gives 123. A port that is not a number throws
        // NumberFormatException.
        val port = server.substringAfter("://").substringAfter(':', "123").toInt()
        DatagramSocket().use { socket ->
            socket.soTimeout = timeout
            val request = ByteArray(48)
            // LI 0, version 3, mode 3 (client)
            request[0] = 0x1b
            val start = SystemClock.elapsedRealtime()
            socket.send(DatagramPacket(request, request.size, InetAddress.getByName(host), port))
            val reply = DatagramPacket(ByteArray(48), 48)
            socket.receive(reply)
            val end = SystemClock.elapsedRealtime()
            val buf = ByteBuffer.wrap(reply.data)
            if (buf.get(0).toInt() and 0x7 != 4) throw IOException("Not a server reply from $server")
            // transmit timestamp: seconds and fraction since 1900
            val seconds = buf.getInt(40).toLong() and 0xffffffffL
            val fraction = buf.getInt(44).toLong() and 0xffffffffL
            // The fraction counts 1/2^32 seconds, so a fraction of 0x80000000 adds 500 ms.
            val serverTime = (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L
            val rtt = end - start
            // Example: serverTime 1000, rtt 40 and end 300 give offset 720, so now() returns
            // elapsedRealtime plus 720.
            return TimeSyncInfo(serverTime + rtt / 2 - end, rtt, server)
        }
    }
}
