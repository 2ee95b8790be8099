/*
 * Owns the MQTT client for the logged-in user. connectService fetches login info from the web
 * service. onLoginInfo stores and caches that info, publishes changes on loginLiveData and builds
 * the client, while onServiceError falls back to cached info and schedules a retry on the
 * main-thread handler with a growing delay. Client callbacks arrive through the SocketListener
 * methods and are forwarded on the main thread to every registered listener. A remote-login change
 * from ConnectionManager tears everything down and reconnects when the user id differs.
 */
package app.mqtt3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.mqtt.MQTTLoginInfo;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.mqtt.execption.MqttConnectException;

import androidx.lifecycle.MutableLiveData;

import io.reactivex.disposables.Disposable;

import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Tracer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;

import app.mqtt.listener.SocketListener;

import app.mqtt2.MqttClientBuilder;
import app.mqtt2.MqttManager;

import app.user.AppSettings;

import app.mqtt.message.MqttMessage;

/**
 * MQTT客户端代理类
 * 负责管理MQTT连接、登录信息、客户端生命周期等
 */
public class MqttClientProxy implements SocketListener, Observer {
    /**
     * Main-looper handler: message 5 is the delayed retry of connectService, and destroy clears it
     * along with all other pending work.
     */
    private final Handler handler;
    private MQTTLoginInfo loginInfo;
    /**
     * Volatile, so that reads such as isClientConnected see the latest assignment from
     * createClient, releaseClient or onFailure across threads.
     */
    private volatile MqttManager client;
    /**
     * Receives a value only when the login info actually changes, so observers are not woken for
     * an identical response.
     */
    public final MutableLiveData<MQTTLoginInfo> loginLiveData = new MutableLiveData<>();
    private Disposable subscription;
    /**
     * A HashSet, so adding the same listener twice keeps one entry; every notify method iterates
     * over it.
     */
    private Set listeners = new HashSet();
    /**
     * Reset to 0 on each successful login-info response; each failure raises it and lengthens the
     * next retry delay.
     */
    private int reconnectAttempts;
    /**
     * The user id the current connection belongs to; handleUserChange compares against it to
     * detect a different login.
     */
    private String userUniId;

    public MqttClientProxy() {
        this.reconnectAttempts = 0;
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override // android.os.Handler
            public void handleMessage(Message msg) {
                // The retry fires only while someone is logged in and the client is not connected;
                // otherwise the message is dropped and no further retry is scheduled from here.
                if (msg.what == 5) {
                    if (AppSettings.getInstance().getLoginResponse() == null || MqttClientProxy.this.isClientConnected()) {
                        return;
                    }
                    MqttClientProxy.this.connectService();
                }
            }
        };
        // Connecting starts at once only when a user is already logged in; otherwise
        // handleUserChange or ensureConnected starts it later.
        LoginResponse user = AppSettings.getInstance().getLoginResponse();
        if (user != null) {
            this.userUniId = user.userUniID;
            connectService();
        }
    }

    private void notifyConnected() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((SocketListener) it.next()).onConnected();
        }
    }

    private void notifyConnecting() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((SocketListener) it.next()).onConnecting();
        }
    }

    private void notifyDisconnected() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((SocketListener) it.next()).onDisconnect();
        }
    }

    private void notifyFailure(Throwable err) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((SocketListener) it.next()).onFailure(err);
        }
    }

    private void notifyFirstConnected() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((SocketListener) it.next()).onFirstConnected();
        }
    }

    private void notifyReceive(String topic, String payload) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((SocketListener) it.next()).onReceive(topic, payload);
        }
    }

    private void notifySubscribed() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((SocketListener) it.next()).onSubscribe();
        }
    }

    private void notifyUnsubscribed() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((SocketListener) it.next()).onUnSubscribe();
        }
    }

    /**
     * Synchronized together with ensureConnected and createClient, so two threads cannot start a
     * request at the same time.
     */
    private synchronized void connectService() {
        final MqttClientProxy self = this;
        // Drops a pending retry and disposes an in-flight request first, so only the latest
        // request can deliver login info.
        this.handler.removeMessages(5);
        if (this.subscription != null && !this.subscription.isDisposed()) {
            this.subscription.dispose();
            this.subscription = null;
        }
        // doOnComplete and doOnError clear the field so ensureConnected can start a new request
        // once this one finishes.
        this.subscription = WelrerioService.getMQTTLoginInfo2()
                .doOnComplete(() -> self.clearSubscription())
                .doOnError(e -> self.clearSubscription())
                .subscribe(info -> self.onLoginInfo(info), err -> self.onServiceError(err));
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the main thread, so listeners see callbacks in order without
        // an extra hop; otherwise the runnable is posted to the main handler.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            this.handler.post(runnable);
        }
    }

    private void ensureClient() {
        // An existing client is kept as it is; a new one is built only after releaseClient has set
        // the field to null.
        if (client != null) {
            Log.i("MQTTClientProxy", "Not need create new mqtt client");
        } else {
            createClient();
        }
    }

    private void handleUserChange() {
        LoginResponse user = AppSettings.getInstance().getLoginResponse();
        String uuid = user == null ? null : user.userUniID;
        // TextUtils.equals treats two nulls as equal, so repeated logged-out notifications do
        // nothing.
        if (TextUtils.equals(uuid, this.userUniId)) return;
        // Tears down the old user's request, client and retries before switching; on a logout the
        // method ends here and leaves the proxy idle.
        destroy();
        this.userUniId = uuid;
        if (TextUtils.isEmpty(uuid)) return;
        Log.i("MQTTClientProxy", "mqtt user change: " + this.userUniId);
        connectService();
    }

    private synchronized void createClient() {
        try {
            // The server string is split as host:port; for example, broker:8883 gives host broker
            // and port 8883. A missing or non-numeric port throws and lands in the catch.
            String[] parts = loginInfo.getMqttServer().split(":");
            MqttClientBuilder.Builder builder = new MqttClientBuilder.Builder();
            // A fresh random client id is used for each build.
            client = builder.setClientId(UUID.randomUUID().toString())
                    .setUserName(loginInfo.getMqttName())
                    .setPassword(loginInfo.getMqttPassowrd())
                    .setTimeout(-1)
                    .setSsl(loginInfo.isUseSSL())
                    .setHost(parts[0])
                    .setPort(Integer.valueOf(parts[1]))
                    .buildPaho();
            client.initialize(10, 1, this);
            client.connect();
        } catch (Exception e) {
            e.printStackTrace();
            releaseClient();
        }
    }

    private void releaseClient() {
        if (client == null) return;
        client.disconnect();
        client = null;
    }

    private void clearSubscription() {
        this.subscription = null;
    }

    private void onLoginInfo(MQTTLoginInfo info) {
        // A successful response resets the retry back-off.
        reconnectAttempts = 0;
        LoginResponse user = AppSettings.getInstance().getLoginResponse();
        if (user != null) {
            // Caches the info per user id so that onServiceError can fall back to it when the
            // service is unreachable.
            AppSettings.getInstance().saveMqttLoginInfo(user.userUniID, info);
        }
        // Uses MQTTLoginInfo's equals, so an equal response neither replaces the field nor posts
        // to the LiveData.
        if (!Objects.equals(loginInfo, info)) {
            loginInfo = info;
            loginLiveData.postValue(loginInfo);
        }
        ensureClient();
    }

    private void onServiceError(Throwable err) {
        // The fallback applies only before any info was loaded and while the client is not
        // connected; once info exists, an error only schedules a retry.
        if (loginInfo == null && !isClientConnected()) {
            LoginResponse user = AppSettings.getInstance().getLoginResponse();
            if (user != null) {
                MQTTLoginInfo saved = AppSettings.getInstance().getMqttLoginInfo(user.userUniID);
                if (saved != null) {
                    loginInfo = saved;
                    loginLiveData.postValue(loginInfo);
                    ensureClient();
                }
            }
        }
        reconnectAttempts++;
        // The back-off is linear: the retry waits 5000 ms after the first failure, 10000 ms after
        // the second and 15000 ms after the third.
        handler.sendEmptyMessageDelayed(5, reconnectAttempts * 5000);
    }

    /**
     * Returns false when no client exists; otherwise any exception thrown by the client's publish
     * reaches the caller.
     */
    public boolean publish(MqttMessage message, String topic, Callback callback) throws Exception {
        if (client == null) return false;
        client.publish(message, topic, callback);
        return true;
    }

    public boolean removeListener(SocketListener listener) {
        return this.listeners.remove(listener);
    }

    public boolean removeTracer(Tracer tracer) {
        // Returns false when there is no client or when the client reports the tracer was not
        // registered.
        if (client == null || !client.removeTracer(tracer)) return false;
        return true;
    }

    public boolean subscribe(Topic[] filters) {
        if (client == null) return false;
        client.subscribe(filters);
        return true;
    }

    public boolean unsubscribe(String[] topics) {
        if (client == null) return false;
        client.unsubscribe(topics);
        return true;
    }

    public boolean addListener(SocketListener listener) {
        return this.listeners.add(listener);
    }

    public boolean addTracer(Tracer tracer) {
        if (client == null) return false;
        client.addTracer(tracer);
        return true;
    }

    public List<Topic> getSubscriptions() {
        // With no client, an empty immutable list is returned instead of null.
        if (client == null) return Collections.emptyList();
        return client.getSubscriptions();
    }

    @Override // SocketListener
    public void onConnected() {
        // Each SocketListener callback is dispatched again through runOnMainThread, so registered
        // listeners run on the main thread.
        runOnMainThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                notifyConnected();
            }
        });
    }

    @Override // SocketListener
    public void onConnecting() {
        runOnMainThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {

                notifyConnecting();
            }
        });
    }

    @Override // SocketListener
    public void onDisconnect() {
        runOnMainThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {

                notifyDisconnected();
            }
        });
    }

    @Override // SocketListener
    public void onFailure(final Throwable throwable) {
        // A connect exception drops the client, so the next ensureClient call builds a new one;
        // other failures keep the current client.
        if (throwable instanceof MqttConnectException) {
            releaseClient();
        }
        runOnMainThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {

                notifyFailure(throwable);
            }
        });
    }

    @Override // SocketListener
    public void onFirstConnected() {
        runOnMainThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                notifyFirstConnected();
            }
        });
    }

    @Override // SocketListener
    public void onReceive(final String topic, final String message) {
        runOnMainThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {

                notifyReceive(topic, message);
            }
        });
    }

    @Override // SocketListener
    public void onSubscribe() {
        runOnMainThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {

                notifySubscribed();
            }
        });
    }

    @Override // SocketListener
    public void onUnSubscribe() {
        runOnMainThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {

                notifyUnsubscribed();
            }
        });
    }

    public synchronized void ensureConnected() {
        // Does nothing when a login-info request is already in flight or nobody is logged in.
        if (subscription != null) return;
        if (!AppSettings.getInstance().isLoggedIn()) return;
        connectService();
    }

    public void destroy() {
        Log.i("MQTTClientProxy", "destroy: ");
        // Cancels the request, disconnects the client and removes every pending handler message;
        // loginInfo and userUniId stay set.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
        releaseClient();
        handler.removeCallbacksAndMessages(null);
    }

    @Override // Observer
    public void update(Observable observable, Object arg) {
        // Only the remote-login change is handled, and the enum constant is compared by identity.
        if (arg == ConnectionManager.NotifyChangedType.NotifyChangedType_RemoteLoginStatusChanged) {
            handleUserChange();
        }
    }

    public MQTTLoginInfo getLoginInfo() {
        return this.loginInfo;
    }

    /**
     * Returns false while no client exists, without calling into the client.
     */
    public boolean isClientConnected() {
        return client != null && client.isConnected();
    }
}
