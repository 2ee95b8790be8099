/*
 * Connects Flutter engines to the native bridges over a method channel named "flutter_matter".
 * Each attach creates a channel, makes it the shared one and appends it to the attached list. Each
 * detach removes that channel and makes the latest remaining one shared again, or null when none
 * remain. Incoming calls go to one of four bridges, chosen by the host of the method name, with
 * the arguments passed as a string. The companion exposes the shared channel, the last application
 * context and one single-thread executor to the other classes.
 */
package matter.flutter.bridge

import android.content.Context
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

public class MatterFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  private lateinit var channel: MethodChannel

  public companion object {
    private var sharedChannel: MethodChannel? = null
    // The channels of the engines still attached, latest last: when the latest detaches (its screen closed),
    // calls go again to the one attached before, e.g. the BLE home's.
    private val attachedChannels = CopyOnWriteArrayList<MethodChannel>()
    private var appContext: Context? = null

    /**
     * Uses a single thread, so tasks submitted here run one at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor();
    public fun getExecutor(): ExecutorService {
      return executor
    }

    public fun getChannel(): MethodChannel? {
      return sharedChannel
    }
    public fun getAppContext(): Context? {
      return appContext
    }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_matter")
    channel.setMethodCallHandler(this)
    // The newest engine wins, so calls made through getChannel reach its Dart side.
    sharedChannel = channel
    attachedChannels.add(channel)
    // Overwritten on each attach and kept after detach.
    appContext = flutterPluginBinding.applicationContext

    PluginInitializer.initialize(flutterPluginBinding.applicationContext)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    attachedChannels.remove(channel)
    // Becomes null when the last engine has detached, so getChannel then returns null.
    sharedChannel = attachedChannels.lastOrNull()
  }

  // Method names are URIs: the host selects the bridge, the path the operation.
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val url = Uri.parse(call.method)
    // url.path!! throws when the method name has no path. call.arguments.toString() gives the
    // string "null" when no arguments were sent. An unknown or missing host is answered with error
    // code "1".
    when(url.host?.lowercase()) {
      "ble" -> BleBridge.handleMethod(url.path!!, call.arguments.toString(), result)
      "nsd" -> NsdBridge.handleMethod(url.path!!, call.arguments.toString(), result)
      "onboarding" -> OnboardingBridge.handleMethod(url.path!!, call.arguments.toString(), result)
      "devicecontroller" -> DeviceControllerBridge.handleMethod(url.path!!, call.arguments.toString(), result)
      else -> result.error("1", "Unable handle ${url}", "")
    }
  }
}
