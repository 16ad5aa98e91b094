// Part of the cloud backend stand-in (see Backend.kt): time. Its NTP node (SNTP over UDP on
// 127.0.0.1) answers with the backend's clock, and get_time_zone_from_ip places the caller in the
// backend's zone: all its clients are on this machine, so they share its zone unless one is set.
// It has no geo database, so the coordinates it gives are 0.
package backend

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.TimeZone

class TimeArea(private val backend: Backend) {
    /** The zone of the clients' addresses. */
    @Volatile
    var zone: TimeZone = TimeZone.getDefault()
    private val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))

    init {
        backend.addNode("NTP", socket.localPort, "ntp")
        Thread(::serve, "backend-ntp").apply { isDaemon = true }.start()
        backend.gc.method(ScreenArea.PATH, "get_time_zone_from_ip") {
            buildJsonObject {
                put("time_zone", zone.id)
                put("country_name", zone.id.substringBefore('/'))
                put("city_name", zone.id.substringAfterLast('/').replace('_', ' '))
                put("latitude", 0.0)
                put("longitude", 0.0)
            }
        }
    }

    /** Answers each SNTP request with the backend's time as the transmit timestamp. */
    private fun serve() {
        while (true) {
            val request = DatagramPacket(ByteArray(48), 48)
            try {
                socket.receive(request)
                val now = backend.now()
                val reply = ByteBuffer.allocate(48).put(0, 0x1c).put(1, 1)
                    .putInt(40, (now / 1000 + OFFSET_1900_TO_1970).toInt())
                    .putInt(44, ((now % 1000) * 0x100000000L / 1000).toInt())
                socket.send(DatagramPacket(reply.array(), 48, request.socketAddress))
            } catch (e: IOException) {
                if (socket.isClosed) return
            }
        }
    }

    fun stop() = socket.close()

    companion object {
        private const val OFFSET_1900_TO_1970 = (365L * 70 + 17) * 24 * 3600
    }
}
