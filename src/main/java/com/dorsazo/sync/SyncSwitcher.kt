/*
 * Coordinates playlist switching across a group of screens, where one master's reported play
 * states drive the others. The dispatcher feeds per-screen events (online, okPlay, play state,
 * ready count) into ClientState records keyed by screen id. The okPlay, play-state and ready-count
 * handlers drop messages whose token differs from the client's current one. Master state changes
 * are relayed to slaves through sendSyncInfo. When the master's next state reaches 8, the switch
 * waits until every active client's next state is 8 or 9, or until a 10 s timeout, and then tells
 * all clients to advance. start must run before events arrive, because it sets mMasterState.
 */
package com.dorsazo.sync

import android.os.SystemClock
import android.util.Log
import android.util.LongSparseArray
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.task.ScheduledTask
import com.dorsazo.player.linkmove.LinkmovePlayList
import com.dorsazo.switcher.message.SwitchMessage
import java.util.LinkedList
import java.util.Locale
import java.util.Random

class SyncSwitcher(info: LinkmovePlayList.SyncSwitchInfo, private val server: SyncEventDispatcher) {

    private val random = Random()
    /**
     * LongSparseArray keeps its keys sorted, so every loop over clients, and each switch-history
     * record, follows ascending screen id.
     */
    private val clients = LongSparseArray<ClientState>()
    var info = info
        private set
    /**
     * This is assigned only in start. A master change goes through stop and start, so this stays
     * the entry for masterId.
     */
    private lateinit var mMasterState: ClientState
    private var running = false

    /**
     * These hold the master's latest scheduler name and index for the current and next slots, with
     * "" and -1 meaning nothing is tracked. They are used to catch up slaves that regain okPlay,
     * and to announce the switch target.
     */
    private var currentScheduler: String
    private var nextScheduler: String
    private var currentIndex: Int = -1
    private var nextIndex: Int = -1

    private var masterId: Long

    init {
        this.masterId = info.syncMasterScreenId
        this.currentScheduler = ""
        this.nextScheduler = ""
    }

    /**
     * A fresh token is made per client on each start or join. Replies carrying an older token
     * therefore fail the token checks after a restart.
     */
    private fun nextToken() = "${info.syncMasterScreenId}_${random.nextInt()}"

    /* 计算主设备 */
    private fun findMasterId(): Long {
        if (!info.syncWithLongerList) return info.syncMasterScreenId
        var maxC: ClientState? = null
        /* 根据readyCount选一个master出来 */
        for (id in info.syncScreenIds) {
            val client = clients.get(id) ?: continue
            // Only a strictly larger readyCount replaces the candidate, so ties keep the earlier
            // id in syncScreenIds. For example, counts [2, 5, 5] elect the second screen, and
            // all-zero counts fall back to syncMasterScreenId.
            if (client.readyCount > 0 && (maxC == null || !(maxC.readyCount >= client.readyCount))) {
                maxC = client
            }
        }
        return if (maxC != null) maxC.id else info.syncMasterScreenId
    }

    /* 如果主设备改变了，需要更新状态 */
    private fun onMasterChanged() {
        if (!info.syncWithLongerList) return
        val newMasterId = findMasterId()
        if (newMasterId == masterId) return
        if (Logger.isLoggable("Switcher", Log.DEBUG)) Logger.d("Switcher", null, "maybeMasterChanged: $masterId -> $newMasterId")
        masterId = newMasterId
        // 清理并恢复服务
        stop()
        start()
    }

    /* 开始或重启服务 */
    fun start() {
        if (running) return
        running = true
        if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, null, "Switcher[$masterId]~ start...")
        // 预备主设备是谁
        masterId = findMasterId()

        // 初始状态
        for (id in info.syncScreenIds) {
            val oldS = clients.get(id)
            // Every start replaces each state, so online, okPlay and the play states fall back to
            // their defaults until the clients report again.
            val client = ClientState(id, nextToken())
            if (oldS != null) {
                // readyCount is carried over so that master election stays stable across the
                // restart that onMasterChanged performs.
                client.readyCount = oldS.readyCount
            }
            clients.put(id, client)
            server.register(id, this)
        }
        // The !! throws when masterId has no entry, so the elected or configured master id must be
        // one of syncScreenIds.
        mMasterState = clients.get(masterId)!!
    }

    /* 暂停服务 */
    fun stop() {
        if (!running) return
        running = false
        if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, null, "Switcher[$masterId]~ stop...")
        // A pending forced switch is dropped with the clients it would switch.
        switchTimer?.cancel()
        switchTimer = null
        // Each client is told to stop under its current token before a later start replaces that
        // token.
        for (i in 0 until clients.size()) {
            val client = clients.valueAt(i)
            // 清理数据，停止服务
            server.unregister(client.id, this)
            server.sendSyncStart(client.token, client.id, false, false)
        }
    }

    private fun getMarkName(marks: LongSparseArray<LinkmovePlayList.ScreenLayoutEntry>, id: Long): String {
        return marks.get(id)?.screenName ?: ""
    }

    private fun getMarkLabel(marks: LongSparseArray<LinkmovePlayList.ScreenLayoutEntry>, id: Long): String {
        return "${getMarkName(marks, id)}($id)"
    }

    // 运行状态dump
    fun dump(to: StringBuilder, marks: LongSparseArray<LinkmovePlayList.ScreenLayoutEntry>) {
        to.append("")
        to.append(" master:${getMarkLabel(marks, masterId)}${if(info.syncWithLongerList) "[syncLong]" else ""}, slaves: ")
        for (id in info.syncScreenIds) {
            to.append(getMarkLabel(marks, id)).append(", ")
        }
        to.append("\nCurrent states:\n")
        for (i in 0 until clients.size()) {
            val c = clients.valueAt(i)
            to.append(" client[")
                .append(getMarkName(marks, c.id))
                .append("]: online: ")
                .append(c.online)
                .append(", okPlay: ")
                .append(c.okPlay)
                .append(", readyCount: ")
                .append(c.readyCount)
                .append("\n   currentState: ")
                .append(SwitchMessage.format(c.currentState))
                .append("(")
                .append(c.currentScheduler)
                .append(")\n   nextState: ")
                .append(SwitchMessage.format(c.nextState))
                .append('(')
                .append(c.nextScheduler)
                .append(")\n")
        }
        // 切换开始的状态
        if (SYNC_INFO_SWITCH_CAPACITY > 0) {
            to.appendLine("Switch history:")
            val now = SystemClock.uptimeMillis()
            for (switch in switchHistory.toList()) {
                val ts = formatElapsed(switch.time, now)
                to.appendLine(" $ts:")
                if (info.syncScreenIds.size == switch.switchInfo.size) {
                    for (i in 0 until info.syncScreenIds.size) {
                        to.append("  ").append(getMarkName(marks, info.syncScreenIds[i]))
                        to.append(":").append(switch.switchInfo[i]).appendLine()
                    }
                }
            }
        }
    }

    fun updateStopClients(info: LinkmovePlayList.SyncSwitchInfo) {
        // All three update methods return early when info equals this.info. updateInfo must
        // therefore run after updateStopClients and updateStartClients, or those two do nothing.
        if (this.info == info) return
        // 关闭是用老info
        val removeIndexes = ArrayList<Int>()
        for (i in 0 until clients.size()) {
            val id = clients.keyAt(i)
            // Ids still present in the new info keep their state and token; only dropped ids are
            // stopped and unregistered.
            if (info.syncScreenIds.contains(id)) continue
            if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, null, "Switcher[$masterId]~ updateStopClients stop $id")
            // 清理数据，停止服务
            clients.get(id)?.let {
                server.sendSyncStart(it.token, id, false, false)
            }
            server.unregister(id, this)
            removeIndexes.add(i)
        }
        for (i in removeIndexes) {
            clients.removeAt(i)
        }
    }

    fun updateStartClients(info: LinkmovePlayList.SyncSwitchInfo) {
        if (this.info == info) return
        for (id in info.syncScreenIds) {
            // Only ids without an entry are added; existing clients keep their token and states.
            if (clients.indexOfKey(id) < 0) {
                // 原来是没有的（新加入设备）
                if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, null, "Switcher[$masterId]~ updateStartClients start $id")
                val client = ClientState(id, nextToken())
                clients.put(id, client)
                server.register(id, this)
                // The last flag, which onOnlineStateChanged sets to whether the screen is master,
                // is always false here.
                server.sendSyncStart(client.token, id, true, false)
            }
        }
    }

    fun updateInfo(info: LinkmovePlayList.SyncSwitchInfo) {
        if (this.info == info) return
        this.info = info
    }

    fun onOnlineStateChanged(id: Long, online: Boolean) {
        if (!running) return
        val c = clients.get(id) ?: return
        // Repeated reports of the same online value are ignored.
        if (c.online == online) return
        if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, null, "Switcher[$masterId]~ onlineStateChanged[$id]: ${c.online} -> ${online}")
        c.online = online
        if (online) {
            // 重回在线状态，通知各端同步状态
            server.sendSyncStart(c.token, id, true, id == masterId)
        } else {
            // 每一次下线都要启动一次切换判断
            c.currentState = 1
            c.nextState = 1
            c.okPlay = false
            c.readyCount = 0
            switchWhenAllReady()
            onMasterChanged()
        }
    }

    fun onOkPlayChanged(id: Long, token: String, okPlay: Boolean) {
        val c = clients.get(id) ?: return
        if (!running) return
        // Messages from a token issued before the last start are dropped.
        if (token != c.token) return
        if (c.okPlay == okPlay) return
        if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, null, "Switcher[$masterId]~ okPlayChanged[$id]: ${c.okPlay} -> ${okPlay}")
        c.okPlay = okPlay
        if (!okPlay) {
            c.currentState = 1
            c.nextState = 1
            if (id != masterId) {
                // do nothing
            } else {
                // When the master loses okPlay, tracking is cleared and every client gets state 9
                // with an empty scheduler and index -1 for both the current and next slots.
                currentIndex = -1
                nextIndex = -1
                currentScheduler = ""
                nextScheduler = ""
                for (i in 0 until clients.size()) {
                    val stopClient = clients.valueAt(i)
                    server.sendSyncInfo(stopClient.token, stopClient.id, true, "", -1, 9)
                    server.sendSyncInfo(stopClient.token, stopClient.id, false, "", -1, 9)
                }
            }
        } else if (id != masterId) {
            // A slave regaining okPlay is resent the master's tracked current and next states, but
            // only where a scheduler is tracked and the slave's state differs.
            if (currentScheduler.isNotEmpty() && currentIndex != -1 && mMasterState.currentState != c.currentState) {
                server.sendSyncInfo(token, id, true, currentScheduler, currentIndex, mMasterState.currentState)
            }
            if (nextScheduler.isNotEmpty() && nextIndex != -1 && mMasterState.nextState != c.nextState) {
                server.sendSyncInfo(token, id, false, nextScheduler, nextIndex, mMasterState.nextState)
            }
        }
        // okPlay changes the set of clients that a pending switch waits on, so readiness is
        // checked again.
        switchWhenAllReady()
    }

    /**
     * Only online, okPlay slaves whose matching slot differs get the message. Their stored state
     * changes only when they report back.
     */
    private fun notifyMasterStates(state: Int, currentState: Boolean, scheduler: String, index: Int) {
        for (i in 0 until clients.size()) {
            val c = clients.valueAt(i)
            if (c.online && c.okPlay) {
                if (c.id == masterId) {
                    // master not need
                    continue
                }
                val slaveState = if(currentState) c.currentState else c.nextState
                if (slaveState != state) {
                    // notify state
                    server.sendSyncInfo(c.token, c.id, currentState, scheduler, index, state)
                }
            }
        }
    }

    private fun setClientStates(state: Int, currentState: Boolean) {
        for (i in 0 until clients.size()) {
            val c = clients.valueAt(i)
            if (c.online && c.okPlay) {
                if (currentState) c.currentState = state else c.nextState = state
            }
        }
    }

    /**
     * Stores the reported state per client. Master reports update the tracked scheduler and are
     * relayed to the slaves, while slave reports can complete a switch or ask for the master's
     * tasks.
     */
    fun onClientPlayStateChanged(id: Long, token: String, scheduler: String, currentState: Boolean, state: Int, index: Int, uri: String) {
        val c = clients.get(id) ?: return
        if (!running) return
        if (token != c.token) return
        val stateName = if(currentState) "current" else "next"
        if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, null, "Switcher[$masterId]~ clientPlayStateChanged[$id], $stateName-${scheduler}[${index}]: ${SwitchMessage.format(state)}")
        // A master report of state 10 is dropped before anything is stored.
        if (id == masterId && state == 10) {
            return
        }
        if (currentState) {
            c.currentState = state
            // The "scheduler/index/uri" form stored here is parsed again at the state-10 handling
            // below.
            c.currentScheduler = "$scheduler/$index/$uri"
        } else {
            c.nextState = state
            c.nextScheduler = "$scheduler/$index/$uri"
        }

        if (id == masterId) {
            // master状态改变一定要通知其他设备！！！
            if (currentState) {
                currentIndex = index
                currentScheduler = scheduler
            } else {
                nextIndex = index
                nextScheduler = scheduler
            }
            when(state) {
                2, 3, 7 -> {
                    notifyMasterStates(state, currentState, scheduler, index)
                }
                8 -> {
                    // 超时后强制切换
                    switchStartTime = SystemClock.elapsedRealtime()
                    switchTimer = App.mainLoop.postTaskDelayed(KotlinClosure0(::switchWhenAllReady), SWITCH_TIMEOUT)
                    notifyMasterStates(8, currentState, scheduler, index)
                    // 尝试切换
                    switchWhenAllReady()
                }
            }
        } else {
            when(state) {
                // A slave reaching 8 or 9 may be the last one a pending switch is waiting for.
                8, 9 -> switchWhenAllReady()
                10 -> {
                    // 向该设备通告master当前的任务
                    val master = this.mMasterState
                    // With a limit of 3, the uri may contain slashes. For example, "s1/2/a/b.mp4"
                    // gives ["s1", "2", "a/b.mp4"]. A non-numeric index becomes 0.
                    val currentDetail = master.currentScheduler.split('/', limit = 3)
                    if (currentDetail.size == 3) {
                        server.sendSyncInfo(token, id, true, currentDetail[0], currentDetail[1].toIntOrNull() ?: 0, master.currentState)
                    }
                    val nextDetail = master.nextScheduler.split('/', limit = 3)
                    if (nextDetail.size == 3) {
                        server.sendSyncInfo(token, id, false, nextDetail[0], nextDetail[1].toIntOrNull() ?: 0, master.nextState)
                    }
                }
            }
        }
    }

    fun onReadyCountChanged(id: Long, token: String, count: Int) {
        val c = clients.get(id) ?: return
        if (!running) return
        if (token != c.token) return
        if (!info.syncWithLongerList) return
        // Negative counts are clamped to 0 before re-election.
        c.readyCount = if(count < 0) 0 else count
        onMasterChanged()
    }

    /**
     * This is reset to 0 after each switch. With a start time of 0, the timeout check sees
     * elapsedRealtime as elapsed, which exceeds 10 s once the device has been up that long.
     */
    private var switchStartTime = 0L
    private var switchTimer: ScheduledTask? = null
    private val switchHistory = LinkedList<SwitchRecord>()

    /**
     * Completes a switch once the master's next state is 8 and the other clients are ready or the
     * timeout has passed. It then records history, marks next states as 4, notifies every client
     * and promotes next to current.
     */
    private fun switchWhenAllReady() {
        // After a switch, the master's nextState is 4 (when it is online and okPlay), so repeated
        // calls return here until the master reports 8 again.
        if (mMasterState.nextState != 8) return
        // 准备就绪，是否检查超时
        val now = SystemClock.elapsedRealtime()
        if (Logger.isLoggable("ddd", Log.ERROR)) Logger.e("ddd", null, "switchWhenReady, time: ${now-switchStartTime}")
        var ready = true
        if (now - switchStartTime < SWITCH_TIMEOUT) {
            // 没有超时就做检查咯
            for (i in 0 until clients.size()) {
                val c = clients.valueAt(i)
                // Offline and non-okPlay clients never block a switch.
                if (!c.online || !c.okPlay) continue
                if (c.nextState == 8 || c.nextState == 9) continue

                if (Logger.isLoggable("ddd", Log.ERROR)) Logger.e("ddd", null, "error:${c.id} ${c.nextState}")
                ready = false
            }
        }
        if (!ready) return
        // 通告开始播放
        switchTimer?.cancel()
        switchTimer = null
        switchStartTime = 0L
        if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, null, "Switcher[$masterId]~ switch now: $nextScheduler-$nextIndex")

        // 记录switch点
        if (SYNC_INFO_SWITCH_CAPACITY > 0) {
            // One entry is recorded per client in id order. It holds the client's next scheduler
            // string, or the reason it was not at state 8.
            val switchInfo = ArrayList<String>(clients.size())
            for (i in 0 until clients.size()) {
                val c = clients.valueAt(i)
                when {
                    !c.online -> switchInfo.add("not-online")
                    !c.okPlay -> switchInfo.add("not-okPlay")
                    c.nextState != 8 -> switchInfo.add(SwitchMessage.format(c.nextState))
                    else -> switchInfo.add(c.nextScheduler)
                }
            }
            switchHistory.add(SwitchRecord(SystemClock.uptimeMillis(), switchInfo))
            // Only the latest SYNC_INFO_SWITCH_CAPACITY (5) records are kept; the oldest is
            // dropped first.
            if (switchHistory.size > SYNC_INFO_SWITCH_CAPACITY) {
                switchHistory.removeFirst()
            }
        }
        // 要重置之前的状态
        setClientStates(4, false)
        // 通告可以播放了
        for (i in 0 until clients.size()) {
            val c = clients.valueAt(i)
            // Every client, including offline and non-okPlay ones, gets next state 4 for the
            // chosen scheduler and index, with an extra argument of 100L.
            server.sendSyncInfo(c.token, c.id, false, nextScheduler, nextIndex, 4, 100L)
        }

        // 把next的状态推到current去
        currentScheduler = nextScheduler
        nextScheduler = ""
        currentIndex = nextIndex
        nextIndex = -1
    }

    /**
     * One per screen. States start at 1 and online and okPlay start false, so a new client counts
     * as inactive until it reports.
     */
    private class ClientState(val id: Long, val token: String) {
        var online: Boolean = false
        var okPlay: Boolean = false
        var readyCount: Int = 0
        var currentState = 1
        var nextState = 1
        var currentScheduler: String = ""
        var nextScheduler: String = ""
    }

    private data class SwitchRecord(
        val time: Long,
        val switchInfo: List<String>
    )

    companion object {
        private const val TAG = "switcher"
        private const val SWITCH_TIMEOUT = 10 * 1000L
        /**
         * A value of 0 or less turns off both the recording and the dumping of switch history.
         */
        private const val SYNC_INFO_SWITCH_CAPACITY = 5

        private fun formatElapsed(ts: Long, base: Long): String {
            // Past records give a negative dt, so the "later" suffix appears only for future
            // timestamps. The fields split absDt into hours, minutes, seconds and ms: for example,
            // 3,723,004 gives 1, 2, 3 and 4.
            val dt = ts - base
            val suffix = if(dt > 0) "later" else ""
            val absDt = Math.abs(dt)
            return if (absDt < 60 * 60 * 24 * 1000) {
                String.format(Locale.CHINA, "", absDt / 3600000, (absDt % 3600_000) / 60000, (absDt % 60_000) / 1000, absDt % 1000, suffix)
            } else {
                "$absDt$suffix"
            }
        }
    }
}
