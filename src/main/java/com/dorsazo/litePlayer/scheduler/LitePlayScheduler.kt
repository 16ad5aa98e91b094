/*
 * Turns the Sections of a ScheduleContainer into a playlist and decides, section by section,
 * whether each may play, using cache status and recorded errors. loadSchedule resets state, keeps
 * kind-1 schedules with sections and no source, sorts them and calls loadItems. isPlayable then
 * filters each section through shared URI sets that onItemEvent updates. A cache listener,
 * registered from onStart to onStop, clears or adds blocks and calls restartCurrent when entries
 * change.
 */
package com.dorsazo.litePlayer.scheduler

import android.text.TextUtils
import android.util.Log
import ashy.earl.cache.core.CacheManager as CacheClient
import ashy.earl.cache.core.CacheStore.CacheEntry
import ashy.earl.cache.core.CacheTask.CacheState
import ashy.earl.cache.debug.EmptyCacheListener
import ashy.earl.player.PlayError
import ashy.earl.player.PlayerItem
import ashy.earl.player.PlaylistController
import ashy.earl.player_normal.data.ScheduleContainer
import ashy.earl.player_normal.data.Section
import com.dorsazo.litePlayer.item.ImageItem
import com.dorsazo.litePlayer.item.VideoItem

class LitePlayScheduler(private val mCacheClient: CacheClient)
    : PlaylistController<Section>("LitePlayScheduler") {
    companion object {
        private const val TAG = "LitePlayScheduler"
    }

    /**
     * Sections accepted by the last loadSchedule, sorted with SectionComparator and passed to
     * loadItems.
     */
    private val playQueue = ArrayList<Section>()
    /**
     * URIs that isPlayable rejects: uncached sections that need cache, silent errors, or ready
     * URIs whose cache was lost. Cleared by onStart and loadSchedule, and per URI when its entry
     * becomes CACHED.
     */
    private val blockedUris = HashSet<String>()
    /**
     * URIs of the last loaded playQueue; isPlayable returns false for any section outside it.
     */
    private val scheduledUris = HashSet<String>()
    /**
     * Added on item event 2 and removed on event 8; the cache listener only re-checks URIs in this
     * set.
     */
    private val readyUris = HashSet<String>()
    /**
     * Filled by disabled sections in isPlayable and by event 2; emptied by event 8, onStart and
     * loadSchedule.
     */
    private val pendingUris = HashSet<String>()
    /**
     * Messages of non-recoverable errors by URI; an entry makes isPlayable false until
     * loadSchedule or a cache-ok for a blocked URI removes it.
     */
    private val errorMessages = HashMap<String, String>()

    /**
     * Type 1 picks VideoItem (which plays costdownUrl) only when costdownUrl is non-empty and
     * ImageItem otherwise. Type 2 is always
     * video. Type 0 is logged with a stack trace and, like any other type, yields null.
     */
    override fun createItemPlayer(data: Section, time: Long): PlayerItem<*>? {
        when (data.type) {
            1 -> {
                return if (!TextUtils.isEmpty(data.costdownUrl)) {
                    VideoItem(data, mCacheClient)
                } else {
                    ImageItem(data, mCacheClient)
                }
            }
            2 -> {
                return VideoItem(data, mCacheClient)
            }
            0 -> {
                Log.e(TAG, "${data.type} ", RuntimeException())
            }
        }
        return null
    }

    /**
     * Checks run in order, and the first failing one decides. A disabled section is recorded as
     * pending even if it is also blocked. An uncached section that needs cache is added to
     * blockedUris, so later calls stop at the blocked check without querying the cache again.
     */
    override fun isPlayable(section: Section): Boolean {
        if (!scheduledUris.contains(section.uri)) {
            return false
        }
        if (!section.isEnabled) {
            pendingUris.add(section.uri)
            return false
        }
        if (blockedUris.contains(section.uri)) {
            return false
        }
        if (errorMessages[section.uri] != null) {
            return false
        }
        if (!section.needsCache()) {
            return true
        }
        if (mCacheClient.isCached(section.uri)) {
            return true
        }
        blockedUris.add(section.uri)
        return false
    }

    override fun onStart() {
        // Drops blocks left from a previous run so that isPlayable re-queries the cache.
        this.blockedUris.clear()
        this.pendingUris.clear()
        mCacheClient.addListener(cacheListener)
        restartCurrent("onStart")
    }

    override fun onStop() {
        mCacheClient.removeListener(cacheListener)
    }

    override fun onItemEvent(item: PlayerItem<*>, event: Int, payload: Any?) {
        // The base controller handles every event before the local sets are updated.
        super.onItemEvent(item, event, payload)
        when (event) {
            7 -> {
                val section = (item.data as Section)
                // Event 7 expects a PlayError payload; any other payload type throws
                // ClassCastException here.
                val error = payload as PlayError
                // Both flags are applied independently, so an error can be recorded and blocked at
                // once.
                if (!error.isRecoverable) {
                    errorMessages[section.uri] = error.message
                }
                if (error.isSilent) {
                    this.blockedUris.add(section.uri)
                }
            }
            8 -> {
                val section = item.data as Section
                this.readyUris.remove(section.uri)
                this.pendingUris.remove(section.uri)
            }
            2 -> {
                val section = item.data as Section
                this.readyUris.add(section.uri)
                this.pendingUris.add(section.uri)
            }
        }
    }

    private val cacheListener: CacheClient.CacheEventListener = object : EmptyCacheListener() {
        override fun onStateChanged(entry: CacheEntry, oldState: CacheState, success: Boolean) {
            val state = entry.state
            // The int state is compared with the CACHED ordinal.
            if (state == CacheState.CACHED.ordinal) {
                // Restarts only when the URI had been blocked, so unrelated entries finishing
                // their cache cause no restart.
                if (blockedUris.remove(entry.key.uri)) {
                    errorMessages.remove(entry.key.uri)
                    restartCurrent("cache-ok")
                }
            } else {
                // For example, a URI that got event 2, whose entry leaves CACHED and for which
                // isCached is false, is blocked, and playback restarts.
                if (readyUris.contains(entry.key.uri)) {
                    if (!mCacheClient.isCached(entry.key.uri)) {
                        blockedUris.add(entry.key.uri)
                        restartCurrent("playing-cache-changed")
                    }
                }
            }
        }
    }

    /**
     * Writes "channel_index-part[label] - " followed by "non-cache" when no client is given,
     * "no-cache" when there is no entry for the uri and variant, or the state name and " -
     * order[n]".
     */
    fun describeSection(section: Section, sb: StringBuilder, cache: CacheClient?) {
        sb.append(section.channel).append("_").append(section.index)
            .append("-").append(section.part)
        sb.append('[').append(section.label).append(']')
        sb.append(" - ")
        if (cache == null) {
            sb.append("non-cache")
            return
        }
        val cacheEntry = cache.getEntry(section.uri, section.variant)
        if (cacheEntry == null) {
            sb.append("no-cache")
        } else {
            sb.append(CacheEntry.stateName(cacheEntry.state))
            sb.append(" - order[").append(section.order).append(']')
        }
    }

    override fun dump(saveTo: StringBuilder, pre: String) {
        if (items.isEmpty()) {
            saveTo.append(pre).append("No sections\n")
            return
        }
        val info = currentInfo
        val nextInfo = nextInfo
        val nextIndex = nextIndex
        items.forEachIndexed { idx, section ->
            saveTo.append(pre)
            when {
                // Identity (===) comparison, so only the exact Section instance given to the
                // player gets the marker.
                info != null && info.item.data === section -> saveTo.append("[+]")
                nextInfo != null && nextInfo.item.data === section -> saveTo.append("[-]")
                // [#] marks nextIndex only when that section is neither current nor next.
                nextIndex == idx -> saveTo.append("[#]")
                else -> saveTo.append("[ ]")
            }
            describeSection(section, saveTo, mCacheClient)
            errorMessages[section.uri]?.let {
                saveTo.append(" - ").append(it)
            }
            saveTo.append('\n')
        }
    }

    /**
     * All state except readyUris is reset before the new schedule is read.
     */
    fun loadSchedule(container: ScheduleContainer?) {
        blockedUris.clear()
        scheduledUris.clear()
        pendingUris.clear()
        errorMessages.clear()
        playQueue.clear()
        // A null container or schedule list still ends with loadItems being called on an empty
        // queue.
        container?.schedules?.forEach { schedule ->
            val sections = schedule.sections
            if (schedule.kind == 1
                && sections != null
                && schedule.source == null
            ) {
                playQueue.addAll(sections)
                scheduledUris.addAll(sections.map { it.uri })
            }
        }
        playQueue.sortWith(SectionComparator)
        Log.e(TAG, "play:$playQueue")
        loadItems(playQueue, -1, Int.MAX_VALUE, false, "lite-task-changed")
    }
}
