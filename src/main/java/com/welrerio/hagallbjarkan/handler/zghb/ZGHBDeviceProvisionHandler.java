/*
 * Discovers connectable ZGHB devices from scans and asks one device at a time for its Wi-Fi
 * network info over a GATT connection. onFilter builds a device from each advertisement, skips
 * addresses in macAddresses, caches the rest by MAC and posts them. provisionDevice connects,
 * subscribes to opcode 7, writes an empty request with ZGHBWriteUtils, waits for a JSON Result
 * reply and always disconnects and unsubscribes. lockUtils guards macAddresses and the cache:
 * scans take the read lock and list edits take the write lock.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.impl.ConnectionFuture;
import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.CapsuleConsumer;
import com.welrerio.hagallbjarkan.handler.ProvisionHandler;
import com.welrerio.hagallbjarkan.handler.Subscriber;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.utils.CompareUtils;
import com.welrerio.hagallbjarkan.utils.LockUtils;
import com.welrerio.hagallbjarkan.utils.ResultFuture;
import com.welrerio.hagallbjarkan.utils.RxJavaUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZGHBDeviceProvisionHandler extends ProvisionHandler {

    private static final String TAG = ZGHBDeviceProvisionHandler.class.getName();

    /**
     * Cache keyed by BLE MAC; removing an entry when its MAC is added to the list drops the device
     * from discovery.
     */
    private final TimeCapsuleUtils<String, ZGHBDevice> devices = new TimeCapsuleUtils<>(0);// 缓存使用
    private final LockUtils lockUtils = new LockUtils();
    private final Set<String> macAddresses = new HashSet<>();

    @Keep
    public ZGHBDeviceProvisionHandler(List<String> macAddresses){
        this.macAddresses.addAll(macAddresses);
    }

    @Keep
    public void addMacAddress(String macAddress){
        // Adding a MAC also evicts its cached device, so the cache never holds a device that
        // onFilter would now skip.
        lockUtils.writeLock(() -> {
            macAddresses.add(macAddress);
            devices.remove(macAddress);
        });
    }

    public void clearMacAddress(){
        // Only the MAC list is cleared; cached devices stay until shutdown.
        lockUtils.writeLock(macAddresses::clear);
    }

    @Override
    public void onAdd() {
        Log.i(TAG, toString() + " onAdd ");
    }

    @Override
    public void onException(Throwable e) {
        Log.i(TAG, String.valueOf(e.getMessage()));
    }

    @Override
    public boolean onFilter(byte[] advData, ScanResult scanResult) {
        // Checked before parsing, so no advertisement is decoded while the handler is not started.
        if(!isStartAndCancel()) return false;
        ZGHBDevice device = ZGHBDevice.newDevice(advData, scanResult);
        if(device == null) return false;
        // Scan callbacks share the read lock, so MAC list edits wait for them and they wait for
        // edits.
        return lockUtils.readLock(() -> {
            // 处理已接入设备
            if(macAddresses.contains(device.getMacAddress())) return false;
            device.setStatus(Status.ONLINE);
            // 可以监听
            postEvent(devices.putAndUpdate(device.getMacAddress(), new CapsuleConsumer<ZGHBDevice>() {
                @Override
                public void accept(ZGHBDevice hbDevice) {
                    hbDevice.setZGHBDevice(device);
                }

                @Override
                public ZGHBDevice get() {
                    return device;
                }
            }));
            return true;
        });
    }

    @Override
    public void onRemove() {
        Log.i(TAG, toString() + " onRemove ");
    }

    @Override
    public void onShutdown() {
        lockUtils.writeLock(devices::clear);
        Log.i(TAG, toString() + " shutdown. ");
    }

    /**
     * 配置设备网络
     * @param context 配网的上下文句柄
     * @param hbDevice 在配网之前应用使用非连接的方式已经扫描到设备，并根据一定的规则过滤要配网的设备
     * @return 配网结果
     */
    public Observable<WifiNetworkInfo> provisionDevice(Context context, final ZGHBDevice hbDevice){
        return RxJavaUtils.create(emitter -> {
            HBConnection connection = new HBConnectionImpl();
            connection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
            ConnectionFuture connectionFuture = new ConnectionFuture();
            connection.setConnectCallback(connectionFuture);
            // ZGHBReceiveCallback gets this handler, the same object whose subscribe and
            // unSubscribe the request below uses.
            connection.setReceiveCallback(new ZGHBReceiveCallback(hbDevice, this));
            boolean autoConnect = true;
            connection.connect(context, autoConnect, 5, hbDevice.getResult().getDevice());
            // syncConnect blocks until the connection callback reports a result; a false result
            // goes to the else branch with ProvisionException(2).
            if(connectionFuture.syncConnect()){
                Subscriber subscriber = null;
                try {
                    ResultFuture<WifiNetworkInfo> resultFuture = new ResultFuture<>();
                    // Decodes the parameter bytes as UTF-8 JSON; only a reply with code 0 and a
                    // non-null payload fills the future, any other reply leaves it unset and a
                    // parse error sets the throwable.
                    subscriber = (opCode, parameter, device) -> {
                        try {
                            String jsonString = new String(parameter, StandardCharsets.UTF_8);
                            Result<WifiNetworkInfo> result = new Gson().fromJson(jsonString,
                                    new TypeToken<Result<WifiNetworkInfo>>(){}.getType());
                            if (result.getCode() == 0 && result.getPayload() != null) {
                                resultFuture.setValue(result.getPayload());
                            }
                        }catch (Throwable th){
                            resultFuture.setThrowable(th);
                        }
                    };
                    // The subscription is in place before the write, so a reply that arrives at
                    // once is not lost.
                    subscribe(7, subscriber);
                    // getWriteVersion turns the device's BLE version into the fragment framing;
                    // versions 8 and up use V1.
                    boolean writeResult = ZGHBWriteUtils.write((byte) 0, (byte)7, "".getBytes(),
                            connection, false, ZGHBWriteUtils.getWriteVersion(hbDevice.getBleVersion()));
                    if(!writeResult){
                        emitter.onError(new ProvisionException(3));
                        // Returning inside the try still runs the finally block, which
                        // disconnects, unsubscribes and completes.
                        return;
                    }
                    WifiNetworkInfo wifiNetworkInfo = resultFuture.getValue(5000);
                    // A reply whose time is above 300 is refused with ProvisionException(1)
                    // instead of being emitted.
                    if(wifiNetworkInfo.getTime() > 300){
                        emitter.onError(new ProvisionException(1));
                        return;
                    }
                    emitter.onNext(wifiNetworkInfo);
                }catch (Throwable throwable){
                    // A failed or empty wait and any other error all become ProvisionException(4).
                    emitter.onError(new ProvisionException(4));
                }finally {
                    connection.disconnect();
                    unSubscribe(subscriber);
                    emitter.onComplete();
                }
            }else{
                //连接失败
                connection.disconnect();
                emitter.onError(new ProvisionException(2));
                emitter.onComplete();
            }
        });
    }

    @Keep
    public void removeMacAddress(String macAddress){
        // Unlike addMacAddress, this leaves the cache untouched, so the device shows up again on
        // its next scan.
        lockUtils.writeLock(() -> macAddresses.remove(macAddress));
    }

    @Keep
    public void updateMacList(List<String> macAddresses){
        lockUtils.writeLock(() -> {
            List<String> oldMacAddresses = new ArrayList<>(this.macAddresses.size());
            oldMacAddresses.addAll(this.macAddresses);
            CompareUtils.compareList(oldMacAddresses, macAddresses).filter(String::equals)
                    .newList(s -> {
                        this.macAddresses.add(s);
                        this.devices.remove(s);
                        Log.i("updateMacList",toString() + " new mac " + s);
                    })
                    .remove(s -> {
                        this.macAddresses.remove(s);
                        Log.i("updateMacList",toString() + " remove mac " + s);
                    })
                    .execute();
        });
    }
}
