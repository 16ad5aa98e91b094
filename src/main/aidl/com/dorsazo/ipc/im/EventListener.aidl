package com.dorsazo.ipc.im;

// IM state (1..8) and chat messages pushed by ImService.
oneway interface EventListener {
    void onStateChanged(int state);
    void onNewMsg(String from, String msg);
}
