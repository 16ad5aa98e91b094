package com.dorsazo.player.linkmove;

import ashy.earl.app.Module;
import ashy.earl.retry.ObserverList;

import com.dorsazo.server.client.SettingsStore;

/**
 * The linkmove task of this screen. It starts from the group kept under "linkmove_group_info"
 * (GroupInfoService keeps it there), so a screen rejoins its group after a restart.
 */
public class LinkmoveTaskSource extends Module {
    public interface PlayListListener {
        void onPlayListChanged(LinkmovePlayList playList);
    }

    private static final LinkmoveTaskSource instance = new LinkmoveTaskSource();
    private final ObserverList<PlayListListener> listeners = new ObserverList<>();
    private LinkmovePlayList playList;

    public static LinkmoveTaskSource getInstance() {
        return instance;
    }

    @Override
    protected void onInit() {
        GroupInfo group = SettingsStore.getInstance().get("linkmove_group_info",
                SettingsStore.getInstance().typeOf(GroupInfoService.SERIALIZER));
        if (group != null) {
            playList = new LinkmovePlayList(group.type, group.linkedScreens, group.groupScreenCount, group.groupId,
                    group.screens);
        }
        markInited();
    }

    public LinkmovePlayList getPlayList() {
        return playList;
    }

    public void addListener(PlayListListener listener) {
        listeners.add(listener);
    }
}
