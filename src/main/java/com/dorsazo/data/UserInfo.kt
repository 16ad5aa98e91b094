package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The account the backend issued to this client; apiKey signs it in. */
@Serializable
data class UserInfo(
    val id: Long,
    val name: String,
    @SerialName("api_key") val apiKey: String = ""
) : JsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
