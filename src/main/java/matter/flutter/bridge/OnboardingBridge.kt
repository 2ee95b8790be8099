package matter.flutter.bridge

import io.flutter.plugin.common.MethodChannel

// Dart has no onboarding operation to call here yet: every path answers notImplemented.
internal object OnboardingBridge {
    fun handleMethod(path: String, arguments: String, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
