package com.dorsazo.data

import kotlinx.serialization.Serializable

/** The app.json of an H5 package. */
@Serializable
data class H5AppInfo(
    val pkg: String,
    val name: String = "",
    val version: String,
    val path: String = ""
)
