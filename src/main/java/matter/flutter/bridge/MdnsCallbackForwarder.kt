/*
 * Holds the id and cookie pair of one mDNS browse or resolve request. It hands the result to the
 * ChipMdnsCallback together with those cookies, after removing the request's pending entry.
 */
package matter.flutter.bridge

import chip.platform.ChipMdnsCallback

/**
 * cookieHigh and cookieLow are passed back unchanged with each result.
 */
internal class MdnsCallbackForwarder(
    private val id: String,
    private val cookieHigh: Long,
    private val cookieLow: Long,
    private val chipMdnsCallback: ChipMdnsCallback
) {

    // Drops the pending entry for this request before forwarding the result.
    fun onBrowseResult(
        registeredServiceTypes: Array<String>?,
        serviceName: String?
    ) {
        val relay = NsdBridge.pendingCallbacks()
        // Removal comes before forwarding, so the pending entry is gone even if the callback
        // throws.
        relay.remove(id)
        chipMdnsCallback.handleServiceBrowse(registeredServiceTypes, serviceName, cookieHigh, cookieLow)
    }

    fun onResolveResult(
        instanceName: String,
        serviceType: String,
        hostName: String,
        address: String,
        port: Int,
        textRecordMap: Map<String, ByteArray>?
    ) {
        val relay = NsdBridge.pendingCallbacks()
        // The entry is removed on the resolve path too, so either result ends the pending request.
        relay.remove(id)
        chipMdnsCallback.handleServiceResolve(
            instanceName,
            serviceType,
            hostName,
            address,
            port,
            textRecordMap,
            cookieHigh, cookieLow
        )
    }

}
