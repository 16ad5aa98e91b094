package com.dorsazo.data

import kotlinx.serialization.Serializable

/** The old server app's asset "environment". */
@Serializable
data class EnvInfoData(
    val environments: List<EnvInfo.Env>,
    val devices: List<EnvInfo.Device> = emptyList()
) {
    fun toEnvInfo() = EnvInfo(environments, devices)
}
