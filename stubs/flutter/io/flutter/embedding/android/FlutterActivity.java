// Stand-in for the Flutter engine, which can't be had here: an activity hosting an engine. It runs the
// host hooks in the real order and shows a plain view naming its route in place of the Flutter UI.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.List;

public class FlutterActivity extends Activity implements LifecycleOwner {

    private static final String EXTRA_INITIAL_ROUTE = "route";
    private static final String EXTRA_BACKGROUND_MODE = "background_mode";

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private FlutterEngine flutterEngine;
    /** An engine given by provideFlutterEngine belongs to the host, which destroys it. */
    private boolean engineFromHost;
    private PlatformPlugin platformPlugin;
    private TextView routeView;

    /**
     * provideFlutterEngine (else a new engine), the engine attached to this activity,
     * providePlatformPlugin, then configureFlutterEngine.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        engineFromHost = flutterEngine != null;
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
        }
        flutterEngine.getActivityControlSurface().attachToActivity(this);
        platformPlugin = providePlatformPlugin(getActivity(), flutterEngine);
        configureFlutterEngine(flutterEngine);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        if ("transparent".equals(getIntent().getStringExtra(EXTRA_BACKGROUND_MODE))) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        routeView = new TextView(this);
        setContentView(routeView);
    }

    /** Runs Dart with this activity's route unless the engine already runs (e.g. one from an engine group). */
    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        DartExecutor dartExecutor = flutterEngine.getDartExecutor();
        if (!dartExecutor.isExecutingDart()) {
            String appBundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath();
            // This always runs "main", whereas Flutter's activity takes the function name from
            // getDartEntrypointFunctionName, which a subclass or manifest meta-data can change.
            dartExecutor.executeDartEntrypoint(new DartExecutor.DartEntrypoint(appBundlePath, "main"),
                    getInitialRoute(), getDartEntrypointArgs());
        }
        routeView.setText(dartExecutor.getInitialRoute());
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flutterEngine.getActivityControlSurface().detachFromActivity();
        if (platformPlugin != null) {
            platformPlugin.destroy();
            platformPlugin = null;
        }
        if (!engineFromHost) {
            flutterEngine.destroy();
        }
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        flutterEngine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public Activity getActivity() {
        return this;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** The "route" extra of the intent, else "/". */
    public String getInitialRoute() {
        String route = getIntent().getStringExtra(EXTRA_INITIAL_ROUTE);
        return route != null ? route : "/";
    }

    public List<String> getDartEntrypointArgs() {
        // This is always null, whereas Flutter's activity reads these arguments from an extra of
        // its intent.
        return null;
    }

    /** Null: the activity makes its own engine. */
    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        // The flutterEngine argument is ignored, whereas Flutter's activity builds the plugin on
        // the engine's platform channel.
        return activity == null ? null : new PlatformPlugin(activity);
    }

    /** Nothing by default: each screen adds its own plug-ins. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** Intent for a FlutterActivity subclass that makes its own engine. */
    public static class NewEngineIntentBuilder {
        private final Class<? extends FlutterActivity> activityClass;
        private String initialRoute = "/";

        public NewEngineIntentBuilder(Class<? extends FlutterActivity> activityClass) {
            this.activityClass = activityClass;
        }

        public NewEngineIntentBuilder initialRoute(String initialRoute) {
            this.initialRoute = initialRoute;
            return this;
        }

        public Intent build(Context context) {
            // The background mode is always opaque, and unlike Flutter's builder this one has no
            // backgroundMode setter, so a transparent window needs the background_mode extra put
            // on the intent some other way.
            return new Intent(context, activityClass)
                    .putExtra(EXTRA_INITIAL_ROUTE, initialRoute)
                    .putExtra(EXTRA_BACKGROUND_MODE, "opaque");
        }
    }
}
