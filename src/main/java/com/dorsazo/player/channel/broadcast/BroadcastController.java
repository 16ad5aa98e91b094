/*
 * Sends one announce text from a background thread, once a second, to the broadcast address of the
 * current network. start builds the text, replaces any running sender unless the text is
 * unchanged, and tells the listener; stop interrupts the thread. The listener is called on the
 * thread that calls start or stop, and announce keeps the last text so that stop can report it.
 */
package com.dorsazo.player.channel.broadcast;

import ashy.earl.app.App;
import ashy.earl.retry.Logger;

import com.dorsazo.player.channel.address.ServerAddressFactory;
import com.dorsazo.player.channel.discovery.BroadcastController.Announce;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/**
 * Announces a group's server on the network: each second a datagram naming the group goes to the
 * broadcast address, where the group's clients listen (discovery.BroadcastController).
 */
public class BroadcastController {
    public interface BroadcastListener {
        void onBroadcastStart(String formatName);

        void onBroadcastStop(String formatName);
    }

    private final BroadcastListener listener;
    private String announce;
    private Thread sender;

    public BroadcastController(BroadcastListener listener) {
        this.listener = listener;
    }

    public void start(long groupId, String token) {
        String next = Announce.format(groupId, token);
        // The same group and token while a sender runs do nothing, so the listener is not told
        // twice.
        if (sender != null && next.equals(announce)) {
            return;
        }
        // A different text first stops the old sender, which reports the old text as stopped.
        stop();
        announce = next;
        sender = new Thread(() -> send(next), "linkmove-broadcast");
        sender.start();
        listener.onBroadcastStart(next);
    }

    public void stop() {
        if (sender == null) {
            return;
        }
        // The interrupt breaks the thread's sleep with InterruptedException, which ends the loop
        // and closes the socket.
        sender.interrupt();
        sender = null;
        listener.onBroadcastStop(announce);
    }

    private void send(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    socket.send(new DatagramPacket(data, data.length,
                            ServerAddressFactory.create(App.getContext()).broadcastAddress(), Announce.PORT));
                } catch (IOException e) {
                    // A failed send is only logged, and the loop tries again after the pause.
                    Logger.warn("linkmove", "%s~ broadcast failed: %s", "BroadcastController", e);
                }
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // stopped
        }
    }
}
