// Stand-in for the Flutter engine, which can't be had here: a decoded method call from Dart.
package io.flutter.plugin.common;

public final class MethodCall {

    public final String method;
    /**
     * Flutter's MethodCall also offers argument lookups such as argument and hasArgument; this
     * stub has only the two fields.
     */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
