/*
 * Formats millisecond times either as seconds text or as a local date-time, and collects parsed
 * objects from a JSON array into a list.
 */
package com.dorsazo.server.util

import org.json.JSONArray
import org.json.JSONObject
import java.util.Arrays
import java.util.Calendar
import java.util.Locale

/**
 * The value is rounded to three decimals, so 1234 gives "1.234". The fixed locale keeps the
 * separator stable.
 */
fun formatSeconds(timeInMillis: Long): String {
    // NOTE: format with CHINA locale as fixed format of "."
    return String.format(Locale.CHINA, "%.3f", timeInMillis / 1000.0)
}

/**
 * Uses the default time zone in 24-hour form. `MONTH` is zero-based, hence the +1.
 */
fun formatTimestamp(timeInMillis: Long): String {
    val calendar = Calendar.getInstance()
    calendar.setTimeInMillis(timeInMillis)
    return String.format(Locale.CHINA,
            "%04d/%02d/%02d-%02d:%02d:%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND))
}

/**
 * A null array leaves `to` unchanged. Elements that are not objects are skipped, and so are null
 * parser results. New results are appended after any existing contents.
 */
fun <T> parseArray(array: JSONArray?, to: ArrayList<T>, parser: (JSONObject) -> T?) {
    array ?: return

    val len = array.length()
    for (i in 0 until len) {
        val item = array.optJSONObject(i) ?: continue
        to.add(parser(item) ?: continue)
    }
}
