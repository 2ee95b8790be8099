/*
 * Serves the business API to Flutter. When attached to an engine it registers itself as the
 * handler on the engine's binary messenger, and on detach it clears that handler. It answers
 * user-info requests from stored app settings. The activity binding is held only between attach
 * and detach.
 */
package com.welrerio.wifi.flutter.plugin.business;

import com.welrerio.wifi.flutter.plugin.business.generate.BusinessMessages;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import app.user.AppSettings;

public class BusinessPlugin implements FlutterPlugin, BusinessMessages.BusinessApi, ActivityAware {

    FlutterPluginBinding mBinding;
    private ActivityPluginBinding activityBinding;

    @Override
    public BusinessMessages.BusinessUserInfo getUserInfo() {
        // The user id and client id fall back to empty strings when they were never stored.
        String userid = AppSettings.getInstance().getString("AccountUserID", "");
        String token = AppSettings.getInstance().getToken();
        String clientId = AppSettings.getInstance().getString("CLIENT_ID", "");
        BusinessMessages.BusinessUserInfo info = new BusinessMessages.BusinessUserInfo();
        info.setUserId(userid);
        info.setCliendId(clientId);
        info.setToken(token);
        // The app name and key are fixed constants and are not read from settings.
        info.setAppName("Demo Lights");
        info.setAppKey("YOUR_APP_KEY");
        return info;
    }


    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activityBinding = binding;

    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        mBinding = binding;
        BusinessMessages.BusinessApi.setup(mBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromActivity() {
        this.activityBinding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Passing null removes the handler. It has to run while mBinding is still set, because the
        // next line clears it.
        BusinessMessages.BusinessApi.setup(mBinding.getBinaryMessenger(), null);
        mBinding = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }
}
