/*
 * Wraps one scanned LED Wi-Fi device in a BLE session. connect() builds a BleConnector, and only
 * when that link reports connected does it create the request interface proxy. Most operations
 * first require both objects and otherwise report an error. Each request is a numbered command
 * whose asynchronous Response payload is cast to the expected type and handed to a success
 * consumer. Every public method locks the instance, sharing link, requestInterface and
 * stateListener with the connection callbacks. close() clears both objects so the next connect()
 * rebuilds them.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import reactive.ObservableHelper;
import reactive.ResponseObserver;
import reactive.ResponseWaiter;

import android.util.Log;

import androidx.core.util.Consumer;

import app.user.Logger2;

import com.example.blelibrary.client.BleInterfaceProxy;
import com.example.blelibrary.protocol.CloudParam;
import com.example.blelibrary.protocol.ConfigRouterParam;
import com.example.blelibrary.protocol.SwitchNetworkType;
import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.example.blelibrary.protocol.WifiState;
import com.example.blelibrary.protocol.standard.Response;
import com.example.blelibrary.scan.LEDNetWFDevice;
import com.welrerio.wifi.Common.App;

import callback.StateCallback;

import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.HashMap;
import java.util.List;

import util.HexUtils;

import connection.BleConnectionHandle;

import connector.BleConnector;

public class BleWifiDeviceConnection implements BleService {

    private static final String TAG = "com.welrerio.wifi.activity.DeviceSetup.ble.device.j";
    /**
     * Scanned device whose underlying device object is handed to each new BleConnector.
     */
    private LEDNetWFDevice device;
    /**
     * Null until connect() and again after close(); checkConnected rejects requests while it is
     * null.
     */
    private BleConnectionHandle link = null;
    /**
     * Set only in onConnected, so between connect() and that callback it is still null and every
     * request fails with "Not found device request interface."
     */
    private RequestInterface requestInterface = null;
    /**
     * Gets true on connect and false on disconnect, and is dropped once its apply returns true; a
     * false return keeps it for later events.
     */
    private StateCallback stateListener;


    public BleWifiDeviceConnection(LEDNetWFDevice device) {
        this.device = device;
    }

    public BleConnectionHandle getLink() {
        return link;
    }

    /**
     * Calling again before onConnected has run also passes this check, because requestInterface is
     * still null, and builds a fresh connector in place of the current one.
     */
    @Override
    public void connect() {
        synchronized (this) {
            if (this.link == null || this.requestInterface == null) {
                this.link = new BleConnector(App.getInstance(), this.device.getDevice());
                this.link.setConnectionListener(new listener.ConnectionListener() {
                    @Override
                    public void onConnected() {
                        // Takes the same lock as the public methods, so the proxy is not built
                        // while close() or a request is running.
                        synchronized (BleWifiDeviceConnection.this) {
                            // If close() ran before this callback, link is null and no proxy is
                            // built, leaving the instance disconnected.
                            if (BleWifiDeviceConnection.this.requestInterface == null && BleWifiDeviceConnection.this.link != null) {
                                BleInterfaceProxy proxy = new BleInterfaceProxy(BleWifiDeviceConnection.this.link);
                                BleWifiDeviceConnection.this.requestInterface = proxy.getInterface(RequestInterface.class);
                            }

                            if (BleWifiDeviceConnection.this.stateListener != null && (Boolean)BleWifiDeviceConnection.this.stateListener.apply(true)) {
                                BleWifiDeviceConnection.this.stateListener = null;
                            }

                        }
                    }

                    @Override
                    public void onDisconnect() {
                        synchronized (BleWifiDeviceConnection.this) {
                            if (BleWifiDeviceConnection.this.stateListener != null && (Boolean)BleWifiDeviceConnection.this.stateListener.apply(false)) {
                                BleWifiDeviceConnection.this.stateListener = null;
                            }

                        }
                    }
                });
                this.link.connect(true);
            }

        }
    }

    /**
     * Sends command 2 and then passes null to e. When not connected, acceptNullError also passes
     * null, so the caller gets null either way. It does not clear link or requestInterface;
     * close() does that.
     */
    @Override
    public void disconnect(Consumer<Throwable> e) {
        synchronized (this) {
            if (this.checkConnected((consumer -> acceptNullError(e, consumer)))) {
                this.requestInterface.disconnect(2, "");
                e.accept((Throwable) null);
            }

        }
    }

    @Override
    public void getDeviceInfo(final Consumer<HashMap> success, final Consumer<Throwable> e) {
        synchronized (this) {
            if (this.checkConnected(e)) {
                // Command 6; its payload is expected to be a HashMap, and a different type would
                // throw ClassCastException in onResponse.
                this.requestInterface.checkLog(6, "").subscribe(new ResponseObserver() {
                    public void onResponse(Response response) {
                        success.accept((HashMap) response.getPayload());
                    }

                    @Override
                    public void onError(Throwable error) {
                        e.accept(error);
                    }

                    @Override
                    public void onNext(Object o) {
                        onResponse((Response) o);
                    }
                });
            }

        }
    }

    @Override
    public void getNetworkInfo(final Consumer<WifiNetworkInfo> success, final Consumer<Throwable> e) {
        synchronized (this) {
            if (this.checkConnected(e)) {
                // Command 7. With RxJava's retry(2), an error resubscribes up to two more times,
                // so the command goes out at most three times before e is called.
                this.requestInterface.checkNetwork(7, "").retry(2L).subscribe(new ResponseObserver() {
                    public void onResponse(Response response) {
                        success.accept((WifiNetworkInfo) response.getPayload());
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.i(TAG, " e "+error.getMessage());
                        e.accept(error);
                    }

                    @Override
                    public void onNext(Object o) {
                        onResponse((Response) o);
                    }
                });
            }

        }
    }

    @Override
    public void getRouterWifiList(final Consumer<List> success, final Consumer<Throwable> e) {
        synchronized (this) {
            if (this.checkConnected(e)) {
                // Command 1 with retry(5): at most six attempts before the error reaches e.
                this.requestInterface.wifiList(1, 5000, "").retry(5L).subscribe(new ResponseObserver() {
                    public void onResponse(Response response) {
                        success.accept((List) response.getPayload());
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.i(TAG, " onError : " + error.hashCode() + " e " + error.getMessage());
                        e.accept(error);
                    }

                    @Override
                    public void onNext(Object o) {
                        onResponse((Response) o);
                    }
                });
            }

        }
    }

    @Override
    public void getNetworkType(int tp, final Consumer<String> success, final Consumer<Throwable> e) {
        synchronized (this) {
            if (this.checkConnected(e)) {
                // Sends command 9 with the requested type and hands the payload, cast to String,
                // to success.
                this.requestInterface.switchNetType(9, new SwitchNetworkType(tp)).subscribe(new ResponseObserver() {
                    public void onResponse(Response response) {
                        success.accept((String) response.getPayload());
                    }

                    @Override
                    public void onError(Throwable error) {
                        e.accept(error);
                    }

                    @Override
                    public void onNext(Object o) {
                        onResponse((Response) o);
                    }
                });
            }

        }
    }

    /**
     * A second call does nothing, since link is already null; the state listener is not called
     * from here.
     */
    @Override
    public void close() {
        synchronized (this) {
            if (this.link != null) {
                this.link.disconnect();
                this.link = null;
                this.requestInterface = null;
            }

        }
    }

    @Override
    public void configureCloud(String cloudHost, String uuid, int appFlag,final Consumer<String> msg, final Consumer<Throwable> error) {
        // Logged before the lock is taken, so it appears even when the device is not connected.
        Logger2.log(TAG, "AppFlagForRemoteTCP configCloud uuid=" + uuid + ",appFlag=" + appFlag);
        synchronized (this) {
            if (this.checkConnected(error)) {
                // cloudHost is a comma separated list: the port sits between the first and the last comma, the server after the last one
                int lastComma = cloudHost.lastIndexOf(",");
                // Example: "p,1883,srv" gives lastComma 6 and first comma 1, so port "1883" and
                // server "srv". With a single comma the start passes the end and substring throws.
                // A non-numeric port makes parseInt throw NumberFormatException. Either exception
                // reaches the caller, not the error consumer.
                String portStr = cloudHost.substring(cloudHost.indexOf(",") + 1, lastComma);
                String server = cloudHost.substring(lastComma + 1);
                // Command 5, sent at most three times through retry(2).
                this.requestInterface.configCloud(5, new CloudParam(server, Integer.parseInt(portStr), uuid, appFlag)).retry(2L).subscribe(new ResponseObserver() {
                    public void onResponse(Response response) {
                        msg.accept((String) response.getPayload());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        error.accept(throwable);
                    }

                    @Override
                    public void onNext(Object o) {
                        onResponse((Response) o);
                    }
                });
            }

        }
    }

    @Override
    public void configureWifi(final String ssid, final String password, int style, final Consumer<WifiState> msg, final Consumer<Throwable> error) {
        synchronized (this) {
            if (this.checkConnected(error)) {
                // The whole send-and-poll sequence runs inside the observable's emitter. msg
                // receives at most one final WifiState, and error receives at most one failure.
                ObservableHelper.create(emitter -> this.configRouterAndPoll(ssid, password, emitter)).subscribe(new ResponseObserver() {
                    public void onResponse(WifiState state) {
                        msg.accept(state);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        error.accept(throwable);
                    }

                    @Override
                    public void onNext(Object o) {
                        onResponse((WifiState) o);
                    }
                });
            }

        }
    }

    /**
     * Sends the router settings, then polls the wifi state every 2 s, up to 30 times, each poll
     * waiting up to 10 s. Only the first final state is emitted, or one error. If all 30 polls see
     * only states 2 or 3, it emits an error. Worst case is about 30 × (10 s + 2
     * s) = 6 minutes.
     */
    private void configRouterAndPoll(String ssid, String password, ObservableEmitter<WifiState> wifiStateCall) throws InterruptedException {
        // The configRouter reply is observed but ignored, and polling starts at once without
        // waiting for it.
        this.requestInterface.configRouter(4, 10000, new ConfigRouterParam(ssid, password)).subscribe(new ResponseObserver());
        int state = 0;
        int count = 0;

        // poll the wifi state until it reaches a final state, at most 30 times
        while (count < 30) {
            // A new waiter and observer per poll keep a late reply from an earlier poll from
            // completing this one.
            ResponseWaiter e = new ResponseWaiter();
            this.requestInterface.wifiState(3, "").subscribe(new SyncResponseObserver(this, e));

            try {
                // A failed or expired wait throws, and the catch below reports it and ends the
                // loop.
                WifiState e2 = (WifiState) ((Response) e.await(10000)).getPayload();
                state = e2.getState();
                if (4 == state || 1 == state || 8 == state || 9 == state || 5 == state) {
                    wifiStateCall.onNext(e2);
                    break;
                }

                // Only 2 and 3 count as in progress. For example, state 7 throws here, is caught,
                // reaches onError, and the method returns.
                if (3 != state && 2 != state) {
                    throw new RuntimeException("Unknown state code " + state);
                }
                Log.e(TAG, "wifi status : " + e2.getState());
            } catch (Throwable e3) {
                wifiStateCall.onError(e3);
                return;
            }

            // The counter is only incremented after a non-final poll, so a final state on the 30th
            // poll breaks with count 29 and no error follows.
            ++count;
            // An interrupt during this sleep leaves the method as InterruptedException, not
            // through the emitter.
            Thread.sleep(2000L);
        }
        if (count >= 30) {
            wifiStateCall.onError(new RuntimeException("Wifi state did not settle, last state " + state));
        }
    }

    /**
     * Sends the raw bytes as command 10 and blocks up to 5 s for the reply. It returns null when
     * not connected or when the wait fails. The instance lock stays held throughout, so other
     * calls and the connection callbacks wait until it ends.
     */
    @Override
    public Response parseResponse(byte[] bytes) {
        Response response;
        synchronized (this) {
            if (!this.checkConnected((consumer) -> logError(consumer))) {
                return null;
            }

            final ResponseWaiter b = new ResponseWaiter();
            this.requestInterface.request(10, bytes).subscribe(new ResponseObserver() {
                public void onResponse(Response result) {
                    b.setResult(result);
                }

                @Override
                public void onError(Throwable error) {
                    b.setError(error);
                }

                @Override
                public void onNext(Object o) {
                    onResponse((Response) o);
                }
            });

            try {
                response = (Response) b.await(5000);
            } catch (Throwable error) {
                Log.i(TAG, String.valueOf(error.getMessage()));
                return null;
            }
        }
        return response;
    }


    /**
     * Command 11 with no observer attached here; a missing connection is only logged.
     */
    @Override
    public void writeControl(byte[] data) {
        synchronized (this) {
            if (this.checkConnected(consumer -> logErrorText(consumer))) {
                this.requestInterface.control(11, data);
            }
        }
    }

    /**
     * Uses the same command 10 as parseResponse but without blocking. The hex String payload is
     * converted to bytes for call.
     */
    @Override
    public void sendControl(byte[] data, final Consumer<byte[]> call, final Consumer<Throwable> e) {
        synchronized (this) {
            if (this.checkConnected(e)) {
                this.requestInterface.request(10, data).subscribe(new ResponseObserver() {
                    public void onResponse(Response response) {
                        call.accept(HexUtils.hexToBytes((String)response.getPayload()));
                    }

                    @Override
                    public void onError(Throwable error) {
                        e.accept(error);
                    }

                    @Override
                    public void onNext(Object o) {
                        onResponse((Response) o);
                    }
                });
            }
        }

    }

    /**
     * Replaces any listener still pending.
     */
    @Override
    public void setListener(StateCallback stateCallback) {
        synchronized (this) {
            stateListener = stateCallback;
        }
    }

    @Override
    public void resetDevice() {
        synchronized (this) {
            if (this.checkConnected((error) -> logErrorDetail((Throwable) error))) {
                // Command 8; when not connected the error is only logged.
                this.requestInterface.resetDevice(8, "");
            }

        }
    }

    /**
     * These accessors read and write the fields without taking the instance lock.
     */
    static BleConnectionHandle linkOf(BleWifiDeviceConnection j) {
        return j.link;
    }

    static StateCallback stateListenerOf(BleWifiDeviceConnection j) {
        return j.stateListener;
    }

    static RequestInterface requestInterfaceOf(BleWifiDeviceConnection j) {
        return j.requestInterface;
    }

    static void setStateListenerOf(BleWifiDeviceConnection j, StateCallback listener) {
        j.stateListener = listener;
    }

    static void setRequestInterfaceOf(BleWifiDeviceConnection j, RequestInterface requestInterface) {
        j.requestInterface = requestInterface;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Callers hold the instance lock. On failure the RuntimeException goes to cb and the caller
     * skips its request.
     */
    private boolean checkConnected(Consumer<Throwable> cb) {
        if (this.requestInterface == null || this.link == null) {
            cb.accept(new RuntimeException("Not found device request interface."));
            return false;
        }
        return true;
    }

    /**
     * Drops the error and passes null, matching what disconnect reports on success.
     */
    private static void acceptNullError(Consumer<Throwable> consumer, Throwable ignored) {
        consumer.accept(null);
    }

    /**
     * String.valueOf turns a null message into the text "null" instead of throwing.
     */
    private static void logError(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()));
    }

    private static void logErrorText(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()));
    }

    private static void logErrorDetail(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()));
    }
}
