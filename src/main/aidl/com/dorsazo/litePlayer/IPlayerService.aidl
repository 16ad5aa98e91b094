package com.dorsazo.litePlayer;

// DeamonService's watch of the player process (KeepRunningServer): keepRun arms it on the client's token.
interface IPlayerService {
    void setKeepRun(boolean run, IBinder token);
    void reportJvmCrash(long time, String msg);
}
