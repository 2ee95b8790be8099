// Stand-in for the Flutter engine, which can't be had here: a named stream of events to Dart.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Dart starts the stream with the method call "listen" and stops it with "cancel"; each event goes
 * back on the same channel as a success or error envelope, and the end of the stream as an empty
 * message.
 */
public final class EventChannel {

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        this.codec = StandardMethodCodec.INSTANCE;
    }

    public void setStreamHandler(final StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        final AtomicReference<EventSink> activeSink = new AtomicReference<>();
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            if ("listen".equals(call.method)) {
                EventSink sink = new SinkImpl(activeSink);
                if (activeSink.getAndSet(sink) != null) {
                    // Flutter's EventChannel catches and logs a RuntimeException from this
                    // onCancel and still goes on to onListen; here it escapes the handler before
                    // onListen runs.
                    handler.onCancel(null);
                }
                try {
                    handler.onListen(call.arguments, sink);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    activeSink.set(null);
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            } else if ("cancel".equals(call.method)) {
                if (activeSink.getAndSet(null) != null) {
                    // Flutter catches a RuntimeException from onCancel and answers with an error
                    // envelope; here it escapes the handler and no reply is sent.
                    handler.onCancel(call.arguments);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else {
                    reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                }
            } else {
                reply.reply(null);
            }
        });
    }

    private final class SinkImpl implements EventSink {
        private final AtomicReference<EventSink> activeSink;
        private boolean ended;

        SinkImpl(AtomicReference<EventSink> activeSink) {
            this.activeSink = activeSink;
        }

        @Override
        public void success(Object event) {
            if (!ended && activeSink.get() == this) {
                messenger.send(name, codec.encodeSuccessEnvelope(event));
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!ended && activeSink.get() == this) {
                messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
            }
        }

        @Override
        public void endOfStream() {
            if (!ended && activeSink.get() == this) {
                ended = true;
                messenger.send(name, null);
            }
        }
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
