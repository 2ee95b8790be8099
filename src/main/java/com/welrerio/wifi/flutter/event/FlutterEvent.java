package com.welrerio.wifi.flutter.event;

import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;

/**
 * Carries one device's info and state as the control page shows it.
 */
public class FlutterEvent {
    public FlutterEvent(Messages.DeviceInfoBase deviceInfoBase) {
        this.deviceInfoBase = deviceInfoBase;
    }

    public Messages.DeviceInfoBase getDeviceInfoBase() {
        return deviceInfoBase;
    }

    private Messages.DeviceInfoBase deviceInfoBase;
}
