/*
 * Links an MQTT client proxy to device control: it publishes command lists as JSON to the
 * account's client-id topic, subscribes to the account's user-id topic, and sends incoming
 * messages to pending response callbacks or device-state listeners. Connection events from the
 * proxy update clientState and drive subscribe retries through a main-looper Handler, which also
 * fires response timeouts. Pending callbacks are wrapped in OnceCallback and kept in a
 * synchronized list shared by the sending thread, the single-thread executor that matches
 * responses, and the main thread that delivers results and timeouts. send returns false until
 * setAccount has supplied an account.
 */
package app.device.mqtt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.util.ObjectsCompat;

import com.google.gson.Gson;
import com.welrerio.wifi.COMM.mqtt.MqttPushProtocol;
import com.welrerio.wifi.COMM.mqtt.MqttReceiveProtocol;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttClientState;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttCommand;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttDeviceResponse;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttDeviceStateUpload;

import app.core.ResultCallback;
import app.mqtt.listener.SocketListener;
import app.mqtt3.MqttClientProxy;
import app.mqtt.message.MqttMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Tracer;
import org.json.JSONObject;

public class MqttControlUseCaseImpl implements MqttControlUseCase, SocketListener {

    private MqttPushProtocol pushProtocol;
    private MqttMessage topicSender;
    /**
     * Synchronized because callbacks are added on the sending thread, scanned on the executor
     * thread and removed on the main thread by timeouts.
     */
    private List<OnceCallback> pendingCallbacks = Collections.synchronizedList(new ArrayList<>());//用于下发命令返回的队列
    private MqttAccount account;
    /**
     * One worker thread, so device responses are matched in the order they arrive.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * A set, so registering the same callback twice notifies it only once.
     */
    private Set<ResultCallback<MqttAccount>> resultListeners = new HashSet<>();
    private MqttClientState clientState = MqttClientState.DisConnect;
    private DeviceStateListener deviceStateListener;
    private ClientStateListener clientStateListener;
    private MqttClientProxy client;
    /**
     * Snapshot of the client's subscriptions, refilled by each isSubscribed call and cleared on
     * disconnect.
     */
    private List<Topic> subscriptions = new ArrayList<>();
    private boolean destroyed = false;
    private Gson gson = new Gson();
    /**
     * Passes client frame traces to log, so they appear only while debugEnabled is true.
     */
    private Tracer frameTracer = new Tracer() {
        @Override
        public void debug(String s, Object... o) {
            String s1 = String.format(s, o);
            log("frame tracer: " + s1);
        }
    };
    /**
     * 用于消息处理和超时处理
     */
    class OnceCallback implements ResponseCallback {
        private ResponseCallback callback;
        public volatile boolean finished;

        public OnceCallback(ResponseCallback callback) {
            this.callback = callback;
            this.finished = false;
        }

        @Override
        public boolean filter(MqttDeviceResponse deviceResponse) {
            return callback.filter(deviceResponse);
        }

        @Override
        public void onReceiveFinish() {
            if (finished) return;
            finished = true;
            callback.onReceiveFinish();
        }

        @Override
        public void onTimeOut() {
            if (finished) return;
            finished = true;
            callback.onTimeOut();
        }
    }

    /**
     * Runs on the main looper, so timeouts and subscribe retries reach callbacks and the client on
     * the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code -5 is posted by sendWithTimeout; remove succeeds only if dispatchResponse
                // has not already claimed the callback, so a timeout never follows a delivered
                // response.
                case -5://超时删除
                    if (msg.obj instanceof ResponseCallback) {
                        OnceCallback callback = ((OnceCallback) msg.obj);
                        if (pendingCallbacks.remove(callback)) {
                            callback.onTimeOut();//确认超时
                        }
                    }
                    break;

                // Code -10 subscribes to the account's user-id topic; onConnected posts it at once
                // and onFailure posts it after a delay.
                case -10:
                    if (account != null) {
                        client.subscribe(new Topic[]{new Topic(account.getUserId(), QoS.AT_LEAST_ONCE)});
                    }
                    break;
            }
        }
    };

    /**
     * Registers as listener and tracer on the proxy; destroy removes both.
     */
    public MqttControlUseCaseImpl(MqttClientProxy proxy) {
        this.client = proxy;
        this.client.addListener(this);
        this.client.addTracer(frameTracer);
    }

    @Override
    public void setDeviceStateListener(DeviceStateListener listener) {
        this.deviceStateListener = listener;
    }

    @Override
    public boolean sendWithCallback(List<MqttCommand> list, ResponseCallback callback) {
        // A timeout of -1 schedules no timeout message, so the callback waits until a matching
        // response removes it.
        return sendWithTimeout(list, -1, callback);
    }

    @Override
    public void setClientStateListener(ClientStateListener listener) {
        this.clientStateListener = listener;
    }

    @Override
    public synchronized void setAccount(MqttAccount account) {
        // Uses MqttAccount equality, so an account with the same user and client ids changes
        // nothing even if its device id differs.
        if (ObjectsCompat.equals(account, this.account)) {
            return;
        }
        if (account == null) {
            // Clearing the account unsubscribes the old topic only if it is currently subscribed.
            if (this.account != null && isSubscribed()) {
                client.unsubscribe(new String[]{this.account.getUserId()});
            }
            this.account = null;
            return;
        }
        String lastId = this.account == null ? null : this.account.getUserId();
        if (lastId != null) {
            // The old topic is dropped before the new account is stored; if the client is not
            // connected, the new topic is subscribed later from onConnected.
            client.unsubscribe(new String[]{lastId});
        }
        this.account = account;
        if (clientState == MqttClientState.Connected) {
            subscribeIfNeeded();
        }
    }

    public boolean debugEnabled = false;

    @Override
    public synchronized void destroy() {
        // Repeated calls do nothing; after this, client state changes are no longer reported.
        if (destroyed) {
            return;
        }
        destroyed = true;
        clientStateListener = null;
        deviceStateListener = null;
        client.removeTracer(frameTracer);
        client.removeListener(this);
    }

    @Override
    public void addListener(ResultCallback<MqttAccount> callback) {
        resultListeners.add(callback);
    }

    private void subscribeIfNeeded() {
        // isSubscribed also refreshes the subscriptions snapshot; any queued -10 retry is dropped
        // since this subscribe replaces it.
        boolean result = isSubscribed();
        if (!result) {
            handler.removeMessages(-10);
            client.subscribe(new Topic[]{new Topic(account.getUserId(), QoS.AT_LEAST_ONCE)});
        }
    }

    @Override
    public synchronized boolean send(List<MqttCommand> data) {
        if (account == null) {
            return false;
        }
        // The payload is built under the object lock because buildPushProtocol mutates a shared
        // cached protocol.
        String payload = gson.toJson(buildPushProtocol(data));
        boolean result;
        try {
            log("mqtt push -> topic : " + account.getClientId() + "  payload: " + payload);
            // Any exception from publishing is logged and reported as false instead of thrown.
            result = client.publish(getTopicSender(), payload, null);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean isReady() {
        // All four checks must pass; the account check matters because isSubscribed alone returns
        // true when there is no account.
        return client != null
                && client.isClientConnected()
                && account != null
                && isSubscribed();
    }

    @Override
    public void onFirstConnected() {

    }

    @Override
    public void onConnected() {
        clientState = MqttClientState.Connected;
        notifyClientState();
        // With no account isSubscribed returns true, so listeners are then notified with a null
        // account.
        if (isSubscribed()) {
            for (ResultCallback<MqttAccount> entry : resultListeners) {
                entry.onResult(account);
            }
        } else {
            // Subscribing is posted to the main thread rather than done in this callback.
            handler.sendEmptyMessage(-10);
        }
    }

    @Override
    public void onConnecting() {
        clientState = MqttClientState.Connecting;
        notifyClientState();
    }

    @Override
    public void onDisconnect() {
        subscriptions.clear();
        clientState = MqttClientState.DisConnect;
        notifyClientState();
    }

    @Override
    public void onFailure(Throwable t) {
        // Routes a lost connection through onDisconnect so listeners see DisConnect exactly when
        // the state has not yet been set.
        if (!client.isClientConnected() && clientState != MqttClientState.DisConnect) {
            onDisconnect();
        }

        // Still connected but the topic is missing: one retry is scheduled 3000 ms later,
        // replacing any queued retry.
        if (client.isClientConnected() && !isSubscribed()) {
            handler.removeMessages(-10);
            handler.sendEmptyMessageDelayed(-10, 3000);
        }
    }

    @Override
    public void onReceive(String topic, String payload) {
        log("mqtt receive <- topic: " + topic + "  payload: " + payload);
        try {
            // The second '/'-separated segment is taken as the device id, e.g. "a/dev1/x" gives
            // "dev1"; a topic without '/' throws and is caught below.
            String deviceId = topic.split("/")[1];
            JSONObject object = new JSONObject(payload);
            // Only payloads whose body is a JSON object are parsed; other types are ignored.
            if (object.opt("body") instanceof JSONObject) {
                MqttReceiveProtocol receiveProtocol = gson.fromJson(payload, MqttReceiveProtocol.class);
                if ("device.response".equals(receiveProtocol.getType())) {
                    // Responses are matched on the executor thread, while status messages are
                    // dispatched on the thread that delivered this message.
                    executor.execute(() -> handleDeviceResponse(deviceId, receiveProtocol));
                } else if ("device.status".equals(receiveProtocol.getType())) {
                    dispatchDeviceStatus(deviceId, receiveProtocol.getBody());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubscribe() {
        if (debugEnabled){
            for (Topic filter : client.getSubscriptions()) {
                log("subscribe: " + filter.name());
            }
        }

        // Uses the snapshot from the previous isSubscribed call: if the account topic was already
        // there, nothing is repeated; listeners are notified only when the refreshed list now has
        // it.
        for (Topic filter : subscriptions) {
            if (Objects.equals(filter.name().toString(), account.getUserId())) {
                return;
            }
        }
        if (isSubscribed()) {
            for (ResultCallback<MqttAccount> resultCallback : resultListeners) {
                resultCallback.onResult(account);
            }
        }
    }

    @Override
    public void onUnSubscribe() {

    }

    private synchronized boolean isSubscribed() {
        // The snapshot is refilled before the null-account check, so it is current even when the
        // method returns early.
        subscriptions.clear();
        subscriptions.addAll(client.getSubscriptions());

        if (account == null) {
            return true;
        }

        boolean result = false;
        for (Topic filter : subscriptions) {
            if (account.getUserId().equals(filter.name().toString())) {
                result = true;
                break;
            }
        }
        return result;
    }


    private void handleDeviceResponse(String topic, MqttReceiveProtocol payload) {
        Map<String, Object> body = payload.getBody();
        dispatchResponse(topic, body);
    }

    /**
     * 分发命令响应回调通知
     */
    private void dispatchResponse(String topic, Map<String, Object> body) {
        String value = body.get("value").toString();
        List<OnceCallback> triggerCallbacks = new ArrayList<>();
        // Iterates a copy so timeouts removing entries on the main thread cannot disturb the loop;
        // more than one callback may accept the same response.
        for (OnceCallback callback : new ArrayList<>(pendingCallbacks)) {//遍历队列
            MqttDeviceResponse deviceResponse = new MqttDeviceResponse(value, topic);
            if (callback.filter(deviceResponse)) {//过滤
                triggerCallbacks.add(callback);
            }
        }
        // Claimed callbacks are removed before they are notified, so a queued timeout for them
        // finds nothing to remove and does not fire.
        pendingCallbacks.removeAll(triggerCallbacks);//移除已回调的callback
        if (!triggerCallbacks.isEmpty()) {
            handler.post(() -> notifyReceiveFinish(triggerCallbacks));
        }

        // A value starting with "81" or "ea81" is also reported as the device being online,
        // carrying the raw value as its state.
        if (deviceStateListener != null && (value.startsWith("81") || value.startsWith("ea81"))) {//状态返回，粗略地判断设备在线
            handler.post(() -> notifyDeviceOnline(value, topic));
        }
    }


    private void dispatchDeviceStatus(String topic, Map<String, Object> body) {
        // state may be null; online is true only for the text "true" in any letter case, anything
        // else gives false.
        String state = body.get("state") == null ? null : body.get("state").toString();
        boolean online = Boolean.parseBoolean(body.get("online").toString());
        if (deviceStateListener != null) {
            MqttDeviceStateUpload stateUpload = new MqttDeviceStateUpload(online, state, topic);
            deviceStateListener.onDeviceStateUpload(stateUpload);
        }
    }

    private static void notifyReceiveFinish(List<OnceCallback> callbacks) {
        for (OnceCallback callbackProxy : callbacks) {
            callbackProxy.onReceiveFinish();
        }
    }

    private void notifyDeviceOnline(String value, String topic) {
        // Read once into a local because destroy may clear the field between the post and this
        // run.
        DeviceStateListener listener = deviceStateListener;
        if (listener == null) {
            return;
        }
        MqttDeviceStateUpload stateUpload = new MqttDeviceStateUpload(true, value, topic);
        listener.onDeviceStateUpload(stateUpload);
    }

    /**
     * 构建MqttPushProtocol，重用protocol
     */
    private MqttPushProtocol buildPushProtocol(List<MqttCommand> body) {
        String lastUserId = account == null ? null : account.getUserId();

        MqttPushProtocol protocol = this.pushProtocol;//重用pushProtocol
        // A new protocol is built when none is cached or the cached one's user id differs from the
        // current account's; otherwise only its body is replaced on the shared instance.
        if (pushProtocol == null || !Objects.equals(pushProtocol.getUserId(), lastUserId)) {
            protocol = MqttPushProtocol.getCommandProtocol(account.getDeviceId(), body);
            pushProtocol = protocol;
        } else {
            protocol.setBody(body);
        }
        return protocol;
    }

    private MqttMessage getTopicSender() {
        String lastUserId = account == null ? null : account.getUserId();
        MqttMessage message = this.topicSender;
        // Rebuilt when none is cached or the cached message's topic differs from the account's
        // user id; a new one targets the client id with QoS AT_MOST_ONCE.
        if (message == null || !Objects.equals(message.getTopic(), lastUserId)) {
            message = new MqttMessage(account.getClientId(), QoS.AT_MOST_ONCE);
            topicSender = message;
        }
        return message;
    }

    private void log(String message) {
        if (debugEnabled) {
            Log.i("MqttControlUseCase", message);
        }
    }

    private void notifyClientState() {
        // Skipped after destroy even if a listener were set again.
        if (clientStateListener != null && !destroyed) {
            clientStateListener.onClientStateChanged(clientState);
        }
    }

    public boolean sendWithTimeout(List<MqttCommand> list, long timeout, ResponseCallback callback) {
        OnceCallback callbackProxy = new OnceCallback(callback);
        // Added before sending so a response that arrives before send returns can still be
        // matched.
        pendingCallbacks.add(callbackProxy);
        boolean result = false;
        try {
            result = send(list);
            if (result) {
                if (timeout > 0) {
                    // The timeout message carries the wrapper itself, which the -5 handler removes
                    // and times out.
                    Message message = Message.obtain(handler, -5);
                    message.obj = callbackProxy;
                    handler.sendMessageDelayed(message, timeout);
                }
            } else {
                // On a failed publish or an exception the callback is withdrawn so it never fires;
                // exceptions are rethrown to the caller.
                pendingCallbacks.remove(callbackProxy);
            }
        } catch (Exception e) {
            pendingCallbacks.remove(callbackProxy);
            throw e;
        }
        return result;
    }

}
