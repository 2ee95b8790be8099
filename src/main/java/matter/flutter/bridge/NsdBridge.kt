package matter.flutter.bridge

import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Dart answers each pending mDNS browse or resolve by its id; the bridge hands the result to that
 * request's forwarder and answers whether one was still pending.
 */
internal object NsdBridge {
    private val pendingCallbacks: MutableMap<String, MdnsCallbackForwarder> = ConcurrentHashMap()

    fun pendingCallbacks(): MutableMap<String, MdnsCallbackForwarder> {
        return pendingCallbacks
    }

    fun handleMethod(path: String, arguments: String, result: MethodChannel.Result) {
        when (path) {
            "/MdnsCallback/BrowseResult" -> {
                val args = JSONObject(arguments)
                val forwarder = pendingCallbacks[args.getString("id")]
                val types = args.optJSONArray("serviceTypes")?.let { a -> Array(a.length()) { a.getString(it) } }
                forwarder?.onBrowseResult(types, args.opt("serviceName") as? String)
                result.success(forwarder != null)
            }
            "/MdnsCallback/ResolveResult" -> {
                val args = JSONObject(arguments)
                val forwarder = pendingCallbacks[args.getString("id")]
                val records = args.optJSONObject("textRecords")?.let { o ->
                    o.keys().asSequence().associateWith { ChannelUtils.toByteArray(o.getJSONArray(it)) }
                }
                forwarder?.onResolveResult(args.getString("instanceName"), args.getString("serviceType"),
                    args.getString("hostName"), args.getString("address"), args.getInt("port"), records)
                result.success(forwarder != null)
            }
            else -> result.notImplemented()
        }
    }
}
