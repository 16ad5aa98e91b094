package com.dorsazo.litePlayer.core

import ashy.earl.api.ApiCallback
import ashy.earl.app.Module
import ashy.earl.cache.core.CacheManager
import ashy.earl.cache.core.CacheStore.CacheEntry
import ashy.earl.cache.core.CacheTask.CacheState
import ashy.earl.cache.debug.EmptyCacheListener
import ashy.earl.player_normal.data.ScheduleContainer
import ashy.earl.player_normal.data.Section
import ashy.earl.player_normal.model.PlayerCodecs
import ashy.earl.player_normal.model.PlayerConfig
import ashy.earl.player_normal.model.PlayerConfig.VideoTemplateConfig
import ashy.earl.player_normal.schedule.ScheduleRequest
import ashy.earl.retry.Logger
import ashy.earl.task.ScheduledTask
import com.dorsazo.data.DispatchVersion
import com.dorsazo.dispatch.DispatchClient
import com.dorsazo.dispatch.VersionChangeListener
import com.dorsazo.litePlayer.scheduler.LitePlayScheduler
import com.dorsazo.netcore.ApiException
import com.dorsazo.player.core.model.ScreenInfo2
import com.dorsazo.player.playback.CacheReporter
import com.dorsazo.player.playback.ScreenManager
import com.dorsazo.server.client.SettingsStore
import ashy.earl.player_normal.model.ScheduleContainer as PlayTask

/**
 * The player's content side, started by MApp: plays the play task kept under "litePlayer_play_task"
 * (the bound screen's schedule as ScheduleRequest gives it), fetches it anew once the screen is
 * bound (or its id changes) and whenever the dispatch version of get_ds_player_schedule changes,
 * has the cache fetch every section of it, hands it to the LitePlayScheduler that PlayActivity's
 * ItemPlayer plays, and keeps CacheReporter told of each section's cache state.
 */
class PlayerCore private constructor() : Module(), ScreenManager.ScreenInfoListener, VersionChangeListener {
    val playScheduler by lazy { LitePlayScheduler(CacheManager.getInstance()) }
    private val taskType by lazy { SettingsStore.getInstance().typeOf(PlayerCodecs.SCHEDULE_CONTAINER) }
    private var screenId = 0L
    private var scheduleVersion: Long? = null
    private var fetching: ScheduledTask? = null
    /** The sections of the task being played, by the uri their cache entry is named by. */
    private var configs = emptyMap<String, PlayerConfig>()

    override fun declareDependencies() {
        dependsOn(CacheManager.getInstance())
    }

    override fun onInit() {
        CacheManager.getInstance().addListener(cacheListener)
        play(SettingsStore.getInstance().get(PLAY_TASK, taskType))
        CacheReporter.getInstance().addInitListener { configs.keys.forEach(::reportCacheState) }
        ScreenManager.getInstance().addScreenInfoListener(this)
        onScreenInfoChanged(ScreenManager.getInstance().screenInfo)
        DispatchClient.instance.addListener(this)
        markInited()
    }

    override fun onScreenInfoChanged(newScreenInfo: ScreenInfo2?) {
        val id = if (newScreenInfo != null && newScreenInfo.bindState == 1) newScreenInfo.screenId else 0L
        if (id == screenId) return
        screenId = id
        fetch()
    }

    override fun onVersionChanged(notice: DispatchVersion?) {
        val version = notice?.get(SCHEDULE_METHOD)?.version ?: return
        if (version == scheduleVersion) return
        scheduleVersion = version
        fetch()
    }

    private fun fetch() {
        fetching?.cancel()
        fetching = null
        if (screenId <= 0) return
        fetching = ScheduleRequest(screenId).call(ApiCallback<Any?, ApiException> { task, e ->
            fetching = null
            if (task !is PlayTask) {
                Logger.w(TAG, e, "can't fetch the play task")
                return@ApiCallback
            }
            SettingsStore.getInstance().put(PLAY_TASK, taskType, task)
            play(task)
        })
    }

    /**
     * Plays a play task: the sections of its timelines (a timeline whose ranges didn't read is
     * null and left out) as the lite scheduler and items play them.
     */
    private fun play(task: PlayTask?) {
        val schedules = task?.schedules?.filterNotNull() ?: emptyList()
        val configs = HashMap<String, PlayerConfig>()
        loadSchedule(ScheduleContainer(schedules.map { schedule ->
            ScheduleContainer.Schedule(schedule.type, schedule.snaps?.mapIndexed { i, config ->
                sectionOf(config, i).also { configs[it.uri] = config }
            }, null)
        }))
        this.configs = configs
        configs.keys.forEach(::reportCacheState)
    }

    /**
     * A section as the lite items play it: a web template (type 1) shows its snapshot (an image,
     * cached under its url), or its costdown video with the snapshot as cover; a video template
     * (type 2) plays its video with its thumbnail as cover. Both videos are cached under the
     * section's content id.
     */
    private fun sectionOf(config: PlayerConfig, index: Int): Section {
        val video = config.playerStyle as? VideoTemplateConfig
        val sources = when {
            config.styleType == 2 -> listOf(video?.videoUrl, video?.thumbnailUrl)
            !config.costdownSourceUrl.isNullOrEmpty() -> listOf(config.costdownSourceUrl, config.bigTplSnap)
            else -> emptyList()
        }.filterNot { it.isNullOrEmpty() }.map { it!! }
        val attr = video?.let {
            Section.WebVideoAttr(it.videoWidth, it.videoHeight, it.videoUrl, it.thumbnailUrl, it.fullScreen)
        }
        return Section(config.csId.toString(), config.etag, config.styleType, config.bigTplSnap,
            config.costdownSourceUrl, config.bigTplSnap, attr, config.duration.toInt(), sources, true,
            config.scheId, index, 0, config.name, null, config.playOrder)
    }

    /**
     * Plays a new play task (null or no schedules: nothing of its own, so the default item).
     */
    fun loadSchedule(container: ScheduleContainer?) {
        val cache = CacheManager.getInstance()
        container?.schedules?.forEach { schedule ->
            schedule.sections?.forEach {
                // Each section is cached as its item fetches it: an image by its url, a video by
                // its id with all its sources.
                if (it.uri == it.url) cache.fetch(it.url, it.key, null) else cache.fetch(it.id, it.sources, null)
            }
        }
        playScheduler.loadSchedule(container)
    }

    /** Tells CacheReporter the state of a section's cache entry, in the cache's scope. */
    private fun reportCacheState(uri: String) {
        val reporter = CacheReporter.getInstance()
        val config = configs[uri] ?: return
        val entry = CacheManager.getInstance().getEntry(uri, null) ?: return
        if (!reporter.isInited || entry.state == CacheState.NEW.ordinal) return
        reporter.saveCacheState(CacheManager.STORE, uri, config.etag, config.scheId, config.csId, config.csType,
            entry.state)
    }

    private val cacheListener = object : EmptyCacheListener() {
        override fun onStateChanged(entry: CacheEntry, oldState: CacheState, success: Boolean) {
            if (CacheReporter.getInstance().isInited && configs.containsKey(entry.key.uri)) {
                CacheReporter.getInstance().changeCacheState(CacheManager.STORE, entry.key.uri, entry.state)
            }
        }
    }

    companion object {
        private const val TAG = "PlayerCore"
        const val PLAY_TASK = "litePlayer_play_task"
        /** ScheduleRequest's method, the name its dispatch version goes by. */
        private const val SCHEDULE_METHOD = "get_ds_player_schedule"
        private val INSTANCE by lazy { PlayerCore() }

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
