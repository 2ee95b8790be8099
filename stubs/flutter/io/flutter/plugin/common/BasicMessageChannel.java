// Stand-in for the Flutter engine, which can't be had here: a named channel of codec-encoded messages.
package io.flutter.plugin.common;

import android.util.Log;

public final class BasicMessageChannel<T> {

    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    /**
     * Flutter's class also takes a task queue and can resize the channel buffer; this stub has
     * neither.
     */
    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message) {
        send(message, null);
    }

    /** The callback gets the decoded answer of the other side, null when it had none. */
    public void send(T message, final Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message),
                callback == null ? null : reply -> callback.reply(codec.decodeMessage(reply)));
    }

    /** A null handler clears the channel. A handler that throws answers null. */
    public void setMessageHandler(final MessageHandler<T> handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, binaryReply) -> {
            try {
                handler.onMessage(codec.decodeMessage(message), reply -> binaryReply.reply(codec.encodeMessage(reply)));
            } catch (RuntimeException e) {
                Log.e("BasicMessageChannel#" + name, "Failed to handle message", e);
                binaryReply.reply(null);
            }
        });
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
