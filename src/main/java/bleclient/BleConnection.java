/*
 * Everything goes through the inherited connect, disconnect, request and send of BleConnector.
 * Generic requests take their code and payload from a Request. readWifiList and configureRouter
 * build fixed requests and strip the Response wrapper, so subscribers get only the payload.
 */
package bleclient;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.example.blelibrary.protocol.ConfigureParams;
import com.example.blelibrary.protocol.OldBLERouterWifiInfo;
import com.example.blelibrary.protocol.WifiState;
import com.example.blelibrary.protocol.standard.Request;
import com.example.blelibrary.protocol.standard.Response;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import connector.BleConnector;

/**
 * The link to a version-1 module: the same JSON requests, with the wifi list (5) and the router
 * settings (6) as fixed requests.
 */
public class BleConnection extends BleConnector {

    private static final int READ_WIFI_LIST = 5;
    private static final int CONFIGURE_ROUTER = 6;
    /**
     * Sent as the payload of the wifi-list request; set once in the constructor.
     */
    private final String address;

    public BleConnection(Context context, BluetoothDevice device, String address) {
        super(context, device);
        this.address = address;
    }

    public void connectDevice() {
        connect(true);
    }

    public void release() {
        disconnect();
    }

    public Observable<Object> sendRequest(Request<?> request, int timeoutMs, TypeToken<?> replyType) {
        // The TypeToken's Type tells the link how to parse the reply.
        return request(request.getOpCode(), request.getPayload(), timeoutMs, replyType.getType());
    }

    public Observable<Boolean> sendWithoutResponse(Request<?> request) {
        return send(request.getOpCode(), request.getPayload());
    }

    public Observable<Boolean> disconnectDevice() {
        // fromCallable defers the disconnect until someone subscribes, and emits true once it has
        // run.
        return Observable.fromCallable(() -> {
            disconnect();
            return true;
        });
    }

    public Observable<Object> readWifiList() {
        // Waits up to 10000 ms; the reply is parsed as a Response holding a list, and map hands on
        // only that list.
        return request(READ_WIFI_LIST, address, 10000, new TypeToken<Response<List<OldBLERouterWifiInfo>>>() {
        }.getType()).map(r -> ((Response<?>) r).getPayload());
    }

    public Observable<Object> configureRouter(ConfigureParams params) {
        // Router setup gets 30000 ms, longer than the list read, and subscribers receive only the
        // WifiState payload.
        return request(CONFIGURE_ROUTER, params, 30000, new TypeToken<Response<WifiState>>() {
        }.getType()).map(r -> ((Response<?>) r).getPayload());
    }
}
