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

    /**
     * Connects, then waits for the features the server sends after STARTTLS: Smack 3.2.1 returns before it has read
     * them, and a login() that comes first finds no SASL mechanism and falls back to the legacy iq:auth login.
     */
    @Override
    public void connect() throws XMPPException {
        super.connect();
        long end = System.currentTimeMillis() + SmackConfiguration.getPacketReplyTimeout();
        while (isConnected() && !getSASLAuthentication().hasNonAnonymousAuthentication()) {
            if (System.currentTimeMillis() > end) throw new XMPPException("No SASL mechanisms from the server");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new XMPPException(e);
            }
        }
    }

    public Socket getSocket() {
        return socket;
    }
}
