/*
 * Reports a screen's state to the server through the screen_edit call. sendScreenEdit builds the
 * JSON body by string concatenation from the screen key, installed apps, disk sizes, LAN IP,
 * device model, rotation ability and MAC. call wraps that send with a single retry. The retry path
 * updates shared state in ScreenInfoFetcher and ScreenManager before sending again, and the
 * response body is never inspected.
 */
package com.dorsazo.server.screen

import android.os.Build
import org.json.JSONObject
import com.dorsazo.data.AppInfo
import com.dorsazo.data.DiskInfo
import com.dorsazo.data.ScreenInfo
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.ApiException
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ResponseParser as ResultParser
import com.dorsazo.network.joinTrimmedLines
import com.dorsazo.server.report.UmengReporter

internal class ScreenEditRequest(
    private val screen: ScreenInfo,
    private val lanIp: String,
    private val appInfos: Map<String, AppInfo> = emptyMap(),
    private val diskInfos: List<DiskInfo> = emptyList()
) : ApiCall<Boolean>("screen_edit") {

    override fun doExecute(engine: NetCore): Boolean {
        return call(engine)
    }

    /**
     * Ignores the response text and yields true whenever it is reached.
     */
    private fun parseAck(s: String): Boolean {
        return true
    }

    fun call(engine: NetCore): Boolean {
        return try {
            sendScreenEdit(engine)
        } catch (ex: ApiException) {
            // Only error 6/6014 on a screen whose owner differs from the current user is recovered:
            // local state is refreshed and the edit is sent once more.
            if (ex.type != 6 || ex.code != 6014 || screen.uid == engine.getUserInfo().id) {
                throw ex
            }
            // If the second send fails, that failure is not caught and propagates to the caller.
            ScreenInfoFetcher.refresh(engine)
            UmengReporter.getInstance().reportUidChanged()
            ScreenManager.getInstance().onUidChanged()
            sendScreenEdit(engine)
        }
    }

    private fun sendScreenEdit(engine: NetCore): Boolean {
        var appJson = ""
        if (appInfos.isNotEmpty()) {
            // The player's own package is left out of other_info and, when present, is reported at
            // the top level of app_info. A blank version is sent as notInstalled.
            val otherJson = appInfos.values.filter {
                it.pkg != "com.dorsazo.player"
            }.joinToString (transform = { app ->
                val ver = if (app.version.isEmpty()) "notInstalled" else app.version
                "{\"name\":${JSONObject.quote(app.name)}, \"version\":${JSONObject.quote(ver)}, \"boundle_id\":\"${app.pkg}\"}"
            })
            val selfAppInfo: AppInfo? = appInfos["com.dorsazo.player"]
            if (selfAppInfo == null) {
                appJson = ",\"app_info\":{\"other_info\":[$otherJson]}"
            } else {
                appJson =
                    ",\"app_info\":{\"name\":${JSONObject.quote(selfAppInfo.name)}, \"version\":${JSONObject.quote(selfAppInfo.version)}, \"boundle_id\":\"${selfAppInfo.pkg}\", \"other_info\":[$otherJson]}"
            }
        }
        var diskJson = ""
        if (diskInfos.isNotEmpty()) {
            var dataDisk: DiskInfo? = null
            var otherDisk: DiskInfo? = null
            // Paths under /data fill the data slot and all other paths fill the _ex slot. With
            // several disks of either kind, the last one in the list wins, and an empty slot
            // reports 0.
            for (disk in diskInfos) {
                if (disk.path.startsWith("/data")) {
                    dataDisk = disk
                } else {
                    otherDisk = disk
                }
            }
            val dataFree = dataDisk?.freeSpace ?: 0L
            val dataTotal = dataDisk?.totalSpace ?: 0L
            val otherFree = otherDisk?.freeSpace ?: 0L
            val otherTotal = otherDisk?.totalSpace ?: 0L
            // Sizes are integer-divided by 1048576 (2^20), so 1572864 becomes 1 and anything below
            // 1048576 becomes 0.
            diskJson = """
            ,"available_space":${dataFree / 1048576},
            "all_space":${dataTotal / 1048576},
            "available_space_ex" : ${otherFree / 1048576},
            "all_space_ex" : ${otherTotal / 1048576}
            """.joinTrimmedLines()
        }
        val hardInfo: String
        // lan_ip is included only when a non-empty LAN address was supplied. diskJson is appended
        // after model inside hardware_info in both branches.
        hardInfo = if (lanIp.isNotEmpty()) {
            ",\"hardware_info\":{\"lan_ip\":\"${lanIp}\", \"model\":\"${Build.MODEL}\" $diskJson}"
        } else {
            ",\"hardware_info\":{\"model\":\"${Build.MODEL}\" $diskJson}"
        }
        val displayInfo: String
        val canRotate: Boolean = ScreenManager.getInstance().canRotate()
        displayInfo = ", \"display_info\":{\"physical_rotate\":${if (canRotate) 1 else 0}}"
        val macInfo = ", \"mac_addr\":\"${engine.getClientInfo().mac}\",\"mac_id\":\"${Build.SERIAL}\""
        val params =
            "{\"screen_key\":\"${screen.key}\" $appJson $hardInfo $displayInfo $macInfo}"
        return engine.callApi("GC", "/geo/api_digital_signage/json", "screen_edit", params, ResultParser { parseAck(it) })
    }

    companion object
}
