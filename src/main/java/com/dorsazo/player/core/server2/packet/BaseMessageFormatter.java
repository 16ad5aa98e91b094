package com.dorsazo.player.core.server2.packet;

import com.dorsazo.player.server2.ClientMessage;

/**
 * Prints a packet for the log.
 */
public class BaseMessageFormatter {
    public String format(ClientMessage msg, Object extra) {
        return msg.kind + "/" + msg.type + "-" + extra;
    }
}
