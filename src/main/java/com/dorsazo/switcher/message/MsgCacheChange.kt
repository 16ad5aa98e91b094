/*
 * Serializable change notice carrying a token, a name and a list of MsgCache entries.
 */
package com.dorsazo.switcher.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.linkmove_switch.data.MsgCacheChange")
data class MsgCacheChange(@JvmField val token: String = "", @JvmField val name: String = "", @JvmField val caches: List<MsgCache> = emptyList())
