package com.dorsazo.switcher.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The sync messages between a group's switcher and its screens (types 31 to 36). SerialName fixes
 * the wire name apart from this package; missing fields decode to their defaults.
 */
@Serializable
@SerialName("com.dorsazo.linkmove_switch.data.SessionMessage")
data class SessionMessage(@JvmField val token: String = "", @JvmField val running: Boolean = false,
                          @JvmField val master: Boolean = false)

@Serializable
@SerialName("com.dorsazo.linkmove_switch.data.StatusMessage")
data class StatusMessage(@JvmField val token: String = "", @JvmField val ok: Boolean = false)

@Serializable
@SerialName("com.dorsazo.linkmove_switch.data.ReadyCountMessage")
data class ReadyCountMessage(@JvmField val token: String = "", @JvmField val count: Int = 0)

@Serializable
@SerialName("com.dorsazo.linkmove_switch.data.SyncScreenMsg")
class SyncScreenMsg

/**
 * ok tells the current item (true) from the next one (false); urgency is the item's index in the
 * scheduler's list; action is the switch state; time is the group server's time to switch at.
 */
@Serializable
@SerialName("com.dorsazo.linkmove_switch.data.SwitchMessage")
data class SwitchMessage(@JvmField val token: String = "", @JvmField val ok: Boolean = false,
                         @JvmField val scheduler: String = "", @JvmField val urgency: Int = -1,
                         @JvmField val action: Int = 1, @JvmField val time: Long = 0,
                         @JvmField val uri: String = "") {
    companion object {
        @JvmStatic
        fun format(state: Int) = when (state) {
            1 -> "idle"
            2 -> "preparing"
            3 -> "prepared"
            4 -> "switch"
            7 -> "playing"
            8 -> "wait-switch"
            9 -> "no-play"
            10 -> "reset"
            else -> "unknow-$state"
        }
    }
}
