package com.dorsazo.player.channel.sync;

import android.os.SystemClock;

/**
 * The group server's clock as this screen knows it: the offset from the local clock and how
 * accurate it is (ms, -1 until synced).
 */
public class TimeSyncState {
    private volatile long offset;
    private volatile int accuracy = -1;

    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    public void reset() {
        offset = 0;
        accuracy = -1;
    }

    public void set(long offset, int accuracy) {
        this.offset = offset;
        this.accuracy = accuracy;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public long serverTime() {
        return now() + offset;
    }

    public long toLocalTime(long serverTime) {
        return serverTime - offset;
    }
}
