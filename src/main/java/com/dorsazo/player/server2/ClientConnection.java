/*
 * Runs one framed TCP connection. The constructor starts a reader thread that first connects for
 * an outgoing wire, with a 3-second timeout, then reads packets with the codec and posts each one
 * to the owner loop. send lets the listener fill the body, then queues the write on a single
 * writer thread. A read or write failure goes through onClosed, which shuts the wire down and
 * posts onDisconnected, while closed makes close() silent and makes later sends return.
 */
package com.dorsazo.player.server2;

import ashy.earl.retry.IoUtils;
import ashy.earl.retry.Logger;
import ashy.earl.task.Scheduler;

import com.dorsazo.player.core.server2.packet.MessageType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import kotlin.Unit;

/**
 * A TCP wire of packets framed by a MessageType: an accepted socket, or one it connects to
 * host:port. Reads run on a thread of the wire, writes on another; the listener is called on the
 * loop that created the wire. A wire closed by close() tells its listener nothing.
 */
public class ClientConnection {
    public interface ConnectionListener {
        void onConnected(ClientConnection connection);

        void onDisconnected(ClientConnection connection, int code, String reason);

        /**
         * Each packet, going out before it is written and coming in before onPayloadMessage: the
         * channel's message sink writes or reads its body here.
         */
        void onMessage(ClientConnection connection, ClientMessage msg);

        void onPayloadMessage(ClientConnection connection, ClientMessage msg);
    }

    public static final int CLOSE_CONNECT_FAILED = 1;
    public static final int CLOSE_IO_ERROR = 2;
    public static final int CLOSE_BY_PEER = 3;
    public static final int CLOSE_BY_SELF = 4;
    public static final int CLOSE_BAD_PACKET = 5;

    private final String tag;
    private final String host;
    private final int port;
    private final ConnectionListener listener;
    private final MessageType codec;
    /**
     * This is captured at construction, so a connection must be created on the loop that should
     * receive its callbacks.
     */
    private final Scheduler ownerLoop = Scheduler.current();
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile DataOutputStream out;
    /**
     * Written from any thread and never reset; onClosed checks it so that failures arriving after
     * shutdown report nothing more.
     */
    private volatile boolean shutdown;
    /**
     * Changed only by close() and by the posted disconnect task; once it is set, send drops
     * packets and a pending disconnect is not reported.
     */
    private boolean closed;

    public ClientConnection(String tag, Socket socket, ConnectionListener listener, MessageType codec) {
        this(tag, socket.getInetAddress().getHostAddress(), socket.getPort(), socket, listener, codec);
    }

    public ClientConnection(String tag, String host, int port, ConnectionListener listener, MessageType codec) {
        this(tag, host, port, null, listener, codec);
    }

    private ClientConnection(String tag, String host, int port, Socket socket, ConnectionListener listener,
                             MessageType codec) {
        this.tag = tag;
        this.host = host;
        this.port = port;
        this.socket = socket;
        this.listener = listener;
        this.codec = codec;
        // The reader starts inside the constructor, so callbacks can be posted before the caller
        // has stored the reference; they still run later on the owner loop.
        new Thread(this::readLoop, tag + "-wire-" + host).start();
    }

    public String getName() {
        return host;
    }

    public static String reasonName(int code) {
        switch (code) {
            case CLOSE_CONNECT_FAILED: return "connect-failed";
            case CLOSE_IO_ERROR: return "io-error";
            case CLOSE_BY_PEER: return "closed-by-peer";
            case CLOSE_BY_SELF: return "closed";
            case CLOSE_BAD_PACKET: return "bad-packet";
            default: return "unknow-" + code;
        }
    }

    private void readLoop() {
        Socket s = socket;
        try {
            if (s == null) {
                s = new Socket();
                // The socket is stored before connecting, so a close() during the connect can
                // close it and end the wait.
                socket = s;
                s.connect(new InetSocketAddress(host, port), 3000);
            }
            // out stays null until the connection is up, and onClosed's caller uses that to tell a
            // connect failure from a later I/O error.
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            post(() -> listener.onConnected(this));
            while (!shutdown) {
                final ClientMessage msg = codec.read(in);
                post(() -> {
                    if (Logger.isLoggable(tag, 3)) {
                        Logger.debug(tag, "%s~ packet recv[%s]: %s", "ClientConnection", host, codec.format(msg));
                    }
                    // onMessage runs first so that the sink decodes text into body before
                    // onPayloadMessage sees the packet.
                    listener.onMessage(this, msg);
                    listener.onPayloadMessage(this, msg);
                });
            }
        } catch (EOFException e) {
            onClosed(CLOSE_BY_PEER, e.toString());
        } catch (ProtocolException e) {
            onClosed(CLOSE_BAD_PACKET, e.toString());
        } catch (IOException e) {
            // A refused connect leaves out null and reports CLOSE_CONNECT_FAILED, while a reset
            // after connecting reports CLOSE_IO_ERROR.
            onClosed(out == null ? CLOSE_CONNECT_FAILED : CLOSE_IO_ERROR, e.toString());
        }
    }

    /**
     * Called on the owner loop. The body is written by the listener before the packet is queued.
     */
    public void send(final ClientMessage msg) {
        if (closed) {
            return;
        }
        // The listener sets msg.text here on the owner loop, before the writer thread writes it.
        listener.onMessage(this, msg);
        if (Logger.isLoggable(tag, 3)) {
            Logger.debug(tag, "%s~ packet send[%s]: %s", "ClientConnection", host, codec.format(msg));
        }
        try {
            writer.execute(() -> {
                try {
                    // out is set by the reader only after connecting; a write queued before that
                    // meets a null stream, and the exception closes the wire as CLOSE_IO_ERROR.
                    codec.write(out, msg);
                } catch (IOException | RuntimeException e) {
                    onClosed(CLOSE_IO_ERROR, e.toString());
                }
            });
        } catch (RejectedExecutionException e) {
            // The wire is already shutting down; onDisconnected is delivered by the posted task.
        }
    }

    public void close() {
        // closed is set first, so a disconnect already posted, or one caused by closing the
        // socket, returns without calling the listener.
        closed = true;
        shutdown();
    }

    private void shutdown() {
        shutdown = true;
        // Writes already queued still run after shutdown(), but once the socket is closed they
        // fail, and so does the blocked read.
        writer.shutdown();
        IoUtils.closeQuietly(socket);
    }

    private void onClosed(final int code, final String reason) {
        if (shutdown) {
            return;
        }
        shutdown();
        post(() -> {
            // Checked again on the owner loop, because close() may run between the post and this
            // task.
            if (closed) {
                return;
            }
            closed = true;
            listener.onDisconnected(this, code, reason);
        });
    }

    private void post(Runnable r) {
        ownerLoop.post(() -> {
            r.run();
            return Unit.INSTANCE;
        });
    }

    @Override
    public String toString() {
        return "ClientConnection{" + host + ":" + port + (closed ? ", closed" : "") + '}';
    }
}
