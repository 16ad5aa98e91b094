package com.dorsazo.data

import android.os.Build
import ashy.earl.app.App
import kotlinx.serialization.Serializable
import org.json.JSONObject

/** This device as a client of the backend: did is the MD5 of the mac, type goes into the login URLs. */
@Serializable
data class ClientInfo(
    val mac: String,
    val did: String,
    val model: String,
    val type: String
) : JsonParcelable() {
    /** The device type sent with each API call. */
    val dType: String
        get() = model

    /** The app's version name, sent as client_version. */
    val version: String
        get() = App.context.packageManager.getPackageInfo(App.pkg, 0).versionName ?: ""

    /** The client_info object of each API call, also the body of register_client. */
    val jsonForApi: String
        get() = JSONObject()
            .put("did", did).put("mac", mac).put("model", model).put("type", type)
            .put("device_model", Build.MODEL).put("os_version", Build.VERSION.RELEASE)
            .put("version", version)
            .toString()

    companion object {
        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
