package com.dorsazo.player.server2;

/**
 * One packet of a ClientConnection: its kind, its message type and a body, which the message sink
 * of the wire writes to or reads from text.
 */
public class ClientMessage {
    public final byte kind;
    public final int type;
    public Object body;
    /** The body as it travels on the wire. */
    public String text;

    public ClientMessage(byte kind, int type) {
        this.kind = kind;
        this.type = type;
    }

    public static ClientMessage create(byte kind, int type) {
        return new ClientMessage(kind, type);
    }

    public void setBody(Object body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "ClientMessage{kind=" + kind + ", type=" + type + ", body=" + body + '}';
    }
}
