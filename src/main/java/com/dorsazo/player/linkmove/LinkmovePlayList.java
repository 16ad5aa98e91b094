/*
 * Holds this screen's group task and the small value types used with it. parseClientMode and
 * formatClientMode convert between the mode strings and the integers 1, 2 and 3. ScreenLayout
 * identifies a screen by its id alone, SyncSwitchInfo describes screens that switch items
 * together, and ScreenLayoutEntry pairs a layout with a display name. The outer class defines no
 * equals, so two play lists compare by identity.
 */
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

    /**
     * Matching is exact and case-sensitive; any other string, including null, maps to 3, so
     * "Client" gives 3.
     */
    public static int parseClientMode(String mode) {
        if ("client".equals(mode)) {
            return 1;
        }
        return "server".equals(mode) ? 2 : 3;
    }

    /**
     * Every code other than 1 or 2, including 3 and values such as 0, formats the same way, so
     * parsing and then formatting doesn't keep an unknown mode string.
     */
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
            // Layouts are equal by screenId only, so lists of them compare as lists of ids.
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

    /**
     * Screens of the group that switch items together, following the master screen (or, with
     * syncWithLongerList, the screen whose list is longest).
     */
    public static class SyncSwitchInfo {
        public final long syncMasterScreenId;
        public final List<Long> syncScreenIds;
        public final boolean syncWithLongerList;

        public SyncSwitchInfo(long masterId, List<Long> screenIds, boolean withLongerList) {
            this.syncMasterScreenId = masterId;
            this.syncScreenIds = screenIds;
            this.syncWithLongerList = withLongerList;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SyncSwitchInfo)) {
                return false;
            }
            SyncSwitchInfo other = (SyncSwitchInfo) o;
            // Unlike GroupInfo, equals and hashCode call syncScreenIds directly, so it must not be
            // null.
            return syncMasterScreenId == other.syncMasterScreenId && syncWithLongerList == other.syncWithLongerList
                    && syncScreenIds.equals(other.syncScreenIds);
        }

        @Override
        public int hashCode() {
            // hashCode leaves out syncWithLongerList; it stays consistent with equals, because
            // equal objects still hash alike.
            return Long.hashCode(syncMasterScreenId) * 31 + syncScreenIds.hashCode();
        }

        @Override
        public String toString() {
            return "SyncSwitchInfo{master=" + syncMasterScreenId + ", screens=" + syncScreenIds
                    + ", withLongerList=" + syncWithLongerList + '}';
        }
    }

    /**
     * A group screen with the name it is shown by.
     */
    public static class ScreenLayoutEntry {
        public final ScreenLayout screen;
        public final String screenName;

        public ScreenLayoutEntry(ScreenLayout screen, String screenName) {
            this.screen = screen;
            this.screenName = screenName;
        }
    }
}
