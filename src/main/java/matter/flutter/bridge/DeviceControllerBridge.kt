/*
 * Keeps the device controllers that Dart asks for, keyed by the handle string it sends. Create
 * parses the handle from the arguments, builds a controller whose keypair delegate carries that
 * handle, and stores it. controllers() returns the live concurrent map rather than a copy, so
 * later Creates show up in it.
 */
package matter.flutter.bridge

import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.ControllerParams
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * ChipDeviceController/Create (handle): Dart names its keypair handle and gets the SDK's device controller
 * made with MatterKeypairDelegate(handle), so the SDK's key calls reach Dart on this host with that handle.
 */
internal object DeviceControllerBridge {
    // The controllers Dart created, by handle; a second Create for a handle replaces its controller.
    private val controllers: MutableMap<String, ChipDeviceController> = ConcurrentHashMap()

    fun controllers(): Map<String, ChipDeviceController> {
        return controllers
    }

    fun handleMethod(path: String, arguments: String, result: MethodChannel.Result) {
        when (path) {
            "/ChipDeviceController/Create" -> {
                // A missing "handle" key throws JSONException before any controller is built or
                // any result is sent.
                val handle = JSONObject(arguments).getString("handle")
                controllers[handle] = ChipDeviceController(ControllerParams(MatterKeypairDelegate(handle)))
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
