/*
 * Process-wide wrapper over the "params" shared preferences that reads and writes a few settings
 * and tells registered listeners after each write. Setters persist with apply, which does not wait
 * for the write, and then call notifyListeners with a numeric key: 400 for auto boot and 500 for
 * content update progress.
 */
package com.dorsazo.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsazo.settings.core.ValueListener;

import java.util.ArrayList;
import java.util.List;

public class SettingsStore {
    private static volatile SettingsStore instance;
    private final SharedPreferences prefs;
    private List<ValueListener> listeners = new ArrayList<ValueListener>();

    private SettingsStore(Context context) {
        prefs = context.getSharedPreferences("params", 0);
    }

    /**
     * Uses double-checked locking on a volatile field. Only the context of the first call is used;
     * later contexts are ignored.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance != null) return instance;
        synchronized (SettingsStore.class) {
            if (instance == null) {
                instance = new SettingsStore(context);
            }
        }
        return instance;
    }

    public void notifyListeners(int key, Object data) {
        for (ValueListener l : listeners) {
            l.onValueChanged(key, data);
        }
    }

    public int getDecodeMode() {
        return prefs.getInt("decode_mode", 5001);
    }

    public boolean isAutoBoot() {
        return prefs.getBoolean("auto_boot", false);
    }

    public void setAutoBoot(boolean v) {
        prefs.edit().putBoolean("auto_boot", v).apply();
        notifyListeners(400, v);
    }

    public void setContentUpdateProgress(boolean v) {
        prefs.edit().putBoolean("content_update_progress", v).apply();
        notifyListeners(500, v);
    }

    /**
     * Defaults to true when never written, unlike auto boot.
     */
    public boolean isContentUpdateProgress() {
        return prefs.getBoolean("content_update_progress", true);
    }
}
