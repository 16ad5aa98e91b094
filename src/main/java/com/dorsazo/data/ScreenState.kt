package com.dorsazo.data

import kotlinx.serialization.Serializable

/** How fetching the screen's info goes: status (idle, initing, registering, ok, *-error) and a detail. */
@Serializable
data class ScreenState(
    @JvmField val status: String,
    @JvmField val msg: String = ""
) : JsonParcelable() {
    companion object {
        @JvmStatic
        fun idle() = ScreenState("idle")

        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
