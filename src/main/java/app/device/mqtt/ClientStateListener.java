/*
 * Receives notice whenever the MQTT client's connection state changes.
 */
package app.device.mqtt;

import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttClientState;

public interface ClientStateListener {
    void onClientStateChanged(MqttClientState clientState);
}
