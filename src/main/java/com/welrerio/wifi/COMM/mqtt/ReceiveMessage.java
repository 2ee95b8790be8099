/*
 * Immutable pairing of a topic with its payload string. Both are set once in the constructor with
 * no null checks, and toString prints both in quotes.
 */
package com.welrerio.wifi.COMM.mqtt;

/**
 * A message received on a topic, as posted to the observers of a tagged connection.
 */
public class ReceiveMessage {
    private String topic;
    private String payload;

    public ReceiveMessage(String topic, String payload) {
        this.topic = topic;
        this.payload = payload;
    }

    public String getTopic() {
        return topic;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "ReceiveMessage{topic='" + topic + "', payload='" + payload + "'}";
    }
}
