/*
 * Implements the controller's keypair delegate by asking the Dart side to do the key work. Each
 * method sends a request carrying the handle given at construction over the current shared
 * channel, then reads the reply as JSON. The public key, the signature and the certificate signing
 * request come back as number arrays under fixed keys and are turned into byte arrays. Because
 * getChannel is read on every call, requests always go to the most recently attached engine.
 */
package matter.flutter.bridge

import chip.devicecontroller.KeypairDelegate
import org.json.JSONArray
import org.json.JSONObject

public class MatterKeypairDelegate(private val handle : String) : KeypairDelegate {
    override fun createCertificateSigningRequest(): ByteArray {
        ChannelUtils.log("[${Thread.currentThread()}] KeypairDelegate.createCertificateSigningRequest call")
        val msgName = ChannelUtils.buildMethodName("devicecontroller", "KeypairDelegate/CreateCertificateSigningRequest");

        // Throws when no engine is attached or when invokeMethod yields null, since the elvis
        // covers both cases.
        val result = MatterFlutterPlugin.getChannel()?.let {
            ChannelUtils.invokeMethod(it, msgName, JSONObject(mapOf("handle" to handle)).toString())
        }?: throw RuntimeException("CreateCertificateSigningRequest no result")

        val r = JSONObject(result.toString())
        // optJSONArray gives null when the key is missing or its value is not an array.
        val data = r.optJSONArray("certificateSigningRequest")

        return ChannelUtils.toByteArray(data)
    }

    override fun ecdsaSignMessage(message: ByteArray?): ByteArray {
        ChannelUtils.log("[${Thread.currentThread()}] KeypairDelegate.ecdsaSignMessage call")
        val msgName = ChannelUtils.buildMethodName("devicecontroller", "KeypairDelegate/EcdsaSignMessage");

        val json = JSONObject().apply {
            put("handle", handle)
            // Each byte becomes a signed JSON number; for example, 0xFF is sent as -1.
            put("message", JSONArray(message))
        }
        val result = MatterFlutterPlugin.getChannel()?.let {
            ChannelUtils.invokeMethod(it, msgName, json.toString())
        }?: throw RuntimeException("EcdsaSignMessage no result")

        // Errors in parsing the reply are printed and then rethrown, so the caller still sees the
        // failure.
        try {

            val r = JSONObject(result.toString())
            val data = r.optJSONArray("ecdsaSign")

            return ChannelUtils.toByteArray(data)
        } catch(err : Exception) {
            err.printStackTrace()

            throw err
        }
    }

    override fun generatePrivateKey() {
        ChannelUtils.log("[${Thread.currentThread()}] KeypairDelegate.generatePrivateKey call")
        val msgName = ChannelUtils.buildMethodName("devicecontroller", "KeypairDelegate/GeneratePrivateKey");
        // Unlike the other methods, this one does nothing and throws no error when no channel is
        // attached, and it ignores any reply.
        MatterFlutterPlugin.getChannel()?.let {
            ChannelUtils.invokeMethod(it, msgName, JSONObject(mapOf("handle" to handle)).toString())
        }
    }

    override fun getPublicKey(): ByteArray {
        ChannelUtils.log("[${Thread.currentThread()}] KeypairDelegate.getPublicKey call")
        val msgName = ChannelUtils.buildMethodName("devicecontroller", "KeypairDelegate/GetPublicKey");
        val result = MatterFlutterPlugin.getChannel()?.let {
            ChannelUtils.invokeMethod(it, msgName, JSONObject(mapOf("handle" to handle)).toString())
        }?: throw RuntimeException("getPublicKey no result")
        val r = JSONObject(result.toString())
        val data = r.optJSONArray("publicKey")
        return ChannelUtils.toByteArray(data)
    }
}
