/*
 * Keeps a GroupInfo snapshot derived from the linkmove play list, as a Module that depends on
 * LinkmoveTaskSource. On init it converts the current play list, starts listening, marks itself
 * inited and then reports and stores that value. Each later play-list change that yields a
 * different GroupInfo is reported through onGroupInfoChanged and written to SettingsStore under
 * "linkmove_group_info" with SERIALIZER. Subclasses decide what each change means.
 */
package com.dorsazo.player.linkmove;

import ashy.earl.app.Module;
import com.dorsazo.server.client.SettingsStore;

import ashy.earl.common.json.JsonCodec;
import ashy.earl.common.json.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GroupInfoService extends Module {
    private final LinkmoveTaskSource linkSource;
    private GroupInfo groupInfo;

    /**
     * Maps GroupInfo to and from JSON under the keys clientMode, linkedScreens, groupScreenCount,
     * groupId and screenLayouts; missing numeric keys read as 0 through optInt and optLong, and
     * serialize returns null if a put throws.
     */
    public static final JsonCodec<GroupInfo> SERIALIZER = new JsonCodec() {
        @Override
        public Object fromJson(JSONObject object) {
            return parse(object);
        }

        @Override
        public JSONObject toJson(Object object) {
            return serialize((GroupInfo)object);
        }

        public GroupInfo parse(JSONObject object) {
            return new GroupInfo(
                LinkmovePlayList.parseClientMode(object.optString("clientMode")),
                JsonUtils.parseValues(object.optJSONArray("linkedScreens")),
                object.optInt("groupScreenCount"),
                object.optLong("groupId"),
                JsonUtils.parseList(object.optJSONArray("screenLayouts"), Layout.CODEC)
            );
        }

        public JSONObject serialize(GroupInfo object) {
            try {
                return new JSONObject()
                    .put("clientMode", LinkmovePlayList.formatClientMode(object.type))
                    .put("linkedScreens", JsonUtils.toJsonArray(object.linkedScreens))
                    .put("groupScreenCount", object.groupScreenCount)
                    .put("groupId", object.groupId)
                    .put("screenLayouts", JsonUtils.toJsonArray(object.screens, Layout.CODEC));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    public GroupInfoService() {
        linkSource = LinkmoveTaskSource.getInstance();
    }

    protected void declareDependencies() {
        dependsOn(linkSource);
    }

    /**
     * A null play list gives a null GroupInfo, which is then reported and stored like any other
     * value.
     */
    private GroupInfo toGroupInfo(LinkmovePlayList playList) {
        if (playList == null) {
            return null;
        }
        return new GroupInfo(playList.clientMode, playList.linkedScreens, playList.groupScreenCount,
            playList.groupId, playList.screenLayouts);
    }

    @Override
    protected void onInit() {
        // markInited runs before the first report, so onGroupInfoChanged sees an inited module and
        // may receive null when no play list exists yet.
        groupInfo = toGroupInfo(linkSource.getPlayList());
        linkSource.addListener(linkListener);
        markInited();

        onGroupInfoChanged(groupInfo);
        SettingsStore.getInstance().put("linkmove_group_info", groupInfoCache, groupInfo, null);
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    protected abstract void onGroupInfoChanged(GroupInfo groupInfo);

    private LinkmoveTaskSource.PlayListListener linkListener = new LinkmoveTaskSource.PlayListListener() {
        @Override
        public void onPlayListChanged(LinkmovePlayList playList) {
            final GroupInfo group = toGroupInfo(playList);
            // Equal values are skipped so unchanged play lists cause no report or store write;
            // when the current value is null the change is always reported, even if the new value
            // is also null.
            if (groupInfo != null && groupInfo.equals(group)) {
                return;
            }

            groupInfo = group;
            onGroupInfoChanged(groupInfo);
            SettingsStore.getInstance().put("linkmove_group_info", groupInfoCache, groupInfo, null);
        }
    };

    /**
     * Built once from SERIALIZER and shared by every instance for both store writes.
     */
    private static final SettingsStore.Type<GroupInfo> groupInfoCache = SettingsStore.getInstance().typeOf(GroupInfoService.SERIALIZER);
}
