/*
 * Holds the MQTT server address, login name, password, topic id and SSL flag that the app uses to
 * connect, filled either by Gson or through the setters. The @SerializedName annotation maps the
 * JSON key ssl onto useSSL, while the other fields keep their own names as keys. @Keep stops code
 * shrinking from removing or renaming members that Gson fills by reflection.
 */
package com.welrerio.wifi.COMM.mqtt;

import androidx.annotation.Keep;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

@Keep
public class MQTTLoginInfo {
    private String mqttServer;
    private String mqttName;
    private String mqttPassword;
    /**
     * There is no setter for this field in the class, so it is normally filled by Gson from a JSON
     * key of the same name.
     */
    private String topicUuid;
    @SerializedName("ssl")
    private boolean useSSL;

    public MQTTLoginInfo(){

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MQTTLoginInfo that = (MQTTLoginInfo) o;
        return useSSL == that.useSSL &&
                Objects.equals(mqttServer, that.mqttServer) &&
                Objects.equals(mqttName, that.mqttName) &&
                Objects.equals(mqttPassword, that.mqttPassword) &&
                Objects.equals(topicUuid, that.topicUuid);
    }

    public String getMqttName() {
        return mqttName;
    }

    public String getMqttPassowrd() {
        return mqttPassword;
    }

    public String getMqttServer() {
        return mqttServer;
    }

    public String getTopicUuid() {
        return topicUuid;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so two equal objects always give the
        // same hash code, even though the order of fields differs from equals.
        return Objects.hash(mqttServer, useSSL, mqttName, mqttPassword, topicUuid);
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setMqttName(String mqttName) {
        this.mqttName = mqttName;
    }

    public void setMqttPassowrd(String mqttPassowrd) {
        this.mqttPassword = mqttPassowrd;
    }

    public void setMqttServer(String mqttServer) {
        this.mqttServer = mqttServer;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }
}
