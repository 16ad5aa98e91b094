/*
 * Deserializes a versioned app whitelist and derives from it a numeric version code, per-entry
 * update info, and a package snapshot that is built once on first request.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class AppWhiteList(
    val version: String,
    val list: List<WhiteApp>
) {

    /**
     * A non-numeric version, such as the empty instance's "empty", yields 0.
     */
    @Transient
    val versionCode: Long = (version.toLongOrNull() ?: 0)

    @Serializable
    data class WhiteApp(
        val pkg: String = "",
        val name: String = "",
        val type: Int = 1,
        val pVersion: String = "",
        val pUrl: String = "",
        val enable: Boolean = true
    ) {
        fun toAppInfo() = AppUpdateInfos.AppUpdateInfo(type, pUrl, -1, "", pVersion, pkg, "")
    }

    private val packageList: PackageList by lazy {
        // Built only on first access; enabled entries pass 4 and disabled ones pass 3.
        PackageList(version, list.map { AppInfo(it.pkg, it.name, it.pVersion, it.type, if (it.enable) 4 else 3) })
    }

    fun getSnapshot() = packageList

    companion object {

        private val EMPTY = AppWhiteList("empty", emptyList())
        val empty: AppWhiteList
            get() = EMPTY
    }
}
