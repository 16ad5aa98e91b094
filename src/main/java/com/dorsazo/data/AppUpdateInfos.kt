package com.dorsazo.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** The app upgrades the server offers, at its list version versionName (a number). */
@Serializable
data class AppUpdateInfos(
    val versionName: String,
    val list: List<AppUpdateInfo>
) {
    @Transient
    val version: Long = versionName.toLongOrNull() ?: 0

    /** One offered upgrade; installed in timeRanges, or at once while unbound with updateWhenUnbind. */
    @Serializable
    data class AppUpdateInfo(
        val type: Int,
        val url: String,
        val size: Long,
        val from: String,
        val version: String,
        val pkg: String,
        val md5: String,
        val timeRanges: List<TimeRange> = TimeRange.getDefault(),
        val updateWhenUnbind: Boolean = false,
        val forceUpdate: Boolean = false,
        val requestBy: String = ""
    ) {
        /** Whether info is this upgrade, whatever its progress. */
        fun matches(info: UpgradeInfo) = pkg == info.pkg && type == info.type && from == info.from &&
                version == info.version && url == info.url && md5 == info.md5 && size == info.size &&
                timeRanges == info.timeRanges && updateWhenUnbind == info.updateWhenUnbind &&
                forceUpdate == info.forceUpdate && requestBy == info.requestBy
    }

    /** The ROM upgrade the server offers, at its version; none while info.size is 0. */
    @Serializable
    data class RomUpdateInfo(
        val version: Long,
        val info: AppUpdateInfo
    ) {
        companion object {
            private val DEFAULT = RomUpdateInfo(0, AppUpdateInfo(3, "", 0, "", "", "rom", ""))

            @JvmStatic
            fun getDefault() = DEFAULT
        }
    }

    companion object {
        private val EMPTY = AppUpdateInfos("", emptyList())

        @JvmStatic
        fun getEmpty() = EMPTY
    }
}
