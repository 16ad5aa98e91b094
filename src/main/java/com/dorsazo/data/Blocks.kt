/*
 * Holds a serializable list of block entries, each parsing its version text into a Version at
 * construction, kept out of serialized form.
 */
package com.dorsazo.data

import com.dorsazo.network.Version
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Blocks(
    val list: List<Block> = emptyList()
) {
    @Serializable
    data class Block(
        val pkg: String = "",
        val version: String = "",
        val method: String = ""
    ) {
        @Transient
        val parsedVersion: Version = Version(version)
    }

    companion object {

        /**
         * Every read of empty returns this one shared instance.
         */
        private val EMPTY = Blocks()
        val empty: Blocks
            get() = EMPTY
    }
}
