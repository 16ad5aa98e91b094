/*
 * Base class for a source of ScheduleInfo entries played by an ItemPlayer. attach() starts it for
 * one player and detach() stops it. Subclasses build entries with schedule(...).play(), which
 * stores the entry as nextInfo and tells the attached player through notifyInfoChanged, but only
 * while okToPlay is true. handleInfoEvent moves entries between the next and current slots before
 * handing the event to onItemEvent. setOkToPlay flips that gate, calls onOkChanged and then
 * notifies the registered StateListeners.
 */
package ashy.earl.player

import ashy.earl.retry.Logger
import ashy.earl.retry.ObserverList

/**
 * PlayScheduler 管理内容调度。
 */
abstract class PlayScheduler protected constructor(@JvmField val logTag: String) {
    interface StateListener {
        fun onStateChanged(schedule: PlayScheduler, started: Boolean)
    }

    protected var started: Boolean = false
        private set
    /**
     * Gate for notifyInfoChanged; set true by a first attach and false by detach, and toggled by
     * setOkToPlay in between.
     */
    var okToPlay: Boolean = false
        private set
    private var itemPlayer: ItemPlayer? = null
    var currentInfo: ScheduleInfo? = null
        private set
    var nextInfo: ScheduleInfo? = null
        private set
    var index: Int = -1
        private set
    @JvmField
    protected val listeners = ObserverList<StateListener>()

    open fun addListener(l: StateListener): Boolean = listeners.add(l)
    fun removeListener(l: StateListener): Boolean = listeners.remove(l)

    /**
     * True only when a next entry exists and its item state is 1, 2 or 3.
     */
    protected fun isActive(): Boolean  = nextInfo != null &&
            (nextInfo!!.item.state == 1 ||
                    nextInfo!!.item.state == 3 ||
                    nextInfo!!.item.state == 2)

    fun setIndex(index: Int) {
        this.index = index
    }


    /**
     * 开始调度
     */
    fun attach(itemPlayer: ItemPlayer) {
        // A repeat attach with the same player does nothing. A different player replaces the old
        // one and restarts the subclass with both slots cleared, keeping started and okToPlay as
        // they are.
        when {
            started -> {
                if (itemPlayer != this.itemPlayer) {
                    this.itemPlayer = itemPlayer
                    onStop()
                    currentInfo = null
                    nextInfo = null
                    onStart()
                    Logger.e("player", "%s~ start update new item player", logTag)
                }
            }
            else -> {
                started = true
                itemPlayer.also {
                    this.itemPlayer = it
                }
                okToPlay = true
                onStart()
            }
        }
    }

    /**
     * 停止调度
     */
    fun detach(caller: ItemPlayer) {
        when {
            !started -> return
            // Only the player that attached may stop the scheduler; other callers are logged and
            // ignored.
            caller != itemPlayer -> {
                Logger.e("player", "%s~ stop ingored by bad caller!", logTag)
            }
            else -> {
                started = false
                okToPlay = false
                onStop()
                currentInfo = null
                nextInfo = null
            }
        }
    }

    fun setOkToPlay(ok: Boolean, info: ScheduleInfo?) {
        // Repeated calls with the same value are dropped, so onOkChanged and the listeners only
        // see real transitions.
        if (okToPlay == ok) return
        okToPlay = ok
        onOkChanged(ok, info)
        listeners.forEach { it.onStateChanged(this, ok) }
    }

    /**
     * 由子类调用，分发 ScheduleInfo 变化的通知
     */
    protected fun notifyInfoChanged(reason: String) {
        when {
            // While the gate is closed, changes are not queued; the player has to pick up state
            // later, for example through onOkChanged.
            !okToPlay -> {
                Logger.e("player", "%s~ scheduleInfoChanged ignored by not ok to play!", logTag)
            }
            else -> {
                itemPlayer?.notifyScheduleChange(this, reason)
            }
        }
    }

    protected fun updateNextInfo(info: ScheduleInfo?, reason: String) {
        nextInfo = info
        notifyInfoChanged(reason)
    }

    /**
     * 重置所有情况，含播放和下一个任务。
     */
    fun resetInfo(reason: String) {
        // Marks the current entry with stop mode 2 and priority -1 and drops the next entry, then
        // notifies once if either slot changed. A current entry that already has stop mode 2 with
        // no next entry produces no notification.
        var notify = false

        if (currentInfo != null && currentInfo?.stopMode != 2) {
            notify = true
            currentInfo?.also {
                it.stopMode = 2
                it.priority = -1
            }
        }

        if (nextInfo != null) {
            notify = true
            nextInfo?.also { info ->
                info.stopMode = 2
                nextInfo = null
                info.priority = -1
            }
        }

        if (notify) {
            notifyInfoChanged(reason)
        }
    }

    protected fun schedule(item: PlayerItem<*>): Builder {
        return Builder(item, this)
    }

    fun handleInfoEvent(info: ScheduleInfo, event: Int, payload: Any?) {
        // Event 8 clears whichever slot holds this entry, checking current first. Event 4 promotes
        // the entry to current and empties the next slot if it was the pending one. Other events
        // leave the slots alone.
        when(event) {
            8 -> {
                when (info) {
                    currentInfo  -> currentInfo = null
                    nextInfo     -> nextInfo = null
                }
            }
            4 -> {
                currentInfo = info
                when(info) {
                    nextInfo  -> nextInfo = null
                }
            }
        }
        // Runs after the slots are updated, so subclasses see the new current and next values.
        onItemEvent(info.item, event, payload)
    }

    fun dispatchItemEvent(info: ScheduleInfo, event: Int, payload: Any?) {
        onItemUpdated(info.item, event, payload)
    }

    protected open fun onItemEvent(item: PlayerItem<*>, event:Int, payload: Any?) {}

    protected open fun onItemUpdated(item: PlayerItem<*>, event: Int, payload: Any?) {}

    protected abstract fun onStart()

    protected abstract fun onStop()

    protected abstract fun onOkChanged(ok: Boolean, info: ScheduleInfo?)

    abstract fun dump(saveTo: StringBuilder, pre: String )

    /**
     * Collects settings on a fresh ScheduleInfo; nothing reaches the scheduler until play().
     */
    class Builder (item: PlayerItem<*>, scheduler: PlayScheduler) {
        private val info = ScheduleInfo(item, scheduler)

        fun setStartMode(mode: Int): Builder{
            when(mode) {
                // Only modes 1 and 2 are accepted; 3, 4 and any other value throw
                // IllegalArgumentException.
                1,
                2-> {
                    info.startMode = mode
                }
                3 -> { throw IllegalArgumentException("AT_NEVER not allowed!") }
                4 -> { throw IllegalArgumentException("Pls use startAtTime!") }
                else -> {
                    throw IllegalArgumentException("$mode not allowed!")
                }
            }
            return this
        }
        fun setStopMode(mode: Int): Builder{
            when(mode) {
                // Modes 1 to 3 are accepted; 4 and any other value throw.
                1,
                2,
                3-> {
                    info.stopMode = mode
                }
                4 -> { throw IllegalArgumentException("Pls use stopAtTime!") }
                else -> {
                    throw IllegalArgumentException("$mode not allowed!")
                }
            }
            return this
        }
        // Stored as the entry's priority, which SyncScheduler reads back as the section index.
        fun setIndex(index: Int): Builder {
            info.priority = index
            return this
        }
        fun setExtra(extra: Any?): Builder {
            info.tag = extra
            return this
        }
        fun play(reason: String){
            // Replaces any pending next entry and notifies the player, subject to okToPlay.
            info.schedule.updateNextInfo(info, reason)
        }
    }
}
