/*
 * Runs a TCP server socket on its own scheduler and reports results to the loop that created the
 * object. setup and teardown must be called on that owner loop. setup creates the accept loop and
 * a fresh token, then posts openServerSocket, which binds the port, posts the outcome back, and
 * then blocks in accept, posting each client socket back. Every posted callback carries the token
 * of its run, and handlers close work whose token no longer matches instead of delivering it.
 * Failed binds are retried after 10 seconds, and the Listener hears of each state change.
 */
package com.dorsazo.player.server2;

import android.text.TextUtils;

import ashy.earl.common.closure.AsyncRunner;
import ashy.earl.common.closure.Callback;
import ashy.earl.common.closure.Callback4;
import ashy.earl.common.closure.ExtraStatePayload;
import ashy.earl.common.closure.Payload4;
import ashy.earl.retry.IoUtils;
import ashy.earl.retry.Logger;
import ashy.earl.task.ScheduledTask;
import ashy.earl.task.Scheduler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 搞定服务端 Accept 和状态变更的逻辑
 */
public class SocketAccepter {
    /**
     * Captured at construction; public methods and all posted callbacks run on this loop.
     */
    private final Scheduler ownerLoop;
    private final String tag;
    private final String name;
    private Listener listener;
    private Scheduler acceptLoop;
    /**
     * Written on the owner loop and read by the accept loop, hence volatile. teardown sets it to
     * null to stop accepting and to mark late callbacks as stale.
     */
    private volatile Object token;
    private int state = State.STOP;
    private int port = -1;
    private ServerSocket serverSocket;
    private ScheduledTask pendingRetry;

    public SocketAccepter(String tag, String name) {
        this.name = TextUtils.isEmpty(name) ? "accepter" : name + "-accepter";
        this.tag = tag;
        this.ownerLoop = Scheduler.current();
    }

    /**
     * Lets a posted task call openServerSocket; the Integer payload is unboxed to the port.
     */
    @SuppressWarnings("unchecked")
    private final static Callback<
            SocketAccepter, /* E */
            Void, /* R */
            Object, /* Tk */
            Integer /* EP */
            > openServerSocketTask = new Callback<SocketAccepter, Void, Object, Integer>(SocketAccepter.class, "setupServerSocket") {
        @Override
        public Void invoke(SocketAccepter module, ExtraStatePayload<Object, Integer> invocation) {
            module.openServerSocket(invocation.first, unbox(invocation.second));
            return null;
        }
    };

    @SuppressWarnings("unchecked")
    private final static Callback4<
            SocketAccepter, /* E */
            Void, /* R */
            Object, /* Tk */
            Socket, /* S */
            String, /* A */
            Integer /* P */
            > clientSocketTask = new Callback4<SocketAccepter, Void, Object, Socket, String, Integer>(SocketAccepter.class, "didGotNewSocket") {
        @Override
        public Void invoke(SocketAccepter module, Payload4<Object, Socket, String, Integer> invocation) {
            module.onClientConnected(invocation.p1, invocation.p2, invocation.p3, unbox(invocation.p4));
            return null;
        }
    };

    @SuppressWarnings("unchecked")
    private final static Callback4<
            SocketAccepter, /* E */
            Void, /* R */
            Object, /* Tk */
            ServerSocket, /* S */
            Integer, /* P */
            IOException /* Ex */
            > serverSocketSetupTask = new Callback4<SocketAccepter, Void, Object, ServerSocket, Integer, IOException>(SocketAccepter.class, "didSetupServerSocket") {
        @Override
        public Void invoke(SocketAccepter module, Payload4<Object, ServerSocket, Integer, IOException> invocation) {
            module.onServerSocketSetup(invocation.p1, invocation.p2, unbox(invocation.p3), invocation.p4);
            return null;
        }
    };

    /**
     * Runs on the accept loop and keeps it busy accepting until the token changes. The token
     * parameter shadows the field, and the comparison is by identity.
     */
    private void openServerSocket(Object token, int port) {
        if (token != this.token) {
            return;
        }
        ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(port);
            ownerLoop.post(AsyncRunner.bind(serverSocketSetupTask, this, token, serverSocket, port, null).toTask());
        } catch (IOException e) {
            ownerLoop.post(AsyncRunner.bind(serverSocketSetupTask, this, token, null, port, e).toTask());
            return;
        }
        // An accept error is only logged; the loop ends once the field no longer holds this run's
        // token.
        while (token == this.token) {
            try {
                Socket socket = serverSocket.accept();
                InetSocketAddress addr = (InetSocketAddress) socket.getRemoteSocketAddress();
                String clientIp = addr.getAddress().getHostAddress();
                int clientPort = addr.getPort();
                if (Logger.isLoggable(tag, 3)) {
                    Logger.debug(tag, "%-15s~ new client socket: %s:%d", name, clientIp, clientPort);
                }
                ownerLoop.post(AsyncRunner.bind(clientSocketTask, this, token, socket, clientIp, clientPort).toTask());
            } catch (IOException e) {
                if (Logger.isLoggable(tag, 3)) {
                    Logger.debug(tag, "%-15s~ accept client socket error - %s", name,  e);
                }
            }
        }
    }

    /**
     * A socket from a stale run is closed here because no listener will take it; otherwise it is
     * handed to the listener.
     */
    private void onClientConnected(Object token, Socket socket, String host, int port) {
        if (token != this.token) {
            IoUtils.closeQuietly(socket);
            return;
        }
        Listener one = listener;
        if (one != null) {
            one.onClientSocket(socket, host, port);
        }
    }

    /**
     * Runs on the owner loop, and a result from a stale run is closed. On bind failure, state
     * falls back to START and a retry of openServerSocket is posted to the accept loop after 10000
     * ms, using the current token and port. The retry is kept in pendingRetry so teardown can
     * cancel it.
     */
    private void onServerSocketSetup(Object token, ServerSocket serverSocket, int port, IOException ex) {
        if (token != this.token) {
            IoUtils.closeQuietly(serverSocket);
            return;
        }
        pendingRetry = null;
        if (ex != null) {
            if (Logger.isLoggable(tag, 3)) {
                Logger.debug(tag, "%-15s~ setup server socket on port[%d] error, retry after %dms : %s", name, port, 10_000, ex);
            }
            setState(State.START);
            pendingRetry = AsyncRunner.bind(openServerSocketTask, this, this.token, this.port).toTask();
            acceptLoop.postDelayed(pendingRetry, 10_000L);
        } else {
            this.serverSocket = serverSocket;
            if (Logger.isLoggable(tag, 3)) {
                Logger.debug(tag, "%-15s~ server socket setup on port:%d", name, port);
            }
            setState(State.STARTED);
        }
    }

    /**
     * Ignored with a warning unless the state is STOP. State moves to START right after posting,
     * and to STARTED only when a successful bind result arrives.
     */
    public void setup(int port, Listener listener) {
        checkOwnerLoop();
        if (state != State.STOP) {
            Logger.warn(tag, "%-15s~ setup already setup on port[%d]", name, this.port);
            return;
        }
        if (Logger.isLoggable(tag, 3)) {
            Logger.debug(tag, "%-15s~ setup, port:%d", name, port);
        }
        this.listener = listener;
        this.port = port;
        acceptLoop = Scheduler.create(name);
        token = new Object();
        acceptLoop.post(AsyncRunner.bind(openServerSocketTask, this, token, port).toTask());
        setState(State.START);
    }

    /**
     * The token is cleared before the loop quits and the socket closes, so any callback already
     * queued sees a stale token.
     */
    public void teardown() {
        checkOwnerLoop();
        if (state == State.STOP) {
            return;
        }
        if (Logger.isLoggable(tag, 3)) {
            Logger.debug(tag, "%-15s~ teardown", name);
        }
        token = null;
        port = -1;
        if (pendingRetry != null) {
            pendingRetry.cancel();
            pendingRetry = null;
        }
        acceptLoop.quit();
        acceptLoop = null;
        IoUtils.closeQuietly(serverSocket);
        serverSocket = null;
        setState(State.STOP);
    }

    /**
     * Throws IllegalAccessError when called from any loop other than the owner.
     */
    private void checkOwnerLoop() {
        if (Scheduler.current() != ownerLoop) {
            throw new IllegalAccessError("Can't access this method on wrong loop, should on "
                    + ownerLoop + ", current is:" + Scheduler.current());
        }
    }

    /**
     * A repeated state is not reported. The listener is notified after the field has changed.
     */
    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        if (Logger.isLoggable(tag, 3)) {
            Logger.debug(tag, "%-15s~ setState: %s -> %s", name, stateName(state), stateName(newState));
        }
        state = newState;
        Listener one = listener;
        if (one != null) {
            one.onStateChanged(newState);
        }
    }

    public static String stateName(int state) {
        switch (state) {
            case State.STOP: return "stop";
            case State.START: return "starting";
            case State.STARTED: return "started";
            default:
                return "unknow-" + state;
        }
    }

    /**
     * Plain int values; stateName turns them into text, and an unknown value prints as
     * "unknow-<n>".
     */
    interface State {
        int STOP = 1;
        int START = 2;
        int STARTED = 3;
    }

    public interface Listener {
        void onStateChanged(int state);
        void onClientSocket(Socket socket, String ip, int port);
    }
}
