/*
 * Static layer over the BLE connection registry, keyed by MAC address. Each per-device call looks
 * up the registered BleService and acts only when one is found, so an unknown MAC yields a no-op,
 * a null result or an error callback. connectDevice opens the connection, records the device once
 * the link is up and sends a start command. Its reply, and frames from a link callback, are parsed
 * into DeviceState for the listener.
 */
package com.welrerio.wifi.COMM.ble;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.core.util.Consumer;

import com.example.blelibrary.protocol.standard.Response;
import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.activity.DeviceSetup.ble.ActivitySettingConnectRouterForBle;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleService;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleWifiDeviceConnection;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionRegistry;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;

import connection.BleConnectionHandle;
import app.dao.DeviceInfoHelper;
import callback.StateCallback;
import util.HexUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class BleControlManager {
    private static final String TAG = BleControlManager.class.getName();
    /**
     * Filled by connectDevice when a link comes up, and read by removeDevice to decide whether to
     * open router setup.
     */
    private static Map<String, BleWifiInfo> connectedDevices = new HashMap();

    public interface ConnectionListener {
        void onStateChanged(DeviceState deviceState);

        void onConnected();

        void onDisconnected();
    }

    private static Object getDevice(String mac, StateCallback<BleService, Object> visitor) {
        // Looks up the type-2 connection and returns the visitor's result, or null when none is
        // registered.
        BleService device = DeviceConnectionRegistry.getConnection(mac, 2);
        if (device != null) {
            return visitor.apply(device);
        }
        return null;
    }

    /**
     * Returns false, without calling back, when the device is not connected.
     */
    private static boolean callDevice(String mac, Consumer<BleService> callback) {
        return getDevice(mac, device -> {
            // Returning the non-null service makes the lookup result non-null exactly when the
            // device exists, which callDevice turns into its boolean.
            callback.accept(device);
            return device;
        }) != null;
    }

    public static void sendBytes(String mac, final byte[] data) {
        callDevice(mac, device -> device.writeControl(data));
    }

    public static byte[] sendAndReceive(String mac, byte[] data) {
        // Returns null for an unknown MAC, an empty array when parseResponse yields null, and
        // otherwise the hex payload decoded by HexUtils.toBytes.
        byte[] result = (byte[]) getDevice(mac, device -> {
            Response<String> response = device.parseResponse(data);
            if (response == null) {
                return new byte[0];
            }
            return HexUtils.toBytes(response.getPayload());
        });
        return result;
    }

    public static void sendRequest(String mac, final byte[] data, Consumer<byte[]> onSuccess, Consumer<Throwable> onError) {
        // The success and error consumers go to sendControl unchanged; only the not-found case is
        // reported here.
        if (!callDevice(mac, device -> device.sendControl(data, onSuccess, onError))) {
            onError.accept(new RuntimeException("Not found device."));
        }
    }

    public static void disconnect(String mac) {
        callDevice(mac, device -> device.resetDevice());
    }

    public static void removeDevice(ActivityBase activity, final BaseDeviceInfo device) {
        // Read before the deletions below, which drop the device from the local store and the
        // current ConnectionManager; without an entry the method stops after deleting.
        BleWifiInfo bleDevice = connectedDevices.get(device.getMacAddress());
        DeviceInfoHelper.removeDevice(device.getMacAddress(), activity);
        ConnectionManager.getCurrent().deleteBleDevice(device);
        if (bleDevice != null) {
            activity.showLoadingDialog();
            if (!callDevice(device.getMacAddress(), service -> {
                // Network type is queried first, then network info 500 ms later on the main
                // handler; routerMac is not used.
                service.getNetworkType(0, routerMac -> {
                    App.getMainHandler().postDelayed(() -> {
                        service.getNetworkInfo(
                                info -> {
                                    activity.dismissLoadingDialog();
                                    Intent intent = new Intent(activity, ActivitySettingConnectRouterForBle.class);
                                    intent.putExtra("configDevice", bleDevice);
                                    intent.putExtra("BaseDeviceInfo", device);
                                    intent.putExtra("FromSSID", bleDevice.getDeviceName());
                                    intent.putExtra("MAC_ID", info.getMACID());
                                    intent.putExtra("ConnectionError", new ConnectRemoteErrorBean());
                                    // The setup screen starts with request code 3 and carries the
                                    // recorded BLE info, the device and the reported MAC ID.
                                    activity.startActivityForResult(intent, 3);
                                },
                                err -> {
                                    activity.dismissLoadingDialog();
                                    Toast.makeText(activity, ResourceIds4.networkInfoError, Toast.LENGTH_SHORT).show();
                                }
                        );
                    }, 500);
                }, err -> {
                    activity.dismissLoadingDialog();
                    Toast.makeText(activity, ResourceIds4.networkInfoError, Toast.LENGTH_SHORT).show();
                });
            })) {
                // Reached when no connection is registered; the dialog is closed and the same
                // error toast is shown as on the callback failures.
                activity.dismissLoadingDialog();
                Toast.makeText(activity, ResourceIds4.networkInfoError, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void forgetDevice(BaseDeviceInfo device) {
        // Unlike removeDevice, this leaves the local store untouched.
        DeviceConnectionRegistry.removeConnection(device.getMacAddress(), 2);
        ConnectionManager.getCurrent().deleteBleDevice(device);
    }

    public static void releaseAll() {
        DeviceConnectionRegistry.closeAll();
    }

    public static void connectDevice(final BleWifiInfo device, final BaseDeviceInfo deviceInfo, final ConnectionListener listener) {
        // Any existing connection for the device is closed before one is fetched or created and
        // given this call's listener.
        DeviceConnectionRegistry.closeDevice(device.toLEDNetWFDevice());
        BleService service = DeviceConnectionRegistry.getOrCreateConnection(device.toLEDNetWFDevice());
        service.setListener(connected -> {
            Log.i(TAG, " isConnect " + connected);
            if (connected) {
                Log.i("BLEConnect", "connect............................");
                listener.onConnected();
                connectedDevices.put(deviceInfo.getMacAddress(), device);
                // The start command is built from the module type's running flag; its reply goes
                // through onStateChanged, which is where the device is marked BleOnline.
                byte[] payload = ProtocolCommands.buildStartCommand(deviceInfo.getModuleType().isRunning());
                sendRequest(device.getMacAddress(), payload,
                        b -> onStateChanged(b, deviceInfo,listener ),
                        e -> {
                            String msg = String.valueOf(e.getMessage());
                            Objects.requireNonNull(msg);
                            Log.e(TAG, msg);
                        });
            } else {
                // A disconnect marks the device BleOffline directly, without parsing any state.
                deviceInfo.setBleStatus(BaseDeviceInfo.ConnectionStatusBle.BleOffline);
                listener.onDisconnected();
            }
            return false;
        });
        service.connect();
        ((BleWifiDeviceConnection) service).getLink().registerCallback(12, (status, data, e) -> {
            // Frames for callback id 12 carry a hex string payload, decoded here and handled like
            // the start-command reply; the cast before registerCallback requires a
            // BleWifiDeviceConnection.
            byte[] hexBytes= HexUtils.hexToBytes(((Response<String>) data).getPayload());
            onStateChanged(hexBytes, deviceInfo, listener);
        }, new TypeToken<Response<String>>(){}.getType());
    }

    public static BleConnectionHandle getConnection(String mac) {
        // The lookup and cast run under the class lock; null means no type-2 connection is
        // registered.
        synchronized (BleControlManager.class) {
            BleWifiDeviceConnection connection = (BleWifiDeviceConnection) DeviceConnectionRegistry.getConnection(mac, 2);
            if (connection == null) {
                return null;
            }
            BleConnectionHandle link = connection.getLink();
            return link;
        }
    }

    private static void onStateChanged(final byte[] data, final BaseDeviceInfo deviceInfo, final ConnectionListener listener) {
        // The parsed state is stored on the device before the listener is told.
        DeviceState state = ProtocolCommands.ResponseParser.parseState(data, false);
        Log.i("BLEConnect", "stateChange............................");
        deviceInfo.setDeviceState(state);
        deviceInfo.setBleStatus(BaseDeviceInfo.ConnectionStatusBle.BleOnline);
        listener.onStateChanged(state);
    }
}
