/*
 * Connects a per-device MQTT topic to a Flutter OTA screen. When attached to an activity, it
 * subscribes the shared MQTT client to a topic built from the user and device IDs and registers
 * itself as a listener. Incoming messages of type device.ota are passed to Flutter through
 * onMQTTDataUpdate. Flutter calls back for the app configuration and, when it finishes, hands
 * result text to the listener set with setListener. flutterOtaApi is created in
 * onAttachedToEngine, so the engine must be attached before MQTT messages arrive.
 */
package com.welrerio.wifi.flutter.plugin.ota;

import android.util.Log;

import androidx.annotation.NonNull;

import app.mqtt.listener.SocketListener;
import app.mqtt3.MqttClientProxy;
import app.user.AppSettings;

import com.google.gson.Gson;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.ServerUrls;
import com.welrerio.wifi.flutter.plugin.ota.bean.RemoteOtaReceive;
import com.welrerio.wifi.flutter.plugin.ota.generate.RemoteOtaMessages;

import org.fusesource.mqtt.client.Topic;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.fusesource.mqtt.client.QoS;
import org.json.JSONObject;

public class OtaPlugin implements FlutterPlugin, RemoteOtaMessages.RemoteOtaApi, ActivityAware, SocketListener {

    /**
     * Built in onAttachedToActivity and reused to unsubscribe; it stays null when no MQTT client
     * was available.
     */
    private String mTopic;
    private static final String TYPE_DEVICE_OTA = "device.ota";
    private RemoteOtaMessages.FlutterRemoteOtaApi flutterOtaApi;
    private String deviceId;
    private MqttClientProxy mqttClient;
    OnOtaPluginListener _listener;

    public interface OnOtaPluginListener {
        void onPopToNativeWithResult(String resultText);
    }

    /**
     * The device ID becomes part of the topic; for example, user "u1" and device "d7" give
     * "u1/d7/mh-device".
     */
    public OtaPlugin(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Registers this instance as the handler for both Flutter-to-native channels.
        RemoteOtaMessages.RemoteOtaApi.setup(binding.getBinaryMessenger(), this);
        flutterOtaApi = new RemoteOtaMessages.FlutterRemoteOtaApi(binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Passing null clears both channel handlers, so later Flutter calls no longer reach this
        // instance.
        RemoteOtaMessages.RemoteOtaApi.setup(binding.getBinaryMessenger(), null);
    }

    @Override
    public RemoteOtaMessages.AppConfigMessage getAppConfig() {
        RemoteOtaMessages.AppConfigMessage config = new RemoteOtaMessages.AppConfigMessage();
        config.setBaseUrl(ServerUrls.apiBaseUrl);
        config.setAppKey("APP_KEY_PLACEHOLDER");
        // The token is read on each call, so every request from Flutter gets the current session
        // value.
        config.setToken(AppSettings.getInstance().getToken());
        return config;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        Log.d("TAG", "OtaPlugin onAttachedToActivity");

        mqttClient = ConnectionManager.getCurrent().getMqttClient();
        // Without a client, nothing is subscribed and mqttClient stays null, which
        // onDetachedFromActivity checks.
        if (mqttClient == null) return;
        mTopic = AppSettings.getInstance().getUserInfo().userUniID + "/" + deviceId + "/mh-device";
        boolean subscribeTopics = mqttClient.subscribe(new Topic[]{new Topic(mTopic, QoS.AT_LEAST_ONCE)});
        // The listener is added only when subscribe reports success, so a failed subscription
        // means this plugin receives no onReceive calls.
        if (subscribeTopics) {
            mqttClient.addListener(this);
        }
    }

    @Override
    public void onDetachedFromActivity() {
        // Skips cleanup when no client existed at attach time.
        if (mqttClient != null) {
            mqttClient.unsubscribe(new String[]{mTopic});
            mqttClient.removeListener(this);
        }
    }

    /**
     * Configuration-change callbacks leave the subscription and listener as they are.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onConnected() {
        Log.d("TAG", "OtaPlugin onConnected");
    }

    @Override
    public void onDisconnect() {
        Log.d("TAG", "OtaPlugin onDisconnect");
    }

    @Override
    public void onReceive(String topic, String message) {
        Log.d("TAG", "OtaPlugin onReceive:" + message);
        try {
            JSONObject bodyTest = new JSONObject(message);
            // opt returns null when "body" is absent, so a missing body or a string body goes on
            // to the Gson parse.
            Object body = bodyTest.opt("body");
            if (body instanceof JSONObject) {
                // messages whose body is a JSON object are ignored
            } else {
                // The whole message is parsed again into RemoteOtaReceive, and only the device.ota
                // type is forwarded.
                RemoteOtaReceive remoteOtaReceive = new Gson().fromJson(message, RemoteOtaReceive.class);
                if (TYPE_DEVICE_OTA.equals(remoteOtaReceive.getType())) {
                    RemoteOtaMessages.RemoteOtaMessage remoteOtaMessage = new RemoteOtaMessages.RemoteOtaMessage();
                    remoteOtaMessage.setBody(remoteOtaReceive.getBody());
                    flutterOtaApi.onMQTTDataUpdate(remoteOtaMessage, reply -> {
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.d("TAG", "OtaPlugin onFailure:" + throwable.getMessage());
    }

    @Override
    public void onSubscribe() {
        Log.d("TAG", "OtaPlugin onSubscribe");
    }

    @Override
    public void onUnSubscribe() {
        Log.d("TAG", "OtaPlugin onUnSubscribe");
    }

    @Override
    public void onConnecting() {
        Log.d("TAG", "OtaPlugin onConnecting");
    }

    @Override
    public void onFirstConnected() {
        Log.d("TAG", "OtaPlugin onFirstConnected");
    }

    @Override
    public void popToNativeWithResult(RemoteOtaMessages.OtaResultMessage result) {
        Log.d("TAG", "OtaPlugin popToNativeWithResult");
        // Passes the result data string on to the native listener registered through setListener.
        _listener.onPopToNativeWithResult(result.getData());
    }

    public void setListener(OnOtaPluginListener listener) {
        this._listener = listener;
    }
}
