/*
 * Listens on the announce port with one socket and one reader thread per start. The thread drops
 * every datagram whose text is not the expected announce, and posts the sender's address to the
 * creating loop. There, onAnnounce keeps the current server and reports a change as lost and then
 * found. stop closes the socket, which ends the reader; Announce.format is the text that both the
 * sender and the listener compare.
 */
package com.dorsazo.player.channel.discovery;

import ashy.earl.retry.IoUtils;
import ashy.earl.retry.Logger;
import ashy.earl.task.Scheduler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;

/**
 * Finds the server of a group: listens for the datagrams that the server's
 * broadcast.BroadcastController sends and reports the address they come from, on the loop that
 * created it.
 */
public class BroadcastController {
    public interface BroadcastListener {
        void onServerFound(String address);

        void onServerLost(String address);
    }

    /** The announce datagram. */
    public static final class Announce {
        public static final int PORT = 2334;

        public static String format(long groupId, String token) {
            return "linkmove:" + groupId + ":" + token;
        }
    }

    private final BroadcastListener listener;
    private final Scheduler ownerLoop = Scheduler.current();
    private String announce;
    private String server;
    private DatagramSocket socket;

    public BroadcastController(BroadcastListener listener) {
        this.listener = listener;
    }

    public void start(long groupId, String token) {
        // Closing any earlier socket ends its reader thread. server is cleared without a lost
        // callback, so the first announce after this is reported as found.
        stop();
        announce = Announce.format(groupId, token);
        server = null;
        try {
            // The socket is created unbound so that address reuse can be set before the bind,
            // letting another socket share the port.
            final DatagramSocket s = new DatagramSocket(null);
            try {
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(Announce.PORT));
            } catch (IOException e) {
                s.close();
                throw e;
            }
            socket = s;
            // The thread gets this socket itself, so it can tell later whether it has been
            // replaced.
            new Thread(() -> listen(s, announce), "linkmove-discovery").start();
        } catch (IOException e) {
            Logger.warn("linkmove", "%s~ can't listen on %d: %s", "BroadcastController", Announce.PORT, e);
        }
    }

    public void stop() {
        IoUtils.closeQuietly(socket);
        socket = null;
    }

    private void listen(DatagramSocket s, String expected) {
        // Datagrams longer than 512 bytes are cut short, so they can't equal the expected text.
        byte[] buf = new byte[512];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                // The reader ends on the receive error that stop's close causes, and on any other
                // receive error.
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (!text.equals(expected)) {
                continue;
            }
            final String address = packet.getAddress().getHostAddress();
            ownerLoop.post(() -> {
                onAnnounce(s, address);
                return Unit.INSTANCE;
            });
        }
    }

    private void onAnnounce(DatagramSocket from, String address) {
        // A post from a socket that stop or a later start has replaced is ignored, and repeats of
        // the same address do nothing.
        if (from != socket || address.equals(server)) {
            return;
        }
        String lost = server;
        server = address;
        if (lost != null) {
            listener.onServerLost(lost);
        }
        listener.onServerFound(address);
    }
}
