/*
 * Serializable record pairing a uri string with a state string.
 */
package com.dorsazo.switcher.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.linkmove_switch.data.MsgCache")
data class MsgCache(@JvmField val uri: String = "", @JvmField val state: String = "")
