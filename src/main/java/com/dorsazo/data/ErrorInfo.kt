package com.dorsazo.data

import kotlinx.serialization.Serializable

/** The last fatal netcore error (code 0: none). */
@Serializable
data class ErrorInfo(
    val code: Int,
    val msg: String
) : JsonParcelable() {
    companion object {
        @JvmField
        val NONE = ErrorInfo(0, "")

        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
