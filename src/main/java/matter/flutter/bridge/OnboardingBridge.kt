/*
 * The onboarding route of the plug-in's dispatcher handles no path, so every call that Dart makes
 * here gets notImplemented.
 */
package matter.flutter.bridge

import io.flutter.plugin.common.MethodChannel

// Every path answers notImplemented: the plug-in's first sources use no onboarding type or call of the SDK,
// so they imply no operation (its arguments and answer) for Dart to call here.
internal object OnboardingBridge {
    fun handleMethod(path: String, arguments: String, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
