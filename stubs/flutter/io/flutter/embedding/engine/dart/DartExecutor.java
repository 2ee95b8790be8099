// Stand-in for the Flutter engine, which can't be had here: the engine's messenger, with no Dart VM behind
// it. What the app sends goes to the engine's DartSide, which a test or a run uses to play Dart.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {

    private static final String TAG = "DartExecutor";

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final DartSide dartSide = new DartSide(this);
    private DartEntrypoint dartEntrypoint;
    private String initialRoute;
    private List<String> dartEntrypointArgs;

    /** Starts Dart once: later calls are ignored, as the engine runs one entrypoint. */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint, String initialRoute, List<String> dartEntrypointArgs) {
        if (isExecutingDart()) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        Log.v(TAG, "Executing Dart entrypoint: " + dartEntrypoint + ", route " + initialRoute);
        this.dartEntrypoint = dartEntrypoint;
        this.initialRoute = initialRoute;
        this.dartEntrypointArgs = dartEntrypointArgs;
    }

    public boolean isExecutingDart() {
        return dartEntrypoint != null;
    }

    public DartEntrypoint getDartEntrypoint() {
        return dartEntrypoint;
    }

    public String getInitialRoute() {
        return initialRoute;
    }

    public List<String> getDartEntrypointArgs() {
        return dartEntrypointArgs;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public DartSide getDartSide() {
        return dartSide;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        // The message goes to the in-process DartSide, whereas Flutter's executor passes it
        // through the engine's native layer to the running Dart isolate.
        dartSide.receive(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A message from Dart: the app's handler answers it; without one, or if it throws, the answer is null. */
    void dispatchFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        try {
            // The handler runs on whichever thread calls dispatchFromDart, whereas Flutter's
            // messenger delivers to it on the platform thread unless a task queue was given.
            handler.onMessage(message, reply);
        } catch (Exception e) {
            Log.e(TAG, "Uncaught exception in binary message listener", e);
            reply.reply(null);
        }
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        @Override
        public String toString() {
            return "DartEntrypoint( bundle path: " + pathToBundle + ", function: " + dartEntrypointFunctionName + " )";
        }
    }
}
