package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A sign-in: authToken goes with each API call, chatToken logs into IM; timout is epoch seconds. */
@Serializable
data class Token(
    @SerialName("chat_token") val chatToken: String,
    @SerialName("auth_token") val authToken: String,
    @SerialName("expire_time") val timout: Long
) : JsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
