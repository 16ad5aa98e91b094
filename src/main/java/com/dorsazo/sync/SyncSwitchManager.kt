/*
 * Process-wide singleton module that runs multi-screen sync switching. It registers serializers
 * for message types 31 to 36 on ChannelManager and hooks a SyncSwitchClient and a
 * SyncEventDispatcher into its listeners. On load and on each change, the SyncDataHelper delivers
 * switch info. That info is reconciled into one SyncSwitcher per sync master screen. Players and
 * playlist schedulers are passed through to the shared SyncSwitchClient.
 */
package com.dorsazo.sync

import android.util.Log
import ashy.earl.retry.Logger
import ashy.earl.player.ItemPlayer
import ashy.earl.player.PlaylistController
import ashy.earl.player.SyncScheduler
import com.dorsazo.server.network.MockMsgHandler as ClientRegistry
import ashy.earl.app.Module as BaseManager
import com.dorsazo.player.channel.ChannelManager
import com.dorsazo.player.linkmove.LinkmovePlayList
import com.dorsazo.sync.message.Messages.MessageListener
import com.dorsazo.switcher.message.MsgCacheChange
import com.dorsazo.switcher.message.ReadyCountMessage
import com.dorsazo.switcher.message.SessionMessage
import com.dorsazo.switcher.message.StatusMessage
import com.dorsazo.switcher.message.SwitchInfo
import com.dorsazo.switcher.message.SwitchMessage
import com.dorsazo.switcher.message.SyncDataHelper
import com.dorsazo.switcher.message.SyncScreenMsg

/*
* 多屏同步
* */
class SyncSwitchManager private constructor() : BaseManager() {
    companion object {
        /**
         * The default Kotlin lazy is synchronized, so every caller shares one instance.
         */
        private val SELF: SyncSwitchManager by lazy { SyncSwitchManager() }
        fun getInstance() = SELF
    }

    private val channelManager = ChannelManager.getInstance()
    val syncTimer = SyncScheduler()
    private val syncSession = SyncSwitchClient(syncTimer)
    private val screenHandler = SyncEventDispatcher()
    private val switches = ArrayList<SyncSwitcher>()

    /**
     * Each registered type number is tied to one message class, which decides how its payloads are
     * decoded. SyncEventDispatcher relies on this when it casts payloads of types 32, 35 and 36.
     */
    init {
        channelManager.registerHandler(
            31,
            MessageListener(SessionMessage.serializer()))
        channelManager.registerHandler(
            32,
            MessageListener(StatusMessage.serializer()))
        channelManager.registerHandler(
            33,
            MessageListener(SyncScreenMsg.serializer()))
        channelManager.registerHandler(
            34,
            MessageListener(MsgCacheChange.serializer()))
        channelManager.registerHandler(
            35,
            MessageListener(SwitchMessage.serializer()))
        channelManager.registerHandler(
            36,
            MessageListener(ReadyCountMessage.serializer()))
        ClientRegistry.getInstance().register(SwitchDebugCommand())

    }

    /**
     * A null layout list gives an empty screen map, and each switcher still dumps itself against
     * that map.
     */
    fun dumpSwitches(to: StringBuilder, list: List<LinkmovePlayList.ScreenLayoutEntry>?) {
        if (switches.isEmpty()) {
            to.append("\nNo sync switch found!\n")
            return
        }
        val screenMap = android.util.LongSparseArray<LinkmovePlayList.ScreenLayoutEntry>().apply {
            list?.forEach {
                put(it.screen.screenId, it)
            }
        }
        switches.forEach {
            it.dump(to, screenMap)
        }
    }

    override fun declareDependencies() {
        dependsOn(channelManager)
    }

    /**
     * The state and group listeners are attached before the helper starts loading switch info.
     */
    override fun onInit() {
        Logger.d("switcher", "%s~ init...", "SyncSwitcher")
        channelManager.addStateListener(syncSession)
        channelManager.addGroupListener(screenHandler)
        mDataHelper = object : SyncDataHelper() {
            override fun onSwitchInfoChanged(switchInfo: SwitchInfo?) {
                // Null info is treated as an empty SwitchInfo, so running switchers get stopped. A
                // reload is requested as long as isLoaded is false.
                dispatchSwitchInfo(switchInfo ?: SwitchInfo(emptyList()))
                if (!isLoaded) {
                    requestReload()
                }
            }
        }
        mDataHelper.load()
    }

    /**
     * Reconciles the running switchers with new info, keyed by master screen id. For example, with
     * switchers for masters 1 and 2 and new info for masters 2 (changed) and 3, switcher 1 is
     * stopped, 2 is updated and 3 is created and started.
     */
    private fun dispatchSwitchInfo(switchInfo: SwitchInfo) {
        val message = "SyncSwitcher~ switchInfoChanged: $switchInfo"
        if (Logger.isLoggable("switcher", Log.DEBUG)) {
            Logger.d("switcher", null, message)
        }
        // Null or empty info changes nothing only when no switchers are running.
        if (switchInfo.isEmpty && switches.isEmpty())      return

        val syncInfos = switchInfo.syncInfos
        // Existing switchers by master id; whatever is still here after the loop is no longer
        // configured.
        val remains = android.util.LongSparseArray<SyncSwitcher>()
        val updates = HashMap<SyncSwitcher, LinkmovePlayList.SyncSwitchInfo>()

        for (switcher in switches) {
            remains.put(switcher.info.syncMasterScreenId, switcher)
        }
        // The list is rebuilt in the order of syncInfos.
        switches.clear()
        val newSwitchers = mutableListOf<SyncSwitcher>()
        for (info in syncInfos) {
            // An entry whose screen list lacks its own master is skipped. A switcher already
            // running for that master then stays in remains and is stopped.
            if (!info.syncScreenIds.contains(info.syncMasterScreenId)) {
                val wrongInfo = "SyncSwitcher~ Wrong sync info: $info"
                if (Logger.isLoggable("switcher", Log.ERROR)) {
                    Logger.e("switcher", null, wrongInfo)
                }
                continue
            }
            val master = info.syncMasterScreenId
            var exists = remains.get(master)
            if (exists == null) {
                exists = SyncSwitcher(info, screenHandler)
                switches.add(exists)
                newSwitchers.add(exists)
            } else {
                remains.remove(master)
                switches.add(exists)
                // Only entries that differ by equals are queued for an update.
                if (exists.info != info) {
                    updates[exists] = info
                }
            }
        }
        for (index in 0 until remains.size()) {
            remains.valueAt(index).stop()
        }
        // Each phase runs over all changed switchers before the next phase starts: stop clients,
        // then start clients, then swap info.
        for ((switcher, newInfo) in updates) {
            switcher.updateStopClients(newInfo)
        }
        for ((switcher, newInfo) in updates) {
            switcher.updateStartClients(newInfo)
        }
        for ((switcher, newInfo) in updates) {
            switcher.updateInfo(newInfo)
        }
        // New switchers start last, after removals and updates.
        for (switcher in newSwitchers) {
            switcher.start()
        }
    }

    fun addPlayer(player: ItemPlayer) {
        syncSession.setPlayer(player)
    }

    fun removePlayer(player: ItemPlayer) {
        syncSession.removePlayer(player)
    }

    fun addSchedulers(vararg scheduler: PlaylistController<*>) {
        syncSession.setSchedulers(scheduler.asList())
    }

    /**
     * Set in onInit; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mDataHelper: SyncDataHelper
}
