/*
 * Builds Android Intents for native screens from maps of extras sent by the Flutter side. Each
 * static method reads the keys it needs from the map and returns the Intent, and the caller starts
 * it. Numeric extras are parsed as doubles and truncated to int. The control and symphony-settings
 * methods pick their target activity from a device object that DeviceFactory creates for the given
 * type.
 */
package com.welrerio.wifi.flutter.plugin.ble_app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welrerio.wifi.ActivityAbout;
import com.welrerio.wifi.ActivityCMDTimerList;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import app.device.ExtendedDevice;

public class NativeNavigationUtil {

    /**
     * 时钟页
     *
     * @param map     extras map
     */
    public static Intent createBleTimerPageIntent(Context context, Map<String, Object> map) {
        Intent intent = new Intent(context, ActivityCMDTimerList.class);
        ArrayList<String> macList = (ArrayList) map.get("deviceMacList");
        // Parsing through double accepts both "2" and "2.0", and truncation turns either into 2. A
        // key missing from the map fails at toString with a NullPointerException.
        int wiringType = (int) Double.parseDouble(map.get("wiringType").toString());
        int deviceType = (int) Double.parseDouble(map.get("deviceType").toString());
        intent.putExtra("DEVICE_TITLE", map.get("deviceTitle").toString());
        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putStringArrayListExtra("GROUP_DEVICE_MAC", macList);
        intent.putExtra("WIRING_TYPE", wiringType);
        return intent;
    }

    public static Intent createBleAutoConnectTipFlutterActivityIntent(Context context, Map<String, Object> map) {
        Intent intent = null;
        try {
            // The activity class is looked up by its fully qualified name at run time instead of
            // being referenced directly.
            intent = new Intent(context, Class.forName("com.welrerio.wifi.flutter.BleAutoConnectTipFlutterActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        intent.putExtra("id", map.get("id").toString());
        intent.putExtra("type", map.get("type").toString());
        return intent;
    }

    public static Intent createAppAboutPageIntent(Context context, Map<String, Object> map) {
        Intent intent = new Intent(context, ActivityAbout.class);
        return intent;
    }

    public static Intent createBleAppHelpPageIntent(Context context, Map<String, Object> map) {
        // Neither the context nor the map is read: the help URL is handed to whatever app handles
        // ACTION_VIEW.
        Uri uri = Uri.parse("https://support.example:4489/blueTooth/device/help");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return intent;
    }

    public static Intent createControlPage(Context context, Map<String, Object> map) {
        int deviceType = (int) Double.parseDouble(map.get("DEVICE_TYPE").toString());
        Intent intent = new Intent();
        intent.putExtra("DEVICE_TITLE", (String) map.get("DEVICE_TITLE"));
        intent.putExtra("DEVICE_TYPE", deviceType);
        // WIRING_TYPE is optional, so the extra is added only when the key is present.
        if (map.get("WIRING_TYPE") != null)
            intent.putExtra("WIRING_TYPE", (int) Double.parseDouble(map.get("WIRING_TYPE").toString()));

        // The value may be any collection of strings. It is copied into an ArrayList, which the
        // Serializable overload of putExtra can store.
        intent.putExtra("GROUP_DEVICE_MAC", new ArrayList<String>((Collection<? extends String>) map.get("GROUP_DEVICE_MAC")));
        // The device object is built only to ask for its page class, with a null second argument.
        BaseDeviceInfo device = DeviceFactory.createDevice(deviceType, null);
        intent.setClass(context, device.getPageClass());
        return intent;
    }


    public static Intent createSymphonySettingPage(Context context, Map<String, Object> map) {
        int deviceType = (int) Double.parseDouble(map.get("DEVICE_TYPE").toString());
        String mac = map.get("mac").toString();
        BaseDeviceInfo device = DeviceFactory.createDevice(deviceType, null);
        // Only ExtendedDevice types supply a settings class. For any other type this returns null,
        // and callers must handle that.
        if (device instanceof ExtendedDevice) {
            Intent intent = new Intent(context, ((ExtendedDevice) device).getDeviceClass());
            intent.putExtra("mac", mac);
            return intent;
        }
        return null;
    }
}
