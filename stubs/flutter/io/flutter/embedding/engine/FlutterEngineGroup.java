// Stand-in for the Flutter engine, which can't be had here: makes engines that start running at once.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.List;

public class FlutterEngineGroup {

    private final Context context;

    public FlutterEngineGroup(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Without an entrypoint, Dart's "main" is run; without a route, "/". */
    public FlutterEngine createAndRunEngine(Options options) {
        // Every engine here is built on its own, whereas Flutter's group spawns each engine after
        // the first from an existing one so that they share its resources.
        FlutterEngine engine = new FlutterEngine(context);
        DartExecutor.DartEntrypoint entrypoint = options.dartEntrypoint;
        if (entrypoint == null) {
            entrypoint = new DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main");
        }
        engine.getDartExecutor().executeDartEntrypoint(entrypoint,
                options.initialRoute == null ? "/" : options.initialRoute, options.dartEntrypointArgs);
        return engine;
    }

    public static class Options {
        private DartExecutor.DartEntrypoint dartEntrypoint;
        private String initialRoute;
        private List<String> dartEntrypointArgs;

        public Options(Context context) {
        }

        public Options setDartEntrypoint(DartExecutor.DartEntrypoint dartEntrypoint) {
            this.dartEntrypoint = dartEntrypoint;
            return this;
        }

        public Options setInitialRoute(String initialRoute) {
            this.initialRoute = initialRoute;
            return this;
        }

        public Options setDartEntrypointArgs(List<String> dartEntrypointArgs) {
            this.dartEntrypointArgs = dartEntrypointArgs;
            return this;
        }
    }
}
