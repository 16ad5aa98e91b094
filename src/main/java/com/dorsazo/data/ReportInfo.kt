package com.dorsazo.data

import kotlinx.serialization.Serializable

/** An upgrade state of pkg (from -> to) to report to the server, with a detail in extra. */
@Serializable
data class ReportInfo(
    val pkg: String,
    val from: String,
    val to: String,
    val state: Int,
    val extra: String
) {
    companion object {
        private val STATES = arrayOf("downloading", "downloaded", "download-error", "installing",
            "installed", "install-error", "wait-install-time")

        @JvmStatic
        fun stateName(state: Int) = STATES.getOrNull(state) ?: "state-$state"
    }
}
