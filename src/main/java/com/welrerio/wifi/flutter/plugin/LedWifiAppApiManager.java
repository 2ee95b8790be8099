/*
 * Static helpers that broadcast device changes. The single-device form posts a FlutterEvent on the
 * default EventBus and then delegates to the list form. The list form converts every device and
 * posts one DeviceStateUpdateEvent on the Flutter event bus, which
 * FlutterNewControlPlugin.onDeviceUpdate receives.
 */
package com.welrerio.wifi.flutter.plugin;

import org.greenrobot.eventbus.EventBus;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.flutter.data.DataTransformationToFlutter;
import com.welrerio.wifi.flutter.event.DeviceStateUpdateEvent;
import com.welrerio.wifi.flutter.event.FlutterEvent;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;

public class LedWifiAppApiManager {

    public static void notifyDeviceStatusChanged(BaseDeviceInfo deviceInfo) {
        Messages.DeviceInfoBase deviceInfoBase = DataTransformationToFlutter.transFormationFromDevice(deviceInfo);

        EventBus.getDefault().post(new FlutterEvent(deviceInfoBase));

        notifyDeviceStatusChanged(Collections.singletonList(deviceInfo));
    }

    public static void notifyDeviceStatusChanged(List<BaseDeviceInfo> deviceInfos) {
        // Conversion runs synchronously on the caller's thread, and the event is posted once with
        // all converted devices.
        Observable.fromIterable(deviceInfos).map(DataTransformationToFlutter::transFormationFromBaseDevice)
                .toList().subscribe(baseDeviceInfos -> FlutterUtil.getFlutterEventBus().post
                        (new DeviceStateUpdateEvent(baseDeviceInfos)));
    }
}
