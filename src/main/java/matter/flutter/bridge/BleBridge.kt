/*
 * Relays the BLE manager's delegate calls to Dart over the plug-in channel. Through handleMethod,
 * Dart installs or removes the single dartDelegate on PluginInitializer.bleManager. While the
 * delegate is installed, each call packs its arguments into JSON and blocks on
 * ChannelUtils.invokeMethod until Dart answers, then reads one field of Dart's JSON reply.
 * PluginInitializer.initialize must have run before SetDelegate or ClearDelegate arrives, because
 * bleManager is lateinit.
 */
package matter.flutter.bridge

import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dart sets and clears itself as the BLE manager's delegate; while set, each BLE call is relayed to Dart
 * and Dart's answer is returned ("result" for a Boolean, "mtu" for the MTU; false or 0 without one).
 */
internal object BleBridge {
    private val dartDelegate = object : BlePlatformManager.BlePlatformDelegate {
        override fun onCloseConnection(connId: Int): Boolean {
            // A null reply (no channel, a Dart error, or no handler) becomes false here, and a
            // reply without "result" also gives false through optBoolean.
            return relay("OnCloseConnection", connId)?.optBoolean("result") ?: false
        }

        override fun onGetMTU(connId: Int): Int {
            return relay("OnGetMTU", connId)?.optInt("mtu") ?: 0
        }

        override fun onSendWriteRequest(connId: Int, svcId: ByteArray?, charId: ByteArray?, characteristicData: ByteArray?): Boolean {
            return relay("OnSendWriteRequest", connId, svcId, charId, characteristicData)?.optBoolean("result") ?: false
        }

        override fun onSubscribeCharacteristic(connId: Int, svcId: ByteArray?, charId: ByteArray?): Boolean {
            return relay("OnSubscribeCharacteristic", connId, svcId, charId)?.optBoolean("result") ?: false
        }

        override fun onUnsubscribeCharacteristic(connId: Int, svcId: ByteArray?, charId: ByteArray?): Boolean {
            return relay("OnUnsubscribeCharacteristic", connId, svcId, charId)?.optBoolean("result") ?: false
        }
    }

    /**
     * Parameters a call lacks stay null, and putting null removes the key, so OnGetMTU sends only
     * connId. Each byte is sent as a signed number, the form that ChannelUtils.toByteArray reads
     * back.
     */
    private fun relay(operation: String, connId: Int, svcId: ByteArray? = null, charId: ByteArray? = null, data: ByteArray? = null): JSONObject? {
        ChannelUtils.log("[${Thread.currentThread()}] BlePlatformDelegate.$operation call")
        val json = JSONObject().apply {
            put("connId", connId)
            put("svcId", svcId?.let { JSONArray(it) })
            put("charId", charId?.let { JSONArray(it) })
            put("characteristicData", data?.let { JSONArray(it) })
        }
        val result = MatterFlutterPlugin.getChannel()?.let {
            ChannelUtils.invokeMethod(it, ChannelUtils.buildMethodName("ble", "BlePlatformDelegate/$operation"), json.toString())
        }
        // Dart's reply must be JSON object text, or an object whose toString is; anything else
        // throws JSONException here.
        return result?.let { JSONObject(it.toString()) }
    }

    fun handleMethod(path: String, arguments: String, result: MethodChannel.Result) {
        when (path) {
            "/BlePlatformManager/SetDelegate" -> {
                PluginInitializer.bleManager.setDelegate(dartDelegate)
                result.success(null)
            }
            "/BlePlatformManager/ClearDelegate" -> {
                PluginInitializer.bleManager.setDelegate(null)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
