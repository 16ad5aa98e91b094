/*
 * Holds a screen group's state as plain values, so two instances are equal when all five fields
 * match. The lists are compared element by element through Objects.equals, which also allows
 * either list to be null. hashCode uses the same five fields, keeping it consistent with equals.
 * toString shows the mode by name through LinkmovePlayList.formatClientMode.
 */
package com.dorsazo.player.linkmove;

import java.util.List;
import java.util.Objects;

/**
 * The screen group this screen belongs to: type is the client mode (1 client, 2 server, 3 none),
 * screens the layouts of the group's screens.
 */
public class GroupInfo {
    public final int type;
    public final List<Long> linkedScreens;
    public final int groupScreenCount;
    public final long groupId;
    public final List<LinkmovePlayList.ScreenLayout> screens;

    public GroupInfo(int clientMode, List<Long> linkedScreens, int groupScreenCount, long groupId,
                     List<LinkmovePlayList.ScreenLayout> screenLayouts) {
        // The caller's lists are stored as given, so later changes to them show through this
        // object and through its equals and hashCode.
        this.type = clientMode;
        this.linkedScreens = linkedScreens;
        this.groupScreenCount = groupScreenCount;
        this.groupId = groupId;
        this.screens = screenLayouts;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GroupInfo)) {
            return false;
        }
        GroupInfo other = (GroupInfo) o;
        return type == other.type && groupScreenCount == other.groupScreenCount && groupId == other.groupId
                && Objects.equals(linkedScreens, other.linkedScreens) && Objects.equals(screens, other.screens);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, linkedScreens, groupScreenCount, groupId, screens);
    }

    @Override
    public String toString() {
        return "GroupInfo{type=" + LinkmovePlayList.formatClientMode(type) + ", groupId=" + groupId
                + ", groupScreenCount=" + groupScreenCount + ", linkedScreens=" + linkedScreens
                + ", screens=" + screens + '}';
    }
}
