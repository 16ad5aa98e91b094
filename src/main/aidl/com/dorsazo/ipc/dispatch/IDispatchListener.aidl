package com.dorsazo.ipc.dispatch;

import com.dorsazo.data.DispatchVersion;

oneway interface IDispatchListener {
    void onVersionChanged(in DispatchVersion version);
}
