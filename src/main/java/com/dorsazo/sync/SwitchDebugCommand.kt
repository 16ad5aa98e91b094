package com.dorsazo.sync

import com.dorsazo.player.channel.debug.ChannelDebugInfo
import com.dorsazo.player.command.ClientRegistry
import com.dorsazo.player.command.Command

class SwitchDebugCommand : Command("switch", "Sync switch debug info") {
    override fun execute(
        client: ClientRegistry.Client,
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
