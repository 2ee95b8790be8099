package app.mqtt.message;

import org.fusesource.mqtt.client.QoS;

/**
 * Where a payload is published: the topic and the QoS to publish with.
 */
public class MqttMessage {
    private final String topic;
    private final QoS qos;

    public MqttMessage(String topic, QoS qos) {
        this.topic = topic;
        this.qos = qos;
    }

    public String getTopic() {
        return topic;
    }

    public QoS getQos() {
        return qos;
    }
}
