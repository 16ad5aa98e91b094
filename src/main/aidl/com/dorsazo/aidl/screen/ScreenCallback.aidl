package com.dorsazo.aidl.screen;

import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.data.ScreenState;

/** Changes of the "screen" module; the config ones reach callbacks registered with priority 2 or more. */
oneway interface ScreenCallback {
    void onState(in ScreenState state);

    void onScreenInfo(String response, in ScreenInfo info);

    void onConfig(in ConfigInfo config);

    void onConfigItem(String key, String info);
}
