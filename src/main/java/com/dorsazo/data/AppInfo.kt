package com.dorsazo.data

import kotlinx.serialization.Serializable

/** A package the server knows of: type 1 app, 2 H5, 3 ROM; state 2 not installed, 3 disabled, 4 installed. */
@Serializable
data class AppInfo(
    val pkg: String,
    val name: String,
    val version: String,
    val type: Int,
    val state: Int
) : JsonParcelable() {
    /** The state by name. */
    fun displayName() = when (state) {
        2 -> "not-installed"
        3 -> "disabled"
        4 -> "installed"
        else -> "state-$state"
    }

    companion object {
        private val EMPTY = AppInfo("", "", "", 0, 0)

        @JvmStatic
        fun getEmpty() = EMPTY

        @JvmStatic
        fun typeName(type: Int) = when (type) {
            1 -> "app"
            2 -> "h5"
            3 -> "rom"
            else -> "type$type"
        }

        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
