package com.dorsazo.litePlayer.core

import ashy.earl.app.Module
import ashy.earl.cache.core.CacheManager
import ashy.earl.player_normal.data.ScheduleContainer
import com.dorsazo.litePlayer.scheduler.LitePlayScheduler
import com.dorsazo.server.client.SettingsStore
import org.json.JSONObject

/**
 * The player's content side, started by MApp: reads the play task (the lite schedule, kept under
 * "litePlayer_play_task"), has the cache fetch every section of it and hands it to the
 * LitePlayScheduler that PlayActivity's ItemPlayer plays.
 */
class PlayerCore private constructor() : Module() {
    val playScheduler by lazy { LitePlayScheduler(CacheManager.getInstance()) }

    override fun declareDependencies() {
        dependsOn(CacheManager.getInstance())
    }

    override fun onInit() {
        val task = SettingsStore.getInstance()[PLAY_TASK]
        loadSchedule(task?.let { ScheduleContainer.CODEC.fromJson(JSONObject(it)) })
        markInited()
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

    companion object {
        const val PLAY_TASK = "litePlayer_play_task"
        private val INSTANCE by lazy { PlayerCore() }

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
