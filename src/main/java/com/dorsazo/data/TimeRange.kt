package com.dorsazo.data

import kotlinx.serialization.Serializable
import java.util.Calendar

/**
 * When an upgrade may be installed: type single (from..to, epoch ms), every-day (the times of day
 * of from and to), every-week (their day of week and time) or next-boot.
 */
@Serializable
data class TimeRange(
    val type: String,
    val from: Long,
    val to: Long
) {
    companion object {
        /** Any time of any day: every day from 00:00:00 to 23:59:59. */
        private val FULL_DAY by lazy {
            val c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, 0)
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            listOf(TimeRange("every-day", c.timeInMillis, c.timeInMillis + 24 * 3600 * 1000L - 1000))
        }

        @JvmStatic
        fun getDefault(): List<TimeRange> = FULL_DAY
    }
}
