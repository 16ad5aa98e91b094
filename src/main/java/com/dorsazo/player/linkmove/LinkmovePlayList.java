package com.dorsazo.player.linkmove;

import java.util.List;

/**
 * The linkmove (screen group) task of this screen: its client mode, the group and the layouts of
 * the group's screens.
 */
public class LinkmovePlayList {
    public final int clientMode;
    public final List<Long> linkedScreens;
    public final int groupScreenCount;
    public final long groupId;
    public final List<ScreenLayout> screenLayouts;

    public LinkmovePlayList(int clientMode, List<Long> linkedScreens, int groupScreenCount, long groupId,
                            List<ScreenLayout> screenLayouts) {
        this.clientMode = clientMode;
        this.linkedScreens = linkedScreens;
        this.groupScreenCount = groupScreenCount;
        this.groupId = groupId;
        this.screenLayouts = screenLayouts;
    }

    public static int parseClientMode(String mode) {
        if ("client".equals(mode)) {
            return 1;
        }
        return "server".equals(mode) ? 2 : 3;
    }

    public static String formatClientMode(int mode) {
        switch (mode) {
            case 1: return "client";
            case 2: return "server";
            default: return "unknow";
        }
    }

    public static class ScreenLayout {
        public final long screenId;

        public ScreenLayout(long screenId) {
            this.screenId = screenId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ScreenLayout && ((ScreenLayout) o).screenId == screenId;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(screenId);
        }

        @Override
        public String toString() {
            return "ScreenLayout{screenId=" + screenId + '}';
        }
    }
}
