package com.welrerio.wifi.flutter.event;

import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import java.util.List;

/**
 * Carries the devices whose state changed, as they are sent to Flutter; the list is kept as given.
 */
public class DeviceStateUpdateEvent {
    public DeviceStateUpdateEvent(List<ControlMessages.DeviceAgreementBean> updateDevices) {
        this.updateDevices = updateDevices;
    }

    public List<ControlMessages.DeviceAgreementBean> getUpdateDevices() {
        return updateDevices;
    }

    private List<ControlMessages.DeviceAgreementBean> updateDevices;
}
