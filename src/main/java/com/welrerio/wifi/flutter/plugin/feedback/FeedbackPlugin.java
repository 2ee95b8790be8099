/*
 * Answers two requests from the Flutter side with data gathered from the host app. Attaching to
 * the engine registers this instance as the handler for both message channels, and detaching
 * removes it. getFeedbackInfo reads the current user, SSID and connected devices, and encodes each
 * device as a JSON string. getUserInfo returns stored account values plus a client id that is
 * computed once and then cached in app settings. The engine binding is kept for unregistering, and
 * the activity binding supplies the content resolver that getUserInfo needs the first time it
 * derives the client id.
 */
package com.welrerio.wifi.flutter.plugin.feedback;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.flutter.plugin.feedback.generate.FeedbackMessages;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.user.AppSettings;

public class FeedbackPlugin implements FlutterPlugin, FeedbackMessages.FeedbackApi, ActivityAware {

    /**
     * Kept so onDetachedFromEngine can unregister the handlers on the same messenger they were
     * registered on.
     */
    FlutterPluginBinding mBinding;
    /**
     * Non-null only between onAttachedToActivity and onDetachedFromActivity. getUserInfo relies on
     * it whenever no client id has been stored yet.
     */
    private ActivityPluginBinding activityBinding;

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activityBinding = binding;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        mBinding = binding;
        // From here on, Flutter messages on both channels call getFeedbackInfo and getUserInfo on
        // this instance.
        FeedbackMessages.FeedbackApi.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromActivity() {
        activityBinding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Passing null clears both channel handlers, so later Flutter calls no longer reach this
        // instance.
        FeedbackMessages.FeedbackApi.setup(mBinding.getBinaryMessenger(), null);
        mBinding = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @NonNull
    @Override
    public FeedbackMessages.FeedbackInfo getFeedbackInfo() {
        // homeId and nickname are never set here, so they reach Flutter as null.
        FeedbackMessages.FeedbackInfo.Builder builder = new FeedbackMessages.FeedbackInfo.Builder();
        builder.setUid(AppSettings.getInstance().getCurrentUser().userUniID);
        builder.setEmailAccount(AppSettings.getInstance().getCurrentUser().userEmail);
        builder.setCurrentSSID(AppSettings.getInstance().getCurrentSSID());

        builder.setLogContent("");

        builder.setAttributes(new HashMap<String, Object>());

        // Each device becomes one JSON string in allDevice. With no devices, allDevice is an empty
        // list rather than null.
        ArrayList<BaseDeviceInfo> devices = ConnectionManager.getCurrent().getAllAvailableDevice();

        List<String> deviceList = new ArrayList<String>();

        for (int i = 0; i < devices.size(); i++) {
            BaseDeviceInfo current = devices.get(i);
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("deviceId", current.getMacAddress());
            item.put("moduleId", current.getModuleType().getId());
            item.put("macAddress", current.getMacAddress());
            item.put("name", current.getName());
            // local is true for either the local BLE or the local Wi-Fi status, and remote only
            // for the remote-only status. Any other status gives false for both.
            item.put("local", current.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE || current.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi);
            item.put("remote", current.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly);
            item.put("entityType", "TCP_WF");
            item.put("productId", current.getProtocolType());
            item.put("version", current.getLedVersion());
            item.put("firmwareVer", current.getNote());

            // dps is always empty, so property holds the JSON of an empty map as a string, which
            // is then nested inside the item's JSON.
            Map<String, Integer> dps = new HashMap<String, Integer>();
            item.put("property", new Gson().toJson(dps));
            String jso = new Gson().toJson(item);
            deviceList.add(jso);
        }
        builder.setAllDevice(deviceList);

        return builder.build();
    }

    @NonNull
    @Override
    public FeedbackMessages.FeedbackUserInfo getUserInfo() {

        String uid = AppSettings.getInstance().getString("AccountUserID", "");
        String token = AppSettings.getInstance().getToken();

        String clientID = AppSettings.getInstance().getString("CLIENT_ID", "");

        // A missing or empty stored id triggers the derivation below. After it is stored, later
        // calls skip it and no longer touch activityBinding.
        if (TextUtils.isEmpty(clientID)) {
            // Derive a client id from the Android id and serial and store it for later calls
            clientID = Settings.System.getString(activityBinding.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;

            AppSettings.getInstance().putString("CLIENT_ID", clientID);
        }

        FeedbackMessages.FeedbackUserInfo.Builder builder = new FeedbackMessages.FeedbackUserInfo.Builder();
        builder.setUserId(uid);
        builder.setCliendId(clientID);
        builder.setToken(token);
        builder.setAppName("Sample Lights");
        builder.setAppKey("YOUR_APP_KEY");

        return builder.build();
    }
}
