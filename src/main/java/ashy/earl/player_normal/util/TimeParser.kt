package ashy.earl.player_normal.util

import ashy.earl.player_normal.model.Schedule.TimeRange
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Reads a schedule's times against one moment (now, in its time zone): a time "yyyy-MM-dd HH:mm:ss"
 * (or without seconds, or a bare date), and ranges "a~b" of times of day ("08:00~18:30", on now's
 * day, past midnight when b is not after a), weekdays ("1~5", 1 Monday to 7 Sunday, in now's week),
 * days of the month ("1~15", in now's month) or single times ("2026-12-01 08:00~2026-12-02 18:00").
 * A range runs from the start of a to the end of b, in epoch ms; null (or -1 for a time) when the
 * text doesn't read.
 */
object TimeParser {
    private const val DAY = 24 * 3600 * 1000L
    private val timePattern = Regex("(\\d{1,2}):(\\d{1,2})")
    private val formats = arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")

    @JvmStatic
    fun parseTime(text: String?, now: Calendar): Long {
        if (text.isNullOrBlank()) return -1
        for (format in formats) {
            val parser = SimpleDateFormat(format).apply { timeZone = now.timeZone; isLenient = false }
            try {
                return parser.parse(text.trim())!!.time
            } catch (e: ParseException) {
            }
        }
        return -1
    }

    @JvmStatic
    fun parseTimeRange(text: String?, now: Calendar): TimeRange? {
        val (a, b) = split(text) ?: return null
        val start = timeOfDay(a, now) ?: return null
        val end = timeOfDay(b, now) ?: return null
        return TimeRange(start, if (end > start) end else end + DAY, true)
    }

    @JvmStatic
    fun parseWeekRange(text: String?, now: Calendar): TimeRange? =
        dayRange(text, now, 1..7) { day -> set(Calendar.DAY_OF_WEEK, day % 7 + 1) }

    @JvmStatic
    fun parseMonthRange(text: String?, now: Calendar): TimeRange? =
        dayRange(text, now, 1..now.getActualMaximum(Calendar.DAY_OF_MONTH)) { day -> set(Calendar.DAY_OF_MONTH, day) }

    @JvmStatic
    fun parseSingleUseRange(text: String?, now: Calendar): TimeRange? {
        val (a, b) = split(text) ?: return null
        val start = parseTime(a, now)
        val end = parseTime(b, now).let { if (it == -1L || b.contains(':')) it else it + DAY }
        return if (start == -1L || end == -1L || end <= start) null else TimeRange(start, end, false)
    }

    private fun split(text: String?): Pair<String, String>? {
        val parts = text?.split('~') ?: return null
        return if (parts.size == 2) parts[0].trim() to parts[1].trim() else null
    }

    private fun timeOfDay(text: String, now: Calendar): Long? {
        val (hour, minute) = timePattern.matchEntire(text)?.destructured ?: return null
        if (hour.toInt() > 23 || minute.toInt() > 59) return null
        return startOfDay(now).apply {
            set(Calendar.HOUR_OF_DAY, hour.toInt())
            set(Calendar.MINUTE, minute.toInt())
        }.timeInMillis
    }

    private fun startOfDay(now: Calendar) = (now.clone() as Calendar).apply {
        firstDayOfWeek = Calendar.MONDAY
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    private fun dayRange(text: String?, now: Calendar, days: IntRange, setDay: Calendar.(Int) -> Unit): TimeRange? {
        val (a, b) = split(text) ?: return null
        val first = a.toIntOrNull()?.takeIf { it in days } ?: return null
        val last = b.toIntOrNull()?.takeIf { it in days } ?: return null
        val c = startOfDay(now)
        c.setDay(first)
        val start = c.timeInMillis
        c.setDay(last)
        var end = c.timeInMillis + DAY
        if (end <= start) end += days.last * DAY
        return TimeRange(start, end, true)
    }
}
