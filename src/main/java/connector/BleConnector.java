/*
 * Connects through the SDK's HBConnection, turns requests into JSON messages, and routes each
 * decoded notification to waiters kept per op code. request adds a one-shot waiter before writing,
 * so its reply cannot slip by. send only writes, and registerCallback adds a waiter that stays.
 * Connection events go to the ConnectionListener, which must be set before they happen to be seen.
 */
package connector;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.example.blelibrary.protocol.standard.Request;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.zghb.Service;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBWriteUtils;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerDecoder;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import connection.BleConnectionHandle;
import listener.ConnectionListener;

/**
 * GATT link to a Wi-Fi module, on the SDK's message service: each request is a UTF-8 JSON
 * Request {"opCode", "payload"} sent as one message whose command id is the opCode, fragmented to
 * the MTU by the SDK's transport layers. The module answers with a JSON Response
 * {"code", "payload"} under the same command id (code 0 = success).
 */
public class BleConnector implements BleConnectionHandle {

    private static final Gson GSON = new Gson();

    private final Context context;
    private final BluetoothDevice device;
    private final HBConnection connection = new HBConnectionImpl();
    private final LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();
    /**
     * Maps each op code to its waiters in arrival order. Copy-on-write lists let onMessage remove
     * a one-shot waiter while iterating and let request threads add at the same time.
     */
    private final Map<Integer, List<Waiting>> waiting = new ConcurrentHashMap<>();
    private ConnectionListener listener;
    /**
     * Message sequence number, incremented under the object's lock. As a byte it goes 1..127, then
     * continues upward from -128.
     */
    private byte seq = 0;

    private static class Waiting {
        final Callback callback;
        final Type type;
        /**
         * True for a request's waiter, which is removed after its first reply; false for
         * registered callbacks.
         */
        final boolean once;

        Waiting(Callback callback, Type type, boolean once) {
            this.callback = callback;
            this.type = type;
            this.once = once;
        }
    }

    public BleConnector(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
        // Replies arrive as notifications on READ_UUID, which are switched on here, before connect
        // can be called on this object.
        connection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
        connection.setReceiveCallback(new ReceiveCallback() {
            @Override
            public void onCharacteristicChanged(UUID characteristicUUID, byte[] value) {
                if (Service.READ_UUID.equals(characteristicUUID) && value != null) {
                    // The same decoder is used for every notification, and only a non-null result
                    // is dispatched.
                    UpperTransportLayer upper = decoder.decode(value);
                    if (upper != null) {
                        // & 0xff undoes the signed byte: cmdId -112 becomes 144, matching an int
                        // op code 144 written as (byte) 144.
                        onMessage(upper.getCmdId() & 0xff, upper.getPayload());
                    }
                }
            }

            @Override
            public void onCharacteristicRead(UUID characteristicUUID, byte[] value) {
            }
        });
        connection.setConnectCallback(new ConnectCallback() {
            @Override
            public void onConnecting() {
            }

            @Override
            public void onConnected() {
                ConnectionListener l = listener;
                if (l != null) {
                    // onReady follows onConnected at once, with no further exchange with the
                    // module.
                    l.onConnected();
                    l.onReady();
                }
            }

            @Override
            public void onDisconnected() {
                ConnectionListener l = listener;
                if (l != null) {
                    l.onDisconnect();
                }
            }

            @Override
            public void onClose() {
            }
        });
    }

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void connect(boolean autoReconnect) {
        // autoReconnect also picks the SDK's count argument, 3 instead of 1.
        connection.connect(context, autoReconnect, autoReconnect ? 3 : 1, device);
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public boolean isConnected() {
        return connection.isConnected();
    }

    @Override
    public void registerCallback(int opCode, Callback callback, Type type) {
        waiting.computeIfAbsent(opCode, k -> new CopyOnWriteArrayList<>()).add(new Waiting(callback, type, false));
    }

    @Override
    public Observable<Object> request(int opCode, Object payload, long timeoutMs, Type replyType) {
        // Nothing is sent until subscription. subscribeOn runs the write on the io scheduler, and
        // timeout ends the stream with a TimeoutException if no reply comes within timeoutMs.
        return Observable.create(emitter -> {
            // A non-zero code or a parse error ends the stream with an error. tryOnError is used
            // because timeout or disposal may already have ended the stream.
            Waiting w = new Waiting((status, data, e) -> {
                if (e != null) {
                    emitter.tryOnError(e);
                } else if (status != 0) {
                    emitter.tryOnError(new IOException("Request " + opCode + " failed with code " + status));
                } else {
                    emitter.onNext(data);
                    emitter.onComplete();
                }
            }, replyType, true);
            // The waiter is registered before the write, so a reply that comes back at once still
            // finds it.
            List<Waiting> list = waiting.computeIfAbsent(opCode, k -> new CopyOnWriteArrayList<>());
            list.add(w);
            // Disposal, timeout or an error removes the waiter, so a late reply no longer reaches
            // it.
            emitter.setCancellable(() -> list.remove(w));
            // A refused write, for example while not connected, fails at once instead of waiting
            // for the timeout.
            if (!write(opCode, payload)) {
                emitter.tryOnError(new IOException("Write of request " + opCode + " failed"));
            }
        }).timeout(timeoutMs, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Boolean> send(int opCode, Object payload) {
        // Emits the write result, true or false. Nothing waits for a reply.
        return Observable.fromCallable(() -> write(opCode, payload)).subscribeOn(Schedulers.io());
    }

    private boolean write(int opCode, Object payload) {
        // When not connected, nothing is built or sent and the caller gets false.
        if (!connection.isConnected()) {
            return false;
        }
        byte[] body = GSON.toJson(new Request<>(opCode, payload)).getBytes(StandardCharsets.UTF_8);
        byte s;
        synchronized (this) {
            s = ++seq;
        }
        // (byte) opCode keeps only the low 8 bits, so 300 goes out as 44 and op codes above 255
        // share a command id.
        return ZGHBWriteUtils.write(s, (byte) opCode, body, connection, true, 0);
    }

    /**
     * Delivers one message to every persistent waiter for its op code but to only the first
     * one-shot waiter. Later one-shot waiters stay for the next reply with that code.
     */
    private void onMessage(int opCode, byte[] body) {
        List<Waiting> list = waiting.get(opCode);
        if (list == null) {
            return;
        }
        boolean consumed = false;
        for (Waiting w : list) {
            if (w.once && consumed) {
                continue;
            }
            if (w.once) {
                list.remove(w);
            }
            try {
                // The body is parsed again for each waiter. A missing code counts as 0, and data
                // is the whole Response object converted to the waiter's type.
                JsonObject json = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                int code = json.has("code") ? json.get("code").getAsInt() : 0;
                w.callback.onReceive(code, GSON.fromJson(json, w.type), null);
            } catch (RuntimeException e) {
                // A body that is not a JSON object, or does not fit the type, reaches the waiter
                // as status -1 with the exception.
                w.callback.onReceive(-1, null, e);
            }
            if (w.once) {
                consumed = true;
            }
        }
    }
}
