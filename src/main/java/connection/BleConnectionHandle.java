/*
 * Contract between callers and a BLE Wi-Fi module. Callers set a listener and connect, then
 * register callbacks for pushed messages or issue requests and sends. Each of these is keyed by an
 * op code that replies carry back.
 */
package connection;

import io.reactivex.rxjava3.core.Observable;

import java.lang.reflect.Type;

import listener.ConnectionListener;

/**
 * A BLE link to a Wi-Fi module that speaks JSON requests and replies (see connector.BleConnector).
 */
public interface BleConnectionHandle {

    /**
     * status is the reply's code (0 = success); data the reply parsed to the registered type.
     */
    interface Callback {
        /**
         * When e is set, BleConnector passes status -1 and null data.
         */
        void onReceive(int status, Object data, Throwable e);
    }

    void setConnectionListener(ConnectionListener listener);

    void connect(boolean autoReconnect);

    void disconnect();

    boolean isConnected();

    /**
     * Every message the module sends with this code (e.g. pushed state) goes to callback.
     */
    void registerCallback(int opCode, Callback callback, Type type);

    /**
     * Sends a request and gives the first reply with the same code, parsed as replyType.
     */
    Observable<Object> request(int opCode, Object payload, long timeoutMs, Type replyType);

    /**
     * Sends a request and expects no reply; emits whether it was written.
     */
    Observable<Boolean> send(int opCode, Object payload);
}
