/*
 * Turns the SDK's mDNS resolve and browse requests into Dart calls, and Dart's results back into
 * SDK callbacks. request files a forwarder under a new random UUID in pendingCallbacks, then calls
 * Dart with that id and blocks until the call returns. Dart later reports through handleMethod
 * with the same id, which selects the forwarder. pendingCallbacks() hands out the mutable map
 * itself, not a copy.
 */
package matter.flutter.bridge

import chip.platform.ChipMdnsCallback
import chip.platform.ServiceBrowser
import chip.platform.ServiceResolver
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's mDNS resolves and browses go to Dart, each under a fresh id with its request pending here;
 * Dart answers each by its id, and the bridge hands the result to that request's forwarder and
 * answers whether one was still pending.
 */
internal object NsdBridge {
    private val pendingCallbacks: MutableMap<String, MdnsCallbackForwarder> = ConcurrentHashMap()

    // Dart gets matter://nsd/ServiceResolver/Resolve with id, instanceName and serviceType.
    val resolver = object : ServiceResolver {
        override fun resolve(instanceName: String, serviceType: String, callbackHandle: Long, contextHandle: Long,
                             chipMdnsCallback: ChipMdnsCallback) {
            request("ServiceResolver/Resolve", callbackHandle, contextHandle, chipMdnsCallback,
                JSONObject().put("instanceName", instanceName).put("serviceType", serviceType))
        }
    }

    // Dart gets matter://nsd/ServiceBrowser/Browse with id and serviceType.
    val browser = object : ServiceBrowser {
        override fun browse(serviceType: String, callbackHandle: Long, contextHandle: Long, chipMdnsCallback: ChipMdnsCallback) {
            request("ServiceBrowser/Browse", callbackHandle, contextHandle, chipMdnsCallback,
                JSONObject().put("serviceType", serviceType))
        }
    }

    /**
     * The forwarder is stored before Dart is called, so a result that Dart sends while the call is
     * still running already finds it. With no channel, the request stays pending and Dart is never
     * asked.
     */
    private fun request(path: String, callbackHandle: Long, contextHandle: Long, callback: ChipMdnsCallback, json: JSONObject) {
        ChannelUtils.log("[${Thread.currentThread()}] $path call")
        val id = UUID.randomUUID().toString()
        pendingCallbacks[id] = MdnsCallbackForwarder(id, callbackHandle, contextHandle, callback)
        MatterFlutterPlugin.getChannel()?.let {
            ChannelUtils.invokeMethod(it, ChannelUtils.buildMethodName("nsd", path), json.put("id", id).toString())
        }
    }

    fun pendingCallbacks(): MutableMap<String, MdnsCallbackForwarder> {
        return pendingCallbacks
    }

    fun handleMethod(path: String, arguments: String, result: MethodChannel.Result) {
        when (path) {
            "/MdnsCallback/BrowseResult" -> {
                val args = JSONObject(arguments)
                val forwarder = pendingCallbacks[args.getString("id")]
                // A missing serviceTypes array gives null types, and a missing or non-string
                // serviceName gives null, instead of throwing.
                val types = args.optJSONArray("serviceTypes")?.let { a -> Array(a.length()) { a.getString(it) } }
                forwarder?.onBrowseResult(types, args.opt("serviceName") as? String)
                // Answers true when the id matched a pending request, and false when it did not;
                // an unmatched result is dropped.
                result.success(forwarder != null)
            }
            "/MdnsCallback/ResolveResult" -> {
                val args = JSONObject(arguments)
                val forwarder = pendingCallbacks[args.getString("id")]
                // Each text record's value arrives as an array of signed byte numbers and is
                // turned back into bytes. For example, {"ver":[49]} gives ver mapped to the single
                // byte 0x31.
                val records = args.optJSONObject("textRecords")?.let { o ->
                    o.keys().asSequence().associateWith { ChannelUtils.toByteArray(o.getJSONArray(it)) }
                }
                // Unlike the optional records, these five fields are required: a missing one
                // throws JSONException before the forwarder is called or any reply is sent.
                forwarder?.onResolveResult(args.getString("instanceName"), args.getString("serviceType"),
                    args.getString("hostName"), args.getString("address"), args.getInt("port"), records)
                result.success(forwarder != null)
            }
            else -> result.notImplemented()
        }
    }
}
