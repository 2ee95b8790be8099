/*
 * Builds the Intents that open Flutter screens, passing their inputs as JSON in a "?params=" query
 * on the initial route. Each route constant joins a numeric module prefix to a page path. The
 * control, remote, feedback and market builders all go through createFlutterIntent, which starts
 * ZGFlutterActivity on a new engine, while the OTA screen uses its own activity class. Picker
 * routes go through startFlutterPickerActivity, which maps the route to the request code that the
 * caller's onActivityResult checks. A lazily created EventBus is also kept in a static field.
 */
package com.welrerio.wifi.flutter.utils;

import org.greenrobot.eventbus.EventBus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.model2.LocalGroup;
import app.user.AppSettings;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.flutter.EngineGroupFlutterActivity;
import com.welrerio.wifi.flutter.ZGFlutterActivity;
import com.welrerio.wifi.flutter.ZGFlutterOtaActivity;
import com.welrerio.wifi.flutter.ZGFlutterPickerActivity;
import com.welrerio.wifi.flutter.bean.AppTheme;
import com.welrerio.wifi.flutter.bean.CommunicationChannels;
import com.welrerio.wifi.flutter.bean.ControlInfo;
import com.welrerio.wifi.flutter.bean.PickerParams;
import com.welrerio.wifi.flutter.bean.PlantLightPickerParams;
import com.welrerio.wifi.flutter.bean.WifiControlParam;
import com.welrerio.wifi.flutter.data.DataTransformationToFlutter;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import json.JsonUtil;

import io.flutter.embedding.android.FlutterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FlutterUtil {

    /**
     * Module ids form the first path segment of each route: MODULE_ID_CONTROL_PAGES = 2 makes
     * ROUTE_SINGLE_PICK "2/cycleSingleStep". The route constants are computed once when the class
     * is initialised, so reassigning these ids later changes no route.
     */
    private static int MODULE_ID_WIFI_CONTROL = 1;
    private static int MODULE_ID_CONTROL_PAGES = 2;
    private static int MODULE_ID_BUSINESS = 5;
    private static int MODULE_ID_FEEDBACK = 4;
    private static FlutterUtil _instance = null;
    public static final String ROUTE_WIFI_CONTROL_PAGE = MODULE_ID_WIFI_CONTROL + "/wifiControl";
    public final static String ROUTE_SINGLE_PICK = MODULE_ID_CONTROL_PAGES + "/cycleSingleStep", ROUTE_MULTI_PICK = MODULE_ID_CONTROL_PAGES + "/cycleMultiStep",
            ROUTE_PRESET_PICK = MODULE_ID_CONTROL_PAGES + "/cyclePresetStep", ROUTE_CUSTOM_PICK = MODULE_ID_CONTROL_PAGES + "/cycleCustomStep"
            , ROUTE_PLANT_LIGHT_PICK = MODULE_ID_CONTROL_PAGES + "/plantLightPick", ROUTE_CLOUD_IMPORT_MUSIC_PICK = MODULE_ID_CONTROL_PAGES + "/CloudImportMusicPage";
    /**
     * Business routes take prefix 5, giving for example "5/marketCoupon"; ROUTE_NEW_API_TEST
     * carries no module prefix.
     */
    public final static String ROUTE_MARKET_COUPON = MODULE_ID_BUSINESS + "/marketCoupon", ROUTE_MARKET_FREE = MODULE_ID_BUSINESS + "/marketFree"
            , ROUTE_MARKET_INTRO = MODULE_ID_BUSINESS + "/marketIntroduction", ROUTE_MARKET_HELP = MODULE_ID_BUSINESS + "/marketHelp", ROUTE_ORDER_QUERY = MODULE_ID_BUSINESS + "/orderQuery", ROUTE_NEW_API_TEST = "newApiTest";
    public static final String ROUTE_REMOTE_CONTROL = MODULE_ID_CONTROL_PAGES + "/remoteControlPage";
    public static final String ROUTE_FEEDBACK_HISTORY = MODULE_ID_FEEDBACK + "/feedbackHistory";
    public static final String ROUTE_REMOTE_OTA = MODULE_ID_CONTROL_PAGES + "/remoteOtaPage";
    /**
     * These are the request codes that startFlutterPickerActivity passes to
     * startActivityForResult; callers dispatch on these exact values in onActivityResult.
     */
    public final static int REQUEST_CODE_SINGLE = 1001, REQUEST_CODE_MULTI = 1002, REQUEST_CODE_PRESET = 1003, REQUEST_CODE_CUSTOM = 1004, REQUEST_CODE_PLANT_LIGHT = 1005;
    public static final String REFRESH_DEVICES_KEY = "REFRESH_DEVICES";
    /**
     * Created on first use by getFlutterEventBus.
     */
    private static EventBus flutterEventBus = null;

    /**
     * Shared tail of both createWifiControlIntent overloads: puts the control info and the stored
     * background settings into the route JSON, and adds device metadata as separate extras.
     */
    private static Intent createControlIntent(Context context, ControlInfo controlInfo, String title, int protocolType, int mappedWiringType, ArrayList<String> groupMacs) {
        int alpha = AppSettings.getInstance().getInt("BACKGROUND_ALPHA", 255);
        String md5 = AppSettings.getInstance().getString("BACKGROUND_MD5", "");
        String path = "";
        // With no stored BACKGROUND_MD5 the path stays empty and no lookup is made; the alpha
        // falls back to 255 when none is stored.
        if (!md5.equals("")) {
            path = AppSettings.getInstance().getPathByMd5(md5);
        }
        String params = JsonUtil.getInstance().toJson(new WifiControlParam(controlInfo, new AppTheme(0), path, alpha));
        // The JSON is appended as is after ?params=, giving a route such as
        // "1/wifiControl?params={...}".
        Intent intent = createFlutterIntent(context, ROUTE_WIFI_CONTROL_PAGE + "?params=" + params);
        intent.putExtra("DEVICE_TITLE", title);
        intent.putExtra("DEVICE_TYPE", protocolType);
        intent.putExtra("WIRING_TYPE", mappedWiringType);
        // GROUP_DEVICE_MAC holds one MAC for a single device, or every member MAC for a group, in
        // list order.
        intent.putExtra("GROUP_DEVICE_MAC", groupMacs);
        return intent;
    }

    /**
     * Single-device variant: the device's MAC is the control id, the executor type is DEVICE and
     * the fourth ControlInfo argument is false.
     */
    public static Intent createWifiControlIntent(Context context, BaseDeviceInfo baseDeviceInfo) {
        // Local channels (BLE, TCP) and cloud channels (HTTP, MQTT) are passed as enum names.
        List<String> bleTcps = Arrays.asList(new String[]{CommunicationChannels.BLE.name(), CommunicationChannels.TCP.name()}),
                cloudChannels = Arrays.asList(new String[]{CommunicationChannels.HTTP.name(), CommunicationChannels.MQTT.name()});
        List<ControlMessages.DeviceAgreementBean> deviceAgreementBeans = Collections.singletonList(DataTransformationToFlutter.transFormationFromBaseDevice(baseDeviceInfo));
        ControlInfo controlInfo = new ControlInfo(
                baseDeviceInfo.getMacAddress(),
                baseDeviceInfo.getName(),
                ControlInfo.ExeType.DEVICE.name(),
                false,
                deviceAgreementBeans,
                bleTcps,
                cloudChannels
        );
        ArrayList<String> groupMacs = new ArrayList<>();
        groupMacs.add(baseDeviceInfo.getMacAddress());
        return createControlIntent(context, controlInfo, baseDeviceInfo.getName(), baseDeviceInfo.getProtocolType(), baseDeviceInfo.getMappedWiringType(), groupMacs);
    }

    /**
     * Group variant: adds one DeviceAgreementBean and one MAC per device, in list order, and uses
     * the group's unique id as the control id.
     */
    public static Intent createWifiControlIntent(Context context, LocalGroup group, List<BaseDeviceInfo> devices) {
        List<String> bleTcps = Arrays.asList(new String[]{CommunicationChannels.BLE.name(), CommunicationChannels.TCP.name()}),
                cloudChannels = Arrays.asList(new String[]{CommunicationChannels.HTTP.name(), CommunicationChannels.MQTT.name()});
        List<ControlMessages.DeviceAgreementBean> deviceAgreementBeans = new ArrayList();
        ArrayList<String> groupMacs = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            deviceAgreementBeans.add(DataTransformationToFlutter.transFormationFromBaseDevice(device));
            groupMacs.add(device.getMacAddress());
        }
        ControlInfo controlInfo = new ControlInfo(
                group.getUniId(),
                group.getGroupName(),
                ControlInfo.ExeType.GROUP.name(),
                group.getOnlineDevices().size() == deviceAgreementBeans.size(),
                deviceAgreementBeans,
                bleTcps,
                cloudChannels
        );
        // The first device supplies the protocol and wiring type for the whole group, so devices
        // must hold at least one entry or get(0) throws.
        return createControlIntent(context, controlInfo, group.getGroupName(), devices.get(0).getProtocolType(), devices.get(0).getMappedWiringType(), groupMacs);
    }

    public static Intent createFlutterPlantLightPickerIntent(Context context, PlantLightPickerParams plantLightPickerParams) {
        return createFlutterPickerIntent(context, ROUTE_PLANT_LIGHT_PICK, plantLightPickerParams);
    }

    /**
     * A null params opens the bare route; otherwise the object is serialised and appended, as in
     * "2/plantLightPick?params={...}". The Intent is only built, not started, so the caller
     * chooses how to launch it.
     */
    public static Intent createFlutterPickerIntent(Context context, String route, PickerParams params) {
        if (params != null) {
            route += ("?params=" + JsonUtil.getInstance().toJson(params));
        }
        return new FlutterActivity.NewEngineIntentBuilder(ZGFlutterPickerActivity.class)
                .initialRoute(route)
                .build(context);
    }

    private static Intent createFlutterIntent(Context context, String route) {
        // Asks Flutter to create a new engine for ZGFlutterActivity that starts at the given
        // route.
        return new FlutterActivity.NewEngineIntentBuilder(ZGFlutterActivity.class)
                .initialRoute(route)
                .build(context);
    }

    private static Intent createGroupFlutterIntent(Context context, String route) {
        // Passes the route as the "initRoute" extra to EngineGroupFlutterActivity instead of going
        // through the Flutter intent builder.
        Intent intent = new Intent(context, EngineGroupFlutterActivity.class);
        intent.putExtra("initRoute", route);
        return intent;
    }

    /**
     * Builds the same single-device ControlInfo as createWifiControlIntent but nests it in a map
     * with a localised title. It adds no extras and no background settings.
     */
    public static Intent createRemoteControlIntent(Context context, BaseDeviceInfo baseDeviceInfo) {
        List<String> bleTcps = Arrays.asList(new String[]{CommunicationChannels.BLE.name(), CommunicationChannels.TCP.name()}),
                cloudChannels = Arrays.asList(new String[]{CommunicationChannels.HTTP.name(), CommunicationChannels.MQTT.name()});
        List<ControlMessages.DeviceAgreementBean> deviceAgreementBeans = Collections.singletonList(DataTransformationToFlutter.transFormationFromBaseDevice(baseDeviceInfo));
        ControlInfo controlInfo = new ControlInfo(
                baseDeviceInfo.getMacAddress(),
                baseDeviceInfo.getName(),
                ControlInfo.ExeType.DEVICE.name(),
                false,
                deviceAgreementBeans,
                bleTcps,
                cloudChannels
        );
        HashMap<String, Object> params = new HashMap<>();
        params.put("title", context.getResources().getString(ResourceIds4.remote_control));
        params.put("controlInfo", controlInfo);
        String paramsJson = JsonUtil.getInstance().toJson(params);
        return createFlutterIntent(context, FlutterUtil.ROUTE_REMOTE_CONTROL + "?params=" + paramsJson);
    }

    /**
     * Sends the current and new module details plus the update text in one JSON map, and starts
     * them on a new engine of ZGFlutterOtaActivity.
     */
    public static Intent createRemoteOtaIntent(Context context, ModuleDetailInfo detailInfo, ModuleDetailInfo newDetailInfo, String updateContent) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("detailInfo", detailInfo);
        params.put("newDetailInfo", newDetailInfo);
        params.put("updateContent", updateContent);
        String paramsJson = JsonUtil.getInstance().toJson(params);
        return new FlutterActivity.NewEngineIntentBuilder(ZGFlutterOtaActivity.class)
                .initialRoute(FlutterUtil.ROUTE_REMOTE_OTA + "?params=" + paramsJson)
                .build(context);
    }

    /**
     * The feedback and refund builders send the same appKey/appSecure map and differ only in
     * route: "4/feedbackHistory" versus "5/orderQuery".
     */
    public static Intent createFeedbackIntent(Context context, String appKey, String appSecure) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("appKey", appKey);
        hashMap.put("appSecure", appSecure);
        String params = JsonUtil.getInstance().toJson(hashMap);
        return createFlutterIntent(context, ROUTE_FEEDBACK_HISTORY + "?params=" + params);
    }

    public static Intent createRapidRefundIntent(Context context, String appKey, String appSecure) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("appKey", appKey);
        hashMap.put("appSecure", appSecure);
        String params = JsonUtil.getInstance().toJson(hashMap);
        return createFlutterIntent(context, ROUTE_ORDER_QUERY + "?params=" + params);
    }

    /**
     * The caller supplies the route, such as a ROUTE_MARKET_* constant; the user name is sent
     * under the key AccountName.
     */
    public static Intent createMarketIntent(Context context, String route, String userName, String appKey, String appSecure) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("AccountName", userName);
        hashMap.put("appKey", appKey);
        hashMap.put("appSecure", appSecure);
        String params = JsonUtil.getInstance().toJson(hashMap);
        return createFlutterIntent(context, route + "?params=" + params);
    }

    public static EventBus getFlutterEventBus() {
        // The unlocked null test skips locking once the bus exists. The second test inside the
        // lock stops two threads that both saw null from each creating a bus. This instance is
        // separate from EventBus.getDefault().
        if (flutterEventBus == null) {
            synchronized (FlutterUtil.class) {
                if (flutterEventBus == null) {
                    flutterEventBus = new EventBus();
                }
            }
        }
        return flutterEventBus;
    }

    /**
     * Starts the picker for result, so the chosen request code comes back to the calling
     * activity's onActivityResult.
     */
    public static void startFlutterPickerActivity(Activity context, String route, PickerParams params) {
        // Any route not matched below is treated as the custom picker
        int requestCode = REQUEST_CODE_CUSTOM;
        if (route.equals(ROUTE_SINGLE_PICK)) {
            requestCode = REQUEST_CODE_SINGLE;
        } else if (route.equals(ROUTE_MULTI_PICK)) {
            requestCode = REQUEST_CODE_MULTI;
        } else if (route.equals(ROUTE_PRESET_PICK)) {
            requestCode = REQUEST_CODE_PRESET;
        } else if (route.equals(ROUTE_PLANT_LIGHT_PICK)) {
            requestCode = REQUEST_CODE_PLANT_LIGHT;
        }
        // Params are serialised as in createFlutterPickerIntent, but the Intent comes from
        // createFlutterIntent, so ZGFlutterActivity is the activity started.
        context.startActivityForResult(
                createFlutterIntent(context, params != null ?
                        route + "?params=" + JsonUtil.getInstance().toJson(params)
                        : route)
                , requestCode);
    }
}
