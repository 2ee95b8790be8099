package matter.flutter.bridge

import io.flutter.plugin.common.MethodChannel

// The devicecontroller host carries MatterKeypairDelegate's calls to Dart, one delegate per handle; Dart has
// no operation to call here yet, so every path answers notImplemented.
internal object DeviceControllerBridge {
    fun handleMethod(path: String, arguments: String, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
