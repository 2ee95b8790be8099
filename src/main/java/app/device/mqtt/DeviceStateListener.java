/*
 * Receives device online and state updates parsed from MQTT messages.
 */
package app.device.mqtt;

import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttDeviceStateUpload;

public interface DeviceStateListener {
    void onDeviceStateUpload(MqttDeviceStateUpload upload);

}
