package com.dorsazo.server.api

import com.dorsazo.data.TimeRange
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Reads the install window the server gives with an upgrade ("up_during", "upg_next_on"):
 * next boot; "" any time; "HH:mm[:ss]~HH:mm[:ss]" every day; "w HH:mm~w HH:mm" every week (w is
 * the day of week, 1 Sunday .. 7 Saturday); "yyyy-MM-dd HH:mm~yyyy-MM-dd HH:mm" once.
 */
object UpgradeTimeParser {
    @JvmStatic
    fun parse(during: String, nextBoot: Boolean): List<TimeRange> {
        if (nextBoot) {
            return listOf(TimeRange("next-boot", 0, 0))
        }
        if (during.isBlank()) {
            return TimeRange.getDefault()
        }
        val ends = during.split('~').map { it.trim() }
        require(ends.size == 2) { "Wrong up_during: $during" }
        val type = when {
            ends[0].length > 10 && ends[0][4] == '-' -> "single"
            ends[0].contains(' ') -> "every-week"
            else -> "every-day"
        }
        return listOf(TimeRange(type, toTime(ends[0], type), toTime(ends[1], type)))
    }

    private fun toTime(text: String, type: String): Long {
        val c = Calendar.getInstance()
        when (type) {
            "single" -> c.time = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text.substringBefore(' '))!!
            "every-week" -> c.set(Calendar.DAY_OF_WEEK, text.substringBefore(' ').toInt())
        }
        val hms = text.substringAfter(' ').split(':').map { it.toInt() }
        c.set(Calendar.HOUR_OF_DAY, hms[0])
        c.set(Calendar.MINUTE, hms[1])
        c.set(Calendar.SECOND, hms.getOrElse(2) { 0 })
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }
}
