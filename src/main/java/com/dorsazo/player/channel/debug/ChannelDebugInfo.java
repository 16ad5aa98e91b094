package com.dorsazo.player.channel.debug;

import com.dorsazo.player.channel.ChannelManager;
import com.dorsazo.player.core.model.ScreenInfo2;
import com.dorsazo.player.linkmove.GroupInfo;
import com.dorsazo.player.linkmove.LinkmovePlayList;
import com.dorsazo.player.playback.ScreenManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel's state for the console.
 */
public final class ChannelDebugInfo {
    private ChannelDebugInfo() {
    }

    /**
     * Appends the layouts of the screen group the channel knows, one line each with its client's
     * state, and returns them named: this screen by its screen name, the others by their address
     * once connected.
     */
    public static List<LinkmovePlayList.ScreenLayoutEntry> dumpLayouts(StringBuilder sb) {
        List<LinkmovePlayList.ScreenLayoutEntry> layouts = new ArrayList<>();
        ChannelManager channel = ChannelManager.getInstance();
        GroupInfo group = channel.getGroupInfo();
        if (group == null || group.screens == null) {
            sb.append("No layout found!\n");
            return layouts;
        }
        ScreenInfo2 self = ScreenManager.getInstance().getScreenInfo();
        sb.append("Layouts of group ").append(group.groupId).append(" (")
                .append(LinkmovePlayList.formatClientMode(group.type)).append("):\n");
        for (LinkmovePlayList.ScreenLayout screen : group.screens) {
            ChannelManager.ClientInfo2 client = channel.findClient(screen.screenId);
            String name;
            if (self != null && self.screenId == screen.screenId) {
                name = self.screenName == null ? "" : self.screenName;
            } else {
                name = client == null || client.ip == null ? "" : client.ip;
            }
            layouts.add(new LinkmovePlayList.ScreenLayoutEntry(screen, name));
            sb.append(" screen ").append(screen.screenId).append(' ').append(name).append(": ")
                    .append(client == null ? "no client" : ChannelManager.ClientInfo2.stateName(client.state))
                    .append('\n');
        }
        return layouts;
    }
}
