// Stand-in for the Flutter engine, which can't be had here: the messenger between the app and Dart.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Carries encoded messages on named channels. Messages sent here go to the Dart side; handlers set here
 * answer the messages the Dart side sends.
 */
public interface BinaryMessenger {

    /**
     * Flutter's interface also has task-queue overloads and message buffering; this stub declares
     * neither.
     */
    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** A null handler clears the channel; a new handler replaces the previous one. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        /** A null reply means the other side had no answer (no handler, or not implemented). */
        void reply(ByteBuffer reply);
    }
}
