package ashy.earl.player_normal.model

/**
 * A screen's play task as the backend gives it (get_ds_player_schedule): its timelines, the widgets
 * laid over them and the sections to cache ahead. A timeline whose ranges don't read is null.
 */
class ScheduleContainer(
    @JvmField val lastVersion: Long,
    @JvmField val schedules: List<Schedule?>,
    @JvmField val widgets: List<WidgetConfig>,
    @JvmField val preCacheSnaps: List<PlayerConfig>,
)
