package com.dorsazo.data

import kotlinx.serialization.Serializable

/** The screen's function configs (get_ds_func_config_info): a JSON text per config type. */
@Serializable
data class ConfigInfo(
    @JvmField val version: Long,
    @JvmField val configs: Map<String, String> = emptyMap()
) : JsonParcelable() {
    operator fun get(type: String) = configs[type]

    companion object {
        private val EMPTY = ConfigInfo(0)

        @JvmStatic
        fun empty() = EMPTY

        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
