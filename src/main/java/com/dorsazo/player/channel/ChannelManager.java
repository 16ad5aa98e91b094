/*
 * Coordinates a group of screens: from the current group info it chooses a mode (this screen runs
 * the group server, joins a remote server as a client, or neither), and drives either a
 * LinkManager towards a remote server or a local ChannelServer for member screens. Both share one
 * MessageSink, in which onInit registers JSON codecs for message types 1 to 5. Messages between
 * this screen's own client and server are posted to the main loop instead of going over a socket.
 * StateListeners see the started flag and server messages, while GroupListeners see the group
 * lifecycle and client messages. registerHandler must run before init, and group changes are
 * ignored until init has finished.
 */
package com.dorsazo.player.channel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ashy.earl.app.App;
import ashy.earl.common.json.JsonCodec;
import ashy.earl.common.closure.AsyncResult;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.Callback;
import ashy.earl.common.closure.ErrorEvent;
import ashy.earl.common.closure.ExtraStatePayload;
import ashy.earl.task.Scheduler;
import ashy.earl.retry.Logger;
import ashy.earl.retry.ObserverList;

import com.dorsazo.player.linkmove.GroupInfo;
import com.dorsazo.player.linkmove.GroupInfoService;
import com.dorsazo.player.linkmove.LinkmovePlayList;
import com.dorsazo.player.channel.sync.TimeSyncState;
import com.dorsazo.player.core.anim.AnimationEndListener;
import com.dorsazo.player.core.model.ScreenInfo2;
import ashy.earl.app.Module;
import com.dorsazo.player.playback.ScreenManager;
import com.dorsazo.player.server2.ClientConnection;
import com.dorsazo.player.server2.ClientMessageHandler;
import com.dorsazo.player.server2.MessageSink;
import com.dorsazo.player.server2.NetworkMonitor;
import com.dorsazo.player.core.server2.packet.BaseMessageFormatter;
import com.dorsazo.player.server2.ClientMessage;
import com.dorsazo.player.core.server2.packet.MessageType;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager extends Module {
    /**
     * Shared message type built from the formatter below and the number 258.
     */
    static final MessageType codec = new MessageType(new MessageFormatter(), 258);

    public static final class MessageFormatter extends BaseMessageFormatter {
        @Override
        public String format(ClientMessage msg, Object extra) {
            // Messages of kind 4 (the kind sendToClient creates) are labelled as type and extra
            // joined by a dash; for example type 4 with extra MsgPlayState{playStart=true} gives
            // "4-MsgPlayState{playStart=true}". Every other kind uses the base formatter.
            if (msg.kind == 4) {
                return msg.type + "-" + extra;
            }
            return super.format(msg, extra);
        }
    }

    /**
     * Payload of message type 1, decoded and encoded by helloCodec.
     */
    static class MsgHello {
        public final long screenId;
        public final int timeSyncToken;
        public final int networkPrefix;
        public final String networkType;
        MsgHello (long id, int token, int prefix, String type) {
            this.screenId = id;
            this.timeSyncToken = token;
            this.networkPrefix = prefix;
            this.networkType = type;
        }

        @Override
        public String toString() {
            return "MsgHello{" +
                    "screenId=" + screenId +
                    ", timeSyncToken=" + timeSyncToken +
                    ", networkPrefix=" + networkPrefix +
                    ", networkType='" + networkType + '\'' +
                    '}';
        }
    }
    /**
     * Payload of message type 2, handled by syncStateCodec.
     */
    static class MsgSyncState {
        public final int timeSyncToken;
        MsgSyncState(int token) {
            this.timeSyncToken = token;
        }

        @Override
        public String toString() {
            return "MsgSyncState{" +
                    "timeSyncToken=" + timeSyncToken +
                    '}';
        }
    }
    /**
     * Payload of message type 3, handled by reportTimeSyncCodec.
     */
    static class MsgReportTimeSync {
        public final int timeSyncToken;
        public final int accuracy;
        MsgReportTimeSync(int token, int accuracy) {
            this.timeSyncToken = token;
            this.accuracy = accuracy;
        }

        @Override
        public String toString() {
            return "MsgReportTimeSync{" +
                    "timeSyncToken=" + timeSyncToken +
                    ", accuracy=" + accuracy +
                    '}';
        }
    }
    /**
     * Payload of message type 4, sent whenever the play state changes and on start; playStart is
     * true exactly when ScreenManager reports play state 1.
     */
    static class MsgPlayState {
        public final boolean playStart;
        MsgPlayState(boolean start) {
            this.playStart = start;
        }

        @Override
        public String toString() {
            return "MsgPlayState{" +
                    "playStart=" + playStart +
                    '}';
        }
    }

    /**
     * Payload of message type 5; dispatchServerMsg shows its label as an on-screen mark instead of
     * passing it to listeners.
     */
    static class MsgShowDevice {
        public final String label;
        MsgShowDevice(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return "MsgShowDevice{" +
                    "label='" + label + '\'' +
                    '}';
        }
    }

    /**
     * fromJson uses the opt getters, so missing keys become defaults instead of throwing:
     * {"screenId":7} decodes to token 0, prefix 0 and networkType "". toJson rethrows any
     * JSONException as a RuntimeException. The other codecs below follow the same pattern.
     */
    static private final JsonCodec<MsgHello> helloCodec = new JsonCodec<MsgHello>() {
        @Override
        public MsgHello fromJson(JSONObject json) {
            return new MsgHello(
                    json.optLong("screenId"),
                    json.optInt("timeSyncToken"),
                    json.optInt("networkPrefix"),
                    json.optString("networkType"));
        }

        @Override
        public JSONObject toJson(MsgHello obj) {
            try {
                return new JSONObject()
                        .put("screenId", obj.screenId)
                        .put("timeSyncToken", obj.timeSyncToken)
                        .put("networkPrefix", obj.networkPrefix)
                        .put("networkType", obj.networkType);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    static private final JsonCodec<MsgSyncState> syncStateCodec = new JsonCodec<MsgSyncState>() {
        @Override
        public MsgSyncState fromJson(JSONObject json) {
            return new MsgSyncState(
                    json.optInt("timeSyncToken"));
        }

        @Override
        public JSONObject toJson(MsgSyncState obj) {
            try {
                return new JSONObject().put("timeSyncToken", obj.timeSyncToken);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    static private final JsonCodec<MsgReportTimeSync> reportTimeSyncCodec = new JsonCodec<MsgReportTimeSync>() {
        @Override
        public MsgReportTimeSync fromJson(JSONObject json) {
            return new MsgReportTimeSync(
                    json.optInt("timeSyncToken"),
                    json.optInt("accuracy"));
        }

        @Override
        public JSONObject toJson(MsgReportTimeSync obj) {
            try {
                return new JSONObject()
                        .put("timeSyncToken", obj.timeSyncToken)
                        .put("accuracy", obj.accuracy);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    static private final JsonCodec<MsgPlayState> playStateCodec = new JsonCodec<MsgPlayState>() {
        @Override
        public MsgPlayState fromJson(JSONObject json) {
            // A missing or non-boolean "playStart" decodes as false.
            return new MsgPlayState(json.optBoolean("playStart"));
        }

        @Override
        public JSONObject toJson(MsgPlayState obj) {
            try {
                return new JSONObject()
                        .put("playStart", obj.playStart);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    static private final JsonCodec<MsgShowDevice> showDeviceCodec = new JsonCodec<MsgShowDevice>() {
        @Override
        public MsgShowDevice fromJson(JSONObject json) {
            return new MsgShowDevice(json.optString("label"));
        }

        @Override
        public JSONObject toJson(MsgShowDevice obj) {
            try {
                return new JSONObject()
                        .put("label", obj.label);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Record for one member screen of a group. The state codes follow stateName, from 1
     * (disconnected) to 4 (ready). A local client starts at 4 because it is reached through the
     * main loop rather than a socket.
     */
    public static class ClientInfo2 {
        public final LinkmovePlayList.ScreenLayout screenLayout;
        public final long screenId;
        final boolean isLocalClient;
        public int state = 1;
        public boolean startPlay;
        public String ip;
        public int networkPrefix = 0x18;
        public String networkType = "unknow";
        /**
         * Connection to a remote member; while it is null, sendToClient logs and drops messages
         * for this client.
         */
        ClientConnection socketWire;

        public ClientInfo2(LinkmovePlayList.ScreenLayout screen, long id, boolean isLocal) {
            this.screenLayout = screen;
            this.screenId = id;
            this.isLocalClient = isLocal;
            if (isLocal) {
                this.state = 4;
            }
        }

        /**
         * Unlisted codes are still printable: state 7 gives "unknow-7".
         */
        public static String stateName(int state) {
            switch (state) {
                case 1:
                    return "disconnected";
                case 2:
                    return "connected";
                case 3:
                    return "registed";
                case 4:
                    return "ready";
                default:
                    return "unknow-" + state;
            }
        }

        @Override
        public String toString() {
            return "ClientInfo{" +
                    "screenLayout=" + screenLayout +
                    ", screenId=" + screenId +
                    ", isLocalClient=" + isLocalClient +
                    ", state=" + state +
                    ", startPlay=" + startPlay +
                    ", ip='" + ip + '\'' +
                    ", socketWire=" + socketWire +
                    '}';
        }
    }

    /**
     * volatile, so that the unsynchronized first check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile ChannelManager instance;

    /**
     * The group source's change callback forwards to onGroupInfoChanged, which ignores calls until
     * onInit has run.
     */
    private ChannelManager() {
        NetworkMonitor.register(ChannelManager.class, "linkmove", 0x200);
        this.screenManager = ScreenManager.getInstance();
        this.groupSource = new GroupInfoService() {
            @Override
            protected void onGroupInfoChanged(GroupInfo group) {
                ChannelManager.this.onGroupInfoChanged(group);
            }
        };
    }

    private final Scheduler scheduler = App.getMainLoop();
    private ObserverList<StateListener> stateListeners = new ObserverList<>();
    private ObserverList<GroupListener> groupListeners = new ObserverList<>();
    private ObserverList<GroupInfoListener> groupInfoListeners = new ObserverList<>();
    private final ScreenManager screenManager;
    private final GroupInfoService groupSource;
    /**
     * Created in onInit and used in client mode; closed whenever the mode leaves client.
     */
    private LinkManager serverLink;
    /**
     * Created in onInit and used in server mode. findClient needs it, so it must not be called
     * before init.
     */
    private ChannelServer clientManager;
    /**
     * The local member returned by clientManager.start in server mode; onLocalClientMsg does
     * nothing while it is null.
     */
    private ClientInfo2 localClient;
    /**
     * Shared with the LinkManager, and reset each time updateLocalClient runs.
     */
    private TimeSyncState timeSyncState = new TimeSyncState();
    private boolean started;
    /**
     * Single router shared by the LinkManager and the ChannelServer, so that handlers registered
     * here serve both directions.
     */
    private MessageSink msgRouter = new MessageSink("linkmove");

    /**
     * On becoming started, the current play state is sent first so the peer learns it right away.
     * Then the flag is stored and every StateListener is told; dispatchStarted drops values a
     * listener already has.
     */
    private void setStarted(boolean value) {
        if (value) {
            //sync to server
            sendToServer(4, new MsgPlayState(screenManager.getPlayState() == 1));
        }
        started = value;
        for (StateListener observer: stateListeners) {
            observer.dispatchStarted(value);
        }
    }

    private FrameLayout markContainer;
    /**
     * The mark currently on screen. Delayed removals and end-of-hide callbacks compare against it,
     * so a stale one leaves a newer mark in place.
     */
    private View markView;
    private void showMarkAnimation(final View mark) {
        // The running animator is kept in the view's tag so that a following show or hide can
        // cancel it before starting its own.
        ObjectAnimator tag = (ObjectAnimator) mark.getTag();
        if (tag != null) {
            tag.cancel();
        }
        // Fades in over 400 ms while scaling from 2.5 down to 0.8 and back up to 1.
        tag = ObjectAnimator.ofPropertyValuesHolder(mark,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 2.5f, 0.8f, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 2.5f, 0.8f, 1));
        tag.setDuration(400);
        mark.setTag(tag);
        tag.start();
    }
    private void hideMarkAnimation(final View mark) {
        ObjectAnimator tag = (ObjectAnimator) mark.getTag();
        if (tag != null) {
            tag.cancel();
        }
        // Fades out while growing from 1 to 3 times size; the view is detached only after the
        // animation ends.
        tag = ObjectAnimator.ofPropertyValuesHolder(mark,
                PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1, 3),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1, 3));
        tag.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If a newer mark replaced this one in the meantime, showMark already removed this
                // view and markView points at the new one, so nothing is removed here.
                if (mark == markView && markContainer != null) {
                    markContainer.removeView(mark);
                    markView = null;
                }
            }
        });
        tag.setDuration(400);
        mark.setTag(tag);
        tag.start();
    }
    /**
     * Delayed task that calls removeMark with the view that was current when it was scheduled.
     */
    static private final ErrorEvent<ChannelManager, Void, View> removeMarkTask = new ErrorEvent<ChannelManager, Void, View>(ChannelManager.class, "removeMark") {
        @Override
        public Void invoke(ChannelManager self, AsyncResult<View> result) {
            self.removeMark(result.value);
            return null;
        }
    };
    /**
     * Does nothing while markContainer is null. Any existing mark is removed at once, and the new
     * one is inflated, animated in and scheduled for removal after 5000 ms. If two marks are shown
     * 2 s apart, the first timer fires at 5 s, finds its view is no longer markView and does
     * nothing, so only the second mark hides, at 7 s.
     */
    private void showMark(String label) {
        if (markContainer == null) {
            return;
        }
        if (markView != null) {
            markContainer.removeView(markView);
        }
        ViewGroup mark = (ViewGroup) LayoutInflater.from(App.getContext()).inflate(R.layout.linkmove_top_debug_mark, markContainer, false);
        ((TextView)mark.findViewById(R.id.mark)).setText(label);
        markView = mark;
        markContainer.addView(markView);
        showMarkAnimation(markView);
        scheduler.postDelayed(AsyncRunner.bind(removeMarkTask, this, markView).toTask(), 5000);
    }
    private void removeMark(View mark) {
        // A mismatch means a newer mark has replaced this one; the newer mark's own timer handles
        // its removal.
        if (mark != markView) {  //infact not remove, just new mark show;
            return;
        }
        hideMarkAnimation(mark);
    }
    private void dispatchServerMsg(int type, Object msg) {
        // Type 5 is consumed here and never reaches StateListeners.
        if (type == 5) {
            showMark(((MsgShowDevice)msg).label);
            return;
        }

        // Listeners are offered the message in order. The first one returning true consumes it,
        // and the ObserverList iteration is ended explicitly before the early break.
        for (StateListener observer: stateListeners) {
            if (observer.onServerMsg(type, msg)) {
                stateListeners.endIteration();
                break;
            }
        }
    }
    private void dispatchClientMsg(ClientInfo2 client, int type, Object msg) {
        // Same consume-and-stop rule as dispatchServerMsg, applied to GroupListeners.
        for (GroupListener observer: groupListeners) {
            if (observer.onClientMsg(client, type, msg)) {
                groupListeners.endIteration();
                break;
            }
        }
    }
    /**
     * Unlike messages, every GroupListener hears about a change. A null err marks a change without
     * an error.
     */
    private void dispatchClientError(ClientInfo2 client, String err) {
        for (GroupListener observer: groupListeners) {
            observer.onClientChanged(client, err);
        }
    }
    /**
     * In client mode the link's readiness drives the started flag, and its messages flow into
     * dispatchServerMsg.
     */
    private LinkManager.Callback serverLinkListener = new LinkManager.Callback() {
        @Override
        public void onStateChanged() {
            ChannelManager.this.setStarted(serverLink.isReady());
        }

        @Override
        public void onMessage(int type, Object msg) {
            ChannelManager.this.dispatchServerMsg(type, msg);
        }
    };
    private ChannelServer.ServerListener clientListener = new ChannelServer.ServerListener() {
        @Override
        public void onOnlineChanged(boolean ready) {
            // When the local server comes online, listeners get the client list first. Then the
            // local client is marked ready (4), the started flag is set, and listeners are told of
            // the change with no error. Going down reverses this, setting state 1 and reporting an
            // error text.
            if (ready) {
                List<ClientInfo2> clients = clientManager.getClients();
                for (GroupListener observer: groupListeners) {
                    observer.dispatchServerReady(clients);
                }
                if (localClient != null) {
                    localClient.state = 4;
                    setStarted(true);
                    dispatchClientError(localClient, null);
                }
            } else {
                for (GroupListener observer: groupListeners) {
                    observer.dispatchServerDown();
                }
                if (localClient != null) {
                    localClient.state = 1;
                    setStarted(false);
                    dispatchClientError(localClient, "server-down/server not ready");
                }
            }
        }

        @Override
        public void sendToClient(ClientInfo2 client, int type, Object extra) {
            ChannelManager.this.dispatchClientMsg(client, type, extra);
        }

        @Override
        public void dispatchClientError(ClientInfo2 client, String err) {
            ChannelManager.this.dispatchClientError(client, err);
        }
    };
    /**
     * Every play change is forwarded as a type 4 message; in unknown mode sendToServer logs and
     * drops it.
     */
    private ScreenManager.PlayStateListener playStateListener = new ScreenManager.PlayStateListener() {
        @Override
        public void onPlayStateChanged(int state) {
            ChannelManager.this.sendToServer(4, new MsgPlayState(state == 1));
        }
    };

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static ChannelManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ChannelManager.class) {
            if (instance == null) {
                instance = new ChannelManager();
            }
        }
        return instance;
    }

    /**
     * Set only by onGroupInfoChanged, which decides where sendToServer delivers messages.
     */
    private int mode = MODE_UNKNOW;

    public GroupInfo getGroupInfo() {
        return groupSource.getGroupInfo();
    }

    public ClientInfo2 findClient(long id) {
        return clientManager.getClient(id);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * A listener added after the local server is already online is caught up by replaying
     * onGroupStarted and server-ready. A listener that is already registered (add returns false)
     * gets no replay.
     */
    public void addGroupListener(GroupListener observer) {
        if (groupListeners.add(observer)) {
            if (mode == MODE_SERVER && clientManager.isOnline()) {
                observer.onGroupStarted();
                observer.dispatchServerReady(clientManager.getClients());
            }
        }
    }

    /**
     * The group source is started and declared as a dependency together with the screen manager
     * before this module itself starts.
     */
    public void startServices() {
        groupSource.start();
        dependsOn(screenManager, groupSource);
        start();
    }

    @Override
    protected void onInit() {
        Logger.info("linkmove", "%s~ init...", "ChannelManager");

        // Both endpoints share msgRouter, and the link also shares timeSyncState, so a reset in
        // updateLocalClient affects the link too.
        serverLink = new LinkManager(serverLinkListener, timeSyncState, msgRouter);
        clientManager = new ChannelServer(clientListener, msgRouter);
        screenManager.addPlayStateListener(playStateListener);

        msgRouter.register(1, helloCodec);
        msgRouter.register(2, syncStateCodec);
        msgRouter.register(3, reportTimeSyncCodec);
        msgRouter.register(4, playStateCodec);
        msgRouter.register(5, showDeviceCodec);

        // Must come before applying the group info, because onGroupInfoChanged returns at once
        // while isInited() is false.
        markInited();
        onGroupInfoChanged(groupSource.getGroupInfo());
    }

    public <T> void registerHandler(int cmd, ClientMessageHandler<T> handler) {
        // The router is only extended before init; registering afterwards throws
        // IllegalAccessError.
        if (isInited()) {
            throw new IllegalAccessError("register after init!");
        }
        msgRouter.register(cmd, handler);
    }

    /**
     * Null payloads are rejected. In server mode this screen is itself the server, so the message
     * is posted to the main loop and later handled by onLocalClientMsg, after the current call
     * returns. In client mode it goes over the link. In unknown mode it is logged and dropped.
     */
    public void sendToServer(int type, Object extra) {
        if (extra == null) {
            throw new NullPointerException("msg must not be null!");
        }
        switch (mode) {
            case MODE_SERVER: {
                if (Logger.isLoggable("linkmove", 3)) {
                    Logger.debug("linkmove", "LocalWire packet send[c->s]: %d-%s", type, extra);
                }
                scheduler.post(AsyncRunner.bind(newLocalClientMsg, this, type, extra).toTask());
                break;
            }

            case MODE_CLIENT: {
                serverLink.sendToServer(type, extra);
                break;
            }

            case MODE_UNKNOW: {
                Logger.error("linkmove", "%s~ sendMsgToServer ignored by client mode unknow!" +
                        " type:%d, msg:%s", "ChannelManager", type, extra);
                break;
            }
        }
    }
    void sendToClient(ClientInfo2 client, int type, Object extra) {
        if (extra == null) {
            throw new NullPointerException("msg must not be null!");
        }

        // The local member is this screen itself, so the message is posted back to the main loop
        // as a server message instead of using a socket.
        if (client.isLocalClient) {
            if (Logger.isLoggable("linkmove", 3)) {
                Logger.debug("linkmove", "LocalWire packet send[s->c]: %d-%s", type, extra);
            }
            scheduler.post(AsyncRunner.bind(ChannelManager.newServerMsgFromLocal, this, type, extra).toTask());
            return;
        }
        if (client.socketWire == null) {
            Logger.error("linkmove", "%s~ sendMsgToClient ignored by socket wire not ready!" +
                    " type:%d, msg:%s", "ChannelManager", type, extra);
            return;
        }

        // Remote messages are sent as kind 4 packets, the kind MessageFormatter labels as
        // type-extra.
        ClientMessage pack = ClientMessage.create((byte) 4, type);
        pack.setBody(extra);
        client.socketWire.send(pack);
    }

    /**
     * Reached through newServerMsgFromLocal; null payloads are logged and dropped, and anything
     * else goes through the normal server dispatch.
     */
    private void onNewServerMsg(int type, Object extra) {
        if (extra == null) {
            Logger.error("linkmove", "%s~ newServerMsg, null msg, type:%d", "ChannelManager", type);
            return;
        }

        dispatchServerMsg(type, extra);
    }
    /**
     * Main-loop entry for server-to-local-client messages; unboxes the type before calling
     * onNewServerMsg.
     */
    static private final Callback<ChannelManager, Void, Integer, Object> newServerMsgFromLocal = new Callback<ChannelManager, Void, Integer, Object>(ChannelManager.class, "newServerMsgFromLocal") {
        @Override
        public Void invoke(ChannelManager self, ExtraStatePayload<Integer, Object> payload) {
            self.onNewServerMsg(unbox(payload.first), payload.second);
            return null;
        }
    };
    /**
     * Main-loop entry for local-client-to-server messages, posted by sendToServer in server mode.
     */
    static private final Callback<ChannelManager, Void, Integer, Object> newLocalClientMsg = new Callback<ChannelManager, Void, Integer, Object>(ChannelManager.class, "newLocalClientMsg") {
        @Override
        public Void invoke(ChannelManager self, ExtraStatePayload<Integer, Object> payload) {
            self.onLocalClientMsg(unbox(payload.first), payload.second);
            return null;
        }
    };

    public TimeSyncState getTimeSyncState() {
        return timeSyncState;
    }
    private void onLocalClientMsg(int type, Object extra) {
        // Messages posted before a local client exists, or after mode changes, are silently
        // dropped.
        if (localClient == null) {
            return;
        }
        if (extra == null) {
            Logger.error("linkmove", "%s~ newLocalClientMsg, null msg, type:%d", "ChannelManager", true);
            return;
        }

        // A play-state message also updates startPlay on the local record and reports that change
        // to every GroupListener. It is then offered to listeners like any other client message.
        if (type == 4) {
            MsgPlayState playState = (MsgPlayState) extra;
            if (Logger.isLoggable("linkmove", 3)) {
                Logger.info("linkmove", "%s~ local-client[%s] play state changed, playStart:%b",
                        "ChannelManager", localClient.ip, playState.playStart);
            }
            localClient.startPlay = playState.playStart;
            clientListener.dispatchClientError(localClient, null);
        }
        for (GroupListener observer: groupListeners) {
            if (observer.onClientMsg(localClient, type, extra)) {
                groupListeners.endIteration();
                break;
            }
        }
    }

    /**
     * Decides the mode from the group info; the result is the same each time for the same info.
     */
    private void onGroupInfoChanged(GroupInfo info) {
        if (!isInited()) {
            return;
        }
        Logger.info("linkmove", "%s~ groupInfoChanged: %s", "ChannelManager", info);
        // a server group whose layout doesn't list this screen is ignored
        boolean notInGroup = false;

        ScreenInfo2 screenInfo = screenManager.getScreenInfo();
        // A server group (type 2) with a screen list, on a screen with a known id (> 0), must list
        // this screen. With screens 11 and 12 listed and this screen's id 13, notInGroup becomes
        // true and the screen is treated as having no group.
        if (info != null && info.type == 2 && info.screens != null
                && screenInfo != null && screenInfo.screenId > 0) {
            notInGroup = true;
            for (LinkmovePlayList.ScreenLayout screen: info.screens) {
                if (screen.screenId == screenInfo.screenId) {
                    notInGroup = false;
                    break;
                }
            }
        }

        // No group, type 3 or not listed: the link is closed and the local group is cleared. Type
        // 2 makes this screen the server, and type 1 makes it a client of group groupId. Any other
        // type leaves the mode and the endpoints unchanged.
        if (notInGroup || info == null || info.type == 3) {
            mode = MODE_UNKNOW;
            closeServerLink();
            clearGroup();

        }else if (info.type == 2) {
            mode = MODE_SERVER;
            closeServerLink();
            updateLocalClient(info);

        }else if (info.type == 1) {
            mode = MODE_CLIENT;
            clearGroup();
            updateServerLink(info.groupId);
        }

        // GroupInfoListeners hear every change processed after init, whichever branch was taken.
        for (GroupInfoListener observer: groupInfoListeners) {
            observer.onGroupInfoChanged(info);
        }
    }
    /**
     * A stopped link is started. A link already on this groupId is left running. A link on another
     * group is stopped and restarted. start reads the group id from the group source's current
     * info rather than from the parameter.
     */
    private void updateServerLink(long groupId) {
        if (serverLink.isStopped()) {
            ScreenInfo2 screen = screenManager.getScreenInfo();
            serverLink.start(screen.screenId, groupSource.getGroupInfo().groupId, screen.env);
            return;
        }

        if (serverLink.getGroupId() == groupId) {
            return;
        }
        serverLink.stop();
        ScreenInfo2 screen = screenManager.getScreenInfo();
        serverLink.start(screen.screenId, groupSource.getGroupInfo().groupId, screen.env);
    }
    private void closeServerLink() {
        // Stopping is skipped when the link is already stopped.
        if (serverLink.isStopped()) {
            return;
        }
        serverLink.stop();
    }

    /**
     * The time sync state is reset on every call, even when the running group is kept. A stopped
     * server is started and listeners are told. If the same group id and screens are already
     * served, nothing else happens. Otherwise listeners hear onGroupStopping, and the server is
     * stopped, restarted and announced again.
     */
    private void updateLocalClient(GroupInfo info) {
        timeSyncState.reset();
        if (clientManager.isStopped()) {
            ScreenInfo2 screen = screenManager.getScreenInfo();
            localClient = clientManager.start(screen.screenId, info.groupId, screen.env, info.screens);
            for (GroupListener observer: groupListeners) {
                observer.onGroupStarted();
            }
            return;
        }

        if (clientManager.matchesScreens(info.groupId, info.screens)) {
            return;
        }
        for (GroupListener observer: groupListeners) {
            observer.onGroupStopping();
        }
        clientManager.stop();

        ScreenInfo2 screen = screenManager.getScreenInfo();
        localClient = clientManager.start(screen.screenId, info.groupId, screen.env, info.screens);
        for (GroupListener observer: groupListeners) {
            observer.onGroupStarted();
        }
    }
    /**
     * Listeners are told onGroupStopping before the server stops; if it is already stopped,
     * nothing happens.
     */
    private void clearGroup() {
        if (clientManager.isStopped()) {
            return;
        }

        for (GroupListener observer: groupListeners) {
            observer.onGroupStopping();
        }
        clientManager.stop();
    }

    /**
     * Mode values stored in the mode field; MODE_UNKNOW is the starting mode and the one that
     * drops outgoing messages.
     */
    static final int MODE_UNKNOW = 3;

    static final int MODE_CLIENT = 1;

    static final int MODE_SERVER = 2;

    /**
     * Base class for features that follow the started flag. Each instance fetches the singleton
     * when constructed and keeps its own copy of the flag, so onStartedChanged fires only on an
     * actual change.
     */
    public static abstract class StateListener {
        private ChannelManager manager = ChannelManager.getInstance();
        private boolean started;

        protected abstract void onStartedChanged(boolean started);

        /**
         * Returning true consumes the message, and later listeners do not see it.
         */
        protected boolean onServerMsg(int type, Object extra) {
            return false;
        }

        protected final boolean isStarted() {
            return started;
        }

        protected final void sendToServer(int type, Object extra) {
            manager.sendToServer(type, extra);
        }

        final void dispatchStarted(boolean started) {
            if (this.started == started) {
                return;
            }
            this.started = started;
            onStartedChanged(started);
        }
    }

    /**
     * Base class for features that take part in the local group. groupReady follows the server:
     * true after dispatchServerReady and false after dispatchServerDown.
     */
    public static abstract class GroupListener {
        private ChannelManager manager = ChannelManager.getInstance();
        private boolean groupReady;

        protected abstract void onServerReady(List<ClientInfo2> clients);

        protected abstract void onGroupStopping();

        protected void onClientChanged(ClientInfo2 client, String err) {
        }

        protected abstract void onServerDown();

        /**
         * Returning true consumes the client message, and later listeners do not see it.
         */
        protected boolean onClientMsg(ClientInfo2 client, int type, Object extra) {
            return false;
        }

        protected final boolean isGroupReady() {
            return groupReady;
        }

        final void dispatchServerReady(List<ClientInfo2> clients) {
            groupReady = true;
            onServerReady(clients);
        }

        final void dispatchServerDown() {
            groupReady = false;
            onServerDown();
        }

        protected abstract void onGroupStarted();

        /**
         * Routes through sendToClient, so a local client gets the message through the main loop
         * and a remote one gets it over its socket.
         */
        protected final void sendToManager(ClientInfo2 client, int type, Object extra) {
            manager.sendToClient(client, type, extra);
        }
    }

    /**
     * Told of each group info change that onGroupInfoChanged processes after init, including null.
     */
    public static interface GroupInfoListener {
        void onGroupInfoChanged(GroupInfo groupInfo);
    }
}
