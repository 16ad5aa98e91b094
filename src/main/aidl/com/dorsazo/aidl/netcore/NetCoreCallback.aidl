package com.dorsazo.aidl.netcore;

import com.dorsazo.data.ErrorInfo;

oneway interface NetCoreCallback {
    void onStateChanged(int state);

    void onError(in ErrorInfo error);
}
