package com.dorsazo.server.ipc;

oneway interface ServiceStateListener {
    void onStatusChange(String id, String value);
    void onNewMsg(String from, String msg);
}
