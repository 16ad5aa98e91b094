/*
 * Resolves the device's time zone from its public IP address by trying several sources in turn,
 * and wraps what it finds in a TimezoneInfo tagged with the network token. call first queries the
 * geo API through the engine, then fetches an English lookup web page with OkHttp and scrapes it
 * line by line. Only when both yield nothing does it try a second, Chinese page and then a bound
 * TimezoneService over AIDL. Each source gives a ZoneInfo or null, and an exception from the geo
 * or HTTP steps is kept so it can be rethrown if no source produced anything.
 */
package com.dorsazo.server.netcore

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.ConditionVariable
import android.os.IBinder
import android.util.Log
import ashy.earl.app.App
import ashy.earl.magicshell.util.net.IpUtils as IpAddress
import com.dorsazo.data.TimezoneInfo
import com.dorsazo.data.ZoneInfo
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.ApiException
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser
import com.dorsazo.remote.ITimezoneQuery as ITimezoneService
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The network token is stored unchanged in the returned TimezoneInfo. The name passed to ApiCall
 * is the same method name that the geo API request sends.
 */
internal class IpTimezoneProvider(private val networkToken: String) : ApiCall<TimezoneInfo>("get_time_zone_from_ip") {
    override fun doExecute(engine: NetCore): TimezoneInfo {
        return call(engine)
    }

    /**
     * Results accumulate in infoList, so the geo API and the first page can both add an entry, for
     * at most two. The later fallbacks run only while the list is still empty. Each failure
     * overwrites error, so the exception thrown at the end comes from the latest failed step.
     */
    protected fun call(engine: NetCore): TimezoneInfo {
        var error: Throwable? = null
        val infoList = ArrayList<ZoneInfo>()

        try {
            fetchFromGeoApi(engine)?.let { infoList += it }
        } catch (t: Throwable) {
            error = t
        }

        try {
            // A null body or missing fields make the parser return null, which adds nothing and
            // leaves error unchanged.
            okhttp3.Request.Builder().url("https://www.ipip.net/?origin=EN").get()
                    .addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36")
                    .build()
                    .let { engine.getOkHttp().newCall(it) }
                    .execute()
                    .let { parseIpipPage(it) }?.let { infoList += it }
        } catch (t: Throwable) {
            error = t
        }

        // The second page is requested only when neither the geo API nor the first page produced
        // an entry.
        if (infoList.isEmpty()) {
            try {
                okhttp3.Request.Builder().url("https://www.ipip.net/ip.html").get()
                        .addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36")
                        .build()
                        .let { engine.getOkHttp().newCall(it) }
                        .execute()
                        .let { parseIpipIpPage(it) }?.let { infoList += it }
            } catch (t: Throwable) {
                error = t
            }
        }

        if (infoList.isEmpty()) {
            // Failures of the remote query are caught inside and come back as null, so they never
            // replace error.
            fetchFromBrowserService()?.let { infoList += it }
        }

        if (infoList.isEmpty()) {
            // With no entry and no recorded exception, for example when both pages parsed but
            // lacked a valid zone, a generic ApiException is thrown instead.
            throw error ?: ApiException(6, 0, "No zone info!")
        }
        return TimezoneInfo(networkToken, infoList)
    }

    /**
     * Binds TimezoneService, waits up to 5000 ms on cond for a connection callback, then makes a
     * blocking remote call with the argument 60000 (1000L * 60). If the bind times out,
     * ibrowser.element is still null, so the !! throws inside the try and the method returns null.
     * The service is unbound on both the success and failure paths.
     */
    private fun fetchFromBrowserService(): ZoneInfo? {
        val context = App.context
        val cond = ConditionVariable(false)
        val ibrowser = Ref.ObjectRef<ITimezoneService>()

        val connection = TimezoneServiceConnection(cond, ibrowser)

        // 绑定 TimezoneService
        context.bindService(
                Intent(context, TimezoneService::class.java),
                connection,
                Context.BIND_AUTO_CREATE
        )
        // 绑定成功后连接服务会收到通知
        cond.block(5000)
        // 远程调用 TimezoneService 获取时区
        val info = try {
            ibrowser.element!!.queryZoneInfo(1000L * 60)
        } catch(th: Throwable) {
            try {
                context.unbindService(connection)
            } catch(th: Throwable) {}
            return null
        }
        try {
            context.unbindService(connection)
        } catch(th: Throwable) {}
        return info
    }

    /**
     * Bridges the asynchronous bind callbacks to the thread blocked in fetchFromBrowserService.
     * onServiceConnected stores the AIDL proxy in serviceRef before opening cond.
     */
    class TimezoneServiceConnection(
            val cond: ConditionVariable,
            val serviceRef: Ref.ObjectRef<ITimezoneService>
    ) : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            // A disconnect also opens cond so the waiting thread is released, leaving serviceRef
            // unchanged.
            cond.open()
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            serviceRef.element = ITimezoneService.Stub.asInterface(service)
            cond.open()
        }
    }

    /**
     * The result is null unless ZoneJsonParser finds a time zone, a country and a city that are
     * all non-empty.
     */
    private fun fetchFromGeoApi(engine: NetCore): ZoneInfo? {
        // Reads time_zone, country_name, city_name, latitude and longitude from the geo api
        return engine.callApi("GC", "/geo/api_digital_signage/json",
                "get_time_zone_from_ip", "{}", ZoneJsonParser())
    }

    /**
     * Keeps the text before the first double space, e.g. "A B  C" gives "A B". Empty text, or text
     * without a double space, is returned unchanged.
     */
    private fun firstSegment(text: String): String {
        return if (text.isEmpty()) text
        else if (text.contains("  ")) text.split("  ")[0]
        else text
    }

    /**
     * Keeps the leading run of ASCII letters, '/' and '_' and stops at the first other character,
     * e.g. "Asia/Shanghai (UTC+8)" gives "Asia/Shanghai".
     */
    private fun extractZoneId(text: String): String {
        return if (text.isEmpty()) text
        else {
            buildString {
                for (ch in text) {
                    if (ch in 'a'..'z' || ch in 'A'..'Z' || ch == '/' || ch == '_') {
                        append(ch)
                    } else {
                        break
                    }
                }
            }
        }
    }

    /**
     * Each line is matched by its Chinese or English label. The value is the text between the
     * label's closing tag and the next '<', so a later matching line overwrites an earlier value.
     * An entry is returned only when the zone contains '/', the IP parses and the location is
     * non-empty. The coordinates stay 0.0 when they are missing or malformed.
     */
    private fun parseIpipPage(resp: okhttp3.Response): ZoneInfo? {
        // Each field is a <span> label followed by its value on the same line
        var location = ""
        var ip = ""
        var timezone = ""
        var latitude = 0.0
        var longitude = 0.0
        val text = resp.body()?.string() ?: return null
        text.split("\n").forEach {
            //  <span>IP</span>
            if (it.contains("<span>IP地址</span>") || it.contains("<span>IP</span>")) {
                // The IP is the link text that follows the first .html"> on the line.
                substringBetween(it, ".html\">", "<")?.also { ip = it }
            //  <span>位置信息</span>
            } else if (it.contains("<span>位置信息</span>") || it.contains("<span>Location</span>")) {
                substringBetween(it, "</span>", "<")?.also { location = firstSegment(it.trim()) }
            //  <span>经纬度</span>
            } else if (it.contains("<span>经纬度</span>") || it.contains("<span>Longitude and Latitude</span>")) {
                substringBetween(it, "</span>", "<")?.also {
                    // Exactly two comma-separated parts are required, e.g. "39.9, 116.4" gives
                    // 39.9 and 116.4. Any other count leaves both values unchanged, and an
                    // unparsable part becomes 0.0.
                    it.split(",").run {
                        if (size == 2) {
                            latitude = this[0].trim().toDoubleOrNull() ?: 0.0
                            longitude = this[1].trim().toDoubleOrNull() ?: 0.0
                        }
                    }
                }
            // <span>时区</span>
            } else if (it.contains("<span>时区</span>") || it.contains("<span>Time Zone</span>")) {
                substringBetween(it, "</span>", "<")?.also { timezone = extractZoneId(it.trim()) }
            }
        }
        Log.e("ddd", "timezone: $timezone, ip:$ip, location:$location")
        if (timezone.isNotEmpty() && timezone.contains("/") && ip.isNotEmpty() && IpAddress.parseIp(ip) != null && location.isNotEmpty()) {
            return ZoneInfo("ipip", timezone, "$location/$ip",
                    latitude, longitude)
        }
        return null
    }

    /**
     * Returns the text after the first occurrence of start, up to the next occurrence of end, e.g.
     * "a[b]c" with "[" and "]" gives "b". The range check rejects the -1 returned for a missing
     * start, and a missing end also gives null.
     */
    private fun substringBetween(text: String, start: String, end: String): String? {
        val startPos = text.indexOf(start)
        val startLen = start.length
        if (startPos in 0..(text.length - startLen)) {
            val endPos = text.indexOf(end, startPos + startLen)
            if (endPos > startPos) {
                return text.substring(startPos + startLen, endPos)
            }
        }
        return null
    }

    /**
     * Works as a small state machine. A label line sets state, and the very next line is read as
     * that field's value. The location and the zone are taken from between "> and </span>. The
     * zone is used as found, without extractZoneId, and must still contain '/'.
     */
    private fun parseIpipIpPage(resp: okhttp3.Response): ZoneInfo? {
        // A <td> label line is followed by the line holding its value
        var location = ""
        var ip = ""
        var timezone = ""
        var latitude = 0.0
        var longitude = 0.0

        // 1: ip 、2: location、3: timezone、4: latitude & longitude、0：unknown
        var state = 0
        val text = resp.body()?.string() ?: return null
        text.split("\n").forEach {
            //  <td>当前IP</td>
            if (it.contains("<td>当前IP</td>")) {
                state = 1
                return@forEach
            //  <td>地理位置</td>
            } else if (it.contains("<td>地理位置</td>")) {
                state = 2
                return@forEach
            //  <td>时区</td>
            } else if (it.contains("<td>时区</td>")) {
                state = 3
                return@forEach
            //  <td>经纬度</td>
            } else if (it.contains("经纬度</td>")) {
                state = 4
                return@forEach
            } else if (state == 1) {
                ip = substringBetween(it, ".html\">", "<") ?: ""
            } else if (state == 2) {
                location = substringBetween(it, "\">", "</span>") ?: ""
            } else if (state == 3) {
                timezone = substringBetween(it, "\">", "</span>") ?: ""
            } else if (state == 4) {
                (substringBetween(it, "\">", "</span>") ?: "").split(",").run {
                    if (size == 2) {
                        latitude = this[0].trim().toDoubleOrNull() ?: 0.0
                        longitude = this[1].trim().toDoubleOrNull() ?: 0.0
                    }
                }
            }
            // Only non-label lines reach this reset, because label lines return early. A label's
            // state therefore lasts for exactly one following line, and lines after that are
            // ignored.
            state = 0
        }
        Log.e("ddd", "timezone-ip: $timezone, ip:$ip, location:$location")
        if (timezone.isNotEmpty() && timezone.contains("/") && ip.isNotEmpty() && IpAddress.parseIp(ip) != null && location.isNotEmpty()) {
            return ZoneInfo("ipip-ip", timezone, "$location/$ip",
                    latitude, longitude)
        }
        return null
    }

    /**
     * optString gives "" for a missing key, so the three-field check also rejects absent keys.
     * optDouble gives NaN for a missing coordinate.
     */
    class ZoneJsonParser : ResponseParser.JsonResultParser<ZoneInfo?>() {
        override fun parse(json: JSONObject): ZoneInfo? {
            val timezone = json.optString("time_zone")
            val country = json.optString("country_name")
            val city = json.optString("city_name")
            if (timezone.isNotEmpty() && country.isNotEmpty() && city.isNotEmpty()) {
                return ZoneInfo(
                        "dorsazo",
                        timezone,
                        "$country/$city",
                        json.optDouble("latitude"),
                        json.optDouble("longitude")
                )
            }
            return null
        }
    }

    companion object
}
