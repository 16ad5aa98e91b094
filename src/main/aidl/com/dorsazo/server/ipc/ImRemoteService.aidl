package com.dorsazo.server.ipc;

import com.dorsazo.server.ipc.ServiceStateListener;

// The IM service of the older, separate server APK (com.dorsazo.server.im.ImService), bound by ImServiceClient.
interface ImRemoteService {
    void addListener(ServiceStateListener listener);
    String currentStatus();
    void send(String to, String msg);
}
