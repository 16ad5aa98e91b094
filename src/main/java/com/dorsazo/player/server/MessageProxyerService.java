package com.dorsazo.player.server;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import ashy.earl.retry.Logger;

import java.util.HashMap;

/**
 * The link between GameHelper and the game apps it launches, over a Messenger: a game registers
 * with {@link #MSG_REGISTER} (its package in "pkg", its own Messenger as replyTo) to get the
 * player's events, and stores a value with {@link #MSG_STORE} ("pkg", "key", "value").
 */
public class MessageProxyerService extends Service {
    public static final int MSG_REGISTER = 1;
    public static final int MSG_STORE = 2;

    private final HashMap<String, Messenger> games = new HashMap<>();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String pkg = data.getString("pkg");
            if (pkg == null) return;
            switch (msg.what) {
                case MSG_REGISTER:
                    if (msg.replyTo != null) games.put(pkg, msg.replyTo);
                    break;
                case MSG_STORE:
                    GameHelper.getInstance().storeGameData(pkg, data.getString("key"), data.getString("value"));
                    break;
                default:
                    break;
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        GameHelper.getInstance().onServiceUp(this);
    }

    @Override
    public void onDestroy() {
        GameHelper.getInstance().onServiceDown(this);
        games.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** Hands event {@code what} with its data to the game of package pkg, if it has registered. */
    void sendEvent(String pkg, int what, Bundle data) {
        Messenger game = games.get(pkg);
        if (game == null) return;
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        try {
            game.send(msg);
        } catch (RemoteException e) {
            games.remove(pkg);
            Logger.w("player", "MessageProxyerService~ send to %s failed: %s", pkg, e);
        }
    }
}
