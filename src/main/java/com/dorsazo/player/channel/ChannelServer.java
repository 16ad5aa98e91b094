/*
 * Runs the master side of a multi-screen channel: it accepts client sockets on a fixed port, holds
 * each new connection as pending until it sends a hello naming a known screen id, then binds that
 * connection to the screen's client record and sends it the session token. Client records are kept
 * in three indexes (by screen id, in start order, and by remote address), and every client state
 * change is reported to the listener and re-checks whether broadcasting should run. Network
 * changes re-run setup, and the server counts as online only in the started state, which is
 * reached when the socket accepter reports it is listening. start must be called before anything
 * else; stop tears everything down and resets the group, content and token.
 */
package com.dorsazo.player.channel;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;

import ashy.earl.app.App;
import ashy.earl.common.closure.AsyncResult;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.ErrorEvent;
import ashy.earl.retry.Logger;
import ashy.earl.retry.NetworkMonitor;
import ashy.earl.task.ScheduledTask;
import ashy.earl.task.Scheduler;

import com.dorsazo.player.channel.ChannelManager.ClientInfo2;
import com.dorsazo.player.channel.ChannelManager.MsgHello;
import com.dorsazo.player.channel.ChannelManager.MsgPlayState;
import com.dorsazo.player.channel.ChannelManager.MsgReportTimeSync;
import com.dorsazo.player.channel.ChannelManager.MsgSyncState;
import com.dorsazo.player.channel.address.ServerAddressFactory;
import com.dorsazo.player.channel.address.ServerAddressFactory.ServerAddress;
import com.dorsazo.player.channel.broadcast.BroadcastController;
import com.dorsazo.player.linkmove.LinkmovePlayList.ScreenLayout;
import com.dorsazo.player.channel.sync.SyncController;
import com.dorsazo.player.server2.ClientConnection;
import com.dorsazo.player.server2.ClientMessage;
import com.dorsazo.player.server2.MessageSink;
import com.dorsazo.player.server2.SocketAccepter;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ChannelServer {
    /**
     * onOnlineChanged fires only when the started flag flips; dispatchClientError is called on
     * each client state change and play-state report while not stopped, with a null reason except
     * on disconnect; sendToClient receives registered clients' messages whose ids are not hello,
     * time-sync or play-state.
     */
    public static interface ServerListener {
        void onOnlineChanged(boolean isOnline);
        void sendToClient(ClientInfo2 client, int msgId, Object msg);
        void dispatchClientError(ClientInfo2 client, String reason);
    }
    private static final String LOG_TAG = "linkmove";
    private static final String TAG = "ChannelServer";
    private final ServerListener listener;
    private final MessageSink messageSink;
    private final SocketAccepter socketServer;
    private final SyncController syncController;
    private final BroadcastController broadcastController;
    private final NetworkMonitor networkMonitor;
    private final Scheduler scheduler;
    /**
     * Random int seeded from uptime, regenerated on start and on stop, and sent to each client in
     * MsgSyncState right after its hello is accepted.
     */
    private int sessionToken;
    private long screenId;
    private String contentId;
    private boolean started;
    /**
     * One of the four server STATE_ values below; started mirrors whether this equals
     * STATE_STARTED.
     */
    private int state = STATE_STOP;
    private long groupId;
    /**
     * start adds to this list without clearing it and stop clears it, so a start that follows a
     * stop begins from an empty list.
     */
    private List<ScreenLayout> screenEntries = new ArrayList<>();
    /**
     * Record whose screen id equals the master id given to start, or null if no layout matched.
     */
    private ClientInfo2 masterClient;
    private LongSparseArray<ClientInfo2> clientsById = new LongSparseArray<>();
    /**
     * Kept in the order of the screens passed to start; used for the all-online check and for
     * address lookups by IP.
     */
    private List<ClientInfo2> clientList = new ArrayList<>();
    /**
     * Keyed by remote IP string; holds registered clients plus the master under its local address,
     * and is the lookup used for every message after registration.
     */
    private HashMap<String, ClientInfo2> clientsByName = new HashMap<>();
    /**
     * Connections accepted but not yet registered by a hello, keyed by the connection name
     * captured when the pending record was made.
     */
    private HashMap<String, PendingClient> pendingClients = new HashMap<>();
    private static final int STATE_STOP = 1;
    private static final int STATE_STARTING = 2;
    private static final int STATE_STARTED = 3;
    private static final int STATE_WAIT_NETWORK = 4;
    /**
     * Client states reuse the values 1 to 4 but are a separate set, compared only against
     * ClientInfo2.state.
     */
    private static final int STATE_CLIENT_DISCONNECTED = 1;
    private static final int STATE_CLIENT_CONNECTED = 2;
    private static final int STATE_CLIENT_REGISTERED = 3;
    private static final int STATE_CLIENT_ONLINE = 4;
    /**
     * Payload message ids handled here; any other id from a registered client is forwarded to the
     * listener.
     */
    private static final int MSG_HELLO = 1;
    private static final int MSG_SYNC_STATE = 2;
    private static final int MSG_REPORT_TIME_SYNC = 3;
    private static final int MSG_REPORT_PLAY_STATE = 4;
    public ChannelServer(ServerListener listener, MessageSink messageSink) {
        this.listener = listener;
        this.messageSink = messageSink;
        broadcastController = new BroadcastController(broadcastListener);
        syncController = SyncController.getInstance();
        socketServer = new SocketAccepter(LOG_TAG, TAG);
        networkMonitor = NetworkMonitor.getInstance();
        scheduler = App.getMainLoop();
    }
    /**
     * True only in STATE_STARTED, so a server still binding (STATE_STARTING) reports offline.
     */
    public boolean isOnline() {
        return started;
    }
    public static String stateName(int st) {
        switch (st) {
            case STATE_STOP:
                return "stop";
            case STATE_STARTING:
                return "starting";
            case STATE_STARTED:
                return "started";
            case STATE_WAIT_NETWORK:
                return "wait-network";
            default:
                // Unexpected values keep their number, for example 7 gives "unknow-7".
                return "unknow-" + st;
        }
    }
    public boolean isStopped() {
        return state == STATE_STOP;
    }
    /**
     * Compares the layout lists element by element; after stop the group is 0 and the list is
     * empty.
     */
    public boolean matchesScreens(long newGroupId, List<ScreenLayout> newScreenEntries) {
        return groupId == newGroupId && screenEntries.equals(newScreenEntries);
    }
    /**
     * Builds one client record per layout and fills the master's address from the local network
     * right away, so the master is findable by IP before any socket arrives. A repeated screen id
     * overwrites the earlier record in clientsById but stays twice in clientList. Returns the
     * master record or null, and may leave the server waiting for network.
     */
    public ClientInfo2 start(long masterScreenId, long newGroupId, String newContentId, List<ScreenLayout> screens) {
        this.screenId = masterScreenId;
        this.groupId = newGroupId;
        this.contentId = newContentId;
        this.sessionToken = new Random(SystemClock.elapsedRealtime()).nextInt();
        screenEntries.addAll(screens);
        networkMonitor.addListener(networkListener);
        ClientInfo2 master = null;
        for (ScreenLayout screen : screens) {
            // Only the layout matching masterScreenId is created with the master flag set.
            ClientInfo2 newClient = new ClientInfo2(screen, screen.screenId, masterScreenId == screen.screenId);
            clientsById.put(newClient.screenId, newClient);
            clientList.add(newClient);
            if (masterScreenId == screen.screenId) {
                ServerAddress address = ServerAddressFactory.create(App.getContext());
                newClient.ip = address.ip;
                newClient.networkPrefix = address.prefix;
                newClient.networkType = address.label;
                clientsByName.put(newClient.ip, newClient);
                master = newClient;
            }
        }
        this.masterClient = master;
        setupServer();
        return master;
    }
    public List<ClientInfo2> getClients() {
        return clientList;
    }
    public ClientInfo2 getClient(long screenId) {
        return clientsById.get(screenId);
    }
    /**
     * Messages are dropped with a warning unless the server is started and the client already has
     * a registered connection; otherwise the body is wrapped in a ClientMessage created with type
     * byte 4 and the given id.
     */
    public void sendMsgToClient(ClientInfo2 client, int msgId, Object msg) {
        if (state != STATE_STARTED) {
            if (Logger.isLoggable(LOG_TAG, 5)) {
                Logger.warn(LOG_TAG, "%-15s~ can't send msg by state:%s", TAG, stateName(state));
            }
            return;
        }
        if (client.socketWire == null) {
            Logger.warn(LOG_TAG, "%s~ sendMsgToClient ignored by socket wire not ready! client:%s type:%d, msg:%s",
                    TAG, client, msgId, msg);
            return;
        }
        ClientMessage tMsg = ClientMessage.create((byte) 4, msgId);
        tMsg.setBody(msg);
        client.socketWire.send(tMsg);
    }
    /**
     * Called from start and on every network change. With a network it binds port 2334 and starts
     * sync, but returns early while starting or started so repeated events do not rebind;
     * STATE_STARTED comes later from the accepter callback. Without a network it tears both down
     * and moves to STATE_WAIT_NETWORK, which flips started to false if it was true.
     */
    private void setupServer() {
        boolean hasNetwork = networkMonitor.isConnected();
        if (hasNetwork) {
            if (state == STATE_STARTED || state == STATE_STARTING) {
                return;
            }
            socketServer.setup(2334, socketListener);
            syncController.start(syncListener);
            // If the master's IP is still the default address, it is resolved again. The old key
            // is removed first because clientsByName is keyed by IP.
            if (masterClient != null && TextUtils.equals(masterClient.ip, ServerAddress.DEFAULT.ip)) {
                clientsByName.remove(masterClient.ip);
                ServerAddress address = ServerAddressFactory.create(App.getContext());
                masterClient.ip = address.ip;
                masterClient.networkPrefix = address.prefix;
                masterClient.networkType = address.label;
                clientsByName.put(masterClient.ip, masterClient);
            }
            changeState(STATE_STARTING);
        } else {
            if (Logger.isLoggable(LOG_TAG, 3)) {
                Logger.debug(LOG_TAG, "%s~ setupServer hold on by no network", TAG);
            }
            socketServer.teardown();
            syncController.stop();
            changeState(STATE_WAIT_NETWORK);
        }
    }
    /**
     * Starts broadcasting, re-resolves the master address in every case (re-keying it in
     * clientsByName), and only then enters STATE_STARTED so listeners see a current master IP.
     */
    private void onServerStarted() {
        broadcastController.start(this.groupId, this.contentId);
        clientsByName.remove(masterClient.ip);
        ServerAddress address = ServerAddressFactory.create(App.getContext());
        masterClient.ip = address.ip;
        masterClient.networkPrefix = address.prefix;
        masterClient.networkType = address.label;
        clientsByName.put(masterClient.ip, masterClient);
        changeState(STATE_STARTED);
    }
    /**
     * Any client in clientList already at the same remote IP has its connection closed, so the new
     * socket replaces it. The new connection becomes pending, and it is dropped after 3000 ms on
     * the main loop unless a hello arrives first.
     */
    private void onNewSocket(Socket socket) {
        if (Logger.isLoggable(LOG_TAG, 3)) {
            Logger.debug(LOG_TAG, "%s~ new client socket:%s", TAG, socket);
        }
        // disconnect existed client with the same address.
        final String clientAddress = ((InetSocketAddress) socket.getRemoteSocketAddress())
                .getAddress().getHostAddress();
        ClientInfo2 oldClient = findClientByName(clientAddress);
        if (oldClient != null) {
            oldClient.socketWire.close();
        }
        final ClientConnection cw = new ClientConnection(LOG_TAG, socket, connectionListener, ChannelManager.codec);
        PendingClient pending = new PendingClient(cw);
        // put returns any earlier pending record for the same address; that record's timer is
        // cancelled and its connection closed.
        PendingClient oldPending = pendingClients.put(pending.clientAddress, pending);
        if (oldPending != null) {
            oldPending.cancelTimeout();
            oldPending.connection.close();
        }
        // The task is bound to this server and this exact pending record, so expiry closes only
        // this connection.
        pending.timeoutTask = AsyncRunner.bind(registTimeoutCallback,
                this, pending).toTask();
        scheduler.postDelayed(pending.timeoutTask, 3000);
    }
    /**
     * Because onNewSocket cancels the timer of a replaced pending record, a timer that fires
     * removes its own record by address and not a newer one.
     */
    private void removePendingClient(PendingClient pending) {
        pending.connection.close();
        pendingClients.remove(pending.clientAddress);
    }
    /**
     * Works in two phases. A pending connection may only send a hello: other ids are ignored while
     * it waits for its timeout, and an unknown screen id closes it. A known id registers the
     * client and sends the sync state. A registered connection's time-sync report marks the client
     * online, a play-state report updates startPlay, and other messages go to the listener.
     */
    private void onClientMessage(ClientConnection connection, int msgId, Object msg) {
        if (msg == null) {
            Logger.warn(LOG_TAG, "%s~ newClientMsg[%s], null msg, type:%d", TAG, connection.getName(), msgId);
            return;
        }
        PendingClient pending = pendingClients.get(connection.getName());
        final String clientAddress = connection.getName();
        if (pending != null) {
            if (msgId != MSG_HELLO) {
                if (Logger.isLoggable(LOG_TAG, 3)) {
                    Logger.debug(LOG_TAG, "%s~ client[%s] not excepted msg before regist:%s", TAG, clientAddress, msg);
                }
                return;
            }
            MsgHello hello = (MsgHello) msg;
            // Only screen ids passed to start can register.
            ClientInfo2 client = clientsById.get(hello.screenId);
            if (client == null) {
                if (Logger.isLoggable(LOG_TAG, 3)) {
                    Logger.debug(LOG_TAG, "%s~ client[%s] not excepted:%s, disconnect!", TAG, clientAddress, hello.screenId);
                }
                connection.close();
                pendingClients.remove(clientAddress);
                return;
            }
            // Keyed by the remote address so later messages and the disconnect callback, which
            // only know the connection name, find this client.
            clientsByName.put(clientAddress, client);
            pendingClients.remove(clientAddress);
            client.ip = clientAddress;
            client.socketWire = connection;
            client.networkPrefix = hello.networkPrefix;
            client.networkType = hello.networkType;
            // Fallbacks for incomplete hellos: a prefix of 0 takes the prefix of the local
            // address, and an empty type becomes "unknow". For example, prefix 24 with type ""
            // keeps 24 and sets the type to "unknow".
            if (client.networkPrefix == 0 || TextUtils.isEmpty(client.networkType)) {
                ServerAddress address = ServerAddressFactory.create(App.getContext());
                if (client.networkPrefix == 0) {
                    client.networkPrefix = address.prefix;
                }
                if (TextUtils.isEmpty(client.networkType)) {
                    client.networkType = "unknow";
                }
            }
            pending.cancelTimeout();
            setClientState(client, STATE_CLIENT_REGISTERED);
            if (Logger.isLoggable(LOG_TAG, 3)) {
                Logger.debug(LOG_TAG, "%s~ client[%s] register with screenId:%s", TAG, client.ip, client.screenId);
            }

            // Sent through sendMsgToClient, so it is dropped if the server is not in STATE_STARTED
            // at this moment.
            MsgSyncState syncState = new MsgSyncState(sessionToken);
            sendMsgToClient(client, MSG_SYNC_STATE, syncState);
        } else {
            // Names not found here, such as a connection already removed on disconnect, are
            // ignored.
            ClientInfo2 client = clientsByName.get(connection.getName());
            if (client == null) {
                return;
            }
            switch (msgId) {
                case MSG_REPORT_TIME_SYNC:
                    MsgReportTimeSync timeState = (MsgReportTimeSync) msg;
                    if (Logger.isLoggable(LOG_TAG, 3)) {
                        Logger.debug(LOG_TAG, "%s~ client[%s] time synced, accuracy:%d", TAG, clientAddress, timeState.accuracy);
                    }
                    // Any time-sync report marks the client online whatever its accuracy; this may
                    // stop broadcasting through checkAllClientsOnline.
                    setClientState(client, STATE_CLIENT_ONLINE);
                    break;
                case MSG_REPORT_PLAY_STATE:
                    MsgPlayState playState = (MsgPlayState) msg;
                    if (Logger.isLoggable(LOG_TAG, 3)) {
                        Logger.debug(LOG_TAG, "%s~ client[%s] play state changed, playStart:%b", TAG, clientAddress, playState.playStart);
                    }
                    client.startPlay = playState.playStart;
                    if (state != STATE_STOP) {
                        // The play change is reported with a null reason directly rather than
                        // through setClientState, so the client state itself is unchanged.
                        listener.dispatchClientError(client, null);
                    }
                    break;
                default:
                    if (state != STATE_STOP) {
                        listener.sendToClient(client, msgId, msg);
                    }
                    break;
            }
        }
    }
    /**
     * Only a connection whose address is already a key in clientsByName is marked connected;
     * others are ignored.
     */
    private void onClientConnected(ClientConnection connection) {
        ClientInfo2 client = clientsByName.get(connection.getName());
        if (client == null) {
            return;
        }
        setClientState(client, STATE_CLIENT_CONNECTED);

        if (Logger.isLoggable(LOG_TAG, 3)) {
            Logger.debug(LOG_TAG, "%s~ client[%s] connected!", TAG, client.ip);
        }
    }
    /**
     * Removes the client by address before notifying, so a second disconnect for the same address
     * is ignored. Connections still pending are not in this map and are cleared by their timeout.
     */
    private void onClientDisconnected(ClientConnection connection, int code, String reason) {
        final String clientAddress = connection.getName();
        ClientInfo2 client = clientsByName.remove(clientAddress);
        if (client == null) {
            return;
        }
        // Reason text is the code's name and the given reason joined by a slash.
        String msg = ClientConnection.reasonName(code) + "/" + reason;
        setClientState(client, STATE_CLIENT_DISCONNECTED, msg);
        if (Logger.isLoggable(LOG_TAG, 3)) {
            Logger.debug(LOG_TAG, "%s~ client[%s] disconnected!", TAG, client.ip);
        }
    }
    private void setClientState(ClientInfo2 client, int newState) {
        setClientState(client, newState, null);
    }
    /**
     * Setting the same state again does nothing, which avoids duplicate notifications and repeated
     * broadcast starts. The listener is skipped while stopped, but the online check still runs.
     */
    private void setClientState(ClientInfo2 client, int newState, String msg) {
        if (client.state == newState) {
            return;
        }
        client.state = newState;
        if (Logger.isLoggable(LOG_TAG, 3)) {
            Logger.debug(LOG_TAG, "%s~ new client[%d] state: %s", TAG, client.screenId, ClientInfo2.stateName(newState));
        }
        if (state != STATE_STOP) {
            listener.dispatchClientError(client, msg);
        }
        checkAllClientsOnline();
    }
    /**
     * Broadcasting stops only when every record in clientList is online; an empty list also counts
     * as all online. For example, with 3 screens of which 2 are online, broadcast start is called
     * again.
     */
    private void checkAllClientsOnline() {
        boolean allClientOk = true;
        for (ClientInfo2 c : clientList) {
            if (c.state != STATE_CLIENT_ONLINE) {
                allClientOk = false;
                break;
            }
        }
        if (allClientOk) {
            if (Logger.isLoggable(LOG_TAG, 3)) {
                Logger.debug(LOG_TAG, "%s~ all client online, stop broadcast", TAG);
            }
            broadcastController.stop();
        } else {
            if (Logger.isLoggable(LOG_TAG, 3)) {
                Logger.debug(LOG_TAG, "%-15s~ not all client online, start broadcast self", TAG);
            }
            broadcastController.start(this.groupId, this.contentId);
        }
    }

    /**
     * Linear scan of clientList comparing IPs; clientAddress must be non-null.
     */
    private ClientInfo2 findClientByName(String clientAddress) {
        for (ClientInfo2 client : clientList) {
            if (clientAddress.equals(client.ip)) {
                return client;
            }
        }
        return null;
    }
    /**
     * The listener is told only when the server crosses into or out of STATE_STARTED; for example,
     * STATE_STARTING to STATE_WAIT_NETWORK changes state without a callback.
     */
    private void changeState(int newState) {
        if (state == newState) {
            return;
        }
        if (Logger.isLoggable(LOG_TAG, 3)) {
            Logger.debug(LOG_TAG, "%s~ state changed: %s -> %s", TAG, stateName(state), stateName(newState));
        }
        state = newState;
        final boolean newOnline = (newState == STATE_STARTED);
        if (newOnline == started) {
            return;
        }
        started = newOnline;
        listener.onOnlineChanged(started);
    }
    /**
     * Entering STATE_STOP before connections are closed means disconnect callbacks fired during
     * teardown skip listener notification in setClientState.
     */
    public void stop() {
        broadcastController.stop();
        syncController.stop();

        socketServer.teardown();
        networkMonitor.removeListener(networkListener);

        screenEntries.clear();

        clientsById.clear();
        clientList.clear();
        this.sessionToken = new Random(SystemClock.elapsedRealtime()).nextInt();

        changeState(STATE_STOP);

        // Pending connections are closed and their timers cancelled so no timeout fires after
        // stop.
        for (PendingClient pendingClient : pendingClients.values()) {
            pendingClient.connection.close();
            pendingClient.cancelTimeout();
        }
        pendingClients.clear();

        // Each pass takes the first remaining entry and removes exactly one client, either
        // directly or through its disconnect callback, until the map is empty.
        while (!clientsByName.isEmpty()) {
            int clientCount = clientsByName.size();
            Collection<ClientInfo2> left = clientsByName.values();
            Iterator<ClientInfo2> it = left.iterator();
            ClientInfo2 client = it.next();
            // the local client is dropped without closing a socket
            if (client.isLocalClient) {
                it.remove();
            } else {
                // closing may already remove the client through the disconnect callback
                client.socketWire.close();
                // If closing already removed the client through onClientDisconnected, the map
                // shrank; calling it.remove() on the stale iterator would then throw
                // ConcurrentModificationException, so it is used only when the size is unchanged.
                if (clientsByName.size() == clientCount && clientCount > 0) {
                    it.remove();
                }
            }
        }
        clientsByName.clear();
        // Resetting the group makes matchesScreens fail for any non-zero group until the next
        // start.
        groupId = 0;
        contentId = null;
    }
    /**
     * Connection accepted but not yet registered, plus its hello timeout task.
     */
    private static class PendingClient {

        public final String clientAddress;
        public final ClientConnection connection;
        ScheduledTask timeoutTask;

        private PendingClient(ClientConnection connection) {
            this.connection = connection;
            this.clientAddress = connection.getName();
        }

        /**
         * Nulls the task after cancelling, so repeated calls do nothing.
         */
        public void cancelTimeout() {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }
    }
    private SocketAccepter.Listener socketListener = new SocketAccepter.Listener() {
        @Override
        public void onClientSocket(Socket socket, String addr, int port) {
            // The address and port arguments are not used; onNewSocket reads the address from the
            // socket itself.
            onNewSocket(socket);
        }
        @Override
        public void onStateChanged(int newState) {
            // 3: the accepter is listening
            if (newState == 3) {
                // Other accepter states are ignored here, so leaving STATE_STARTED happens only
                // through network loss or stop.
                onServerStarted();
            }
        }
    };
    private BroadcastController.BroadcastListener broadcastListener = new BroadcastController.BroadcastListener() {
        @Override
        public void onBroadcastStart(String formatName) {
        }

        @Override
        public void onBroadcastStop(String formatName) {
        }
    };
    private SyncController.SyncListener syncListener = new SyncController.SyncListener() {
        @Override
        public void onSyncChanged(int syncState, int accuracy) {
        }
    };
    private NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean isOnline, String type, String subType) {
            // Every network event re-runs setup; while connected and already starting or started,
            // setupServer returns without rebinding.
            setupServer();
        }
    };
    private ClientConnection.ConnectionListener connectionListener = new ClientConnection.ConnectionListener() {
        @Override
        public void onConnected(ClientConnection connection) {
            onClientConnected(connection);
        }
        @Override
        public void onDisconnected(ClientConnection connection, int code, String reason) {
            onClientDisconnected(connection, code, reason);
        }
        @Override
        public void onMessage(ClientConnection connection, ClientMessage msg) {
            // Framed messages go to the sink as they are, without any client lookup or
            // registration check.
            messageSink.onMessage(msg);
        }
        @Override
        public void onPayloadMessage(ClientConnection wire, ClientMessage msg) {
            // Payload messages are unpacked into id and body for the registration and
            // client-message logic.
            onClientMessage(wire, msg.type, msg.body);
        }
    };
    /**
     * A single shared callback, bound per pending client in onNewSocket; when the 3000 ms delay
     * expires it closes and removes that pending connection.
     */
    private static final ErrorEvent<ChannelServer, Void, PendingClient> registTimeoutCallback =
            new ErrorEvent<ChannelServer, Void, PendingClient>(ChannelServer.class, "didWaitRegistTimeout") {
                @Override
                public Void invoke(ChannelServer thiz, AsyncResult<PendingClient> result) {
                    thiz.removePendingClient(result.value);
                    return null;
                }
            };
}
