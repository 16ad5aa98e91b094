package com.dorsazo.aidl.screen;

import android.os.ParcelFileDescriptor;
import com.dorsazo.aidl.screen.ScreenCallback;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.data.ScreenState;

/** The server's "screen" module: the screen's info, fetch state, config and default contents. */
interface ScreenAidl {
    void registerCallback(ScreenCallback callback, int priority);

    ParcelFileDescriptor openContent(String file);

    ScreenInfo getScreenInfo();

    String getResponse();

    ScreenState getFetchState();

    ConfigInfo getConfigInfo();
}
