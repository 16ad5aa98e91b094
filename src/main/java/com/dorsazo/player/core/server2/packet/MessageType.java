/*
 * Writes and reads one packet in a fixed frame: a 16-bit version, a kind byte, an int type, an int
 * body length, and the body's UTF-8 bytes. For example, text "hi" takes 2+1+4+4+2 = 13 bytes.
 * format only builds log text through the formatter.
 */
package com.dorsazo.player.core.server2.packet;

import com.dorsazo.player.server2.ClientMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;

/**
 * The frame of a packet on a wire: version, kind, type, then the body's text with its length.
 */
public class MessageType {
    private final BaseMessageFormatter formatter;
    private final int version;

    public MessageType(BaseMessageFormatter formatter, int version) {
        this.formatter = formatter;
        this.version = version;
    }

    public String format(ClientMessage msg) {
        return formatter.format(msg, msg.body);
    }

    public void write(DataOutputStream out, ClientMessage msg) throws IOException {
        // A null text is sent as an empty body, so read returns "" for it, never null.
        byte[] body = msg.text == null ? new byte[0] : msg.text.getBytes(StandardCharsets.UTF_8);
        out.writeShort(version);
        out.writeByte(msg.kind);
        out.writeInt(msg.type);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    public ClientMessage read(DataInputStream in) throws IOException {
        int v = in.readUnsignedShort();
        // A wrong version is refused before the rest of the packet is read, and the stream is left
        // in the middle of that packet.
        if (v != version) {
            throw new ProtocolException("bad packet version:" + v);
        }
        ClientMessage msg = ClientMessage.create(in.readByte(), in.readInt());
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        msg.text = new String(body, StandardCharsets.UTF_8);
        return msg;
    }
}
