package com.dorsazo.data

import android.os.SystemClock
import kotlinx.serialization.Serializable

/** Server time as an offset from elapsedRealtime, measured with rtt against url. */
@Serializable
data class TimeSyncInfo(
    val offset: Long,
    val rtt: Long,
    val url: String
) : JsonParcelable() {
    /** When it was measured (uptime ms). */
    val syncUptime = SystemClock.uptimeMillis()

    fun now() = SystemClock.elapsedRealtime() + offset

    fun toDebugLog() = "now:${now()}, rtt:$rtt, from:$url"

    companion object {
        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
