package com.dorsazo.ipc.im;

import com.dorsazo.ipc.im.EventListener;

// The server process's "im" module (ImService), bound by the player's ImRemoteClient.
interface ImProtocol {
    void register(EventListener listener, int kind);
    void send(String to, String msg);
    int currentState();
}
