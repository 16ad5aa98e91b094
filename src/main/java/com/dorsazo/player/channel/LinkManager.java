/*
 * Keeps one client link to a discovered server alive and keeps the shared clock in step with that
 * server, with all timers posted on the app main loop. start records the ids and token and starts
 * broadcast discovery and network listening. Whenever the network is up and an address is known,
 * connectIfReady opens a ClientConnection on port 2334; on connect a hello is sent. The server's
 * sync-state message then either starts a ClockSync for its offset token or confirms the current
 * one, which moves the link to ready. Reconnects, sync retries and the periodic resync are
 * scheduler tasks held in fields so they can be cancelled, and every state change is reported
 * through Callback.
 */
package com.dorsazo.player.channel;

import android.util.Log;

import ashy.earl.app.App;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.Invocation;
import ashy.earl.common.closure.ModuleQuery;
import ashy.earl.task.ScheduledTask;
import ashy.earl.task.Scheduler;
import ashy.earl.retry.Logger;
import ashy.earl.retry.NetworkMonitor;

import com.dorsazo.player.channel.address.ServerAddressFactory;
import com.dorsazo.player.channel.discovery.BroadcastController;
import com.dorsazo.player.channel.timesync.ClockSync;
import com.dorsazo.player.channel.sync.TimeSyncState;
import com.dorsazo.player.server2.ClientConnection;
import com.dorsazo.player.server2.ClientMessage;
import com.dorsazo.player.server2.MessageSink;

public class LinkManager {
    /**
     * onStateChanged fires only on real transitions, because setState skips same-state calls;
     * onMessage receives every non-null payload except type 2, which is consumed here for time
     * sync.
     */
    public interface Callback {
        void onStateChanged();
        void onMessage(int type, Object msg);
    }

    private final Scheduler scheduler;
    private final Callback callback;
    private final TimeSyncState clock;
    private final MessageSink serverRegistry;

    private final NetworkMonitor networkMonitor;
    private final BroadcastController serverTracker;

    /**
     * Null while no connection is open or pending; connectIfReady relies on this to avoid opening
     * a second connection, and sendToServer drops messages while it is null.
     */
    private ClientConnection socketWire;
    /**
     * Non-null only while a sync attempt is active; cancelSync, onSyncError and onTimeSynced
     * (through cancelSync) set it back to null.
     */
    private ClockSync clockSync;

    private long clientId;
    private long groupId;
    private String connectToken;
    private String serverAddress;

    /**
     * Offset token of the last successful sync, -1 until the first one; it is sent in the hello
     * and in sync reports, and compared with the server's token to decide whether a new sync is
     * needed.
     */
    private int syncOffset = -1;
    /**
     * Each ModuleQuery turns a private callback into something AsyncRunner can bind to this
     * instance and turn into a task that the scheduler posts.
     */
    private static final ModuleQuery<LinkManager, Void> RETRY_CONNECT = new ModuleQuery<LinkManager, Void>(LinkManager.class, "retryConnect") {
        @Override
        public Void invoke(LinkManager object, Invocation invocation) {
            object.onRetryConnect();
            return null;
        }
    };
    private static final ModuleQuery<LinkManager, Void> DELAY_SYNC_TIME = new ModuleQuery<LinkManager, Void>(LinkManager.class, "delaySyncTime") {
        @Override
        public Void invoke(LinkManager object, Invocation invocation) {
            object.onDelaySync();
            return null;
        }
    };
    private static final ModuleQuery<LinkManager, Void> RETRY_SYNC_TIME = new ModuleQuery<LinkManager, Void>(LinkManager.class, "retrySyncTime") {
        @Override
        public Void invoke(LinkManager object, Invocation invocation) {
            object.onRetrySync();
            return null;
        }
    };
    /**
     * 300 * 1000 = 300000 ms between successful syncs; RETRY_PERIOD is 10000 ms before
     * reconnecting after a failed or broken connection.
     */
    private static final long SYNC_PERIOD = 300 * 1000;
    private static final long RETRY_PERIOD = 10 * 1000;

    private ScheduledTask retrySyncTask;
    private ScheduledTask delaySyncTask;
    private ScheduledTask retryConnectTask;

    /**
     * Starts at stop; connectIfReady picks wait-network or connecting, onConnected moves to
     * handshake, and the first sync while in handshake moves to ready; releaseWire returns to
     * stop.
     */
    private int state = STATE_STOP;
    public static final int STATE_STOP = 1;
    public static final int STATE_WAIT_NETWORK = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_HANDSHAKE = 4;
    public static final int STATE_READY = 5;


    /**
     * Used for logging; the handshake state prints as "connected", and an unknown value prints as
     * "unknow-" plus the number, so 9 gives "unknow-9".
     */
    public static String stateName(int state) {
        switch (state) {
            case STATE_STOP: return "stop";
            case STATE_WAIT_NETWORK: return "wait-network";
            case STATE_CONNECTING: return "connecting";
            case STATE_HANDSHAKE: return "connected";
            case STATE_READY: return "ready";
            default: return "unknow-" + state;
        }
    }

    /**
     * The scheduler is the app main loop, so every posted retry and sync task runs there; nothing
     * connects until start is called.
     */
    public LinkManager(Callback callback, TimeSyncState clock, MessageSink messageSink) {
        this.clock = clock;
        this.serverRegistry = messageSink;

        this.serverTracker = new BroadcastController(serverAddressListener);
        this.networkMonitor = NetworkMonitor.getInstance();
        this.callback = callback;
        this.scheduler = App.getMainLoop();
    }

    public boolean isReady() {
        return state == STATE_READY;
    }

    public boolean isStopped() {
        return state == STATE_STOP;
    }

    /**
     * Wraps the data in a ClientMessage created with 4 and the given key; with no connection the
     * message is logged and dropped, not queued.
     */
    public void sendToServer(int msgKey, Object msgData) {
        if (socketWire == null) {
            Logger.e(SOCKET, "%s~ sendMsgToServer ignored by socket wire not ready! type:%d, msg:%s",
                CLIENT_NAME, msgKey, msgData);
            return;
        }
        final ClientMessage msg = ClientMessage.create(
            (byte) 4, msgKey);
        msg.setBody(msgData);
        socketWire.send(msg);
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        if (Logger.isLoggable(SOCKET, Log.DEBUG)) {
            Logger.d(SOCKET, "%s~ state changed: %s -> %s",
                CLIENT_NAME, stateName(state), stateName(newState));
        }
        state = newState;
        callback.onStateChanged();
    }

    /**
     * Discovery and the network listener start before connectIfReady, so when no address is known
     * yet the state becomes connecting and the actual connect comes later from onServerFound.
     */
    public void start(long cid, long gid, String gt) {
        clientId = cid;
        groupId = gid;
        connectToken = gt;

        serverTracker.start(groupId, connectToken);
        networkMonitor.addListener(networkListener);

        connectIfReady();
    }

    public long getGroupId() {
        return groupId;
    }

    /**
     * Clearing the address first means any connectIfReady reached afterwards releases instead of
     * connecting; releaseWire leaves the state at stop.
     */
    public void stop() {
        clientId = 0;
        serverAddress = null;
        connectToken = null;
        groupId = 0;

        serverTracker.stop();
        networkMonitor.removeListener(networkListener);
        releaseWire();
    }

    /**
     * Closes the connection, cancels the reconnect task and all sync work, then sets stop; callers
     * that want another state set it right after this.
     */
    private void releaseWire() {
        if (socketWire != null) {
            socketWire.close();
            socketWire = null;
        }
        if (retryConnectTask != null) {
            retryConnectTask.cancel();
            retryConnectTask = null;
        }

        cancelSync();
        setState(STATE_STOP);
    }

    /**
     * Three outcomes: no network releases and waits for network; network without an address
     * releases and shows connecting while discovery runs; otherwise a connection is opened once. A
     * network change while a connection exists leaves that connection alone.
     */
    private void connectIfReady() {
        if (!networkMonitor.isConnected()) {
            releaseWire();
            setState(STATE_WAIT_NETWORK);
            return;
        }
        if (serverAddress == null) {
            releaseWire();
            setState(STATE_CONNECTING);
            return;
        }

        if (socketWire != null) {
            return;
        }

        // Creating the connection is all that happens here; the handshake starts later from
        // wireListener.onConnected.
        socketWire = new ClientConnection(SOCKET, serverAddress, 2334, wireListener, ChannelManager.codec);
        setState(STATE_CONNECTING);
    }

    /**
     * Ignored when stopped. An active sync with a different offset is cancelled and replaced,
     * while one with the same offset is kept and not restarted. Timers are always cancelled,
     * because this request supersedes any pending resync or retry.
     */
    private void requestSync(int preferOffset) {
        if (state == STATE_STOP) {
            return;
        }

        if (clockSync != null && clockSync.getOffset() != preferOffset) {
            clockSync.cancel();
            clockSync = null;
        }

        cancelTimers();
        if (clockSync == null) {
            final String networkType = networkMonitor.getActiveNetworkName();
            // The sync gets type 5 on the network named "WIFI" and 3 otherwise, plus 3000, the
            // preferred offset and the shared clock it writes into.
            final int type = "WIFI".equals(networkType) ? 5 : 3;

            clockSync = new ClockSync(serverAddress, type, 3000, preferOffset, clockSyncListener);
            clockSync.bindClock(clock);
        }
    }

    private void cancelSync() {
        if (clockSync != null) {
            clockSync.cancel();
            clockSync = null;
        }
        cancelTimers();
    }

    /**
     * Cancels only the periodic resync and the sync retry; the reconnect task is left alone.
     */
    private void cancelTimers() {
        if (retrySyncTask != null) {
            retrySyncTask.cancel();
            retrySyncTask = null;
        }

        if (delaySyncTask != null) {
            delaySyncTask.cancel();
            delaySyncTask = null;
        }
    }

    /**
     * The first success while in handshake moves to ready and reports the offset and clock
     * accuracy as message 3; later successes only reschedule. The finished ClockSync is dropped,
     * and a resync that calls requestSync with the stored offset is posted SYNC_PERIOD later.
     */
    private void onTimeSynced(int offset) {
        if (syncOffset != offset) {
            syncOffset = offset;
        }

        if (Logger.isLoggable(SOCKET, Log.DEBUG)) {
            Logger.d(SOCKET, "%s~ time synced, accuracy:%dms, sync again after %dms",
                CLIENT_NAME, clock.getAccuracy(), SYNC_PERIOD);
        }
        if (state == STATE_HANDSHAKE) {
            setState(STATE_READY);
            sendToServer(3, new ChannelManager.MsgReportTimeSync(syncOffset, clock.getAccuracy()));
        }

        cancelSync();
        delaySyncTask = AsyncRunner.bind(DELAY_SYNC_TIME, this).toTask();
        scheduler.postDelayed(delaySyncTask, SYNC_PERIOD);
    }

    /**
     * Clears the field before requesting, so the cancelTimers inside requestSync does not act on a
     * task that has already fired; onRetrySync does the same.
     */
    private void onDelaySync() {
        delaySyncTask = null;
        requestSync(syncOffset);
    }

    private void onRetrySync() {
        retrySyncTask = null;
        requestSync(syncOffset);
    }

    /**
     * A reconnect attempt re-runs the same checks as any other trigger, so a network loss or
     * cleared address in the meantime is still handled.
     */
    private void onRetryConnect() {
        retryConnectTask = null;
        connectIfReady();
    }

    /**
     * Errors that arrive with no active sync are ignored; otherwise the sync is dropped and
     * requestSync with the stored offset is retried after 3000 ms.
     */
    private void onSyncError(int error) {
        if (clockSync != null) {
            clockSync.cancel();

            cancelTimers();
            retrySyncTask = AsyncRunner.bind(RETRY_SYNC_TIME, this).toTask();
            scheduler.postDelayed(retrySyncTask, 3000L);

            clockSync = null;
            if (Logger.isLoggable(SOCKET, Log.DEBUG)) {
                Logger.d(SOCKET, "%-15s~ time sync error, retry after %dms",
                    CLIENT_NAME, 3000);
            }
        }
    }


    private static final String SOCKET = "linkmove";
    private static final String CLIENT_NAME = "SocketClient";
    private ClockSync.ClockSyncListener clockSyncListener = new ClockSync.ClockSyncListener() {
        @Override
        public void onSynced(int offset, long syncedTime) {
            // Passes the offset read from the active ClockSync, not the callback's own offset
            // argument.
            onTimeSynced(clockSync.getOffset());
        }

        @Override
        public void onError(int error) {
            onSyncError(error);
        }
    };

    private BroadcastController.BroadcastListener serverAddressListener = new BroadcastController.BroadcastListener() {
        @Override
        public void onServerFound(String address) {
            // A server found while a connection already exists only updates the address;
            // connectIfReady returns early.
            serverAddress = address;
            connectIfReady();
        }

        @Override
        public void onServerLost(String address) {
        }
    };

    private NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean networkState, String networkType, String ipValue) {
            // Any network change re-runs connectIfReady, which closes the link when the network is
            // gone and reconnects when it returns.
            connectIfReady();
        }
    };

    /**
     * Discovery stops once the server is reached; the hello (type 1) carries the client id, the
     * current sync offset (-1 before any sync) and the prefix and label from ServerAddressFactory.
     */
    private void handshake() {
        setState(STATE_HANDSHAKE);
        serverTracker.stop();
        final ServerAddressFactory.ServerAddress self = ServerAddressFactory.create(App.getContext());
        sendToServer(1, new ChannelManager.MsgHello(clientId, syncOffset, self.prefix, self.label));
    }

    /**
     * Null bodies are logged and dropped. Type 2 carries the server's sync token: a different
     * token starts a sync for it, an equal one counts as already synced, which also completes the
     * handshake. Example: syncOffset -1 and token 7 call requestSync(7); after success syncOffset
     * is 7, so the next type 2 with 7 goes straight to onTimeSynced.
     */
    private void onServerMessage(int type, Object object) {
        if (object == null) {
            Logger.e(SOCKET, "%s~ newMsg from server, null msg, type:%d", CLIENT_NAME, type);
            return;
        }
        if (type == 2) {
            ChannelManager.MsgSyncState syncState = (ChannelManager.MsgSyncState)object;
            if (syncOffset != syncState.timeSyncToken) {
                requestSync(syncState.timeSyncToken);
            } else {
                onTimeSynced(syncState.timeSyncToken);
            }
            return;
        }
        callback.onMessage(type, object);
    }

    /**
     * Sync work is cancelled because it targets this server. A peer close restarts discovery to
     * learn a new address. A connect failure, IO error or bad packet also restarts discovery and
     * posts a reconnect after RETRY_PERIOD. Without network neither happens, and the network
     * listener reconnects later. Other codes only clear the connection and the sync work, without
     * changing state.
     */
    private void onSocketClosed(int code, String msg) {
        cancelSync();
        socketWire = null;
        switch (code) {
            case ClientConnection.CLOSE_BY_PEER:
                setState(STATE_CONNECTING);
                if (networkMonitor.isConnected()) {
                    if (Logger.isLoggable(SOCKET, Log.DEBUG)) {
                        Logger.d(SOCKET, "%s~ server disconnected, start listener for new server info.", CLIENT_NAME);
                    }
                    serverTracker.start(groupId, connectToken);
                } else {
                    if (Logger.isLoggable(SOCKET, Log.DEBUG)) {
                        Logger.d(SOCKET, "%s~ server disconnected, hold on by no network", CLIENT_NAME);
                    }
                }
                break;
            case ClientConnection.CLOSE_CONNECT_FAILED:
            case ClientConnection.CLOSE_IO_ERROR:
            case ClientConnection.CLOSE_BAD_PACKET:
                setState(STATE_CONNECTING);
                if (networkMonitor.isConnected()) {
                    if (Logger.isLoggable(SOCKET, Log.DEBUG)) {
                        Logger.d(SOCKET, "%s~ server disconnected, retry after %dms",
                            CLIENT_NAME, RETRY_PERIOD);
                    }
                    serverTracker.start(groupId, connectToken);
                    retryConnectTask = AsyncRunner.bind(RETRY_CONNECT, this).toTask();
                    scheduler.postDelayed(retryConnectTask, RETRY_PERIOD);
                } else {
                    if (Logger.isLoggable(SOCKET, Log.DEBUG)) {
                        Logger.d(SOCKET, "%s~ server disconnected, hold on by no network", CLIENT_NAME);
                    }
                }
                break;
        }
    }

    private ClientConnection.ConnectionListener wireListener = new ClientConnection.ConnectionListener() {
        @Override
        public void onConnected(ClientConnection link) {
            handshake();
        }

        @Override
        public void onDisconnected(ClientConnection link, int reason, String msg) {
            onSocketClosed(reason, msg);
        }

        @Override
        public void onMessage(ClientConnection link, ClientMessage msg) {
            // Every packet passes the registry, which writes or reads its body.
            serverRegistry.onMessage(msg);
        }

        @Override
        public void onPayloadMessage(ClientConnection link, ClientMessage msg) {
            // Payload messages are dispatched by their type and body.
            onServerMessage(msg.type, msg.body);
        }
    };

}
