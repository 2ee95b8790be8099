package matter.flutter.bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import java.util.concurrent.CompletableFuture

internal object ChannelUtils {
    private const val TAG = "MatterFlutterPlugin"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    // The method name MatterFlutterPlugin.onMethodCall parses: the host picks the bridge, the path the operation.
    fun buildMethodName(host: String, path: String): String {
        return "matter://$host/$path"
    }

    /**
     * Calls Dart on the main thread, as the channel must be used, and blocks the calling thread until Dart
     * answers. Gives Dart's result; null when Dart answered with an error or had no handler.
     */
    fun invokeMethod(channel: MethodChannel, name: String, json: String): Any? {
        val reply = CompletableFuture<Any?>()
        // The Dart call is posted to the main looper, so reply.get() waits on that thread. If
        // invokeMethod is itself called on the main thread, the post never runs and the caller
        // hangs, so callers must be off the main thread.
        Handler(Looper.getMainLooper()).post {
            channel.invokeMethod(name, json, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    reply.complete(result)
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    log("$name failed: $errorCode $errorMessage")
                    reply.complete(null)
                }

                override fun notImplemented() {
                    log("$name not implemented")
                    reply.complete(null)
                }
            })
        }
        return reply.get()
    }

    // Bytes travel as signed numbers, e.g. -1 for 0xFF.
    fun toByteArray(array: JSONArray): ByteArray {
        // getInt followed by toByte keeps the low 8 bits, so both 255 and -1 become 0xFF.
        return ByteArray(array.length()) { array.getInt(it).toByte() }
    }
}
