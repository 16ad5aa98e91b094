package com.dorsazo.player.server2;

/**
 * Reads and writes the body of one message type as text.
 */
public interface ClientMessageHandler<T> {
    T decode(String text) throws Exception;

    String encode(T msg) throws Exception;
}
