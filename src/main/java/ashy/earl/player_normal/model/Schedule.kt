package ashy.earl.player_normal.model

/**
 * One timeline of a play task: its play mode (type 1 full day, 2 daily time ranges, 3 week ranges,
 * 4 month ranges, 6 single use, 7 interrupt), the sections (snaps) it plays in order, the ranges it
 * plays in (null for full day and interrupt) and the window it is valid in (null: always).
 */
class Schedule(
    @JvmField val type: Int,
    @JvmField val scheId: Long,
    @JvmField val keepTimeline: Boolean,
    @JvmField val snaps: List<PlayerConfig>?,
    @JvmField val timeRanges: List<TimeRange>?,
    @JvmField val timeValid: TimeRange?,
) {
    /** From start to end, epoch ms; a repeating range comes back each day, week or month. */
    class TimeRange(@JvmField val start: Long, @JvmField val end: Long, @JvmField val repeat: Boolean)
}
