package org.jivesoftware.smack;

import com.dorsazo.data.LoginInfo;

import java.net.Socket;

/**
 * The IM connection of ImManager: a Smack XMPPConnection that carries the attempt's token and the server address it
 * was made for. It lives in Smack's package to reach the connection's socket, which ImManager closes to cut a
 * blocked connect, login or ping short.
 */
public class MyXmppConnection extends XMPPConnection {
    public final Object token;
    public final LoginInfo.ServerAddress address;

    public MyXmppConnection(ConnectionConfiguration config, Object token, LoginInfo.ServerAddress address) {
        super(config);
        this.token = token;
        this.address = address;
    }

    public Socket getSocket() {
        return socket;
    }
}
