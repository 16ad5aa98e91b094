package com.dorsazo.server;

/** The server process's binder host: its version and its modules by name. */
interface IServer {
    int getVersion();

    IBinder getService(String name);
}
