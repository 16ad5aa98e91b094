package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The envelope of every API reply: status "error" carries code and message. */
@Serializable
data class ApiResponse(
    @SerialName("status") val type: String = "",
    val code: Int = 0,
    val message: String = ""
)
