/*
 * Sits on ChannelManager group callbacks and routes per-screen events to the SyncSwitcher
 * registered for that screen. Group callbacks keep a snapshot of client info per screen id. Online
 * changes, status messages (type 32), switch messages (35) and ready counts (36) are forwarded to
 * that screen's handler. In the other direction, session and switch messages go out only to
 * clients that are online. Handlers register and unregister by screen id, and a group stop drops
 * every registration.
 */
package com.dorsazo.sync

import android.util.LongSparseArray
import com.dorsazo.player.channel.ChannelManager
import com.dorsazo.player.channel.ChannelManager.ClientInfo2
import com.dorsazo.switcher.message.ReadyCountMessage
import com.dorsazo.switcher.message.SessionMessage
import com.dorsazo.switcher.message.StatusMessage
import com.dorsazo.switcher.message.SwitchMessage

class SyncEventDispatcher : ChannelManager.GroupListener() {
    /**
     * Latest ClientInfo2 per screen id; it is refilled only by onServerReady and emptied on group
     * start and stop.
     */
    private val clientInfos = LongSparseArray<ClientInfo2>()
    private val screenHandlers = LongSparseArray<SyncSwitcher>()

    /**
     * At most one handler per screen, and a second registration throws. If the client is already
     * known, the handler gets its current online state at once rather than waiting for the next
     * callback.
     */
    fun register(screenId: Long, handler: SyncSwitcher) {
        val exists = screenHandlers[screenId]
        if (exists != null) {
            throw IllegalStateException("Screen[$screenId] already handled by ${exists.info}")
        }
        screenHandlers.put(screenId, handler)
        val clientInfo = clientInfos[screenId]
        if (clientInfo != null) handler.onOnlineStateChanged(screenId, clientInfo.state == 4)
    }

    /**
     * Does nothing if the screen has no handler. Only the same handler instance, compared by
     * identity, may remove itself; any other caller throws.
     */
    fun unregister(screenId: Long, handler: SyncSwitcher) {
        val exists = screenHandlers[screenId]
        if (exists == null) {
            return
        }
        if (exists !== handler) {
            throw IllegalStateException("Screen[$screenId] not handle by ${handler.info} but by ${exists.info}")
        }
        screenHandlers.remove(screenId)
    }

    override fun onGroupStarted() {
        clientInfos.clear()
    }

    /**
     * Rebuilds the snapshot from scratch; a null or empty list leaves it empty and notifies
     * nobody. Each listed client with a handler is told whether it is online.
     */
    override fun onServerReady(list: List<ClientInfo2>?) {
        clientInfos.clear()
        if (list.isNullOrEmpty()) {
            return
        }
        for (info in list) {
            clientInfos.put(info.screenId, info)
            val handler = screenHandlers[info.screenId] ?: continue
            // A client counts as online only when its state equals 4.
            handler.onOnlineStateChanged(info.screenId, info.state == 4)
        }
    }

    override fun onClientChanged(clientInfo: ClientInfo2, message: String?) {
        val handler = screenHandlers[clientInfo.screenId]
        if (handler == null) {
            return
        }
        handler.onOnlineStateChanged(clientInfo.screenId, clientInfo.state == 4)
    }

    /**
     * Both maps are emptied, so switchers must register again after the next group start.
     */
    override fun onGroupStopping() {
        clientInfos.clear()
        screenHandlers.clear()
    }

    override fun onServerDown() {
    }

    /**
     * Types 32, 35 and 36 are reported as consumed even when no handler exists for the screen;
     * every other type returns false. The casts throw if the payload does not match the class
     * registered for that type.
     */
    override fun onClientMsg(client: ClientInfo2, type: Int, msg: Any): Boolean {
        when (type) {
            32 -> {
                msg as StatusMessage
                val handler = screenHandlers[client.screenId] ?: return true
                handler.onOkPlayChanged(client.screenId, msg.token, msg.ok)
                return true
            }
            35 -> {
                msg as SwitchMessage
                val handler = screenHandlers[client.screenId] ?: return true
                handler.onClientPlayStateChanged(client.screenId, msg.token, msg.scheduler, msg.ok, msg.action, msg.urgency, msg.uri)
                return true
            }
            36 -> {
                msg as ReadyCountMessage
                val handler = screenHandlers[client.screenId] ?: return true
                handler.onReadyCountChanged(client.screenId, msg.token, msg.count)
                return true
            }
        }
        return false
    }

    /**
     * Dropped silently unless the group is ready, the screen is in the snapshot and its state is
     * 4.
     */
    fun sendSyncStart(token: String, screenId: Long, ok: Boolean, force: Boolean) {
        if (!isGroupReady) return
        val client = clientInfos[screenId] ?: return
        if (client.state != 4) return
        sendToManager(client, 31, SessionMessage(token, ok, force))
    }

    fun sendSyncInfo(token: String, screenId: Long, ok: Boolean, scheduler: String, index: Int, count: Int, delayMs: Long = 0) {
        if (!isGroupReady) return
        val client = clientInfos[screenId] ?: return
        if (client.state != 4) return
        // Target time is server time plus the delay; for example a server time of 10000 with
        // delayMs 500 gives 10500.
        val time = ChannelManager.getInstance().timeSyncState.serverTime() + delayMs
        sendToManager(client, 35, SwitchMessage(token, ok, scheduler, index, count, time))
    }
}
