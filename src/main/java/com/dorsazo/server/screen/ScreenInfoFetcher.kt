/*
 * Fetches the screen's server-side record, first registering the device for an id when none is
 * known yet. doExecute sends get_screen_info through NetCore and parses the first element of the
 * response's data array into a ScreenInfo plus LAN IP. On an ApiException it posts a fetch state
 * to ScreenManager on the main loop, then rethrows. The companion gathers display, network, CPU,
 * storage and memory details into JSON for screen_register and returns the new id. Fetch-state
 * updates are posted to App.mainLoop rather than applied on the calling thread.
 */
package com.dorsazo.server.screen

import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.DisplayMetrics
import android.view.WindowManager
import ashy.earl.app.App
import ashy.earl.task.UnaryTask
import com.dorsazo.data.ScreenState as ScreenFetchState
import com.dorsazo.data.ScreenInfo
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.ApiException
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser
import com.dorsazo.network.joinTrimmedLines
import com.dorsazo.server.app.ServerBootstrap
import com.dorsazo.server.json.defaultJson
import com.dorsazo.server.json.getArray
import com.dorsazo.server.json.getInt
import com.dorsazo.server.json.getLong
import com.dorsazo.server.json.getObject
import com.dorsazo.server.json.getObjectAt
import com.dorsazo.server.json.getString
import com.dorsazo.server.netcore.NetCoreManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.BufferedReader
import java.io.File
import java.io.FileFilter
import java.io.FileReader
import java.io.IOException
import java.net.NetworkInterface
import java.net.SocketException
import java.util.regex.Pattern

/**
 * screenId is a var because registration inside doExecute replaces a non-positive id, so a
 * repeated execution of the same instance skips registering.
 */
internal class ScreenInfoFetcher(
    private var screenId: Long
) : ApiCall<ScreenInfoFetcher.ScreenRst>("get-screen-info") {
    /**
     * Carries the raw response text alongside the parsed ScreenInfo and the lan_ip reported in
     * hardware_info, which is empty when absent.
     */
    data class ScreenRst(
        @JvmField val string: String,
        @JvmField val screenInfo: ScreenInfo,
        @JvmField val lanIp: String
    )

    @Throws(ApiException::class)
    override fun doExecute(netCore: NetCore): ScreenRst {
        try {
            // Zero or negative means there is no id yet. The "registering" state is posted before
            // the blocking register call so that observers can see it while the call runs.
            if (screenId <= 0) {
                App.mainLoop.post(UnaryTask(ScreenManager.getInstance()::setFetchState,
                    ScreenFetchState("registering", "")))
                screenId = DeviceInfo.registerScreen(netCore)
            }
            return netCore.callApi("GC", "/geo/api_digital_signage/json", "get_screen_info",
                "{\"screen_id\":${screenId}, \"range\":\"full\"}", ResponseParser { json ->
                    parseScreenInfo(json, netCore)
                })
        } catch (e: ApiException) {
            // Falls back to the cause's text when the exception carries no message of its own.
            val msg = if (e.msg.isEmpty() && e.cause != null) "${e.cause}" else e.msg
            // Types 1 to 6 map to client, network or API error states; any other type posts
            // nothing but is still rethrown.
            when (e.type) {
                1 -> App.mainLoop.post(UnaryTask(
                    ScreenManager.getInstance()::setFetchState,
                    ScreenFetchState("client-error", "${ApiException.errorMessage(e.code)} - $msg")
                ))
                2, 3 -> {
                    App.mainLoop.post(UnaryTask(ScreenManager.getInstance()::setFetchState,
                        ScreenFetchState("network-error", msg)))
                }
                4,
                5,
                6
                    -> App.mainLoop.post(UnaryTask(ScreenManager.getInstance()::setFetchState,
                    ScreenFetchState("api-error", msg)))
            }
            throw e
        }
    }

    private fun parseScreenInfo(string: String, netCore: NetCore): ScreenRst {
        // Only data[0] is used. A missing data key, an empty array or a non-object first element
        // each throws IllegalArgumentException from inside the parser.
        val data = (Json.defaultJson().parseToJsonElement(string) as JsonObject).getArray("data")
            ?: throw IllegalArgumentException("No 'data' key!")
        require(data.isNotEmpty()) { "'data' array empty!" }
        val item = data.getObjectAt(0) ?: throw IllegalArgumentException("'data[0]' not a json object!")
        val display = item.getObject("display")
        val rotation: Int
        val physicalRotate: Boolean
        // Without a display object the screen is treated as rotation 1 with no physical rotation.
        if (display == null) {
            rotation = 1
            physicalRotate = false
        } else {
            // Example: v_or_h "vertical" with reverse_rotate 1 gives rotation 4, while any other
            // v_or_h value with reverse_rotate 0 gives 1.
            val vertical = "vertical" == display.getString("v_or_h")
            val reverse = display.getInt("reverse_rotate") == 1
            // 1: horizontal, 2: vertical, 3: horizontal reversed, 4: vertical reversed
            rotation = if (vertical) {
                if (reverse) 4 else 2
            } else {
                if (reverse) 3 else 1
            }
            physicalRotate = display.getInt("physical_rotate") == 1
        }
        val shop = item.getObject("owner_shop")
        val shopName: String
        val shopId: Long
        // A missing owner_shop yields shop id 0 and an empty name.
        if (shop == null) {
            shopName = ""
            shopId = 0L
        } else {
            shopId = shop.getLong("shop_id")
            shopName = shop.getString("shop_name")
        }
        val hardware = item.getObject("hardware_info")
        val lanIp = hardware?.getString("lan_ip") ?: ""
        // The env token, device did and user id come from local NetCore state, not from the
        // response. The flags are true only for the exact strings bind, joined and start.
        val info = ScreenInfo(NetCoreManager.getInstance().firstEnv.envToken,
            item.getString("last_version"),
            item.getLong("screen_id"),
            item.getString("screen_key"),
            item.getString("screen_name"),
            item.getString("screen_label"),
            netCore.getClientInfo().did, netCore.getUserInfo().id, rotation, physicalRotate, shopId, shopName,
            item.getString("status") == "bind",
            item.getLong("bind_user_id"),
            item.getString("sg_status") == "joined",
            item.getString("play_status") == "start")
        return ScreenRst(string, info, lanIp)
    }

    companion object DeviceInfo {

        private class ScreenIdParser : ResponseParser.JsonParser<Long>() {
            override fun parse(json: JsonObject): Long {
                return json.getLong("screen_id")
            }
        }

        /**
         * Prefers an eth* interface address over any other. Within each interface only the first
         * non-loopback address of at most 24 characters is kept, and a later interface overwrites
         * an earlier one of the same kind. Returns an empty string when nothing qualifies.
         */
        private fun localIpAddress(): String {
            var ipAddress = ""
            var ethIp = ""
            var wifiIp = ""
            val eins = NetworkInterface.getNetworkInterfaces()
            while (eins.hasMoreElements()) {
                val intf = eins.nextElement()
                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (inetAddress.isLoopbackAddress) {
                        continue
                    }
                    if (inetAddress.hostAddress.length <= 24) {
                        if (intf.name.startsWith("eth")) ethIp = inetAddress.hostAddress
                        else wifiIp = inetAddress.hostAddress
                        // Leaves only the inner loop, so the remaining interfaces are still
                        // scanned.
                        break
                    }
                }
            }
            if (ethIp.isNotEmpty()) ipAddress = ethIp
            else if (wifiIp.isNotEmpty()) ipAddress = wifiIp
            return ipAddress
        }

        /**
         * Joins the display names of non-loopback, non-virtual interfaces with '|', e.g.
         * "eth0|wlan0". An enumeration failure or no matching interface gives "Wifi".
         */
        private fun networkModuleName(): String {
            val builder = StringBuilder()
            try {
                val eins = NetworkInterface.getNetworkInterfaces()
                while (eins.hasMoreElements()) {
                    val intf = eins.nextElement()
                    if (!intf.isLoopback && !intf.isVirtual) {
                        builder.append(intf.displayName).append('|')
                    }
                }
            } catch (e: SocketException) {
                // ignore
            }
            if (builder.isEmpty()) {
                return "Wifi"
            } else {
                // Drops the trailing separator appended after the last name.
                builder.deleteCharAt(builder.length - 1)
                return builder.toString()
            }
        }

        /**
         * Counts the cpuN entries in sysfs. Any exception, including a null listing reaching
         * files.size, falls back to 1.
         */
        private fun cpuCoreCount(): Int {
            class CpuDirFilter : FileFilter {
                override fun accept(pathname: File): Boolean {
                    // Matches "cpu" followed by one or more digits, so "cpu10" and up are counted.
                    return Pattern.matches("cpu[0-9]+", pathname.name)
                }
            }
            return try {
                val dir = File("/sys/devices/system/cpu/")
                val files = dir.listFiles(CpuDirFilter())
                files.size
            } catch (e: Exception) {
                e.printStackTrace()
                1
            }
        }

        /**
         * Returns the MemTotal figure in kB, or 0 if the file cannot be read or parsed.
         */
        private fun memoryTotal(): Int {
            // /proc/meminfo starts with "MemTotal: <size> kB"
            var ram = 0
            var fr: FileReader? = null
            var br: BufferedReader? = null
            try {
                fr = FileReader("/proc/meminfo")
                br = BufferedReader(fr, 8192)
                val memLine = br.readLine()
                val tmp = memLine.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Example: "MemTotal:  2048000 kB" splits to [MemTotal:, 2048000, kB], giving
                // 2048000, which registerScreen divides by 1024 to report 2000.
                ram = Integer.parseInt(tmp[1])
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    br?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    fr?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return ram
        }

        /**
         * Registers this device again, so the screen belongs to the user the client now signs in as.
         */
        @Throws(ApiException::class)
        fun refresh(netCore: NetCore) {
            // The new screen id returned by registration is discarded here.
            registerScreen(netCore)
        }

        @Throws(ApiException::class)
        fun registerScreen(netCore: NetCore): Long {
            val clientInfo = netCore.getClientInfo()
            val metrics = DisplayMetrics()
            val wm = App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(metrics)
            // status is 0 when the display is wider than it is tall (e.g. 1920*1080) and 1
            // otherwise. physical_rotate reflects whether ScreenManager reports that it can
            // rotate.
            val displayInfo: String = """
            {
              "resolution":"${metrics.widthPixels}*${metrics.heightPixels}",
              "screenratio":"16:9",
              "status":${if (metrics.widthPixels > metrics.heightPixels) "0" else "1"},
              "physical_rotate":${if (ScreenManager.getInstance().canRotate()) "1" else "0"},
              "reverse_rotate":0
            }""".joinTrimmedLines()
            val externalStorage = Environment.getExternalStorageDirectory()
            // A SocketException while enumerating interfaces becomes ApiException type 2, which
            // doExecute reports as network-error.
            val lanIp = try {
                localIpAddress()
            } catch (e: SocketException) {
                throw ApiException(2, 28, e.message ?: "", e, null)
            }
            // Storage values are raw byte counts from File.freeSpace and totalSpace, while
            // mem_size is memoryTotal's kB figure divided by 1024.
            val hardInfo = """
            {
              "manufacturers":"${Build.MANUFACTURER}|${Build.HARDWARE}",
              "model":"${Build.MODEL}",
              "lan_ip":"$lanIp",
              "network_module":"${networkModuleName()}",
              "type":"LED",
              "cpu_multicore":${cpuCoreCount()},
              "available_space":${Environment.getDataDirectory().freeSpace},
              "all_space":${Environment.getDataDirectory().totalSpace},
              "external_store": ${if (externalStorage.exists()) "1" else "0"},
              "available_space_ex" : ${externalStorage.freeSpace},
              "all_space_ex" : ${externalStorage.totalSpace},
              "mem_size":${memoryTotal() / 1024}
            }
        """.joinTrimmedLines()
            val versionName = ServerBootstrap.versionName
            val appInfo = """
            {
              "name":"AcmeServer",
              "version":"$versionName",
              "boundle_id":"${App.pkg}"
            }
        """.joinTrimmedLines()
            // The ${0} template renders the env value as the string "0", and the geo coordinates
            // are always sent as 0.
            val args: String = """
            {
              "screen_name":"Acme",
              "device_did":"${clientInfo.did}",
              "deploy_info":{"industry":"WELPOSTER", "env":"${0}"},
              "display_info":$displayInfo,
              "hardware_info":$hardInfo,
              "app_info":$appInfo,
              "location_geo":{"geo_lat":0, "geo_lon":0},
              "mac_addr":"${netCore.getClientInfo().mac}",
              "mac_id":"${Build.SERIAL}"
            }
        """.joinTrimmedLines()
            return netCore.callApi("GC", "/geo/api_digital_signage/json", "screen_register",
                args, ScreenIdParser())
        }
    }
}
