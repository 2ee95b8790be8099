// Stand-in for the Flutter engine, which can't be had here: finds the Dart bundle (none is shipped).
package io.flutter.embedding.engine.loader;

public class FlutterLoader {

    /** The default place of the Dart assets in the app; nothing is read from it. */
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
