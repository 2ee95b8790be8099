// Stand-in for the Flutter engine, which can't be had here: plays the Dart side of one engine, for a test
// or a run. It sends what Dart would send and keeps what the app sends to Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class DartSide {

    private final DartExecutor executor;
    private final Map<String, BinaryMessenger.BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    /** Channel name and bytes (null for an empty message) of each message the app sent to Dart. */
    private final List<Object[]> received = new ArrayList<>();

    DartSide(DartExecutor executor) {
        this.executor = executor;
    }

    /**
     * Sends a message to the app's handler of the channel. The future completes with the decoded
     * answer when the handler replies (null when the app has no handler for the channel).
     */
    public <T> CompletableFuture<T> send(String channel, MessageCodec<T> codec, T message) {
        CompletableFuture<T> answer = new CompletableFuture<>();
        executor.dispatchFromDart(channel, codec.encodeMessage(message), reply -> answer.complete(codec.decodeMessage(reply)));
        return answer;
    }

    /**
     * Calls a method of a MethodChannel ("listen"/"cancel" for an EventChannel). The future completes
     * with the result, with null when not implemented, or exceptionally with a FlutterException.
     */
    public CompletableFuture<Object> invokeMethod(String channel, String method, Object arguments) {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        executor.dispatchFromDart(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)), reply -> {
            try {
                answer.complete(reply == null ? null : StandardMethodCodec.INSTANCE.decodeEnvelope(reply));
            } catch (FlutterException e) {
                answer.completeExceptionally(e);
            }
        });
        return answer;
    }

    /** Answers what the app sends to Dart on the channel; null removes the handler (the app then gets null answers). */
    public <T> void setMessageHandler(String channel, MessageCodec<T> codec, BasicMessageChannel.MessageHandler<T> handler) {
        if (handler == null) {
            handlers.remove(channel);
            return;
        }
        handlers.put(channel, (message, reply) ->
                handler.onMessage(codec.decodeMessage(message), answer -> reply.reply(codec.encodeMessage(answer))));
    }

    /**
     * The messages the app sent to Dart on the channel, oldest first, each decoded by the decoder
     * (e.g. codec::decodeMessage, or StandardMethodCodec.INSTANCE::decodeEnvelope for events);
     * an empty message (an event stream's end) is given as null.
     */
    public <T> List<T> received(String channel, Function<ByteBuffer, T> decoder) {
        List<T> messages = new ArrayList<>();
        synchronized (received) {
            for (Object[] entry : received) {
                if (channel.equals(entry[0])) {
                    messages.add(entry[1] == null ? null : decoder.apply(ByteBuffer.wrap((byte[]) entry[1])));
                }
            }
        }
        return messages;
    }

    void receive(String channel, ByteBuffer message, BinaryMessenger.BinaryReply callback) {
        byte[] bytes = null;
        if (message != null) {
            bytes = new byte[message.remaining()];
            message.duplicate().get(bytes);
        }
        synchronized (received) {
            received.add(new Object[]{channel, bytes});
        }
        BinaryMessenger.BinaryMessageHandler handler = handlers.get(channel);
        BinaryMessenger.BinaryReply reply = callback != null ? callback : answer -> { };
        if (handler != null) {
            handler.onMessage(bytes == null ? null : ByteBuffer.wrap(bytes), reply);
        } else {
            reply.reply(null);
        }
    }
}
