package com.dorsazo.player.playback;

import android.app.Application;

import ashy.earl.app.App;

/**
 * The player app's start-up call (MApp): the application becomes the process's context, which
 * everything reads through App.getContext().
 */
public final class AppContext {
    private AppContext() {
    }

    public static void init(Application app, String appId, String versionName, int versionCode, boolean debug) {
        App.init(app);
    }
}
