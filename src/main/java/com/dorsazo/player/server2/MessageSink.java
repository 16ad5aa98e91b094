package com.dorsazo.player.server2;

import android.util.SparseArray;

import ashy.earl.common.json.JsonCodec;
import ashy.earl.retry.Logger;

import org.json.JSONObject;

/**
 * The message types of a channel and how their bodies are written: every packet of the channel's
 * wires passes onMessage, which writes the body of one going out and reads the body of one coming
 * in.
 */
public class MessageSink {
    private final String name;
    private final SparseArray<ClientMessageHandler<?>> handlers = new SparseArray<>();

    public MessageSink(String name) {
        this.name = name;
    }

    public <T> void register(int type, ClientMessageHandler<T> handler) {
        handlers.put(type, handler);
    }

    public <T> void register(int type, final JsonCodec<T> codec) {
        register(type, new ClientMessageHandler<T>() {
            @Override
            public T decode(String text) throws Exception {
                return codec.fromJson(new JSONObject(text));
            }

            @Override
            public String encode(T msg) {
                return codec.toJson(msg).toString();
            }
        });
    }

    /**
     * A body that can't be written or read is left null; the receiver gets a null message.
     */
    @SuppressWarnings("unchecked")
    public void onMessage(ClientMessage msg) {
        ClientMessageHandler<Object> handler = (ClientMessageHandler<Object>) handlers.get(msg.type);
        if (handler == null) {
            Logger.warn(name, "%s~ no handler for message type:%d", "MessageSink", msg.type);
            return;
        }
        try {
            if (msg.text == null && msg.body != null) {
                msg.text = handler.encode(msg.body);
            } else if (msg.body == null && msg.text != null) {
                msg.body = handler.decode(msg.text);
            }
        } catch (Exception e) {
            Logger.warn(name, e, "%s~ bad body of message type:%d", "MessageSink", msg.type);
        }
    }
}
