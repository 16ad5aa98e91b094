/*
 * One lazily made instance writes string values to the private preferences file "bind_store". Each
 * put or remove uses apply, which updates the in-memory values at once and writes the file in the
 * background.
 */
package com.dorsazo.bindscreen.util;

import android.content.Context;
import android.content.SharedPreferences;

import ashy.earl.app.App;

/**
 * The bind screen's values (the verify code), kept in the preferences "bind_store".
 */
public class BindStore {
    private static BindStore instance;
    /**
     * The file is opened when the single instance is created, so App.getContext() must already be
     * set before the first getInstance call.
     */
    private final SharedPreferences prefs = App.getContext().getSharedPreferences("bind_store", Context.MODE_PRIVATE);

    public static synchronized BindStore getInstance() {
        if (instance == null) {
            instance = new BindStore();
        }
        return instance;
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
