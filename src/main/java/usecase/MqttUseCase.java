package usecase;

/**
 * A use case built on the MQTT client.
 */
public interface MqttUseCase {
    /**
     * True when commands can be sent and their replies received.
     */
    boolean isReady();

    void destroy();
}
