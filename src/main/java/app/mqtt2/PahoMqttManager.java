/*
 * Serves the same callers as MqttManager over a synchronous Paho MqttClient and overrides its
 * connection operations. Connect, disconnect, publish, subscribe and unsubscribe are all queued on
 * one single-thread executor, so they run one at a time in call order, off the caller's thread.
 * The manager registers itself as Paho's callback and forwards connection and message events to
 * the SocketListener from initialize, which must be set before queued work runs. It keeps its own
 * set of subscribed topics for getSubscriptions, and clears that set when the connection is lost
 * or disconnected.
 */
package app.mqtt2;

import android.util.Log;

import com.welrerio.wifi.mqtt.execption.MqttConnectException;

import app.mqtt.listener.SocketListener;

import app.mqtt.message.MqttMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Tracer;

public class PahoMqttManager
extends MqttManager
implements MqttCallbackExtended {
    /**
     * Recreated on every connect; null until the first queued connect runs.
     */
    private MqttClient pahoClient;
    private ConnectionParams options;
    private SocketListener listener2;
    private Executor executor2;
    /**
     * Topics confirmed by a successful subscribe; this set is the only source getSubscriptions
     * reads.
     */
    private Set<Topic> topics = new HashSet<Topic>();

    public PahoMqttManager(ConnectionParams connectionParams) {
        this.options = connectionParams;
        this.executor2 = Executors.newSingleThreadExecutor();
    }

    private void clearTopics() {
        Log.i((String)"MQTTClient2", (String)"clearTopics: ");
        this.topics.clear();
    }

    /**
     * Builds a new client each time. The client id passed in is the ConnectionParams field called
     * userName, which buildPaho fills with the builder's client id. A connect failure is wrapped
     * in MqttConnectException and reported to the listener rather than thrown.
     */
    private void connectPaho() {
        try {
            this.pahoClient = new MqttClient(ConnectionParams.getServerUri(this.options), ConnectionParams.getUserName(this.options), null);
            // Blocking calls on this client wait at most 3000 ms.
            this.pahoClient.setTimeToWait(3000L);
            this.pahoClient.setCallback(this);
            this.pahoClient.connect(ConnectionParams.getConnectOptions(this.options));
            return;
        }
        catch (MqttException mqttException) {
            this.listener2.onFailure(new MqttConnectException(mqttException));
            mqttException.printStackTrace();
            return;
        }
    }

    /**
     * Tracked topics are cleared only after a disconnect that does not throw; on an exception they
     * are kept. The client is closed either way.
     */
    private void disconnectPaho() {
        if (this.pahoClient == null) return;
        try {
            this.pahoClient.disconnect();
            this.clearTopics();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            this.pahoClient.close();
        }
        catch (MqttException closeException) {
            closeException.printStackTrace();
        }
    }

    /**
     * Always sends at QoS 0 without retain and encodes the payload with the platform default
     * charset; failures go to onFailure.
     */
    private void publishPaho(MqttMessage mqttMessage, String payload) {
        try {
            this.pahoClient.publish(mqttMessage.getTopic(), payload.getBytes(), 0, false);
            return;
        }
        catch (MqttException mqttException) {
            this.listener2.onFailure((Throwable)mqttException);
            Log.i((String)"MQTTClient2", (String)("publish failed: " + mqttException));
            mqttException.printStackTrace();
            return;
        }
    }

    private void subscribePaho(Topic[] topicFilters) {
        int count = topicFilters.length;
        String[] topicNames = new String[count];
        int[] qosLevels = new int[topicFilters.length];
        for (int i = 0; i < count; ++i) {
            topicNames[i] = topicFilters[i].name().toString();
            // Uses the fusesource QoS enum's ordinal as the Paho level, so the first constant
            // becomes 0, the second 1 and the third 2.
            qosLevels[i] = topicFilters[i].qos().ordinal();
        }
        try {
            this.pahoClient.subscribe(topicNames, qosLevels);
            // Topics are tracked only after Paho accepts the whole subscribe call; a failure
            // leaves the set unchanged.
            this.topics.addAll((List<Topic>)Arrays.asList(topicFilters));
            this.listener2.onSubscribe();
            return;
        }
        catch (MqttException mqttException) {
            this.listener2.onFailure((Throwable)mqttException);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("subscribe failed: ");
            stringBuilder.append(mqttException);
            Log.i((String)"MQTTClient2", (String)stringBuilder.toString());
            mqttException.printStackTrace();
            return;
        }
    }

    private void unsubscribePaho(String[] topicNames) {
        try {
            this.pahoClient.unsubscribe(topicNames);
            int count = topicNames.length;
            for (int i = 0; i < count; ++i) {
                Topic mqttTopicFilter;
                String topicName = topicNames[i];
                // For each name, removes the first tracked topic whose name matches, and skips
                // names that have no tracked topic. Example: unsubscribing a and b when only a is
                // tracked removes a and leaves everything else. Tracking changes only if Paho's
                // unsubscribe returned without an exception.
                Iterator<Topic> iterator = this.topics.iterator();
                do {
                    if (!iterator.hasNext()) {
                        mqttTopicFilter = null;
                        break;
                    }
                    mqttTopicFilter = iterator.next();
                } while (!Objects.equals(mqttTopicFilter.name().toString(), topicName));
                if (mqttTopicFilter == null) continue;
                this.topics.remove((Object)mqttTopicFilter);
            }
            this.listener2.onUnSubscribe();
            return;
        }
        catch (MqttException mqttException) {
            this.listener2.onFailure((Throwable)mqttException);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("unSubscribe failed: ");
            stringBuilder.append(mqttException);
            Log.i((String)"MQTTClient2", (String)stringBuilder.toString());
            mqttException.printStackTrace();
            return;
        }
    }

    @Override
    public void addTracer(Tracer frameTracer) {
        Log.i((String)"MQTTClient2", (String)"MQTTClient2 not support addTracer");
    }

    @Override
    public List<Topic> getSubscriptions() {
        // Returns a copy, so callers can't change the tracked set.
        return new ArrayList<Topic>(this.topics);
    }

    /**
     * Queues a disconnect of any current client, then a fresh connect; the single thread
     * guarantees the disconnect finishes first.
     */
    @Override
    public synchronized void connect() {
        this.disconnect();
        this.executor2.execute(new Runnable(){

            @Override
            public void run() {
                PahoMqttManager.this.connectPaho();
            }
        });
    }

    /**
     * Returns immediately; the disconnect runs later on the executor thread.
     */
    @Override
    public void disconnect() {
        this.executor2.execute(new Runnable(){

            @Override
            public void run() {
                PahoMqttManager.this.disconnectPaho();
            }
        });
    }

    /**
     * Only stores the listener. The queue and pool sizes are unused, and nothing stops a later
     * call from replacing the listener.
     */
    @Override
    public void initialize(int queueSize, int maxPoolSize, SocketListener socketListener) {
        this.listener2 = socketListener;
    }

    @Override
    public boolean isConnected() {
        // Reads the field once, so both checks apply to the same client.
        MqttClient pahoAsyncClient = this.pahoClient;
        if (pahoAsyncClient == null) return false;
        if (!pahoAsyncClient.isConnected()) return false;
        return true;
    }

    @Override
    public void notifyStateChanged(Object object) {
        super.notifyStateChanged(object);
    }

    /**
     * The callback is not used: success is silent and failures reach the listener's onFailure.
     */
    @Override
    public void publish(final MqttMessage mqttMessage, final String payload, Callback mqttCallback) {
        this.executor2.execute(new Runnable(){

            @Override
            public void run() {
                PahoMqttManager.this.publishPaho(mqttMessage, payload);
            }
        });
    }

    @Override
    public boolean removeTracer(Tracer frameTracer) {
        return false;
    }

    @Override
    public void subscribe(final Topic[] topicFilters) {
        this.executor2.execute(new Runnable(){

            @Override
            public void run() {
                PahoMqttManager.this.subscribePaho(topicFilters);
            }
        });
    }

    @Override
    public void unsubscribe(final String[] topicNames) {
        this.executor2.execute(new Runnable(){

            @Override
            public void run() {
                PahoMqttManager.this.unsubscribePaho(topicNames);
            }
        });
    }

    /**
     * Paho's callbacks. A connect made by connect() is reported as first connected; Paho's own
     * automatic reconnects only as connected. A lost connection drops the tracked topics, since a
     * clean session loses them on the broker too.
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (!reconnect) {
            this.listener2.onFirstConnected();
        }
        this.listener2.onConnected();
    }

    @Override
    public void connectionLost(Throwable cause) {
        this.clearTopics();
        this.listener2.onDisconnect();
    }

    @Override
    public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
        // Decodes every payload as UTF-8 and passes the topic and text straight to the listener on
        // Paho's callback thread.
        this.listener2.onReceive(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * Holds the server URI, client id slot and Paho options handed from the builder to the
     * manager. It has no setters, and its static accessors are package-private.
     */
    public static class ConnectionParams {
        private String serverUri;
        private String userName;
        private MqttConnectOptions connectOptions;

        public ConnectionParams(String serverUri, String userName, MqttConnectOptions pahoConnectOptions) {
            this.serverUri = serverUri;
            this.userName = userName;
            this.connectOptions = pahoConnectOptions;
        }

        static MqttConnectOptions getConnectOptions(ConnectionParams connectionParams) {
            return connectionParams.connectOptions;
        }

        static String getServerUri(ConnectionParams connectionParams) {
            return connectionParams.serverUri;
        }

        static String getUserName(ConnectionParams connectionParams) {
            return connectionParams.userName;
        }
    }

}
