/*
 * Plays a list of cached sections one after another, scheduling the first playable section at or
 * after a cursor as the next entry. bindScheduler copies the sections from a PlaylistController
 * and listens to it. updatePlay then decides whether the current entry has to be replaced,
 * searches for a playable section and either schedules a new entry or only adjusts the pending
 * entry's start mode. Item errors, controller errors, instant-messaging state changes and the
 * ok-to-play gate all run updatePlay again. stopPlay empties everything.
 */
package ashy.earl.player

import ashy.earl.cache.core.CacheStore.CacheEntry
import ashy.earl.cache.data.CacheItem as CacheData
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import com.dorsazo.client.ImClient
import com.dorsazo.client.ImListener

open class SyncScheduler : PlayScheduler("SyncScheduler"),
        PlaylistController.Listener {
    /**
     * Source of playability checks and item players; null until bound and after stopPlay.
     */
    private var dataScheduler: PlaylistController<CacheData>? = null
    val sections = ArrayList<CacheData>()
    private var playIndex = -1
    /**
     * Cursor into sections where the search starts; -1 means none, and then the search starts
     * after the current entry's priority.
     */
    private var currentIndex = -1

    private val imState = ImClient.instance
    /**
     * Any connection state change re-runs the selection without forcing; incoming messages are
     * ignored.
     */
    private val imListener = object: ImListener {
        override fun onStateChanged(state: Int) {
            updatePlay("im-state-changed", false)
        }

        override fun onNewMsg(from: String, msg: String) {
        }
    }

    override fun dump(saveTo: StringBuilder, pre: String) {
        if (sections.isEmpty()) {
            saveTo.append(pre).append("No sections\n");
            return;
        }

        val scheduler = dataScheduler ?: return
        val current = currentInfo
        val next = nextInfo
        val myIndex = currentIndex

        // Markers compare items by identity: [+] is playing, [-] is pending, [#] is the cursor,
        // and the first match wins.
        sections.forEachIndexed { index, cacheData ->
            saveTo.append(pre)
            when {
                current?.item?.data === cacheData -> saveTo.append("[+]")
                next?.item?.data === cacheData -> saveTo.append("[-]")
                myIndex == index -> saveTo.append("[#]")
                else -> saveTo.append("[ ]")
            }
            saveTo.append(scheduler.describeItem(cacheData, null)).append('\n')
        }
    }


    override fun onStart() {
        imState.addListener(imListener)
        updatePlay("onStart", false)
    }

    override fun onStop() {
        imState.removeListener(imListener)
    }

    override fun onOkChanged(ok: Boolean, info: ScheduleInfo?) {
        if (ok) {
            updatePlay("okPlay", false)
        } else {
            stopPlay("ok-play-false")
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun bindScheduler(scheduler: PlaylistController<*>) {
        sections.clear()
        sections.addAll(scheduler.items as Collection<CacheData>)

        dataScheduler?.removeListener(this)
        dataScheduler = (scheduler as PlaylistController<CacheData>).also { it.addListener(this) }
        // Priority -1 makes updatePlay treat the current entry as finished instead of checking its
        // old index against the new list.
        currentInfo?.priority = -1
        nextInfo?.priority = -1
    }

    fun playAt(index: Int) {
        playIndex = index
        if (sections.isEmpty()) {
            val msg = "playIndex[$index] no data"
            val error = RuntimeException()
            if (Logger.isLoggable("ddd", 6)) {
                Logger.d("ddd", error, msg)
            }
            return
        }
        // Wraps the requested index, for example 7 with 5 sections gives cursor 2, then forces a
        // reschedule.
        currentIndex = index % sections.size
        updatePlay("playIndex:$index", true)
    }

    fun stopPlay(reason: String) {
        val msg = "stopPlay $reason"
        if (Logger.isLoggable("ddd", 6)) {
            Logger.d("ddd", null, msg)
        }
        sections.clear()
        dataScheduler?.removeListener(this)
        dataScheduler = null
        resetInfo(reason)
    }

    /**
     * Empty sections reset both slots. A closed gate or an unbound controller leaves everything as
     * it is.
     */
    private fun updatePlay(reason: String, force: Boolean) {
        if (sections.isEmpty()) {
            resetInfo(reason)
            return
        }

        if (!okToPlay) {
            return
        }

        val scheduler = dataScheduler ?: return
        val len = sections.size
        // 判断当前是否还可以播放
        val curInfo = currentInfo
        var curIndex = -1
        var newCurrent = force

        // 根据当前状态判断，是否当前播放结束了，如果结束了，选择一个合适的 section
        if (curInfo != null) {
            // The current entry's priority is its section index, set through Builder.setIndex.
            curIndex = curInfo.priority
            when {
                curIndex == -1 -> {
                    newCurrent = true
                }
                else -> {
                    val curData = curInfo.item.data as CacheData
                    val curSection = sections[curIndex % len]
                    // A stored index must still point to the same key; a mismatch throws instead
                    // of playing the wrong section.
                    if (DeviceUtils.equalsSafe(curSection.key, curData.key)) {
                        // A new current entry is needed when forced, when the data is no longer
                        // playable or when the item state is 7.
                        newCurrent = force || !(scheduler.isPlayable(curData) && curInfo.item.state != 7)
                    } else {
                        throw RuntimeException("Playing index changed unexpected! ")
                    }
                }
            }
        }

        // With no cursor the search starts after the current section; with neither cursor nor
        // current entry, -1 + 1 gives 0.
        var targetIndex = currentIndex.let { if(it == -1) (curIndex + 1) else it }

        // 从 targetIndex 开始找到第一个可播放的 section
        val nextSection = when  {
            len > 0 -> {
                var index = targetIndex
                var j = 0
                var t: CacheData? = null
                var result = -1
                // Tries each section once, wrapping around. With 4 sections and target 3 it checks
                // 3, 0, 1, 2; adding len keeps an index down to -len from going negative.
                while(j++ < len) {
                    val candidate = (index + len) % len
                    if (scheduler.isPlayable(sections[candidate])) {
                        result = candidate
                        t = sections[candidate]
                        break
                    }
                    index++
                }
                result to t
            }
            else -> -1 to null
        }

        when(val t = nextSection.second) {
            null -> {
                // Nothing playable, so both slots are cleared.
                resetInfo(reason)
            }

            else -> {
                var updateInfo = false
                when(val nextInfo = nextInfo)  {
                    // A new entry is needed if none is pending, the pending data is unplayable, it
                    // holds a different key, or its item state is 7.
                    null -> updateInfo = true
                    else ->  {
                        val nextData = nextInfo.item.data as CacheData
                        if (scheduler.isPlayable(nextData)) {
                            if (!DeviceUtils.equalsSafe(nextData.key, t.key) || nextInfo.item.state == 7) {
                                updateInfo = true
                            }
                        }  else {
                            updateInfo = true
                        }
                    }
                }

                val startMode = when {
                    newCurrent || curInfo == null || force -> {
                        // Only a start-mode-2 entry moves the cursor to the chosen section.
                        currentIndex = nextSection.first
                        2
                    }
                    else ->  1
                }


                if (updateInfo || force) {
                    // The entry carries the controller as its extra and the section index as its
                    // priority.
                    val item = scheduler.createItemPlayer(t, 0L)
                    schedule(item).setStartMode(startMode
                    ).setStopMode(3
                    ).setExtra(dataScheduler).setIndex(nextSection.first).play(reason)
                } else  {

                    // Keeps the pending entry and notifies only when its start mode actually
                    // changes.
                    val next = nextInfo!!
                    if (next.startMode != startMode) {
                        next.startMode = startMode
                        notifyInfoChanged(reason)
                    }
                }
            }
        }
    }

    private fun advance() {
        // Wraps to 0 after the last section, for example cursor 2 with 3 sections becomes 0.
        currentIndex++
        if (currentIndex >= sections.size) {
            currentIndex = 0
        }
    }

    override fun onItemEvent(item: PlayerItem<*>, event: Int, payload: Any?) {
        when(event) {
            // Only event 7 is handled. When the failing item is current, the cursor moves past it
            // only if the cursor still points at it; otherwise the cursor moves when the pending
            // entry's priority equals it.
            7 -> {
                val curInfo = currentInfo
                val nextInfo = nextInfo
                when {
                    curInfo?.item === item -> {
                        if (curInfo?.priority == currentIndex) {
                            advance()
                        }
                    }
                    nextInfo?.priority == currentIndex -> {
                        advance()
                    }
                }
                if (curInfo?.item === item) {
                    updatePlay("playing-error", false)
                }
                if (nextInfo?.item === item) {
                    updatePlay("next-error", false)
                }
                // The controller hears the error after the new selection has been made.
                dataScheduler?.onItemEvent(item, event, payload)
            }
        }
    }

    override fun onListChanged(scheduler: PlaylistController<*>) {
    }

    override fun onItemError(scheduler: PlaylistController<*>, cacheState: CacheEntry, state: Int) {
        // A change in a cache entry may change playability, so the selection is checked again.
        updatePlay("playing-cache-changed", false)
    }

    override fun onStateChanged(scheduler: PlayScheduler, started: Boolean) {
    }

    companion object
}
