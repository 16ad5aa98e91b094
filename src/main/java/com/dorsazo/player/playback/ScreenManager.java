/*
 * Singleton module that tracks this screen's ScreenInfo2 and play state, persists both through
 * SettingsStore, and notifies registered listeners when either changes. onInit posts readInitData
 * to the file loop, which loads the stored info and tries a remote fetch, then hands the result to
 * onInitDataLoaded on the main loop. That method subscribes to ScreenClient events, each of which
 * triggers a fetch chained into onNewScreenInfo, and then applies the loaded info itself.
 * onNewScreenInfo marks the module inited on the first info with a positive screenId; after that,
 * changes update the play state. IM "start"/"stop" messages also change the play state, and both
 * paths can send SendPlayerAckRequest acks.
 */
package com.dorsazo.player.playback;

import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.closure.Callback;
import ashy.earl.common.closure.ExtraStatePayload;
import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.Invocation;
import ashy.earl.common.closure.ModuleQuery;
import ashy.earl.common.json.JsonCodec;
import ashy.earl.common.json.JsonUtils;
import ashy.earl.task.ScheduledTask;
import ashy.earl.task.Scheduler;
import ashy.earl.app.App;
import ashy.earl.app.Module;
import ashy.earl.retry.Logger;
import ashy.earl.retry.ObserverList;

import com.dorsazo.client.ImClient;
import com.dorsazo.client.ImListener;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.data.ScreenState;
import com.dorsazo.netcore.ApiException;
import com.dorsazo.netcore.NetCore;
import com.dorsazo.player.core.model.ScreenInfo2;
import com.dorsazo.player.core.model.ServerAccount;
import com.dorsazo.server.network.MockMsgHandler;
import com.dorsazo.player.command.Command;
import com.dorsazo.player.server2.NetworkMonitor;
import com.dorsazo.server.screen.SendPlayerAckRequest;
import com.dorsazo.player.server2.ReportRequest;
import com.dorsazo.player.server2.ScreenInfoParser;
import com.dorsazo.screen.ScreenClient;
import com.dorsazo.screen.ScreenListener;
import com.dorsazo.server.client.SettingsStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

// Keeps the current screen info and play state, and notifies listeners when they change.
public class ScreenManager extends Module {

    // Codecs for the deploy infos of a screen, keyed by deploy type.
    private final static HashMap<String, JsonCodec<? extends ScreenInfo2.DeployInfo>> deployInfoCodecs = new HashMap<>();
    /**
     * Maps ScreenInfo2 to and from a flat JSON object, storing enum-like fields as names through
     * the ScreenInfo2 parse/name helpers; screenInfoKey wraps it so "base_screen_info" can be
     * stored and read.
     */
    private final static JsonCodec<ScreenInfo2> screenInfoCodec = new JsonCodec<ScreenInfo2>() {
        @Override
        public ScreenInfo2 fromJson(JSONObject data) {
            return decodeScreenInfo(data);
        }

        @Override
        public JSONObject toJson(ScreenInfo2 previous) {
            return encodeScreenInfo(previous);
        }

        // Missing keys fall back to org.json opt defaults ("" for strings, 0 for numbers, false
        // for booleans), and deployInfos stays null when the key is absent.
        public ScreenInfo2 decodeScreenInfo(JSONObject json) {
            return new ScreenInfo2(
                    json.optString("screenName"),
                    json.optLong("screenId"),
                    json.optString("screenLabel"),
                    json.optString("screenKey"),
                    json.optLong("screenBindUserId"),
                    json.optString("screenDid"),
                    json.optLong("screenUserId"),
                    ScreenInfo2.parseOrientation(json.optString("screenOrientation")),
                    json.optBoolean("screenSupportRotate"),
                    ScreenInfo2.parseRunLevel(json.optString("screenRunLevel")),
                    json.optLong("screenShopId"),
                    json.optString("screenShopName"),
                    ScreenInfo2.parseBindState(json.optString("bindState")),
                    ScreenInfo2.parsePlayState(json.optString("playState")),
                    ScreenInfo2.parseLinkmoveState(json.optString("linkmoveState")),
                    json.optString("contentVersion"),
                    json.optBoolean("configAutoStart"),
                    json.optString("env"),
                    decodeDeployInfos(json.optJSONObject("deployInfos"))
            );
        }

        // Returns null instead of throwing when any put fails, so callers receive either a
        // complete object or nothing.
        public JSONObject encodeScreenInfo(ScreenInfo2 screenInfo) {
            try {
                return new JSONObject()
                        .put("screenName", screenInfo.screenName)
                        .put("screenId", screenInfo.screenId)
                        .put("screenLabel", screenInfo.screenLabel)
                        .put("screenKey", screenInfo.screenKey)
                        .put("screenBindUserId", screenInfo.screenBindUserId)
                        .put("screenDid", screenInfo.screenDid)
                        .put("screenUserId", screenInfo.screenUserId)
                        .put("screenOrientation", ScreenInfo2.orientationName(screenInfo.screenOrientation))
                        .put("screenSupportRotate", screenInfo.screenSupportRotate)
                        .put("screenRunLevel", ScreenInfo2.runLevelName(screenInfo.screenRunLevel))
                        .put("screenShopId", screenInfo.screenShopId)
                        .put("screenShopName", screenInfo.screenShopName)
                        .put("bindState", ScreenInfo2.bindStateName(screenInfo.bindState))
                        .put("playState", ScreenInfo2.playStateName(screenInfo.playState))
                        .put("linkmoveState", ScreenInfo2.linkmoveStateName(screenInfo.linkmoveState))
                        .put("contentVersion", screenInfo.contentVersion)
                        .put("configAutoStart", screenInfo.configAutoStart)
                        .put("env", screenInfo.env)
                        .put("deployInfos", encodeDeployInfos(screenInfo.deployInfos));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        // A null map yields null, and org.json's put with a null value drops the key, so no
        // "deployInfos" entry is written.
        private JSONObject encodeDeployInfos(HashMap<String, ScreenInfo2.DeployInfo> deployInfos) throws JSONException {
            if (deployInfos == null) {
                return null;
            }
            JSONObject result = new JSONObject();
            // Only keys with a registered codec are written; other deploy types are logged and
            // left out of the output.
            for (String item : deployInfos.keySet()) {
                JsonCodec codec = deployInfoCodecs.get(item);
                if (codec == null) {
                    Log.w("base", "toJson unsupport deploy info for key:" + item);
                    continue;
                }
                result.put(item, codec.toJson(deployInfos.get(item)));
            }
            return result;
        }

        // Entries are added to deployInfoCodecs only in the constructor, so deploy infos are
        // decoded only once the singleton exists; unregistered keys are logged and skipped.
        private HashMap<String, ScreenInfo2.DeployInfo> decodeDeployInfos(JSONObject deployInfos) {
            if (deployInfos == null) {
                return null;
            }
            Iterator<String> it = deployInfos.keys();
            HashMap<String, ScreenInfo2.DeployInfo> result = new HashMap<>();
            while (it.hasNext()) {
                String item = it.next();
                JsonCodec<? extends ScreenInfo2.DeployInfo> codec = deployInfoCodecs.get(item);
                if (codec == null) {
                    Log.w("base", "toJson unsupport deploy info for key:" + item);
                    continue;
                }
                result.put(item, codec.fromJson(deployInfos.optJSONObject(item)));
            }
            return result;
        }
    };
    /**
     * Maps ServerAccount fields one to one, with port read as an int.
     */
    private final static JsonCodec<ServerAccount> accountCodec = new JsonCodec<ServerAccount>() {
        @Override
        public ServerAccount fromJson(JSONObject json) {
            return decodeAccount(json);
        }

        @Override
        public JSONObject toJson(ServerAccount account) {
            return encodeAccount(account);
        }

        public ServerAccount decodeAccount(JSONObject json) {
            return new ServerAccount(
                    json.optString("account"),
                    json.optString("domain"),
                    json.optString("host"),
                    json.optInt("port"),
                    json.optString("password")
            );
        }

        public JSONObject encodeAccount(ServerAccount account) {
            try {
                return new JSONObject()
                        .put("account", account.account)
                        .put("domain", account.domain)
                        .put("host", account.host)
                        .put("password", account.password)
                        .put("port", account.port);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * Registered under "callnum"; the urls list is converted to and from a JSON array through
     * JsonUtils.
     */
    private final static JsonCodec<ScreenInfo2.CallConfig> callnumCodec = new JsonCodec<ScreenInfo2.CallConfig>() {
        @Override
        public ScreenInfo2.CallConfig fromJson(JSONObject json) {
            return decodeCallConfig(json);
        }

        @Override
        public JSONObject toJson(ScreenInfo2.CallConfig config) {
            return encodeCallConfig(config);
        }

        public ScreenInfo2.CallConfig decodeCallConfig(JSONObject json) {
            return new ScreenInfo2.CallConfig(
                    json.optBoolean("enable"),
                    json.optInt("requestGap"),
                    JsonUtils.toStringList(json.optJSONArray("urls")),
                    json.optString("storeId")
            );
        }

        public JSONObject encodeCallConfig(ScreenInfo2.CallConfig config) {
            try {
                return new JSONObject()
                        .put("enable", config.enable)
                        .put("requestGap", config.requestGap)
                        .put("urls", JsonUtils.toJsonArray(config.urls))
                        .put("storeId", config.storeId);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * Registered under "callservice"; duration is kept as a string in both directions.
     */
    private final static JsonCodec<ScreenInfo2.CallService> callserviceCodec = new JsonCodec<ScreenInfo2.CallService>() {
        @Override
        public ScreenInfo2.CallService fromJson(JSONObject json) {
            return decodeCallService(json);
        }

        @Override
        public JSONObject toJson(ScreenInfo2.CallService config) {
            return encodeCallService(config);
        }

        public ScreenInfo2.CallService decodeCallService(JSONObject json) {
            return new ScreenInfo2.CallService(
                    json.optBoolean("enable"),
                    json.optString("url"),
                    json.optString("duration")
            );
        }

        public JSONObject encodeCallService(ScreenInfo2.CallService config) {
            try {
                return new JSONObject()
                        .put("enable", config.enable)
                        .put("url", config.url)
                        .put("duration", config.duration);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Volatile so the unlocked first check in getInstance sees a fully constructed instance.
     */
    private static volatile ScreenManager instance;

    /**
     * Typed storage key that binds screenInfoCodec, used both to read and to write
     * "base_screen_info".
     */
    private static SettingsStore.Type<ScreenInfo2> screenInfoKey = SettingsStore.getInstance().typeOf(screenInfoCodec);

    /**
     * File loop; blocking work such as storage reads and remote fetches is posted here.
     */
    private final Scheduler ioExecutor = App.getFileLoop();

    /**
     * Main loop; readInitData posts its result here so state changes are applied on this thread.
     */
    private final Scheduler taskExecutor = App.getMainLoop();

    private ScreenInfo2 screenInfo;

    /**
     * Starts at 2, the same value a "stop" command sets; "start" sets 1.
     */
    private int playState = 2;

    /**
     * Set just before setPlayState to request a server ack. Only a call that actually changes the
     * state consumes and clears it; if the state is unchanged, it stays true for the next change.
     */
    private boolean playStateChanging;

    /**
     * Pending ack request. A newer ack cancels it, and the ack callback sets it back to null.
     */
    private ScheduledTask playStateRequest;

    private final ScreenClient remoteClient = ScreenClient.getInstance();

    private final SettingsStore storage = SettingsStore.getInstance();

    private final NetCore netCore = NetCore.getNetCore();

    private ObserverList<ScreenInfoListener> screenInfoListeners = new ObserverList<>();

    private ObserverList<PlayStateListener> playStateListeners = new ObserverList<>();

    private ScreenManager() {
        NetworkMonitor.register(
                SendPlayerAckRequest.class, "api-ack-cmd", 1);
        NetworkMonitor.register(
                ReportRequest.class, "api-report-status", 2);

        deployInfoCodecs.put("callnum", callnumCodec);
        deployInfoCodecs.put("callservice", callserviceCodec);

        // Adds the "screenInfo" debug command to the mock message handler.
        MockMsgHandler.getInstance().register(new ScreenInfoCommand());
        // Every IM message whose content parses as JSON has its "cmd" field dispatched to
        // handleCommand. Messages that do not parse are ignored.
        ImClient.getInstance().addListener(new ImListener() {
            @Override
            public void onStateChanged(int newState) {

            }

            @Override
            public void onNewMsg(String from, String content) {
                JSONObject json = ImClient.parseJson(content);
                if (json == null) {
                    return;
                }
                String cmdName = json.optString("cmd");
                handleCommand(cmdName);
            }
        });
    }

    /**
     * Double-checked locking: the fast path skips the lock once created, and the second check
     * inside the lock stops two threads from both constructing.
     */
    public static ScreenManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ScreenManager.class) {
            if (instance == null) {
                instance = new ScreenManager();
            }
        }
        return instance;
    }

    public void addScreenInfoListener(ScreenInfoListener listener) {
        screenInfoListeners.add(listener);
    }

    public void removeScreenInfoListener(ScreenInfoListener listener) {
        screenInfoListeners.remove(listener);
    }

    public void addPlayStateListener(PlayStateListener listener) {
        playStateListeners.add(listener);
    }

    public void removePlayStateListener(PlayStateListener listener) {
        playStateListeners.remove(listener);
    }

    public ScreenInfo2 getScreenInfo() {
        return screenInfo;
    }

    public int getPlayState() {
        return playState;
    }

    /**
     * Returns the English name of the first entry in the env list, or null when the API call
     * fails.
     */
    public String getEnvName() {
        try {
            return this.netCore.getEnvInfo(0).getEnvList().get(0).getNameEn();
        } catch (ApiException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the client did from NetCore, or null when the API call throws ApiException.
     */
    public String getDid() {
        try {
            return this.netCore.getClientInfo(0).getDid();
        } catch (ApiException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Commands are ignored until some screen info is known; names other than "start" and "stop" do
     * nothing.
     */
    private void handleCommand(String cmdName) {
        if (cmdName == null || screenInfo == null) {
            return;
        }
        if ("start".equals(cmdName)) {
            playStateChanging = true;
            setPlayState(1);
            return;
        }
        if ("stop".equals(cmdName)) {
            playStateChanging = true;
            setPlayState(2);
            return;
        }
    }

    /**
     * For example, with the state at 2 and a "start" command, the flag is true, so playState
     * becomes 1, any pending ack is cancelled, and "start" is acked for screenKey. Then
     * "PLAY"-style name persistence to "base_play_state" happens and listeners are told 1. Setting
     * the current value again returns at once, with no persistence and no notification.
     */
    private void setPlayState(int newPlayState) {
        if (playState == newPlayState) {
            return;
        }
        playState = newPlayState;
        if (playStateChanging) {
            playStateChanging = false;
            if (playStateRequest != null) {
                playStateRequest.cancel();
            }
            // No ack is sent without screen info, because the request needs screenKey. The state
            // is still stored and broadcast.
            if (screenInfo != null) {
                String command = newPlayState == 1
                        ? "start" : "stop";
                playStateRequest = new SendPlayerAckRequest(screenInfo.screenKey, command)
                        .call(AsyncRunner.bind(didAckPlayStateCallback, this));
            }
        }
        if (Logger.isEnabled("base", 3)) {
            Logger.log("base", "%s~ newPlayState:%s", "ScreenManager",
                    ScreenInfo2.playStateName(newPlayState));
        }
        this.storage.put("base_play_state", ScreenInfo2.playStateName(newPlayState), null);
        for (PlayStateListener listener : playStateListeners) {
            listener.onPlayStateChanged(newPlayState);
        }
    }

    /**
     * Only clears the pending request; failures are printed and not retried.
     */
    private void onPlayStateAcked(Boolean acked, ApiException exception) {
        playStateRequest = null;
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    public void start() {
        super.start();
    }

    @Override
    protected void onInit() {
        if (Logger.isEnabled("base", 3)) {
            Logger.log("base", "%s~ init...", "ScreenManager");
        }
        ioExecutor.post(AsyncRunner.bind(readInitDataCallback, this));
    }

    /**
     * Adapter that lets AsyncRunner call the private readInitData on the module instance.
     */
    private static final ModuleQuery<ScreenManager, Void> readInitDataCallback
        = new ModuleQuery<ScreenManager, Void>(ScreenManager.class, "readInitData") {
        @Override
        public Void invoke(ScreenManager self, Invocation invocation) {
            self.readInitData();
            return null;
        }
    };

    /**
     * The stored info is the fallback. A successful fetch replaces it whenever the two differ,
     * including with null when the server returns an empty screen string. A failed fetch, for
     * example a status other than "ok", keeps the stored copy.
     */
    private void readInitData() {
        ScreenInfo2 localScreenInfo = this.storage.get("base_screen_info", screenInfoKey);
        int localPlayState = ScreenInfo2.parsePlayState(this.storage.get("base_play_state"));
        try {
            ScreenInfo2 remoteScreenInfo = fetchScreenInfo();
            if (!Objects.equals(remoteScreenInfo, localScreenInfo)) {
                localScreenInfo = remoteScreenInfo;
            }
        } catch (Throwable e) {
            // ignore
        }
        taskExecutor.post(AsyncRunner.bind(
                didGotInitDataCallback,
                this, localScreenInfo, localPlayState));
    }

    /**
     * Carries the loaded info and the stored play state to the main loop, unboxing the Integer
     * before the call.
     */
    private static final Callback<ScreenManager, Void, ScreenInfo2, Integer> didGotInitDataCallback
            = new Callback<ScreenManager, Void, ScreenInfo2, Integer>(ScreenManager.class,
            "didGotInitData") {
        @Override
        public Void invoke(ScreenManager self, ExtraStatePayload<ScreenInfo2, Integer> state) {
            self.onInitDataLoaded(state.first, unbox(state.second));
            return null;
        }
    };

    /**
     * Every screen or state event from ScreenClient starts a fresh fetch on the file loop, chained
     * into onNewScreenInfo. One fetch is also started now. The loaded info is then applied
     * immediately, so listeners get a value before the remote answer arrives.
     */
    private void onInitDataLoaded(ScreenInfo2 screenInfo, int playState) {
        ScreenListener screenChangeListener = new ScreenListener() {
            @Override
            public void onScreenInfo(ScreenInfo screen, String tip) {
                ioExecutor.post(AsyncRunner.bind(fetchScreenInfoCallback, ScreenManager.this)
                        .then(newScreenInfoCallback, ScreenManager.this));
            }

            @Override
            public void onState(ScreenState state) {
                ioExecutor.post(AsyncRunner.bind(fetchScreenInfoCallback, ScreenManager.this)
                        .then(newScreenInfoCallback, ScreenManager.this));
            }
        };
        this.remoteClient.addListener(screenChangeListener);
        ioExecutor.post(AsyncRunner.bind(fetchScreenInfoCallback, this)
                .then(newScreenInfoCallback, this));

        onNewScreenInfo(screenInfo, null);
    }

    /**
     * Runs fetchScreenInfo for the file-loop task. Its result is chained into
     * newScreenInfoCallback, whose payload carries the info and a Throwable.
     */
    private static final ModuleQuery<ScreenManager, ScreenInfo2> fetchScreenInfoCallback =
            new ModuleQuery<ScreenManager, ScreenInfo2>(ScreenManager.class, "fetchScreenInfo") {
                @Override
                public ScreenInfo2 invoke(ScreenManager self, Invocation invocation) {
                    return self.fetchScreenInfo();
                }
            };

    /**
     * SneakyThrows lets a JSONException from a malformed screen string leave without a checked
     * declaration.
     */
    @SneakyThrows
    private ScreenInfo2 fetchScreenInfo() {
        ScreenState state = remoteClient.getState();
        // A status other than "ok" throws, so the caller keeps its current info instead of
        // treating the screen as unbound.
        if (!state.status.equals("ok")) {
            throw new IllegalStateException("Wrong fetch state:" + state.status);
        }
        String screenInfoStr = remoteClient.getScreenStr();
        // An empty screen string means there is no screen info and yields null, not an error.
        if (TextUtils.isEmpty(screenInfoStr)) {
            return null;
        }

        return ScreenInfoParser.parse(new JSONObject(screenInfoStr));
    }

    private static final Callback<ScreenManager, Void, ScreenInfo2, Throwable> newScreenInfoCallback =
            new Callback<ScreenManager, Void, ScreenInfo2, Throwable>(
                    ScreenManager.class, "newScreenInfo") {
                // Passes the fetched info and the error slot of the payload to onNewScreenInfo.
                @Override
                public Void invoke(ScreenManager self, ExtraStatePayload<ScreenInfo2, Throwable> state) {
                    self.onNewScreenInfo(state.first, state.second);
                    return null;
                }
            };

    /**
     * A fetch error is printed and leaves all state unchanged. An equal info is dropped, but null
     * after null still reaches listeners, because the equality check needs a non-null current
     * value.
     */
    private void onNewScreenInfo(ScreenInfo2 newScreenInfo, Throwable error) {
        if (error != null) {
            error.printStackTrace();
            return;
        }
        if (screenInfo != null && screenInfo.equals(newScreenInfo)) {
            return;
        }
        this.screenInfo = newScreenInfo;
        for (ScreenInfoListener listener : screenInfoListeners) {
            listener.onScreenInfoChanged(newScreenInfo);
        }
        // After init, playStateChanging is set so the server is acked. A null info forces state 2,
        // and the new info is persisted.
        if (isInited()) {
            if (Logger.isEnabled("base", 3)) {
                Logger.log("base", "%s~ newScreenInfo:%s",
                        "ScreenManager", newScreenInfo);
            }
            playStateChanging = true;
            if (newScreenInfo != null) {
                setPlayState(newScreenInfo.playState);
            } else {
                setPlayState(2);
            }
            this.storage.put("base_screen_info",
                    screenInfoKey, newScreenInfo, null);
        } else if (newScreenInfo != null && newScreenInfo.screenId > 0L) {
            if (Logger.isEnabled("base", 3)) {
                Logger.log("base", "%s~ init finish, screenInfo:%s, playState:%s",
                        "ScreenManager", this.screenInfo, ScreenInfo2.playStateName(playState));
            }
            setPlayState(newScreenInfo.playState);
            markInited();
        }
    }

    /**
     * Called from onNewScreenInfo with every accepted info, which may be null.
     */
    public interface ScreenInfoListener {
        void onScreenInfoChanged(ScreenInfo2 newScreenInfo);
    }

    /**
     * Receives the numeric play state, 1 after "start" and 2 after "stop".
     */
    public interface PlayStateListener {
        void onPlayStateChanged(int newState);
    }

    /**
     * Routes the ack result and any ApiException to onPlayStateAcked.
     */
    private static final Callback<ScreenManager, Void, Boolean, ApiException> didAckPlayStateCallback
            = new Callback<ScreenManager, Void, Boolean, ApiException>(
            ScreenManager.class, "didAckPlayState") {
        @Override
        public Void invoke(ScreenManager self, ExtraStatePayload<Boolean, ApiException> state) {
            self.onPlayStateAcked(state.first, state.second);
            return null;
        }
    };

    /**
     * Debug command "screenInfo" that prints the manager's current info and play-state name to the
     * caller's output.
     */
    private static class ScreenInfoCommand extends Command {

        protected ScreenInfoCommand() {
            super("screenInfo", "Get current screen info.");
        }

        @Override
        protected void execute(MockMsgHandler.RunContext output, String... args) {
            // Uses the singleton, so running the command creates the manager if it does not exist
            // yet.
            ScreenManager screenManager = ScreenManager.getInstance();
            ScreenInfo2 screenInfo = screenManager.getScreenInfo();
            int playState = screenManager.getPlayState();
            output.print("screen-info: " + screenInfo +
                    "\nplay-state:" +
                    ScreenInfo2.playStateName(playState) +
                    "\n");
        }
    }
}
