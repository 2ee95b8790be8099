/*
 * Wraps a fusesource callback connection and reports its life cycle and incoming messages to a
 * single SocketListener. The package constructor takes a configured MQTT object and installs a
 * tracer that watches its debug lines. initialize supplies the listener and a receive thread pool,
 * and must run before connect for events to reach the listener. connect creates a fresh connection
 * each time and attaches the session listener before connecting; publish, subscribe and
 * unsubscribe post their work onto that connection's dispatch queue. The connected flag is written
 * by the connection callbacks and the tracer, and read by isConnected and connect.
 */
package app.mqtt2;

import android.util.Log;

import app.mqtt.listener.SocketListener;

import app.mqtt.message.MqttMessage;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.hawtdispatch.Task;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.ExtendedListener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Tracer;

public class MqttManager
extends Observable {
    private static final String TAG;
    private static final Charset charset;
    private static final Exception notAvailableException;
    private CallbackConnection client;
    /**
     * Built once by setupReceiver and reused for later connections, so every connection shares the
     * same callbacks.
     */
    private ExtendedListener connectionListener;
    private MQTT rawClient;
    /**
     * Set true only by the session listener's onConnected. It is set false on a failed connect, on
     * onDisconnected, and when the tracer sees a transport failure.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    private ThreadPoolExecutor executor;
    private SocketListener listener;
    private final String threadNamePrefix = "mqtt-receiver-thread-";
    private final AtomicLong threadCounter = new AtomicLong(1L);
    private List<Tracer> tracers = new ArrayList<Tracer>();

    static {
        TAG = "mg.b";
        charset = Charset.forName("UTF-8");
        notAvailableException = new Exception("Not available manager");
    }

    /**
     * Used implicitly by PahoMqttManager's constructor, which leaves the fusesource fields null.
     */
    protected MqttManager() {
    }

    /**
     * The session listener is attached before connect is called, so no early connection event is
     * missed. A failed connect clears the flag and passes the error on; success reports only
     * onFirstConnected, and onConnected is left to the session listener.
     */
    private void doConnect() {
        this.client = this.rawClient.callbackConnection();
        this.setupReceiver();
        this.client.connect(new Callback(){

            @Override
            public void onFailure(Throwable throwable) {
                Log.e((String)TAG, (String)"onFailure");
                MqttManager.this.connected.getAndSet(false);
                if (MqttManager.this.hasListener()) {
                    MqttManager.this.listener.onFailure(throwable);
                }
            }

            @Override
            public void onSuccess(Object result) {
                onConnectSucceed((Void)result);
            }

            public void onConnectSucceed(Void ignored) {
                if (MqttManager.this.hasListener()) {
                    MqttManager.this.listener.onFirstConnected();
                }
                Log.e((String)TAG, (String)"connect succeed.");
            }

        });
    }

    private boolean hasListener() {
        return this.listener != null;
    }

    /**
     * Does nothing until initialize() has supplied a listener. The session listener is created
     * once and attached to every new connection.
     */
    private void setupReceiver() {
        if (!this.hasListener()) return;
        if (this.connectionListener != null) {
            this.client.listener(this.connectionListener);
            return;
        }
        this.connectionListener = new ExtendedListener(){

            @Override
            public void onConnected() {
                MqttManager.this.connected.getAndSet(true);
                MqttManager.this.listener.onConnected();
            }

            @Override
            public void onDisconnected() {
                MqttManager.this.connected.getAndSet(false);
                MqttManager.this.listener.onDisconnect();
            }

            @Override
            public void onFailure(Throwable throwable) {
                MqttManager.this.listener.onFailure(throwable);
            }

            @Override
            public void onPublish(final UTF8Buffer topic, final Buffer body, Callback ack) {
                // Acknowledges the message before handing it off, then decodes the body as UTF-8
                // using its offset and length, since the buffer may view a slice of a larger
                // array.
                ack.onSuccess(new Callback(){

                    @Override
                    public void onFailure(Throwable throwable) {
                        MqttManager.this.listener.onFailure(throwable);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onDelivered((Void)result);
                    }

                    public void onDelivered(Void ignored) {
                        // A message without a topic or body is acknowledged but never delivered.
                        if (topic == null) return;
                        if (body == null) return;
                        // Delivery runs on the receive pool, so a slow onReceive does not hold up
                        // the connection's dispatch queue. An exception thrown by the listener is
                        // logged and dropped.
                        MqttManager.this.executor.execute(new Runnable(){

                            @Override
                            public void run() {
                                try {
                                    MqttManager.this.listener.onReceive(topic.toString(), new String(body.getData(), body.offset, body.length, charset));
                                    return;
                                }
                                catch (Exception exception) {
                                    Log.e((String)MqttManager.TAG, (String)"receive callback exception.", (Throwable)exception);
                                    return;
                                }
                            }
                        });
                    }

                });
            }

            @Override
            public void onPublish(UTF8Buffer topic, Buffer body, Runnable runnable) {
            }

        };
        this.client.listener(this.connectionListener);
    }

    /**
     * Names pool threads mqtt-receiver-thread-1, -2 and so on, counting from 1 over the manager's
     * life.
     */
    private Thread newThread(Runnable runnable) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("mqtt-receiver-thread-");
        stringBuilder.append(this.threadCounter.getAndIncrement());
        return new Thread(runnable, stringBuilder.toString());
    }

    /**
     * Fails at once with notAvailableException when no connection exists yet. Otherwise the
     * publish runs later on the connection's dispatch queue, with the payload encoded as UTF-8 and
     * the message's own QoS.
     */
    private void publishInternal(final MqttMessage mqttMessage, final String payload, final Callback mqttCallback, final boolean retain) throws Exception {
        final String topic = mqttMessage.getTopic();
        if (this.client == null) throw notAvailableException;
        this.client.getDispatchQueue().execute(new Task(){

            @Override
            public void run() {
                MqttManager.this.client.publish(topic, payload.getBytes(charset), mqttMessage.getQos(), retain, mqttCallback);
            }
        });
    }

    public void addTracer(Tracer frameTracer) {
        this.tracers.add(frameTracer);
    }

    /**
     * Builds topics from the connection's active subscription keys and their QoS values. Any
     * failure returns an empty list, including the null connection before the first connect.
     */
    public List<Topic> getSubscriptions() {
        try {
            // reads the connection's private subscription map
            Field field = this.client.getClass().getDeclaredField("activeSubs");
            field.setAccessible(true);
            Map map = (HashMap)field.get(this.client);
            ArrayList<Topic> topics = new ArrayList<Topic>();
            for (UTF8Buffer topic : (Set<UTF8Buffer>)map.keySet()) {
                Topic mqttTopicFilter = new Topic(topic, (QoS)map.get(topic));
                topics.add(mqttTopicFilter);
            }
            return topics;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Synchronized so that concurrent calls don't create two connections. The first call connects,
     * and a later call while connected does nothing. Otherwise the old connection is told to
     * disconnect and a new one is created at once, without waiting for that disconnect to finish.
     */
    public synchronized void connect() {
        String tag = TAG;
        Log.e((String)tag, (String)"connecting");
        if (this.client == null) {
            this.doConnect();
            return;
        }
        if (this.connected.get()) return;
        Log.i((String)tag, (String)"reconnection");
        this.disconnect();
        this.doConnect();
    }

    /**
     * Runs asynchronously and keeps the connection field, so a later connect takes the reconnect
     * path. Failures reach the listener; success is silent.
     */
    public void disconnect() {
        if (this.client == null) return;
        this.client.disconnect(new Callback(){

            @Override
            public void onFailure(Throwable throwable) {
                if (MqttManager.this.hasListener()) {
                    MqttManager.this.listener.onFailure(throwable);
                }
            }

            @Override
            public void onSuccess(Object result) {
                onDisconnectSucceed((Void)result);
            }

            public void onDisconnectSucceed(Void ignored) {
            }

        });
    }

    /**
     * Only the first call takes effect; later calls keep the first listener and pool. The pool has
     * no core threads, keeps idle threads for 60 seconds, and queues up to queueSize tasks before
     * growing toward maxPoolSize. For example, with queueSize 100 and maxPoolSize 4, one thread
     * drains the queue until 100 tasks wait, and only then do extra threads start. A task offered
     * while 100 wait and 4 threads are busy is rejected by the default policy.
     */
    public void initialize(int queueSize, int maxPoolSize, SocketListener socketListener) {
        MqttManager mqttManager = this;
        synchronized (mqttManager) {
            if (this.hasListener()) return;
            this.listener = socketListener;
            this.executor = new ThreadPoolExecutor(0, maxPoolSize, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize), new ThreadFactory(){

                @Override
                public Thread newThread(Runnable runnable) {
                    return MqttManager.this.newThread(runnable);
                }
            });
            return;
        }
    }

    /**
     * True only once a connection exists and onConnected has set the flag without it being cleared
     * since.
     */
    public boolean isConnected() {
        if (this.client == null) return false;
        if (!this.connected.get()) return false;
        return true;
    }

    /**
     * setChanged is needed because Observable notifies observers only while its changed flag is
     * set; notifyObservers then clears the flag.
     */
    public void notifyStateChanged(Object object) {
        this.setChanged();
        this.notifyObservers(object);
    }

    /**
     * Publishes without the retain flag; publishInternal holds the queueing and failure rules.
     */
    public void publish(MqttMessage mqttMessage, String payload, Callback mqttCallback) throws Exception {
        this.publishInternal(mqttMessage, payload, mqttCallback, false);
    }

    public boolean removeTracer(Tracer frameTracer) {
        return this.tracers.remove((Object)frameTracer);
    }

    /**
     * Posts the subscription to the dispatch queue. Success calls onSubscribe and leaves the
     * granted QoS bytes unused; failure passes the error to the listener.
     */
    public void subscribe(final Topic[] topicFilters) {
        this.client.getDispatchQueue().execute(new Task(){

            @Override
            public void run() {
                MqttManager.this.client.subscribe(topicFilters, new Callback(){

                    @Override
                    public void onFailure(Throwable throwable) {
                        MqttManager.this.listener.onFailure(throwable);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onSubscribeSucceed((byte[])result);
                    }

                    public void onSubscribeSucceed(byte[] grantedQos) {
                        MqttManager.this.listener.onSubscribe();
                    }

                });
            }
        });
    }

    /**
     * Without a connection, this reports notAvailableException to the listener, if one exists, and
     * does nothing else. Topic names are wrapped as UTF-8 buffers before the task is posted.
     */
    public void unsubscribe(String[] topicNames) {
        if (this.client == null) {
            if (!this.hasListener()) return;
            this.listener.onFailure(notAvailableException);
            return;
        }
        final UTF8Buffer[] topics = new UTF8Buffer[topicNames.length];
        for (int i = 0; i < topicNames.length; ++i) {
            topics[i] = new UTF8Buffer(topicNames[i]);
        }
        this.client.getDispatchQueue().execute(new Task(){

            @Override
            public void run() {
                MqttManager.this.client.unsubscribe(topics, new Callback(){

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (!MqttManager.this.hasListener()) return;
                        MqttManager.this.listener.onFailure(notAvailableException);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onUnsubscribeSucceed((Void)result);
                    }

                    public void onUnsubscribeSucceed(Void ignored) {
                        if (!MqttManager.this.hasListener()) return;
                        MqttManager.this.listener.onUnSubscribe();
                    }
                });
            }

        });
    }

    /**
     * Used by the builder. The tracer turns the client's "Connecting" debug line into
     * onConnecting, and any line containing "Transport failure" into a cleared flag plus
     * onDisconnect. It then forwards every line to the added tracers.
     */
    MqttManager(MQTT mqttClientProvider) {
        this.rawClient = mqttClientProvider;
        this.rawClient.setTracer(new Tracer(){

            @Override
            public void debug(String message, Object ... args) {
                if (MqttManager.this.hasListener() && "Connecting".equals((Object)message)) {
                    MqttManager.this.listener.onConnecting();
                }
                if (MqttManager.this.hasListener() && message.contains((CharSequence)"Transport failure")) {
                    MqttManager.this.connected.set(false);
                    MqttManager.this.listener.onDisconnect();
                }
                Iterator<Tracer> iterator = MqttManager.this.tracers.iterator();
                while (iterator.hasNext()) {
                    iterator.next().debug(message, args);
                }
            }

        });
    }

}
