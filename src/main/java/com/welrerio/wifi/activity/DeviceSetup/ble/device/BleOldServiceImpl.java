/*
 * Implements BleService over a single BleConnection for one LEDNetWFDevice. connect must run
 * first: it creates the connection, installs a listener that forwards ready and disconnect events
 * to the StateCallback, and starts connecting. Every other operation first checks that the
 * connection exists; if not, it reports "Not found device client." to its error consumer or to the
 * log. Requests are opcode-plus-payload Request objects, usually sent with a timeout and a Gson
 * TypeToken for the reply type. Their RxJava results pass through ResponseObserver subclasses into
 * the caller's consumers. Every method and listener event locks this instance, so client and
 * listener change together; close releases the connection and clears both.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import reactive.ResponseObserver;

import android.util.Log;

import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.example.blelibrary.protocol.ConfigureParams;
import com.example.blelibrary.protocol.OldBLERouterWifiInfo;
import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.example.blelibrary.protocol.WifiState;
import com.example.blelibrary.protocol.standard.Request;
import com.example.blelibrary.protocol.standard.Response;
import com.example.blelibrary.scan.LEDNetWFDevice;
import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.activity.DeviceSetup.ble.bean.Control;
import com.welrerio.wifi.activity.DeviceSetup.ble.bean.NetworkType;
import com.welrerio.wifi.activity.DeviceSetup.ble.bean.RemoteInfo;

import callback.StateCallback;

import androidx.core.util.Consumer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import util.HexUtils;

import bleclient.BleConnection;
import listener.ConnectionListener;

public class BleOldServiceImpl implements BleService {
    private static final String TAG = BleOldServiceImpl.class.getName();
    /**
     * Null before connect and again after close; every operation is gated on it.
     */
    private BleConnection client;
    /**
     * One-shot state callback, dropped once it returns true.
     */
    private StateCallback listener;
    private LEDNetWFDevice device;

    public BleOldServiceImpl(final LEDNetWFDevice device) {
        this.device = device;
    }

    /**
     * Reports the missing client through errorCb itself, synchronously, so callers only need to
     * return when this gives false.
     */
    private boolean checkClient(final Consumer errorCb) {
        if (client == null) {
            errorCb.accept(new RuntimeException("Not found device client."));
            return false;
        }
        return true;
    }

    @Override
    public Response parseResponse(final byte[] bytes) {
        // Returns null; replies are parsed by the connection using the TypeToken given with each
        // request.
        return null;
    }

    @Override
    public void writeControl(byte[] bytes) {
        synchronized (this) {
            // Fire-and-forget write with opcode 3. A missing client is only logged, and no
            // consumer ever sees the result.
            if(checkClient(error -> logWriteError((Throwable) error))) {
                client.sendWithoutResponse(new Request<>(3,new Control(bytes)))
                        .subscribe(new ResponseObserver());
            }
        }
    }

    private static void logWriteError(Throwable err) {
        Log.e(TAG, String.valueOf(err.getMessage()));
    }

    @Override
    public void disconnect(final Consumer callback) {
        synchronized (this) {
            // Without a client the callback still receives null, so a caller waiting on the
            // disconnect always continues.
            if (this.checkClient((error) -> {
                acceptNull(callback, (Throwable) error);
            })) {
                client.disconnectDevice().subscribe(new ResponseObserver() {
                    // onNext casts each emission to Boolean and calls this; the value itself is
                    // ignored and null is passed on.
                    public void onResponse(final Boolean response) {
                        callback.accept(null);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.i(BleOldServiceImpl.TAG, " disconnect " + e.getMessage());
                        // A failed disconnect is logged and reported exactly like a successful
                        // one, with null.
                        callback.accept(null);
                    }

                    @Override
                    public void onNext(final Object x0) {
                        onResponse((Boolean) x0);
                    }
                });
            }
        }
    }

    private static void acceptNull(Consumer c, Throwable err) { c.accept(null); }

    @Override
    public void sendControl(byte[] bytes, final Consumer successCb, final Consumer errorCb) {
        synchronized (this) {
            if (this.checkClient(errorCb)) {
                // Opcode 3 carrying the control frame, with a 3000 ms timeout. The reply payload's
                // hex string is turned back into bytes for successCb.
                this.client.sendRequest(new Request<>(3, new Control(bytes)), 3000, new TypeToken<Response<Control>>() {
                }).subscribe(new ResponseObserver() {
                    public void onResponse(final Response response) {
                        successCb.accept(HexUtils.hexToBytes(((Control) response.getPayload()).getHex()));
                    }

                    @Override
                    public void onError(final Throwable e) {
                        errorCb.accept(e);
                    }

                    @Override
                    public void onNext(final Object x0) {
                        onResponse((Response) x0);
                    }
                });
            }
        }
    }

    @Override
    public void getNetworkInfo(final Consumer successCb, final Consumer errorCb) {
        synchronized (this) {
            if (this.checkClient(errorCb)) {
                // Opcode 4 with an empty payload and a 5000 ms timeout; the payload is parsed as
                // WifiNetworkInfo.
                this.client.sendRequest(new Request<>(4,
                        ""), 5000, new TypeToken<Response<WifiNetworkInfo>>() {
                }).subscribe(new ResponseObserver() {
                    public void onResponse(final Response response) {
                        successCb.accept(response.getPayload());
                    }

                    @Override
                    public void onError(final Throwable e) {
                        errorCb.accept(e);
                    }

                    @Override
                    public void onNext(final Object x0) {
                        onResponse((Response) x0);
                    }
                });
            }
        }
    }

    @Override
    public void getRouterWifiList(final Consumer successCb, final Consumer errorCb) {
        synchronized (this) {
            if (this.checkClient(errorCb)) {
                // Uses the connection's own wifi-list read rather than an opcode request. Each
                // old-format entry is converted with transNew, keeping order, and an empty list
                // yields an empty list.
                this.client.readWifiList().subscribe(new ResponseObserver() {
                    public void onResponse(final List<OldBLERouterWifiInfo> list) {

                        List<BLERouterWifiInfo> newList = new ArrayList<>();
                        for(OldBLERouterWifiInfo oldBLERouterWifiInfo : list) {
                            newList.add(oldBLERouterWifiInfo.transNew());
                        }
                        successCb.accept(newList);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        errorCb.accept(e);
                    }

                    @Override
                    public void onNext(final Object x0) {
                        onResponse((List<OldBLERouterWifiInfo>) x0);
                    }
                });
            }
        }
    }

    @Override
    public void configureWifi(final String ssid, final String password, final int wa,
                              final Consumer successCb, final Consumer errorCb) {
        synchronized (this) {
            if (this.checkClient(errorCb)) {
                // The SSID is sent as UTF-8 bytes, while password and wa pass through unchanged
                // into ConfigureParams.
                this.client.configureRouter(new ConfigureParams(ssid.getBytes(StandardCharsets.UTF_8), password, wa)).subscribe(new ResponseObserver() {
                    public void onResponse(final WifiState response) {
                        successCb.accept(response);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.i(BleOldServiceImpl.TAG, " e " + e.getMessage());
                        errorCb.accept(e);
                    }

                    @Override
                    public void onNext(final Object x0) {
                        onResponse((WifiState) x0);
                    }
                });
            }
        }
    }

    @Override
    public void resetDevice() {
        synchronized (this) {
            if (this.checkClient(error -> logResetError((Throwable) error))) {
                // Opcode 7 with an empty payload and no reply awaited; a missing client is only
                // logged.
                this.client.sendWithoutResponse(new Request<>(7,
                        "")).subscribe();
            }
        }
    }

    private static void logResetError(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()));
    }

    @Override
    public void getDeviceInfo(final Consumer successCb, final Consumer errorCb) {
        synchronized (this) {
            if (this.checkClient(errorCb)) {
                // Opcode 2 with a 5000 ms timeout; the reply payload is a map from string keys to
                // values.
                this.client.sendRequest(new Request<>(2,
                        ""), 5000, new TypeToken<Response<HashMap<String, Object>>>() {
                }).subscribe(new ResponseObserver() {
                    public void onResponse(final Response response) {
                        successCb.accept(response.getPayload());
                    }

                    @Override
                    public void onError(final Throwable e) {
                        errorCb.accept(e);
                    }

                    @Override
                    public void onNext(final Object x0) {
                        onResponse((Response) x0);
                    }
                });
            }
        }
    }

    @Override
    public void configureCloud(final String json, final String uuid, final int n,
                               final Consumer successCb, final Consumer errorCb) {
        synchronized (this) {
            if (this.checkClient(errorCb)) {

                // Port is the text between the first and last comma, and server is the text after
                // the last comma, so "x,8816,srv" gives port 8816 and server "srv". With a single
                // comma the substring bounds cross and an exception is thrown, as it also is for a
                // non-numeric port, before anything is sent.
                int commaIndex = json.lastIndexOf(",");
                String port = json.substring(json.indexOf(",")+1,commaIndex);
                String server = json.substring(commaIndex+1);
                // Opcode 1 carrying a RemoteInfo. retry(2) resubscribes after up to two errors, so
                // errorCb sees only the third failure.
                this.client.sendRequest(new Request<>(1,
                        new RemoteInfo(server, Integer.parseInt(port), "")), 5000, new TypeToken<Response<String>>() {
                }).retry(2L).subscribe(new ResponseObserver() {
                    public void onResponse(final Response response) {
                        successCb.accept(response.getPayload());
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.i(BleOldServiceImpl.TAG, String.valueOf(e.getMessage()));
                        errorCb.accept(e);
                    }

                    @Override
                    public void onNext(final Object x0) {
                        onResponse((Response) x0);
                    }
                });
            }
        }
    }

    @Override
    public void getNetworkType(final int n, final Consumer successCb, final Consumer errorCb) {
        synchronized (this) {
            if (this.checkClient(errorCb)) {
                // Opcode 8; the request always carries NetworkType(2) and has a 5000 ms timeout.
                this.client.sendRequest(new Request<>(8,
                        new NetworkType(2)), 5000, new TypeToken<Response<String>>() {
                }).subscribe(new ResponseObserver() {
                    public void onResponse(final Response response) {
                        successCb.accept(response.getPayload());
                    }

                    @Override
                    public void onError(final Throwable e) {
                        errorCb.accept(e);
                    }

                    @Override
                    public void onNext(final Object x0) {
                        onResponse((Response) x0);
                    }
                });
            }
        }
    }

    @Override
    public void connect() {
        synchronized (this) {
            // While a client exists, further calls do nothing, so there is one connection per
            // instance until close.
            if (this.client == null) {
                (this.client = new BleConnection(App.getInstance(), this.device.getDevice(), this.device.getMacAddress())).setConnectionListener(new ConnectionListener() {
                    @Override
                    public void onConnected() {
                    }

                    @Override
                    public void onDisconnect() {
                        synchronized (BleOldServiceImpl.this) {
                            if (BleOldServiceImpl.this.listener != null) {
                                // The listener receives false on disconnect and true when ready.
                                // Returning true unregisters it, so later events are not
                                // delivered.
                                if ((Boolean) BleOldServiceImpl.this.listener.apply(false)) {
                                    BleOldServiceImpl.this.listener = null;
                                }
                            }
                        }
                    }

                    @Override
                    public void onReady() {
                        synchronized (BleOldServiceImpl.this) {
                            if (BleOldServiceImpl.this.listener != null) {
                                if ((Boolean) BleOldServiceImpl.this.listener.apply(true)) {
                                    BleOldServiceImpl.this.listener = null;
                                }
                            }
                        }
                    }
                });
                // The listener is attached before connectDevice, so the ready or disconnect events
                // go to this listener.
                this.client.connectDevice();
            }
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (this.client != null) {
                // Clearing the listener here means a connect after close needs a fresh setListener
                // to receive state events.
                this.client.release();
                this.client = null;
                this.listener = null;
            }
        }
    }

    @Override
    public void setListener(StateCallback callback) {
        synchronized (this) {
            this.listener = callback;
        }
    }
}
