/*
 * Connects IM control messages with separate game apps for the web-section player. Each IM message
 * passes through handleImMessage. While no game runs, only a "dsg_show" command starts one:
 * through launchGame when h5app_flag is 1, and through launchRouletteGame otherwise. While a game
 * runs, messages are wrapped in a Bundle and sent to a game package through the
 * MessageProxyerService. Both launchers need a current WebSectionPlayer, a connected service and
 * screen info, and they put a Params extra on the package's launch intent. The launchers set
 * gameRunning and runningPackage, and onItemChanged clears them.
 */
package com.dorsazo.player.server;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import ashy.earl.app.App;
import ashy.earl.retry.Logger;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player.timing.PauseImageCache;
import ashy.earl.player_normal.display.WebSectionPlayer;

import com.dorsazo.client.ImClient;
import com.dorsazo.client.ImListener;
import com.dorsazo.player.core.model.ScreenInfo2;
import ashy.earl.app.Module;
import com.dorsazo.player.playback.ScreenManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GameHelper extends Module {
    /**
     * Lazily created singleton. Being volatile lets the unlocked first check in getInstance see a
     * fully built instance.
     */
    private static volatile GameHelper instance = null;
    private final ImClient imClient = ImClient.getInstance();
    private ItemPlayer playerController;
    private WebSectionPlayer normalPlayer;
    /**
     * True from the moment a launch starts until that launch fails or onItemChanged runs. While
     * true, IM messages are forwarded to the game instead of starting a new one.
     */
    private boolean gameRunning;
    /**
     * Package of the last game started. It is set only after startActivity returns without
     * ActivityNotFoundException, and cleared together with gameRunning.
     */
    private String runningPackage;

    private ItemPlayer.PlayListener imListener = new ItemPlayer.EmptyPlayListener() {
        @Override
        public void onStateChanged(ScheduleInfo info, int event, Object param) {
            // track the player of the current item on these play events
            if (event == 4 ||
                    event == 10) {
                onItemChanged(info);
            }
        }
    };

    /**
     * Null until onServiceUp hands over a service. Both launchers and the forwarding path return
     * early while it is null.
     */
    private MessageProxyerService messageService;

    private GameHelper() {
    }

    /**
     * Double-checked locking: once the instance exists, the fast path skips the lock. The second
     * null check inside the lock stops two threads from both building an instance.
     */
    public static GameHelper getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (GameHelper.class) {
            if (instance == null) {
                instance = new GameHelper();
            }
            return instance;
        }
    }

    @Override
    protected void onInit() {
        // Each IM message is parsed here and passed on with its sender and raw text. parseJson may
        // give null, and handleImMessage drops that case.
        ImListener listener = new ImListener() {
            @Override
            public void onNewMsg(String from, String msg) {
                JSONObject json = ImClient.parseJson(msg);
                handleImMessage(from, msg, json);
            }

            @Override
            public void onStateChanged(int i) {
            }
        };
        imClient.addListener(listener);
        Context ctx = App.getContext();
        // Until onServiceUp is called with a service, messageService stays null, so no game can be
        // launched and nothing can be forwarded.
        ctx.startService(new Intent(ctx, MessageProxyerService.class));
        // Debug hook: launches a game with a built-in sample start message. Only a sender holding
        // DUMP (the adb shell) reaches it, not other apps.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The same sample is passed as both raw text and JSON, and it goes straight to
                    // the roulette path without the gameRunning check. Because its g_t is 2001, it
                    // picks the zww package.
                    launchRouletteGame(getMsgJson(), getJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ctx.registerReceiver(receiver, new IntentFilter("ashy.earl.start"), Manifest.permission.DUMP, null);
    }

    // Sample start message as received over IM
    private String getMsgJson(){
        // Wraps the same object that getJSONObject builds in the bracketed prefix form. The
        // launched game receives this whole string as startImMessage.
        String str = "[@ds_control@]";
        str = str + "[";
        str = str + "[##json##:";
        str = str + "{\"gid\":\"14\"";
        str = str + ",\"dm\":[]";
        str = str + ",\"ss\":[{\"url\":\"rtmp:\\/\\/live-publish.example\\/livegame\\/catchDoll_room1\"" +
                ",\"rt\":\"<ROOM_TOKEN>\"" +
                ",\"rn\":\"catchDoll_room1\"" +
                ",\"w\":\"1\"}]";
        str = str + ",\"g_t\":2001";
        str = str + ",\"cmd\":\"dsg_show\"";
        str = str + ",\"screen_key\":\"ag9jbG91ZGFwaS1lbmdpbmVyGQsSEVNjcmVlbkluZm9ybWF0aW9uGK2nCQw\"";
        str = str + ",\"expire_tm\":1.524642913631183E9";
        str = str + ",\"qc\":1";
        str = str + ",\"hub_sid\":152054";
        str = str + ",\"identified_tm\":\"1524642853\"";
        str = str + ",\"qr_url\":\"http:\\/\\/game.example\\/gmplay\\/mbgame\\/2330\\/catch_doll_list\\/?from_s=152493\"";
        str = str + ",\"cs\":\"1\"";
        str = str + ",\"qh\":[{\"img\":\"http:\\/\\/thirdwx.qlogo.cn\\/mmopen\\/vi_32\\/placeholder_avatar_1\\/132\"}]";
        str = str + ",\"dr\":40";
        str = str + ",\"cu\":{\"img\":\"http:\\/\\/thirdwx.qlogo.cn\\/mmopen\\/vi_32\\/placeholder_avatar_2\\/132\"}";
        str = str + "}]]";
        return str;
    }

    // JSON part of the sample start message
    private JSONObject getJSONObject() throws JSONException {
        // Must match the body inside getMsgJson, because the debug receiver passes both as one
        // message's raw text and its parsed JSON.
        return new JSONObject("{\"gid\":\"14\"" +
                ",\"dm\":[]" +
                ",\"ss\":[{\"url\":\"rtmp:\\/\\/live-publish.example\\/livegame\\/catchDoll_room1\"" +
                ",\"rt\":\"<ROOM_TOKEN>\"" +
                ",\"rn\":\"catchDoll_room1\"" +
                ",\"w\":\"1\"}]" +
                ",\"g_t\":2001" +
                ",\"cmd\":\"dsg_show\"" +
                ",\"screen_key\":\"ag9jbG91ZGFwaS1lbmdpbmVyGQsSEVNjcmVlbkluZm9ybWF0aW9uGK2nCQw\"" +
                ",\"expire_tm\":1.524642913631183E9" +
                ",\"qc\":1" +
                ",\"hub_sid\":152054" +
                ",\"identified_tm\":\"1524642853\"" +
                ",\"qr_url\":\"http:\\/\\/game.example\\/gmplay\\/mbgame\\/2330\\/catch_doll_list\\/?from_s=152493\"" +
                ",\"cs\":\"1\"" +
                ",\"qh\":[{\"img\":\"http:\\/\\/thirdwx.qlogo.cn\\/mmopen\\/vi_32\\/placeholder_avatar_1\\/132\"}]" +
                ",\"dr\":40" +
                ",\"cu\":{\"img\":\"http:\\/\\/thirdwx.qlogo.cn\\/mmopen\\/vi_32\\/placeholder_avatar_2\\/132\"}" +
                "}");
    }

    private void handleImMessage(String from, String originMsg, JSONObject json) {
        // Without a parsed object or a current WebSectionPlayer item, every message is dropped,
        // start commands included.
        if (json == null || normalPlayer == null) {
            return;
        }

        String cmd = json.optString("cmd");
        // Only the value 1 counts. A missing key gives -1, which sends the start to
        // launchRouletteGame.
        boolean h5app_flag = json.optInt("h5app_flag", -1) == 1;

        if (gameRunning) {
            // While any game other than zww runs, a new start command is dropped. Under zww the
            // command falls through to the forward below instead of relaunching.
            if ("dsg_show".equals(cmd) &&
                    !"com.dorsazo.zww".equals(runningPackage) ) {
                Logger.e("player", "%s~ newImMsg ignored by game running...", TAG);
                return;
            }

            // 防止服务下线了
            if (messageService == null ||
                normalPlayer   == null) {
                return;
            }

            // The sdk game receives the message when it is the one running; otherwise this
            // message's g_t picks the target. Example: g_t 2001 gives zww, while g_t 5 or a
            // missing key (optInt gives 0) gives roulettegame.
            String pkg = "com.dorsazo.sdk".equals(runningPackage) ? runningPackage
                    : json.optInt("g_t") != 2001 ? "com.dorsazo.roulettegame" : "com.dorsazo.zww";
            Bundle b = new Bundle();
            b.putString("im_from", from);
            b.putString("im_message", originMsg);
            // Event 56 carries the sender and the untouched message text, not the parsed JSON.
            messageService.sendEvent(pkg, 56, b);
        } else {
            if (!"dsg_show".equals(cmd)) {
                // 不是正在运行的情况只接受游戏启动消息
                return;
            }
            // Cached pause images are cleared before every launch attempt, even one that then
            // returns early.
            PauseImageCache.getInstance().clear();
            if (h5app_flag) {
                launchGame(originMsg, json);
            } else {
                launchRouletteGame(originMsg, json);
            }
        }
    }

    /**
     * Each tracked play event ends the game state, even when the same player stays on screen.
     * normalPlayer is kept only while the item is a WebSectionPlayer.
     */
    private void onItemChanged(ScheduleInfo info) {
        gameRunning = false;
        runningPackage = null;
        if (!(info.item instanceof WebSectionPlayer)) {
            normalPlayer = null;
            return;
        }
        WebSectionPlayer newPlayer = (WebSectionPlayer) info.item;
        if (normalPlayer == newPlayer) {
            return;
        }
        normalPlayer = newPlayer;
    }

    void onServiceUp(MessageProxyerService service) {
        messageService = service;
        Logger.i("player", "%s~ onServiceUp:%s", TAG, messageService);
    }

    void onServiceDown(MessageProxyerService service) {
        // A late down call from a service other than the current one is ignored, so it cannot
        // clear a newer connection.
        if (messageService != service) {
            return;
        }
        messageService = null;
        Logger.i("player", "%s~ onServiceDown:%s", TAG, service);
    }

    void storeGameData(String pkg, String key, String value) {
        // Only data from the roulette package with a non-empty key and value goes to
        // imClient.sendMsg; everything else is dropped without notice.
        if (!"com.dorsazo.roulettegame".equals(pkg)) {
            return;
        }
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        imClient.sendMsg(key, value);
    }

    void onDataUpdated(String key, String value) {
    }

    void onDataAdded(String key) {
    }

    void onDataAddedWithTime(String key, long expire) {
    }

    void onDataRemoved(String key) {
    }

    void onDataRemovedWithTime(String key, long expire) {
    }

    void onKeyExpired(String key) {
    }

    void onKeyReset(String key) {
    }

    private static final String TAG = "GameHelper";

    /**
     * Starts an H5 game app. A g_t of 2001 picks zww and any other value picks sdk, and the intent
     * carries Params plus extras that tell the game where its HTML lives.
     */
    private void launchGame(String originMsg, JSONObject cmd) {
        if (normalPlayer == null || messageService == null) {
            return;
        }

        // Set before the checks and reset on each failing path below, so an early return never
        // leaves a game marked as running.
        gameRunning = true;
        String pkg;
        if (cmd.optInt("g_t") == 2001) {
            pkg = "com.dorsazo.zww";
        } else {
            pkg = "com.dorsazo.sdk";
        }
        ScreenInfo2 screen = ScreenManager.getInstance().getScreenInfo();
        if (screen == null) {
            gameRunning = false;
            return;
        }

        Context context = App.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            Logger.d("player", "%s~ game[%s] not found!", TAG, pkg);
            gameRunning = false;
            return;
        }

        Params params = new Params();
        params.screenKey = screen.screenKey;
        params.screenId = screen.screenId;
        // screenOrientation values 2, 3 and 4 map to 90, 180 and 270 degrees. Any other value,
        // including 1, gives 0.
        switch (screen.screenOrientation) {
            default   : params.rotation =   0; break;
            case 2    : params.rotation =  90; break;
            case 3    : params.rotation = 180; break;
            case 4    : params.rotation = 270; break;
        }

        params.startImMessage = originMsg;
        intent.putExtra("params", params);

        Bundle b = new Bundle();
        String app_path = cmd.optString("h5app_path", null);
        JSONObject app_params = cmd.optJSONObject("h5app_params");
        String app_name = cmd.optString("h5app_name");
        // 判断传过来的h5app进入参数是否有效
        if (TextUtils.isEmpty(app_path) && (app_params == null || app_params.length() <= 0)) {
            b.putString("root_path",  Environment.getExternalStorageDirectory().getPath()+"/Android/Dorsazo/com.shutuo.h5app.roulettegame");
            b.putString("html_name", "index.html");
        } else {
            // A null path means only params were given, so root_path is the bare external storage
            // directory.
            b.putString("root_path",  Environment.getExternalStorageDirectory().getPath()+ (app_path == null ? "" : app_path));
            if (app_params != null) {
                b.putString("h5app_params", app_params.toString());
            }
            b.putString("html_name", app_name);
        }
        intent.putExtras(b);

        try {
            // runningPackage is assigned only after this call returns, so a failed start leaves it
            // null, and the catch also clears gameRunning.
            context.startActivity(intent);
            if (playerController != null) {
                playerController.requestResume();
            }
            runningPackage = pkg;
        } catch (ActivityNotFoundException e) {
            Logger.d("player", "%s~ launchGame error:%s", TAG, e);
            gameRunning = false;
            runningPackage = null;
        }
    }

    /**
     * Starts a native game. A g_t of 2001 picks zww and any other value picks roulettegame; the
     * checks and Params match launchGame, but there are no H5 extras and roulettegame gets its own
     * rotation rule.
     */
    private void launchRouletteGame(String originMsg, JSONObject cmd) {
        if (normalPlayer == null || messageService == null) {
            return;
        }

        gameRunning = true;
        String pkg;
        if (cmd.optInt("g_t") == 2001) {
            pkg = "com.dorsazo.zww";
        } else {
            pkg = "com.dorsazo.roulettegame";
        }
        ScreenInfo2 screen = ScreenManager.getInstance().getScreenInfo();
        if (screen == null) {
            gameRunning = false;
            return;
        }

        Context context = App.getContext();
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkg);
        if (intent == null) {
            Logger.d("player", "%s~ game[%s] not found!", TAG, pkg);
            gameRunning = false;
            return;
        }

        Params params = new Params();
        params.screenKey = screen.screenKey;
        params.screenId = screen.screenId;
        switch (screen.screenOrientation) {
            default   : params.rotation =   0; break;
            case 2    : params.rotation =  90; break;
            case 3    : params.rotation = 180; break;
            case 4    : params.rotation = 270; break;
        }
        // For roulettegame only: a screen that supports rotation gets 0. Otherwise orientation 2,
        // mapped to 90 above, becomes 270 when the installed versionCode is at least 20000000. It
        // stays 90 for older builds or when the package info cannot be read.
        if ("com.dorsazo.roulettegame".equals(pkg)) {
            if (screen.screenSupportRotate) {
                params.rotation = 0;
                Logger.d("player", "%s~ fix game rotation to 0 when we support rotate!", TAG);
            } else if (screen.screenOrientation == 2) {
                try {
                    PackageInfo appInfo = pm.getPackageInfo(pkg, 0);
                    final int code = 20000000;
                    if (appInfo.versionCode >= code) {
                        params.rotation = 270;
                        Logger.d("player", "%s~ temp fix game rotation to 270!", TAG);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        params.startImMessage = originMsg;
        intent.putExtra("params", params);

        try {
            context.startActivity(intent);
            if (playerController != null) {
                playerController.requestResume();
            }
            runningPackage = pkg;
        } catch (ActivityNotFoundException e) {
            Logger.d("player", "%s~ launchGame error:%s", TAG, e);
            gameRunning = false;
            runningPackage = null;
        }
    }

}
