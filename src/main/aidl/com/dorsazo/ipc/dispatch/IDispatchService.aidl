package com.dorsazo.ipc.dispatch;

import com.dorsazo.data.DispatchVersion;
import com.dorsazo.ipc.dispatch.IDispatchListener;

// The server process's "dispatch" module (DispatchService): the dispatch versions and their changes.
interface IDispatchService {
    DispatchVersion getVersion();
    void addListener(IDispatchListener listener);
}
