/*
 * Extends the base playlist controller with three additions: muting an item's video player when
 * play mode 3 and event 3 coincide, filtering configs by their playOn target, and adding the
 * playOn name to item descriptions and the content version to dumps. Playback decisions are all
 * left to the base class.
 */
package ashy.earl.player_normal.display;

import ashy.earl.cache.core.CacheManager;
import ashy.earl.player.PlayerItem;
import ashy.earl.player2.Player;
import ashy.earl.player_normal.model.PlayerConfig;
import java.util.ArrayList;
import java.util.List;

public class ContentPlaylist extends PlaylistController {
    private int playMode;

    private long contentVersion;

    @Override
    protected PlayerItem createTask(final PlayerConfig config, final long mediaVersion) {
        return super.createTask(config, mediaVersion);
    }

    @Override
    protected void onItemEvent(final PlayerItem<?> item, final int type, final Object extra) {
        super.onItemEvent(item, type, extra);
        // in play mode 3 the video is muted as soon as the item reports event 3
        if (playMode == 3 && type == 3) {
            muteVideo(item);
        }
    }

    /**
     * Casts the item to WebSectionPlayer, so any other PlayerItem type throws ClassCastException.
     * It returns quietly when either the video controller or its underlying Player is still null,
     * so it can be called before the video exists.
     */
    public static void muteVideo(final PlayerItem<?> item) {
        final WebSectionPlayer  player = (WebSectionPlayer) item;
        final BaseVideoPlayer videoPlayer = player.getVideoController();
        if (videoPlayer == null) return;

        final Player internalPlayer = videoPlayer.getPlayer();
        if (internalPlayer == null) return;

        internalPlayer.setVolume(0f);
    }

    public static List<PlayerConfig> filterByPlayOn(final List<PlayerConfig> itemList,
                                                  final int playOn) {
        // Null or empty input gives null rather than an empty list, so callers must check for
        // null.
        if (itemList == null || itemList.isEmpty()) {
            return null;
        }
        // 1 means the item plays anywhere
        if (playOn == 1) {
            // The caller's own list instance comes back unfiltered, not a copy.
            return itemList;
        }
        // Otherwise a new list keeps, in their original order, the items whose playOn is 1 or
        // equal to the target; e.g. items with playOn 1, 2, 3 and target 2 yield the first two.
        final List<PlayerConfig> list = new ArrayList<>();
        for (final PlayerConfig item : itemList) {
            if (item.playOn == 1 ||
                    item.playOn == playOn) {
                list.add(item);
            }
        }
        return list;
    }

    @Override
    protected String describeItem(final PlayerConfig config, final CacheManager cache) {
        final String name = super.describeItem(config, cache);
        return name + ", playOn: " + PlayerConfig.playOnName(config.playOn);
    }

    @Override
    public void dump(final StringBuilder sb, final String prefix) {
        // The version line goes before the base dump and uses a fixed four-space indent instead of
        // prefix.
        sb.append("    content version:").append(contentVersion).append("\n");
        super.dump(sb, prefix);
    }

    protected ContentPlaylist() {
        // This controller is created with a null group.
        super(null);
    }
}
