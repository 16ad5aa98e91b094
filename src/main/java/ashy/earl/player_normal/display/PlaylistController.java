/*
 * Decides which playlist items may play from three inputs: membership in the current list, the
 * ImClient login state for non-public items, and the cache state of cacheable items. It restarts
 * the current item whenever any of these change. listIds, pendingIds and cacheStates are shared by
 * the item-event, cache and login callbacks, and canStart reads them to decide eligibility. The
 * cache and login listeners are registered only between onStart and onStop, and setPlaylist moves
 * the cache listener when the cache object changes.
 */
package ashy.earl.player_normal.display;

import ashy.earl.cache.core.CacheManager;
import ashy.earl.cache.core.CacheStore.CacheEntry;
import ashy.earl.cache.core.CacheTask.CacheState;
import ashy.earl.cache.debug.EmptyCacheListener;
import ashy.earl.player.BasePlaylistController;
import ashy.earl.player.PlayError;
import ashy.earl.player.PlayScheduler.StateListener;
import ashy.earl.player.PlayerItem;
import ashy.earl.player_normal.model.PlayerConfig;
import com.dorsazo.client.ImClient;
import com.dorsazo.client.ImListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class PlaylistController extends BasePlaylistController<PlayerConfig> {
    /**
     * Ids of the most recently set list. canStart rejects any config whose id is absent, and
     * uncached-entry events for ids outside it are ignored.
     */
    private final HashSet<String> listIds = new HashSet<>();
    /**
     * Ids of non-public items that reported event 2 but not yet event 8. A non-empty set makes a
     * login-state change away from 5 trigger a restart.
     */
    private final HashSet<String> pendingIds = new HashSet<>();

    /**
     * Any non-null error stored per id makes canStart refuse that id. Type 1 entries are cleared
     * when the cache reports event 2, type 3 entries by incrementIndex, and all entries by
     * setPlaylist.
     */
    private final HashMap<String, PlayError> cacheStates = new HashMap<>();

    /**
     * When true, createTask calls nextIndex on each new task right after building it.
     */
    private boolean preload;

    private ImListener networkListener = new ImListener() {
        @Override
        public void onStateChanged(final int status) {
            // 5: logged in
            if (status == 5) {
                // On login, type-3 errors are dropped before restarting, so those items become
                // eligible again.
                incrementIndex();
                restartCurrent("im-login");
            } else if (!pendingIds.isEmpty()) {
                // Leaving state 5 while a non-public item is in progress restarts playback;
                // canStart then rejects non-public items until login returns.
                pendingIds.clear();
                restartCurrent("im-offline");
            }
        }

        @Override
        public void onNewMsg(final String topic, final String data) {
        }
    };

    private CacheManager cache;
    private CacheManager.CacheEventListener cacheListener = new EmptyCacheListener() {
        @Override public void onStateChanged(final CacheEntry entry, final CacheState oldState, final boolean success) {
            final int event = entry.getState();
            final String id = entry.key.id;
            // event 2: the entry is cached
            if (event == 2) {
                final PlayError error = cacheStates.get(id);
                if (error != null && error.type == 1) {
                    cacheStates.remove(id);
                    restartCurrent("cache-ok");
                }
            } else if (listIds.contains(id) && !cache.isCached(id)) {
                if (!cacheStates.containsKey(id)) {
                    PlayError error = PlayError.ofType(1).build();
                    cacheStates.put(id, error);
                    restartCurrent("playing-cache-changed");
                }
            }
            // Every cache event, whichever branch ran, is forwarded with its raw state to each
            // listener that implements Listener.
            for (final StateListener listener : listeners) {
                if (listener instanceof Listener) {
                    ((Listener) listener).onItemError(PlaylistController.this, entry, event);
                }
            }
        }
    };

    private ImClient loginManager = ImClient.getInstance();

    protected PlaylistController(final String group) {
        super(group);
    }

    /**
     * Passes a null list and a null cache, which empties listIds and detaches the cache listener.
     * canStart then rejects every item; only the key reaches loadItems.
     */
    public void indexOfKey(final String key) {
        setPlaylist(null, 0, 0, true, null, key);
    }

    public void setPlaylist(final List<PlayerConfig> loadedItems,
                            final int startIndex,
                            final int loadNextIndex,
                            final boolean playOnStartup,
                            final CacheManager cache,
                            final String startingKey) {
        // The id set is rebuilt and the error and pending sets are cleared before loadItems runs,
        // so eligibility checks made during loading see the new list.
        listIds.clear();
        pendingIds.clear();
        cacheStates.clear();
        if (loadedItems != null) {
            for (final PlayerConfig config : loadedItems) {
                listIds.add(config.id);
            }
        }
        if (this.cache != cache) {
            if (this.cache != null) {
                this.cache.removeListener(cacheListener);
            }
            this.cache = cache;
            // The listener is attached here only while started, because onStart attaches it
            // otherwise.
            if (isStarted() && cache != null) {
                cache.addListener(cacheListener);
            }
        }
        loadItems(loadedItems, loadNextIndex, startIndex, playOnStartup, startingKey);
        for (final StateListener listener : listeners) {
            if (listener instanceof Listener) {
                ((Listener) listener).onListChanged(this);
            }
        }
    }

    @Override
    protected void onStart() {
        // Register the login listener, then check the current state. If the client is already
        // logged in, stale type-3 errors are dropped just as on a login event, and the restart
        // re-evaluates the current item.
        pendingIds.clear();
        loginManager.addListener(networkListener);
        if (loginManager.getState() == 5) {
            incrementIndex();
        }
        if (cache != null) {
            cache.addListener(cacheListener);
        }
        restartCurrent("onStart");
    }

    @Override
    protected void onStop() {
        // Only listeners are removed; listIds and cacheStates survive a stop and start.
        loginManager.removeListener(networkListener);
        if (cache != null) {
            cache.removeListener(cacheListener);
        }
    }

    @Override
    protected void onItemEvent(final PlayerItem<?> item, final int type, final Object extra) {
        super.onItemEvent(item, type, extra);
        // Each item's data is expected to be a PlayerConfig; anything else throws
        // ClassCastException.
        final PlayerConfig config = (PlayerConfig) item.getData();
        switch (type) {
            case 2:
                if (!config.isPublic()) {
                    pendingIds.add(config.id);
                }
                break;
            case 7:
                final PlayError error = (PlayError) extra;
                // Only non-recoverable errors are stored, and they block the item until one of the
                // clearing paths runs; a null extra is ignored.
                if (error != null && !error.isRecoverable()) {
                    cacheStates.put(config.id, error);
                }
                break;
            case 8:
                pendingIds.remove(config.id);
                break;
        }
    }

    // drops the stored errors of type 3
    private void incrementIndex() {
        if (cacheStates.isEmpty()) {
            return;
        }
        // Removal goes through the iterator so the map can be edited while it is being walked.
        Iterator<PlayError> iterator = cacheStates.values().iterator();
        while (iterator.hasNext()) {
            final PlayError error = iterator.next();
            if (error != null && error.type == 3) {
                iterator.remove();
            }
        }
    }

    /**
     * Checks run in order: list membership, login for non-public items, a stored error, then cache
     * state. For a cacheable item that is not yet cached, a type-1 error is recorded as a side
     * effect, so later calls fail at the stored-error check until the cache reports that id as
     * cached. For example, a public cacheable item that is cached returns true; the same item
     * uncached returns false and gains an error.
     */
    @Override protected boolean canStart(final PlayerConfig config) {
        if (!listIds.contains(config.id)) {
            return false;
        }
        if (!config.isPublic()) {
            if (loginManager.getState() != 5) {
                return false;
            }
        }
        if (cacheStates.get(config.id) != null) {
            return false;
        }
        if (cache != null && config.isCacheable()) {
            if (cache.isCached(config.id)) {
                return true;
            }
            PlayError error = PlayError.ofType(1).build();
            cacheStates.put(config.id, error);
            return false;
        }
        return true;
    }

    @Override
    protected PlayerItem createTask(final PlayerConfig config, final long mediaVersion) {
        // The task gets this controller's cache, which may be null.
        final WebSectionPlayer task = new WebSectionPlayer(config, cache, false, mediaVersion);
        if (preload) {
            task.nextIndex();
        }
        return task;
    }

    @Override
    protected String describeItem(final PlayerConfig config, final CacheManager cache) {
        // A cache passed by the caller takes priority over the controller's own.
        CacheManager cache0 = cache != null ? cache : this.cache;
        final StringBuilder sb = new StringBuilder();
        // E.g. group "g", channel "c", program "p", label "L" and no cache give "g_c-p[L] -
        // non-cache"; with an entry the result is "g_c-p[L] - <state> - order[n]", and any stored
        // error is appended after " - ".
        sb.append(config.groupId).append("_");
        sb.append(config.channelId).append("-");
        sb.append(config.programId).append('[').append(config.label);
        sb.append("] - ");
        if (cache0 == null) {
            sb.append("non-cache");
        } else {
            CacheEntry entry = cache0.getEntry(config.id, config.alias);
            if (entry == null) {
                sb.append("no-cache");
            } else {
                String stateName = CacheEntry.stateName(entry.getState());
                sb.append(stateName).append(" - order[").append(config.order).append(']');
            }
        }
        PlayError error = cacheStates.get(config.id);
        if (error != null) {
            sb.append(" - ").append(error);
        }
        return sb.toString();
    }
}
