/*
 * Callback receiving an activity name, its UI thread and a debug-info map.
 */
package com.dorsazo.apphang;

import java.util.Map;

public interface AppHangListener {
    void onAppHang(String activityName, Thread uiThread, Map<String, String> debugInfo);
}
