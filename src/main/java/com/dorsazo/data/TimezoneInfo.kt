package com.dorsazo.data

import kotlinx.serialization.Serializable

/** The zones found for the network named by networkToken ("mcc_mnc_cellId"), best first. */
@Serializable
data class TimezoneInfo(
    val networkToken: String,
    val zoneInfos: List<ZoneInfo>
) {
    companion object {
        val emptyInstance = TimezoneInfo("", emptyList())
    }
}
