package com.dorsazo.data

import kotlinx.serialization.Serializable

/** A time zone found for the device's network by source: zone id, "place/ip", coordinates. */
@Serializable
data class ZoneInfo(
    val source: String,
    val timezone: String,
    val location: String,
    val lat: Double,
    val lon: Double
) : JsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
