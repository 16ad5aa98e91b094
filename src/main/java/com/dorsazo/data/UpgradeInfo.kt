package com.dorsazo.data

import kotlinx.serialization.Serializable

/**
 * One upgrade of a package (type as AppInfo's) from version `from` ("" for a full package) to
 * `version`, and how far it got: see stateName. path is the downloaded file.
 */
@Serializable
data class UpgradeInfo(
    val pkg: String,
    val name: String,
    val type: Int,
    val from: String,
    val version: String,
    var path: String,
    val url: String,
    val md5: String,
    val size: Long,
    var state: Int,
    var stateDesc: String,
    val timeRanges: List<TimeRange>,
    val updateWhenUnbind: Boolean,
    val forceUpdate: Boolean,
    val requestBy: String = ""
) : JsonParcelable() {
    /** Whether other is the same upgrade, whatever its progress. */
    fun matches(other: UpgradeInfo) = pkg == other.pkg && type == other.type && from == other.from &&
            version == other.version && url == other.url && md5 == other.md5 && size == other.size &&
            timeRanges == other.timeRanges && updateWhenUnbind == other.updateWhenUnbind &&
            forceUpdate == other.forceUpdate && requestBy == other.requestBy

    companion object {
        private val EMPTY = UpgradeInfo("", "", 0, "", "", "", "", "", 0, 0, "", emptyList(), false, false)
        private val STATES = arrayOf("", "wait-download", "downloading", "download-error", "downloaded",
            "wait-shell", "installing", "install-error", "installed", "wait-install-time")

        @JvmStatic
        fun getEmpty() = EMPTY

        @JvmStatic
        fun stateName(state: Int) = STATES.getOrNull(state)?.takeIf { it.isNotEmpty() } ?: "state-$state"

        @JvmField
        val CREATOR = JsonCreator(serializer())
    }
}
