/*
 * Keeps the linkmove task's sync switch groups in SettingsStore as JSON and hands them to a
 * subclass. load reads the value through TYPE, whose codec maps each group through SYNC_INFO,
 * records whether anything was found and calls onSwitchInfoChanged with it. requestReload replaces
 * any pending reload with one that runs load on the main loop 10 s later, so repeated requests
 * collapse into a single load.
 */
package com.dorsazo.switcher.message

import ashy.earl.app.App
import ashy.earl.common.json.JsonCodec
import ashy.earl.common.json.JsonUtils
import ashy.earl.task.NullaryTask
import ashy.earl.task.ScheduledTask
import com.dorsazo.player.linkmove.LinkmovePlayList.SyncSwitchInfo
import com.dorsazo.server.client.SettingsStore
import org.json.JSONObject

/**
 * The sync switch groups of the linkmove task.
 */
data class SwitchInfo(val syncInfos: List<SyncSwitchInfo>) {
    /**
     * True when the kept value holds no groups; such a value still sets isLoaded, which only tests
     * for null.
     */
    val isEmpty get() = syncInfos.isEmpty()
}

/**
 * Loads the switch info of the linkmove task, kept under "linkmove_switch_info", and hands it to
 * onSwitchInfoChanged (null while none is kept). It is loaded once one is found.
 */
abstract class SyncDataHelper {
    var isLoaded = false
        private set
    /**
     * The pending delayed load; load clears it when it runs.
     */
    private var reload: ScheduledTask? = null

    abstract fun onSwitchInfoChanged(switchInfo: SwitchInfo?)

    fun load() {
        reload = null
        val info = SettingsStore.getInstance().get(KEY, TYPE)
        isLoaded = info != null
        onSwitchInfoChanged(info)
    }

    /**
     * Loads again 10 s later.
     */
    fun requestReload() {
        // Cancelling first keeps at most one delayed load pending: two requests 3 s apart load
        // once, 10 s after the second.
        reload?.cancel()
        reload = App.mainLoop.postTaskDelayed(NullaryTask(::load), 10_000L)
    }

    companion object {
        const val KEY = "linkmove_switch_info"
        private val SYNC_INFO = object : JsonCodec<SyncSwitchInfo> {
            // A missing master id or flag falls back to optLong's 0 and optBoolean's false; screen
            // ids may parse as any Number and are widened to Long.
            override fun fromJson(json: JSONObject) = SyncSwitchInfo(json.optLong("syncMasterScreenId"),
                JsonUtils.parseValues<Number>(json.optJSONArray("syncScreenIds")).map { it.toLong() },
                json.optBoolean("syncWithLongerList"))

            override fun toJson(info: SyncSwitchInfo): JSONObject = JSONObject()
                .put("syncMasterScreenId", info.syncMasterScreenId)
                .put("syncScreenIds", JsonUtils.toJsonArray(info.syncScreenIds))
                .put("syncWithLongerList", info.syncWithLongerList)
        }
        /**
         * Built when the companion is first used, so SettingsStore.getInstance() must work by
         * then.
         */
        val TYPE = SettingsStore.getInstance().typeOf(object : JsonCodec<SwitchInfo> {
            override fun fromJson(json: JSONObject) =
                SwitchInfo(JsonUtils.parseList(json.optJSONArray("syncInfos"), SYNC_INFO))

            override fun toJson(info: SwitchInfo): JSONObject =
                JSONObject().put("syncInfos", JsonUtils.toJsonArray(info.syncInfos, SYNC_INFO))
        })
    }
}
