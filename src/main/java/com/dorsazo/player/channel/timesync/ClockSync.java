/*
 * Measures how far a group server's clock is from this one. The constructor opens a socket with
 * the timeout and starts a thread that sends the local time to the server's time port each round.
 * It waits for the echo carrying the server's time and keeps the round with the smallest half
 * round trip. The result or an error code is posted to the creating loop, which sets the bound
 * clock and calls the listener.
 */
package com.dorsazo.player.channel.timesync;

import ashy.earl.retry.IoUtils;
import ashy.earl.task.Scheduler;

import com.dorsazo.player.channel.sync.SyncController;
import com.dorsazo.player.channel.sync.TimeSyncState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import kotlin.Unit;

/**
 * One time sync with a group server (its SyncController): a number of round trips, each within the
 * timeout; the one of least delay sets the offset of the bound clock. offset is the session token
 * the sync is made for. The listener is called on the loop that created it.
 */
public class ClockSync {
    public interface ClockSyncListener {
        void onSynced(int offset, long syncedTime);

        void onError(int error);
    }

    private final String address;
    private final int rounds;
    private final int timeout;
    private final int offset;
    private final ClockSyncListener listener;
    private final Scheduler ownerLoop = Scheduler.current();
    private final DatagramSocket socket;
    private TimeSyncState clock;
    private boolean cancelled;

    public ClockSync(String address, int rounds, int timeout, int offset, ClockSyncListener listener) {
        this.address = address;
        this.rounds = rounds;
        this.timeout = timeout;
        this.offset = offset;
        this.listener = listener;
        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            s.setSoTimeout(timeout);
        } catch (IOException e) {
            // Error -1 means no socket could be made, so no thread starts. ownerLoop is already
            // set, because field initializers run before the constructor body.
            post(-1, 0, 0);
        }
        socket = s;
        if (s != null) {
            new Thread(this::run, "linkmove-clock").start();
        }
    }

    public int getOffset() {
        return offset;
    }

    public void bindClock(TimeSyncState clock) {
        this.clock = clock;
    }

    public void cancel() {
        cancelled = true;
        IoUtils.closeQuietly(socket);
    }

    private void run() {
        long bestDelay = Long.MAX_VALUE;
        long bestOffset = 0;
        long serverTime = 0;
        try {
            for (int i = 0; i < rounds; i++) {
                byte[] buf = new byte[16];
                long sent = TimeSyncState.now();
                ByteBuffer.wrap(buf).putLong(0, sent);
                socket.send(new DatagramPacket(buf, 8, new InetSocketAddress(address, SyncController.PORT)));
                DatagramPacket reply = new DatagramPacket(buf, 16);
                // A reply that doesn't echo this round's send time is skipped. If no reply comes,
                // receive throws after the timeout and ends the sync.
                do {
                    socket.receive(reply);
                } while (ByteBuffer.wrap(buf).getLong(0) != sent);
                long received = TimeSyncState.now();
                // Half the round trip is taken as the one-way delay. Sent at 1000, server time
                // 5030 and received at 1040 give delay 20 and offset 5030+20-1040 = 4010, so
                // serverTime() at 1040 reads 5050.
                long delay = (received - sent) / 2;
                if (delay < bestDelay) {
                    bestDelay = delay;
                    serverTime = ByteBuffer.wrap(buf).getLong(8);
                    bestOffset = serverTime + delay - received;
                }
            }
        } catch (IOException e) {
            // Error 1 covers a failed or timed-out round, and also the close done by cancel.
            post(1, 0, 0);
            return;
        } finally {
            IoUtils.closeQuietly(socket);
        }
        post(0, bestOffset, bestDelay);
    }

    private void post(int error, long clockOffset, long delay) {
        ownerLoop.post(() -> {
            // A result posted after cancel is dropped here.
            if (cancelled) {
                return Unit.INSTANCE;
            }
            if (error != 0) {
                listener.onError(error);
                return Unit.INSTANCE;
            }
            if (clock != null) {
                // The accuracy is the best delay in ms. With zero rounds it is still
                // Long.MAX_VALUE, which the int cast turns into -1.
                clock.set(clockOffset, (int) delay);
            }
            listener.onSynced(offset, TimeSyncState.now() + clockOffset);
            return Unit.INSTANCE;
        });
    }
}
