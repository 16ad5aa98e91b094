package com.dorsazo.remote.aidl;

import com.dorsazo.remote.aidl.IDebugListener;

// The server process's "debug" module (DebugService): a client's main thread alive and its hangs.
interface IDebugService {
    void registerListener(IDebugListener listener, int kind);
    void reportAlive(long time);
    void reportHangName(String name, in Map extras);
}
