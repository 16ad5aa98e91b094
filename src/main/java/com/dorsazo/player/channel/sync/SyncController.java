/*
 * Serves time on a single process-wide instance with one socket and one reply thread. start binds
 * the port, starts the thread and reports state 1 to the listener; stop closes the socket and
 * reports state 0. The thread copies each request of at least 8 bytes into a 16-byte reply and
 * adds the local time, so the client's send time comes back in the first 8 bytes beside this
 * clock's time.
 */
package com.dorsazo.player.channel.sync;

import ashy.earl.retry.IoUtils;
import ashy.earl.retry.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * The group server's time service: answers each client's request (its send time) with that time
 * and this clock's time, over UDP (timesync.ClockSync asks).
 */
public class SyncController {
    public interface SyncListener {
        void onSyncChanged(int syncState, int accuracy);
    }

    public static final int PORT = 2335;
    private static final SyncController instance = new SyncController();
    private DatagramSocket socket;
    private SyncListener listener;

    public static SyncController getInstance() {
        return instance;
    }

    public void start(SyncListener listener) {
        // While a socket is open, another start is ignored, along with its listener.
        if (socket != null) {
            return;
        }
        // If the bind then fails, the listener is kept but nothing is reported and socket stays
        // null.
        this.listener = listener;
        try {
            final DatagramSocket s = new DatagramSocket(null);
            try {
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(PORT));
            } catch (IOException e) {
                IoUtils.closeQuietly(s);
                throw e;
            }
            socket = s;
            new Thread(() -> serve(s), "linkmove-time").start();
            listener.onSyncChanged(1, 0);
        } catch (IOException e) {
            Logger.warn("linkmove", "%s~ can't serve time on %d: %s", "SyncController", PORT, e);
        }
    }

    public void stop() {
        if (socket == null) {
            return;
        }
        IoUtils.closeQuietly(socket);
        socket = null;
        listener.onSyncChanged(0, 0);
    }

    private void serve(DatagramSocket s) {
        byte[] buf = new byte[16];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                s.receive(packet);
                // Shorter requests carry no full send time to echo, so they get no answer.
                if (packet.getLength() < 8) {
                    continue;
                }
                // Bytes 0..7 still hold the request's send time; this writes bytes 8..15, and the
                // reply goes back to the request's sender.
                ByteBuffer.wrap(buf).putLong(8, TimeSyncState.now());
                s.send(new DatagramPacket(buf, 16, packet.getSocketAddress()));
            } catch (IOException e) {
                // Any error ends the service, including the one that stop's close causes.
                return;
            }
        }
    }
}
