/*
 * Holds the user, client and device ids for one MQTT session: the user id is the subscribed topic,
 * the client id is the publish topic, and the device id goes into outgoing command payloads.
 */
package app.device.mqtt;

import java.util.Objects;

public class MqttAccount {

    private String userId;
    private String clientId;
    private String deviceId;

    public MqttAccount(String userId, String clientId, String deviceId) {
        this.userId = userId;
        this.clientId = clientId;
        this.deviceId = deviceId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Equality and the hash use only userId and clientId, so accounts (u1,c1,d1) and (u1,c1,d2)
     * are equal, and setAccount treats such a switch as no change.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MqttAccount that = (MqttAccount) o;
        return Objects.equals(userId, that.userId) &&
                Objects.equals(clientId, that.clientId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, clientId);
    }
}
