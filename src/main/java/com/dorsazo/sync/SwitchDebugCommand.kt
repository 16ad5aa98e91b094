/*
 * Builds the text for the "switch" debug command: a blank line, the channel layout dump, and then
 * each sync switch dumped against those layouts. The result goes to printWrapped with a limit of
 * 3000.
 */
package com.dorsazo.sync

import com.dorsazo.player.channel.debug.ChannelDebugInfo
import com.dorsazo.server.network.MockMsgHandler as ClientRegistry
import com.dorsazo.player.command.Command

class SwitchDebugCommand : Command("switch", "Sync switch debug info") {
    override fun execute(
        client: ClientRegistry.RunContext,
        vararg args: String
    ) {
        val sb = StringBuilder()
        sb.appendLine()
        // dump layouts
        val layouts = ChannelDebugInfo.dumpLayouts(sb)
        // dump switch manager
        val manager = SyncSwitchManager.getInstance()
        manager.dumpSwitches(sb, layouts)
        printWrapped(client, sb.toString(), 3000)
    }
}
