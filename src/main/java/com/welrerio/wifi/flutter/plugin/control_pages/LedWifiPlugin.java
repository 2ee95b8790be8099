/*
 * Connects Flutter to native Android screens through the generated Messages.LedWifiAppApi channel.
 * Attaching to the engine registers this plugin as the handler on the engine's messenger, and
 * detaching clears that handler. The activity callbacks keep an ActivityPluginBinding, which
 * jumpPlatformPage uses to start native pages, web pages and the app details settings screen, and
 * to listen for activity results. Results go back to Flutter as AsyncResult objects whose code is
 * 0 on success and -1 on failure. popToNativeWithResult forwards content to a listener set through
 * setListener, and getUserInfo builds account data from AppSettings, creating and saving a client
 * id on first use.
 */
package com.welrerio.wifi.flutter.plugin.control_pages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.wifi.flutter.plugin.ble_app.utils.NativeNavigationUtil;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;

import json.JsonUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

import app.user.AppSettings;

public class LedWifiPlugin implements FlutterPlugin, Messages.LedWifiAppApi, ActivityAware {
    /**
     * Holds the context and messenger from the engine binding. It is set on engine attach and
     * nulled on detach, so onDetachedFromEngine needs a prior onAttachedToEngine.
     */
    private FlutterState flutterState;
    /**
     * Receives requests from the Flutter side. It stays null until setListener is called, and
     * while it is null popToNativeWithResult drops the message.
     */
    OnLedWifiPluginListener _listener = null;
    /**
     * Null while no activity is attached. jumpPlatformPage checks it before using the activity,
     * and the symphony result listener checks it again because it can be cleared before a result
     * arrives.
     */
    private ActivityPluginBinding activityBinding = null;

    public interface OnLedWifiPluginListener {
        void onClickedTimer();

        void onPopToNativeWithResult(String result);
    }

    class FlutterState {
        private Context context;
        private BinaryMessenger binaryMessenger;

        public FlutterState(Context context, BinaryMessenger messenger) {
            this.context = context;
            this.binaryMessenger = messenger;
        }

        /**
         * Registering null as the handler detaches this plugin from the channel on that messenger.
         */
        private void stopListening(BinaryMessenger messenger) {
            Messages.LedWifiAppApi.setup(messenger, null);
        }

        private void startListening(LedWifiPlugin plugin, BinaryMessenger messenger) {
            Messages.LedWifiAppApi.setup(messenger, plugin);
        }
    }

    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // A new state is created on every attach and replaces any previous one.
        FlutterState flutterState = new FlutterState(binding.getApplicationContext(), binding.getBinaryMessenger());
        this.flutterState = flutterState;
        flutterState.startListening(this, binding.getBinaryMessenger());
    }

    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.flutterState.stopListening(binding.getBinaryMessenger());
        this.flutterState = null;
    }

    @Override // io.flutter.embedding.engine.plugins.activity.ActivityAware
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activityBinding = binding;
    }

    /**
     * The old binding is kept during a configuration change until
     * onReattachedToActivityForConfigChanges replaces it with the new one.
     */
    @Override // io.flutter.embedding.engine.plugins.activity.ActivityAware
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override // io.flutter.embedding.engine.plugins.activity.ActivityAware
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activityBinding = binding;
    }

    @Override // io.flutter.embedding.engine.plugins.activity.ActivityAware
    public void onDetachedFromActivity() {
        this.activityBinding = null;
    }

    /**
     * Error results always carry empty content and put the text in message, so
     * createErrorResult(-1, "") gives code -1 with an empty message and content.
     */
    private Messages.AsyncResult createErrorResult(int code, String content) {
        Messages.AsyncResult result = new Messages.AsyncResult();
        result.setCode(Long.valueOf(code));
        result.setContent("");
        result.setMessage(content);
        return result;
    }

    /**
     * Success always uses code 0 and an empty message, with any payload in content.
     */
    private Messages.AsyncResult createSuccessResult(String content) {
        Messages.AsyncResult result = new Messages.AsyncResult();
        result.setCode(0L);
        result.setContent(content);
        result.setMessage("");
        return result;
    }

    private Messages.AsyncResult createSuccessResult() {
        return createSuccessResult("");
    }

    @Override // com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages.LedWifiAppApi
    public void popToNativeWithResult(Messages.ResultMessage msg) {
        OnLedWifiPluginListener onLedWifiPluginListener = this._listener;
        if (onLedWifiPluginListener != null) {
            onLedWifiPluginListener.onPopToNativeWithResult(msg.getContent());
        }
    }

    public void setListener(OnLedWifiPluginListener listener) {
        this._listener = listener;
    }

    @Override // com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages.LedWifiAppApi
    public void jumpPlatformPage(Messages.PlatformPageMessage msg, final Messages.Result<Messages.AsyncResult> flutterResult) {
        // Starts as a success. Only a missing activity, an unknown action or a null symphony
        // intent change the code to -1 before the result is sent.
        Messages.AsyncResult result = new Messages.AsyncResult();
        result.setCode(0L);
        result.setContent("");
        result.setMessage("");
        ActivityPluginBinding activityPluginBinding = this.activityBinding;
        // Without an attached activity nothing can be started, so Flutter gets code -1 at once.
        if (activityPluginBinding == null) {
            result.setCode(-1L);
            flutterResult.success(result);
            return;
        }
        String paramers = msg.getData();
        String action = msg.getAction();
        Map<String, Object> dataMap = new HashMap<>();
        // When data is present it is parsed as a JSON object, and its entries are copied into
        // dataMap, which the NativeNavigationUtil builders receive. Empty or null data leaves the
        // map empty.
        if (!TextUtils.isEmpty(paramers)) {
            dataMap.putAll((Map) JsonUtil.getInstance().fromJson(paramers, Map.class));
        }
        // Each case that breaks reaches the single success call at the end. The cases that wait
        // for an activity result return early and answer Flutter from their listener instead.
        switch (action) {
            case "page_device_control":
                this.activityBinding.getActivity().startActivity(NativeNavigationUtil.createControlPage(this.activityBinding.getActivity(), dataMap));
                break;
            case "page_set_timer":
                "blev2".equals("blev2");
                this.activityBinding.getActivity().startActivity(NativeNavigationUtil.createBleTimerPageIntent(this.activityBinding.getActivity(), dataMap));
                break;
            case "page_24G_wireless_pairing_help":
                Intent pairingHelpIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://faq.example:8089/wifi/24G_wireless_pairing?webType=Android&appFrom=YOUR_APP_KEY"));
                this.activityBinding.getActivity().startActivity(pairingHelpIntent);
                break;
            case "page_symphony_setting":
                // The presence of request_code decides whether Flutter waits for the symphony page
                // to close.
                Object requestCode = dataMap.get("request_code");
                final Intent symphonyIntent = NativeNavigationUtil.createSymphonySettingPage(this.activityBinding.getActivity(), dataMap);
                if (symphonyIntent != null) {
                    if (requestCode != null) {
                        // The value is parsed through Double so that a number that arrives in
                        // floating form still converts: "12.0" parses to 12.0 and is cast to the
                        // int 12.
                        final int request_code = (int) Double.parseDouble(requestCode.toString());
                        // The listener is added before the activity starts, so the result cannot
                        // arrive first. It ignores other request codes and removes itself after
                        // handling its own.
                        this.activityBinding.addActivityResultListener(new PluginRegistry.ActivityResultListener() {
                            @Override // io.flutter.plugin.common.PluginRegistry.ActivityResultListener
                            public boolean onActivityResult(int resultRequestCode, int resultCode, Intent data) {
                                Log.i("TAG", "page_symphony_setting onActivityResult" + resultCode);
                                if (resultRequestCode == request_code && LedWifiPlugin.this.activityBinding != null) {
                                    LedWifiPlugin.this.activityBinding.removeActivityResultListener(this);
                                    // the symphony setting page reports success with result code 10086
                                    if (resultCode == 10086) {
                                        flutterResult.success(LedWifiPlugin.this.createSuccessResult());
                                    } else {
                                        flutterResult.success(LedWifiPlugin.this.createErrorResult(-1, ""));
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                        // Returns without the final success call, because the listener answers
                        // Flutter once the page closes.
                        this.activityBinding.getActivity().startActivityForResult(symphonyIntent, request_code);
                        return;
                    }
                    // Without a request code the page opens and Flutter gets success immediately.
                    this.activityBinding.getActivity().startActivity(symphonyIntent);
                    break;
                } else {
                    // A null intent from the builder is reported as code -1, and nothing is
                    // started.
                    result.setCode(-1L);
                    break;
                }
            case "page_app_about":
                this.activityBinding.getActivity().startActivity(NativeNavigationUtil.createAppAboutPageIntent(this.activityBinding.getActivity(), dataMap));
                break;
            case "page_ble_help":
                this.activityBinding.getActivity().startActivity(NativeNavigationUtil.createBleAppHelpPageIntent(this.activityBinding.getActivity(), dataMap));
                break;
            case "page_ble_auto_connect_tips":
                Intent autoConnectTipIntent = NativeNavigationUtil.createBleAutoConnectTipFlutterActivityIntent(this.activityBinding.getActivity(), dataMap);
                this.activityBinding.getActivity().startActivity(autoConnectTipIntent);
                break;
            case "page_set_permission":
                // Builds a package URI for this app so that the system opens its details screen,
                // where permissions can be changed.
                Uri packageURI = Uri.parse("package:" + this.activityBinding.getActivity().getPackageName());
                Intent detailIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageURI);
                // 10096 is the request code the listener below matches. Any result with that code
                // answers Flutter with success, whatever resultCode is.
                this.activityBinding.getActivity().startActivityForResult(detailIntent, 10096);
                this.activityBinding.addActivityResultListener(new PluginRegistry.ActivityResultListener() {
                    @Override // io.flutter.plugin.common.PluginRegistry.ActivityResultListener
                    public boolean onActivityResult(int resultRequestCode, int resultCode, Intent data) {
                        if (resultRequestCode == 10096) {
                            flutterResult.success(LedWifiPlugin.this.createSuccessResult());
                            LedWifiPlugin.this.activityBinding.removeActivityResultListener(this);
                            return true;
                        }
                        return false;
                    }
                });
                // Flutter is answered from the listener rather than by the final call.
                return;
            case "page_only_local_control_help":
                Intent localControlHelpIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://faq.example:8089/wifi/faqLocalOffline?webType=Android&appFrom=YOUR_APP_KEY"));
                this.activityBinding.getActivity().startActivity(localControlHelpIntent);
                break;
            default:
                // An unknown action opens nothing and returns code -1.
                result.setCode(-1L);
                break;
        }
        flutterResult.success(result);
    }

    @Override // com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages.LedWifiAppApi
    public Messages.UserInfo getUserInfo() {
        // The user id and client id fall back to empty strings when nothing is stored under their
        // keys.
        String userId = AppSettings.getInstance().getString("AccountUserID", "");
        String token = AppSettings.getInstance().getToken();
        String clientId = AppSettings.getInstance().getString("CLIENT_ID", "");
        // The client id is generated only once. When none is stored, it is built from the
        // android_id setting followed by Build.SERIAL and saved, so later calls return the same
        // value. This path needs an attached activity for its content resolver.
        if (TextUtils.isEmpty(clientId)) {
            String androidId = Settings.System.getString(this.activityBinding.getActivity().getContentResolver(), "android_id");
            clientId = androidId + Build.SERIAL;
            AppSettings.getInstance().putString("CLIENT_ID", clientId);
        }
        // Returned synchronously to Flutter. The app name and key are fixed strings, and the other
        // fields come from settings.
        Messages.UserInfo userInfo = new Messages.UserInfo();
        userInfo.setUserId(userId);
        userInfo.setCliendId(clientId);
        userInfo.setToken(token);
        userInfo.setAppName("Magic Home");
        userInfo.setAppKey("YOUR_APP_KEY");
        return userInfo;
    }
}
