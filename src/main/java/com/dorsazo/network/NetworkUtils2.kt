/*
 * Collects network helpers in one singleton: reading asset text with comment stripping, formatting
 * MAC addresses and timestamps, counting traffic per tag, and finding the active link's IPv4
 * address. Traffic counting takes two steps. getDataLayerSnapshot fetches a NetworkStats snapshot
 * through a hidden TrafficStats method, then getTrafficByTag reads that snapshot's hidden per-row
 * arrays through reflected fields that are looked up on first use. formatTime shares one Calendar,
 * so it is synchronized. Most failures are swallowed and become null, zero traffic or
 * LinkInfo.unknown, while readAssetFile lets IOException propagate.
 */
package com.dorsazo.network

import android.content.Context
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.net.NetworkStats
import android.net.TrafficStats
import android.os.Build
import android.text.TextUtils
import ashy.earl.app.App
import ashy.earl.retry.IoUtils
import ashy.earl.retry.Logger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Calendar
import java.util.Locale

object NetworkUtils2 {
    // Lines starting with "//" are skipped, text after '#' is dropped.
    @JvmStatic
    @Throws(IOException::class)
    fun readAssetFile(assets: AssetManager, path: String): String {
        val sb = StringBuilder()
        var r: BufferedReader? = null
        try {
            r = BufferedReader(InputStreamReader(assets.open(path)))
            while (true) {
                var line = r.readLine() ?: break
                // Only the comment check uses the trimmed line; kept lines are appended untrimmed.
                if (line.trim().startsWith("//")) continue
                val index = line.indexOf('#')
                if (-1 != index) line = line.substring(0, index)
                // No separator is added, so lines run together: "a # x" followed by "b" gives "a
                // b".
                sb.append(line)
            }
            return sb.toString()
        } finally {
            // Runs on success and on failure; r is still null if assets.open threw.
            IoUtils.closeQuietly(r)
        }
    }

    /**
     * Renders each byte as two uppercase hex digits joined by colons, so bytes 0x0A and 0xFF give
     * "0A:FF"; an empty array gives "" and null gives null.
     */
    private fun formatMacAddress(data: ByteArray?): String? {
        if (data == null) return null
        val sb = StringBuilder()
        for (b in data) {
            sb.append(String.format("%02X:", b))
        }
        // Drops the trailing colon left by the loop.
        if (sb.isNotEmpty()) sb.deleteCharAt(sb.length - 1)
        return sb.toString()
    }

    /**
     * Returns the MAC of the interface whose display name equals netInterface exactly; an empty
     * name, no match, a missing hardware address or a SocketException all give null.
     */
    fun getMacAddress(netInterface: String): String? {
        if (TextUtils.isEmpty(netInterface)) return null
        try {
            val all = NetworkInterface.getNetworkInterfaces()
            while (all.hasMoreElements()) {
                val nif = all.nextElement()
                if(netInterface == nif.displayName) {
                    var mac = formatMacAddress(nif.hardwareAddress) ?: return null
                    // wlan0 is lowercased, eth0 is uppercased, and other names keep the
                    // formatter's uppercase form.
                    if ("wlan0" == netInterface) mac = mac.lowercase(Locale.CHINA)
                    else if ("eth0" == netInterface) mac = mac.uppercase(Locale.CHINA)
                    return mac
                }
            }
        } catch(ex: SocketException) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Shared across calls, which is why formatTime is synchronized: setting the time and reading
     * the fields must not interleave with another call.
     */
    private val calendar = Calendar.getInstance()
    @Synchronized
    fun formatTime(time: Long): String {
        // Fields come out in the Calendar's default time zone; Calendar.MONTH is zero-based, hence
        // the + 1, so January prints as 01.
        calendar.timeInMillis = time
        return String.format(
            Locale.CHINA, "%04d/%02d/%02d %02d:%02d:%02d",
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH] + 1,
            calendar[Calendar.DAY_OF_MONTH],
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
            calendar[Calendar.SECOND]
        )
    }

    // Hidden TrafficStats / NetworkStats members, reached via reflection.
    private val dataLayerSnapshotMethod: Method by lazy {
        // Looked up on first access; if the lookup throws, the lazy stays uninitialized and the
        // next access tries again, and the callers' catch blocks absorb the exception.
        TrafficStats::class.java.getDeclaredMethod(
            "getDataLayerSnapshotForUid",
            Context::class.java
        ).also {
            it.isAccessible = true
        }
    }

    /**
     * rxBytes, txBytes and tag are read together by index, so entry i of each array describes the
     * same row.
     */
    private val rxBytesField: Field by lazy {
        NetworkStats::class.java.getDeclaredField("rxBytes").also {
            it.isAccessible = true
        }
    }

    private val txBytesField: Field by lazy {
        NetworkStats::class.java.getDeclaredField("txBytes").also {
            it.isAccessible = true
        }
    }

    private val tagField: Field by lazy {
        NetworkStats::class.java.getDeclaredField("tag").also {
            it.isAccessible = true
        }
    }

    fun getDataLayerSnapshot(): NetworkStats? {
        return try {
            // A null receiver calls the method statically; any Throwable, including a failed
            // reflective lookup or a bad cast, is logged and turns into null.
            dataLayerSnapshotMethod.invoke(null, App.context) as NetworkStats
        } catch (e: Throwable) {
            Logger.d("net", "getDataLayerSnapshot error: $e")
            null
        }
    }

    private val EMPTY_TRAFFIC = Pair<Long, Long>(0, 0)
    /**
     * Sums received and transmitted bytes over every row whose tag matches and returns (rx, tx).
     * For tags [0, 7, 7] and rxBytes [10, 20, 30], tag 7 gives rx 50. A null snapshot or a
     * reflection failure yields (0, 0), and no matching row also gives (0, 0).
     */
    fun getTrafficByTag(stats: NetworkStats?, tag: Int): Pair<Long, Long> {
        if (stats == null) return EMPTY_TRAFFIC
        try {
            val rxArray = rxBytesField.get(stats) as LongArray
            val txArray = txBytesField.get(stats) as LongArray
            val tagArray = tagField.get(stats) as IntArray
            var rxBytes = 0L
            var txBytes = 0L
            for(i in tagArray.indices) {
                if (tagArray[i] == tag) {
                    rxBytes += rxArray[i]
                    txBytes += txArray[i]
                }
            }
            return Pair(rxBytes, txBytes)
        } catch(e: Throwable) {
            e.printStackTrace()
        }
        return EMPTY_TRAFFIC
    }

    /**
     * Describes one link; equality and hashing cover all four fields, so separately built
     * instances with the same values are equal.
     */
    class LinkInfo(
        val networkType: String,
        val name: String,
        val ip: String,
        val prefixLength: Int
    ) {
        override fun equals(other: Any?): Boolean {
            if (this===other) return true
            if (other !is LinkInfo) return false
            if (networkType != other.networkType) return false
            if (name != other.name) return false
            if (ip != other.ip) return false
            if (prefixLength != other.prefixLength) return false
            return true
        }

        override fun hashCode(): Int {
            var result = networkType.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + ip.hashCode()
            result = 31 * result + prefixLength
            return result
        }

        override fun toString(): String {
            return "LinkInfo(networkType=$networkType, name=$name, ip=$ip, prefix=$prefixLength)"
        }

        companion object {
            /**
             * Sentinel returned whenever no active network or IPv4 address is found; the same
             * instance comes back each time.
             */
            private val UNKNOWN = LinkInfo("unknow", "null", "0.0.0.0", 0)
            val unknown: LinkInfo
                get() = UNKNOWN
        }
    }

    /**
     * Reports the active network's type, its extraInfo (or "null") and an IPv4 address with prefix
     * length; types other than Wi-Fi and Ethernet map to "unknow".
     */
    fun getLinkInfo(context: Context): LinkInfo {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return LinkInfo.unknown
        val name = activeNetworkInfo.extraInfo ?: "null"
        val type = activeNetworkInfo.type
        val networkType = when(type) {
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            else -> "unknow"
        }

        // On API 23 and later the address comes from the active network's LinkProperties; the
        // first IPv4 entry wins, and IPv6-only links give unknown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork ?: return LinkInfo.unknown
            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
            val linkAddresses = linkProperties?.linkAddresses
            if (linkAddresses.isNullOrEmpty()) {
                return LinkInfo.unknown
            }
            linkAddresses.forEach {
                if (it.address is Inet4Address) {
                    val ip = (it.address as Inet4Address).hostAddress
                    return LinkInfo(networkType, name, ip, it.prefixLength)
                }
            }
            return LinkInfo.unknown
        } else {
            // Older releases scan all interfaces and take the first IPv4 address on one that is up
            // and not loopback, virtual or point-to-point, so it need not belong to the active
            // network.
            try {
                val nifIterator = NetworkInterface.getNetworkInterfaces()
                while (nifIterator.hasMoreElements()) {
                    val nif = nifIterator.nextElement()
                    if (!TextUtils.isEmpty(nif.name)
                           && nif.isUp && !nif.isLoopback && !nif.isVirtual && !nif.isPointToPoint) {
                        val adrList = nif.interfaceAddresses
                        if (adrList.isNullOrEmpty()) continue
                        adrList.forEach {
                            if (it.address is Inet4Address) {
                                val ip = it.address.hostAddress
                                return LinkInfo(networkType, name, ip, it.networkPrefixLength.toInt())
                            }
                        }
                    }
                }
            } catch (ex: SocketException) {
                ex.printStackTrace()
            }
        }
        // Reached when no interface qualifies or enumeration threw SocketException.
        return LinkInfo.unknown
    }
}
