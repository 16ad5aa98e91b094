package com.dorsazo.data

import android.os.Build
import kotlinx.serialization.Serializable

/** The backend environments the app knows (asset env.json); envList[0] is the one in use. */
@Serializable
data class EnvInfo(
    val envList: List<Env>,
    val supportDevices: List<Device> = emptyList()
) : JsonParcelable() {
    @Serializable
    data class Env(
        val nameEn: String,
        val nameCn: String = "",
        val envToken: String = "",
        val baseUrls: List<String> = emptyList(),
        val ntpServers: List<String> = emptyList()
    )

    /** Where a model takes its did from. */
    @Serializable
    data class Device(
        val model: String = "",
        val didFrom: String = "wlanMac"
    )

    fun myDevice(): Device = supportDevices.firstOrNull { it.model == Build.MODEL } ?: Device()

    /** Narrowed to the env named env; unchanged when there is none. */
    fun pullEnv(env: String): EnvInfo {
        val found = envList.filter { it.nameEn == env }
        return if (found.isEmpty()) this else copy(envList = found)
    }

    companion object {
        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
