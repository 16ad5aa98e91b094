package com.dorsazo.data

import kotlinx.serialization.Serializable

/** A list of packages at a version, as the white list is handed to clients. */
@Serializable
data class PackageList(
    val version: String,
    val list: List<AppInfo>
) : JsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
