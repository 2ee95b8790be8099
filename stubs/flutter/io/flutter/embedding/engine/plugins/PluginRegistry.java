// Stand-in for the Flutter engine, which can't be had here: the plug-ins of one engine.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {

    /** Attaches the plug-in to the engine (and to its activity, if one is attached); a second one of the same class is ignored. */
    void add(FlutterPlugin plugin);

    /**
     * Flutter's registry also offers has, remove and removeAll.
     */
    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
