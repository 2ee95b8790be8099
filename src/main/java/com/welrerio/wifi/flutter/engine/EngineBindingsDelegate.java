package com.welrerio.wifi.flutter.engine;

/**
 * Implemented by the activities that run on an engine from EngineBindings; the route is read once,
 * when the bindings start the engine.
 */
public interface EngineBindingsDelegate {
    String getInitRoute();
}
