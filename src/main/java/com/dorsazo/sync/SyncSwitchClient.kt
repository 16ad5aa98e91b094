/*
 * Runs one device's side of a synchronized switching session whose messages pass through the
 * channel manager. A session message sets the token and whether this device is master. A master
 * reports the state of its own list schedulers' items. A slave turns server commands into
 * preferred, fallback and active play requests and plays them by binding a named list scheduler
 * into the shared SyncScheduler. The SwitchBlocker, attached to the player's TransitionController,
 * holds a switch until the server sends a switch time or a 40 second timeout fires. Call
 * setSchedulers and setPlayer before the session starts, because the blocker needs a player and is
 * built from the current scheduler list.
 */
package com.dorsazo.sync

import ashy.earl.cache.core.CacheStore
import ashy.earl.cache.data.CacheItem as CacheData
import ashy.earl.app.App
import ashy.earl.retry.Logger
import ashy.earl.task.NullaryTask as KotlinClosure0
import ashy.earl.task.ScheduledTask
import ashy.earl.player.ItemPlayer
import ashy.earl.player.PlaylistController as ListScheduler
import ashy.earl.player.PlayScheduler
import ashy.earl.player.ScheduleInfo
import ashy.earl.player.SyncScheduler
import ashy.earl.player.TransitionController
import ashy.earl.player.TransitionTiming as TransitionType
import com.dorsazo.switcher.message.ReadyCountMessage
import com.dorsazo.switcher.message.SessionMessage
import com.dorsazo.switcher.message.StatusMessage
import com.dorsazo.switcher.message.SwitchMessage
import com.dorsazo.player.channel.ChannelManager
import com.dorsazo.player.channel.sync.TimeSyncState

/**
 * Listens to the channel manager, the item player, each list scheduler and the given
 * SyncScheduler, which registers this object in init; on a slave that SyncScheduler is the one
 * lists are bound into and played on.
 */
class SyncSwitchClient(private val scheduler: SyncScheduler) :
        ChannelManager.StateListener(),
        ItemPlayer.PlayListener,
        ListScheduler.Listener {
    private var player: ItemPlayer? = null
    private val schedulers = ArrayList<ListScheduler<*>>()
    /**
     * Converts server timestamps in switch commands to local time through toLocalTime.
     */
    private val clock = ChannelManager.getInstance().run { timeSyncState }
    private var running = false
    private var master = false
    /**
     * Session token; switch commands carrying a different token are dropped, and event 3 is
     * ignored while it is empty.
     */
    private var token = ""
    private var currentName = ""
    /**
     * Last readiness sent, keyed by token and flag, so sendStatus only sends on change; cleared on
     * stop so the next session sends again.
     */
    private var masterStateKey = ""
    private var slaveStateKey = ""
    /**
     * The requests are compared by identity: active === fallback means the fallback object itself
     * is playing, so a request is replaced only when its value differs, to keep that identity.
     */
    private var preferred = PlayRequest.EMPTY
    private var fallback = PlayRequest.EMPTY
    private var active = PlayRequest.EMPTY
    /**
     * Master-only timer that resends the preparing item's state every 20 seconds.
     */
    private var heartbeat: ScheduledTask? = null
    /**
     * Slave-only one-hour timer, armed on event 4, that stops play through fallbackPlay; each
     * accepted switch command cancels it.
     */
    private var fallbackTask: ScheduledTask? = null
    private var readyCount = 0
    /**
     * Exists only while a player with a TransitionController switcher is set.
     */
    private var blocker: SwitchBlocker? = null
    init {
        scheduler.addListener(this)
    }
    /**
     * Moves listener registration from the old lists to the new ones.
     */
    fun setSchedulers(schedulers: List<ListScheduler<*>>) {
        this.schedulers.forEach {
            it.removeListener(this)
        }
        this.schedulers.clear()
        this.schedulers.addAll(schedulers)
        schedulers.forEach {
            it.addListener(this)
        }
        if (running) {
            // Disabling first is needed because setBlocker(true) returns early while a blocker
            // exists, and the blocker holds a copy of the scheduler list taken when it was built.
            setBlocker(false)
            setBlocker(true)
        }
    }

    /**
     * Re-registers on the new player, reports readiness, and in a running session resends slot
     * states and rebuilds the blocker for the new switcher.
     */
    fun setPlayer(player: ItemPlayer) {
        if (this.player === player) {
            return
        }
        this.player?.removeListener(this)
        this.player = player
        player.addListener(this)
        sendStatus()
        if (running) {
            sendInitialStatus()
            setBlocker(false)
            setBlocker(true)
        }
    }

    /**
     * The blocker is removed before player is cleared, because setBlocker does nothing without a
     * player.
     */
    fun removePlayer(player: ItemPlayer) {
        if (this.player === player) {
            setBlocker(false)
            this.player = null
            player.removeListener(this)
        }
    }

    /**
     * When the manager stops, playback and all session state are dropped; when it starts, the
     * current readiness and last ready count are sent with the current token.
     */
    override fun onStartedChanged(started: Boolean) {
        if (!started) {
            scheduler.stopPlay("offline")
            reset()
            token = ""
            currentName = ""
            master = false
            running = false
            masterStateKey = ""
            slaveStateKey = ""
            setBlocker(false)
        }else{
            sendToServer(SWITCH_READY, StatusMessage(token, scheduler.okToPlay))
            sendToServer(SWITCH_READY_COUNT, ReadyCountMessage(token, readyCount))
        }
    }
    /**
     * Returns true when a session message, a mismatched token or a master command is consumed;
     * commands a slave handles fall through to false.
     */
    override fun onServerMsg(type: Int, msg: Any): Boolean {
        when(type){
            SWITCH_SESSION -> {
                handleSession(msg as SessionMessage)
                return true
            }
            SWITCH_CMD -> {
                var switchMsg = msg as SwitchMessage
                if(switchMsg.token != this.token)
                {
                    Logger.d("switcher", "SyncSwitchClient[$token]~ onNewMsg[$type] token mismatch: ${switchMsg.token}")
                    return true
                }
                if (master){
                    if(switchMsg.action == 4){
                        // The master only forwards the switch delay, local switch time minus now,
                        // to a blocker that is waiting.
                        blocker?.onSwitchDelay(clock.toLocalTime(switchMsg.time)-TimeSyncState.now())
                    }
                    return true
                }
                // Any accepted slave command overrides the one-hour fallback timer.
                fallbackTask?.cancel()
                fallbackTask = null
                when(switchMsg.action){
                    4->{
                        // The switch time matters only while the fallback request is what is
                        // playing.
                        if(active === fallback){
                            var startDelay = clock.toLocalTime(switchMsg.time)-TimeSyncState.now()
                            Logger.e("ddd", "switch delay $startDelay")
                            blocker?.onSwitchDelay(startDelay)
                        }
                    }
                    2, 3 -> {
                        var tmp = PlayRequest(switchMsg.scheduler, switchMsg.urgency)
                        // An equal request keeps the old object, so updatePlayback sees active ===
                        // fallback and returns; only the blocker's 40 second wait is restarted.
                        if(tmp != fallback){
                            fallback = tmp
                        }else{
                            blocker?.resetTimeout()
                        }
                        updatePlayback()
                    }
                    // Skips the command when the queued next item already carries the same
                    // scheduler and index while fallback plays, or the current item does while
                    // nothing is active.
                    7 -> {
                        var nextItem = scheduler.nextInfo
                        if (nextItem != null && nextItem.extra is PlayRequest) {
                            val request = nextItem.extra as PlayRequest
                            if (request.index == switchMsg.urgency && currentName == switchMsg.scheduler && active === fallback) {
                                return true
                            }
                        }
                        var curItem = scheduler.currentInfo
                        if (curItem != null && curItem.extra is PlayRequest) {
                            val request = curItem.extra as PlayRequest
                            if (request.index == switchMsg.urgency && currentName == switchMsg.scheduler && active === PlayRequest.EMPTY) {
                                return true
                            }
                        }
                        var tmp = PlayRequest(switchMsg.scheduler, switchMsg.urgency)
                        if(tmp != preferred){
                            preferred = tmp
                        }
                        updatePlayback()
                    }
                    // Drops any preferred request so the new fallback takes over at once.
                    8 -> {
                        preferred = PlayRequest.EMPTY
                        var tmp = PlayRequest(switchMsg.scheduler, switchMsg.urgency)
                        if(tmp != fallback){
                            fallback = tmp
                        }
                        updatePlayback()
                    }
                    // Stops waiting and playback and forgets the bound list name, so the next
                    // request rebinds.
                    9 -> {
                        blocker?.cancel()
                        scheduler.stopPlay("exit-sync-switch")
                        currentName = ""
                    }
                }
            }
        }
        return false
    }

    /**
     * Reports a request that could not be played with action 9 and index -1; slaveSchedule is true
     * for a preferred request and false for a fallback.
     */
    private fun sendSwitch(name: String, slaveSchedule: Boolean) {
        sendToServer(
            SWITCH_CMD, SwitchMessage(
                token, slaveSchedule, name, -1,
                9
            )
        )
    }

    /**
     * Sends action 10 with an empty name and index -1; used when the bound lists change under the
     * slave.
     */
    private fun sendReset() {
        sendToServer(
            SWITCH_CMD, SwitchMessage(
                token, true, "", -1,
                10
            )
        )
    }

    /**
     * Preferred wins over fallback, and with neither set, playback stops. For example, with
     * preferred ("a", 3) and no list scheduler tagged "a", tryPlay fails, active becomes EMPTY and
     * sendSwitch("a", true) reports it.
     */
    private fun updatePlayback() {
        if (master) {
            return
        }
        if (preferred !== PlayRequest.EMPTY) {
            if (active === preferred) {
                return
            }
            if (tryPlay(preferred)) {
                active = preferred
            } else {
                active = PlayRequest.EMPTY
                sendSwitch(preferred.scheduler, true)
            }
        }else if (fallback !== PlayRequest.EMPTY) {
            if (active === fallback) {
                return
            }
            // Any wait on a previous switch time is dropped before switching to a fallback.
            blocker?.cancel()
            if (tryPlay(fallback)) {
                active = fallback
            } else {
                active = PlayRequest.EMPTY
                sendSwitch(fallback.scheduler, false)
            }
        } else if (active !== PlayRequest.EMPTY) {
            // no fallback scheduler, show nothing
            scheduler.stopPlay("nothing-play")
            currentName = ""
            active = PlayRequest.EMPTY
        }
    }

    /**
     * Clears requests and timers but does not stop the SyncScheduler; callers that need that stop
     * it themselves.
     */
    private fun reset() {
        currentName = ""
        active = PlayRequest.EMPTY
        preferred = PlayRequest.EMPTY
        fallback = PlayRequest.EMPTY
        heartbeat?.cancel()
        heartbeat = null
        fallbackTask?.cancel()
        fallbackTask = null
    }

    /**
     * Reached from the one-hour timer and from the blocker's timeout.
     */
    private fun fallbackPlay() {
        currentName = ""
        scheduler.stopPlay("fallback-play")
        reset()
    }

    /**
     * Fails when no list scheduler has the requested logTag or playAt leaves no next item; on
     * success the next item is tagged with the request so action 7 can recognise it.
     */
    private fun tryPlay(req: PlayRequest): Boolean {
        // The bound list is rebound only when the scheduler name changes or nothing is bound.
        // currentName is updated only when a scheduler has that name.
        if (currentName != req.scheduler || scheduler.sections.isEmpty()) {
            val target = schedulers.firstOrNull { it.logTag == req.scheduler } ?: return false
            currentName = req.scheduler
            target.items
            scheduler.bindScheduler(target)
        }
        scheduler.playAt(req.index)
        val info = scheduler.nextInfo ?: return false
        info.extra = req
        return true
    }

    /**
     * Acts only when the running flag or token changes. A master stops the SyncScheduler because
     * it plays its own lists and reports them.
     */
    private fun handleSession(msg: SessionMessage) {
        if (this.running != msg.running || this.token != msg.token) {
            this.running = msg.running
            this.token = msg.token
            if (msg.running) {
                this.master = msg.master
                sendStatus()
                if (msg.master) {
                    sendInitialStatus()
                    scheduler.stopPlay("master-play")
                }
                setBlocker(true)
                // Sends the stored count under the new token, then sendReadyCount sends again only
                // if the live count differs.
                sendToServer(SWITCH_READY_COUNT, ReadyCountMessage(token, readyCount))
                sendReadyCount()
            } else {
                this.master = false
                setBlocker(false)
                scheduler.stopPlay("exit-sync-switch")
                currentName = ""
                masterStateKey = ""
                slaveStateKey = ""
            }
        }
    }

    /**
     * The blocker covers every list scheduler plus the SyncScheduler. Disabling clears the field
     * only when the switcher is a TransitionController.
     */
    private fun setBlocker(enable: Boolean) {
        val player = this.player ?: return
        if (enable) {
            if (blocker != null) {
                return
            }
            val transitioner = player.switcher as? TransitionController ?: return
            val schedulerSet = ArrayList<PlayScheduler>(schedulers)
            schedulerSet.add(scheduler)
            blocker = SwitchBlocker(transitioner, schedulerSet)
            transitioner.addTransition(blocker!!)
            Logger.d("SyncSwitchClient", "setup blocker: $blocker")
        } else {
            val blocker = this.blocker ?: return
            val transitioner = player.switcher
            if (transitioner is TransitionController) {
                transitioner.removeTransition(blocker)
                Logger.d("SyncSwitchClient", "unsetup blocker: $blocker")
                this.blocker = null
            }
        }
    }

    /**
     * For the playing and the preparing slot, sends that item's state if it came from a list
     * scheduler, otherwise action 1 with an empty name and index -1.
     */
    private fun sendInitialStatus() {
        val player = this.player ?: return
        val playingItem = player.playingItem
        if (playingItem != null && schedulers.contains(playingItem.schedule)) {
            sendSchedulerState(playingItem, true)
        } else {
            sendToServer(SWITCH_CMD, SwitchMessage(token, true, "", -1, 1))
        }
        val preparingItem = player.preparingItem
        if (preparingItem != null && schedulers.contains(preparingItem.schedule)) {
            sendSchedulerState(preparingItem, false)
        } else {
            sendToServer(SWITCH_CMD, SwitchMessage(token, false, "", -1, 1))
        }
    }

    /**
     * A master reports ready if the SyncScheduler or any list scheduler is okToPlay. With token
     * "t" and ready true the key is "t_true", and a repeat call with the same state sends nothing.
     */
    private fun sendStatus() {
        if (!isStarted) {
            return
        }
        if (master) {
            var news = scheduler.okToPlay
            schedulers.forEach { if (it.okToPlay) news = true }
            val key = "${token}_${news}"
            if (masterStateKey == key) {
                return
            }
            masterStateKey = key
            sendToServer(SWITCH_READY, StatusMessage(token, news))
        } else {
            val key = "${token}_${scheduler.okToPlay}"
            if (slaveStateKey == key) {
                return
            }
            slaveStateKey = key
            sendToServer(SWITCH_READY, StatusMessage(token, scheduler.okToPlay))
        }
    }

    /**
     * A master names the item's own scheduler; a slave names the list scheduler stored in the
     * item's tag, which the cast expects to be a ListScheduler. A non-CacheItem payload sends an
     * empty uri.
     */
    private fun sendSchedulerState(item: ScheduleInfo, playing: Boolean) {
        // item type -> switch action
        val action = when(item.item.state){
            2 -> 2
            3 -> 3
            4 -> 7
            else -> 1
        }
        val data = item.item.data
        val uri = if (data is CacheData) data.uri else ""
        sendToServer(SWITCH_CMD, SwitchMessage(token,
            playing, if(master) item.schedule.logTag else (item.tag as ListScheduler<*>).logTag, item.priority, action,uri  = uri))
    }

    /**
     * Reports the size of the first list scheduler with a non-empty list, not a total; sizes [0,
     * 5, 7] give 5, and all empty give 0.
     */
    private fun sendReadyCount() {
        if (!running) {
            return
        }
        val count = schedulers.firstNotNullOfOrNull { if( (it.items?.size ?:0) > 0) it.items!!.size else null} ?: 0
        if (count == readyCount) {
            return
        }
        Logger.d("SyncSwitchClient", "ready count changed: $readyCount -> $count")
        readyCount = count
        sendToServer(SWITCH_READY_COUNT, ReadyCountMessage(token, count))
    }

    /**
     * Re-posts itself every 20 seconds while the preparing item belongs to a list scheduler, and
     * stops once it does not.
     */
    private fun preparedHeartbeat() {
        heartbeat = null
        val player = player ?: return
        val preparing = player.preparingItem ?: return
        if (!schedulers.contains(preparing.schedule)) {
            return
        }
        sendSchedulerState(preparing, false)
        heartbeat = App.mainLoop.postTaskDelayed(KotlinClosure0(::preparedHeartbeat), 20000L)
    }

    override fun onStateChanged(scheduler: PlayScheduler, online: Boolean) {
        sendStatus()
        // Only the SyncScheduler going offline clears the session requests.
        if (!online && scheduler === this.scheduler) {
            reset()
        }
        sendReadyCount()
    }

    override fun onItemError(
        scheduler: ListScheduler<*>,
        cacheState: CacheStore.CacheEntry,
        reason: Int
    ) {
        if (!running) {
            return
        }
        val curItem = this.scheduler.currentInfo;
        val nextItem = this.scheduler.nextInfo;
        // When nothing is current or queued and the failing list still has items, a slave asks the
        // server for a reset.
        if (reason == 2 && curItem == null && nextItem == null){
            val items = scheduler.items
            if(items != null && items.isNotEmpty() && !master){
                sendReset()
            }
        }
        sendReadyCount()
    }

    /**
     * A slave with nothing current or queued and a non-empty list only asks for a reset. Otherwise
     * it clears the bound name so the next tryPlay rebinds, stops playback if the current or next
     * item from this list is no longer in it (peekIndex returns -1), else rebinds this list, and
     * then asks for a reset.
     */
    override fun onListChanged(scheduler: ListScheduler<*>) {
        sendReadyCount()
        if (!running || master) {
            return
        }
        val curItem = this.scheduler.currentInfo;
        val nextItem = this.scheduler.nextInfo;
        if (curItem == null && nextItem == null){
            val items = scheduler.items
            if(items != null && items.isNotEmpty()){
                sendReset()
                return
            }
        }

        currentName = ""
        active = PlayRequest.EMPTY
        if((curItem!=null && curItem.tag===scheduler && scheduler.peekIndex(curItem) == -1) ||
            (nextItem!=null && nextItem.tag===scheduler && scheduler.peekIndex(nextItem) == -1) ){
            this.scheduler.stopPlay("nothing-play")
        }else{
            scheduler.items
            this.scheduler.bindScheduler(scheduler)
        }
        sendReset()
    }

    /**
     * Events 2, 3 and 4 report item state: a slave reports only SyncScheduler items and a master
     * only items from its list schedulers.
     */
    override fun onStateChanged(info: ScheduleInfo, event: Int, obj: Any?) {
        when (event) {
            2 -> {
                val player = player ?: return
                if (!master && info.schedule !is SyncScheduler) {
                    return
                }
                if (master && !schedulers.contains(info.schedule)) {
                    return
                }
                if (master) {
                    if (player.playingItem == info) {
                        sendSchedulerState(info, true)
                    }else if (player.preparingItem == info){
                        sendSchedulerState(info, false)
                    }
                } else if(active===fallback){
                    sendSchedulerState(info, false)
                } else if(active===preferred){
                    sendSchedulerState(info, true)
                }
            }
            3 -> {
                val player = player ?: return
                if(token.isEmpty()){
                    return
                }
                if (!master && info.schedule !is SyncScheduler) {
                    return
                }
                if (master && !schedulers.contains(info.schedule)) {
                    return
                }
                if (master) {
                    if (player.playingItem == info) {
                        sendSchedulerState(info, true)
                    }else if (player.preparingItem == info){
                        sendSchedulerState(info, false)
                    }
                }else{
                    if(active===fallback){
                        sendSchedulerState(info, false)
                    } else if(active===preferred){
                        sendSchedulerState(info, true)
                    }
                }
                // Each event 3 on a master restarts the 20 second heartbeat.
                if (master) {
                    heartbeat?.cancel()
                    heartbeat = App.mainLoop.postTaskDelayed(KotlinClosure0(::preparedHeartbeat), 20000L)
                }
            }
            4 -> {
                val player = player ?: return
                if (master && !schedulers.contains(info.schedule)) {
                    return
                }
                if (!master && info.schedule !is SyncScheduler) {
                    return
                }
                if (player.playingItem == info) {
                    sendSchedulerState(info, true)
                    // After reporting the playing item, the preparing slot is reported as empty
                    // with action 1.
                    sendToServer(SWITCH_CMD,
                            SwitchMessage(token, false, "", -1, 1))
                }else if ( player.preparingItem == info) {
                    sendSchedulerState(info, false)
                }
                if (!master) {
                    fallbackTask?.cancel()
                    // 1000 * 60 * 60 ms is one hour before the slave gives up and stops play.
                    fallbackTask = App.mainLoop.postTaskDelayed(KotlinClosure0(::fallbackPlay) , 1000L * 60 * 60)
                }
            }
            5, 7, 8, 9, 10 -> {
                if (!master) {
                    return
                }
            }
        }
    }

    override fun onExtraState(item: ScheduleInfo, event: Int, obj: Any?) {
        when (event) {
            1 -> {
                if (!master) {

                }
            }
        }
    }

    /**
     * Pending transition on the player's switcher that holds a switch until the server answers
     * with a switch time or 40 seconds pass; it reads and clears the outer client's requests.
     */
    inner class SwitchBlocker(
        switcher: TransitionController,
        schedulers: List<PlayScheduler>
    ) : TransitionController.PendingTransition(switcher, schedulers) {
        /**
         * Non-null only while waiting; onSwitchDelay and resetTimeout do nothing otherwise.
         */
        private var timeout: ScheduledTask? = null

        /**
         * Once a switch completes, the request it served is cleared and updatePlayback picks the
         * next one, so a finished preferred request falls back to the fallback if one is set.
         */
        override fun onComplete() {
            timeout?.cancel()
            timeout = null
            if(active === preferred){
                preferred = PlayRequest.EMPTY
                active = PlayRequest.EMPTY
                updatePlayback()
            }else if (active === fallback){
                fallback = PlayRequest.EMPTY
                active = PlayRequest.EMPTY
                updatePlayback()
            }
        }

        /**
         * Drops all requests without stopping the SyncScheduler.
         */
        override fun onPause() {
            timeout?.cancel()
            timeout = null
            preferred = PlayRequest.EMPTY
            fallback=PlayRequest.EMPTY
            active = PlayRequest.EMPTY
        }

        override fun onStart(comeout: ScheduleInfo) {
            // Items outside the session, or any item once the session stops running, pass at once
            // with no delay.
            if (!running || !master && comeout.schedule !is SyncScheduler || master && !this@SyncSwitchClient.schedulers.contains(comeout.schedule)) {
                run(false, TransitionType.DEFAULT, 0)
                return
            }
            if(master){
                var uri = ""
                // The heartbeat stops because this item is now being switched in and announced
                // with action 8.
                heartbeat?.cancel()
                heartbeat = null
                val data = comeout.item.data
                if (data is CacheData) uri = data.uri
                sendToServer(SWITCH_CMD, SwitchMessage(token, false, comeout.schedule.logTag
                    , comeout.priority, 8,uri = uri))
                timeout = App.mainLoop.postTaskDelayed(KotlinClosure0(::didWaitSwitchTimeout) , 40000)
            }else {
                if(active === preferred){
                    // A preferred request switches at once; only fallback switches wait for a
                    // shared switch time.
                    run(false, TransitionType.DEFAULT, 0)
                    return
                }else if (active === fallback){
                    var uri = ""
                    val data = comeout.item.data
                    if (data is CacheData) uri = data.uri
                    val name = (comeout.tag as ListScheduler<*>).logTag
                    sendToServer(SWITCH_CMD, SwitchMessage(token, false, name
                        , comeout.priority, 8,uri = uri))
                    timeout = App.mainLoop.postTaskDelayed(KotlinClosure0(::didWaitSwitchTimeout) , 40000)
                    return
                }else{
                    return
                }
            }
        }

        /**
         * Stops waiting for a switch time.
         */
        fun cancel() {
            timeout?.cancel()
            timeout = null
        }

        /**
         * timeCost is the local delay until the server's switch time, computed in onServerMsg.
         */
        fun onSwitchDelay(timeCost: Long){
            if(timeout==null){
                return
            }
            run(false, TransitionType.DEFAULT, timeCost)
        }

        /**
         * Restarts the 40 second wait when the server repeats the same fallback.
         */
        fun resetTimeout(){
            if(timeout==null){
                return
            }
            Logger.d("switcher", "SyncSwitchClient[$token]~ resetTimeout")
            timeout?.cancel()
            timeout = App.mainLoop.postTaskDelayed(KotlinClosure0(::didWaitSwitchTimeout) , 40000)
        }

        /**
         * When active and fallback are the same object, which includes both being EMPTY, the
         * switch is released and the session playback stopped.
         */
        private fun didWaitSwitchTimeout() {
            Logger.d("switcher", "SyncSwitchClient[$token]~ didWaitSwitchTimeout:${active.hashCode()} vs ${fallback.hashCode()}")
            timeout = null
            if (active === fallback) {
                run(false, TransitionType.DEFAULT, 0)
                fallbackPlay()
            }
        }
    }

    /**
     * Value equality on scheduler and index decides whether a new request replaces the old one;
     * the 31 * hash + index hashCode matches that equality.
     */
    private class PlayRequest(val scheduler: String, val index: Int) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PlayRequest) return false
            if (scheduler != other.scheduler) return false
            if (index != other.index) return false
            return true
        }

        override fun hashCode(): Int {
            var result = scheduler.hashCode()
            result = 31 * result + index
            return result
        }

        override fun toString(): String {
            return  "PlayRequest(scheduler=$scheduler, index=$index)"
        }

        companion object {
            /**
             * Sentinel for no request, compared by identity throughout the client.
             */
            val EMPTY = PlayRequest("", -1)
        }
    }

    companion object {
        // message types exchanged with the channel manager
        private const val SWITCH_SESSION = 31
        private const val SWITCH_READY = 32
        private const val SWITCH_CMD = 35
        private const val SWITCH_READY_COUNT = 36
    }
}
