/*
 * Bridges Flutter requests for BLE scanning and device provisioning to the app's BLE worker, and
 * pushes scan lists and scan timeouts back to Flutter. Found devices reach the EventBus handler
 * onDeviceDiscover on the main thread and are cached in discoverDevices, one entry per MAC.
 * getSearchDeviceInfo and provisionDevice look devices up in that cache. startScan and destroy
 * clear it, and the LiveData observer prunes it. A single disposable field holds the latest
 * provisioning subscription, which stopProvisionDevice cancels. Provisioning outcomes that reach
 * Flutter go through result.success with a numeric code: 0 for success and negative values for
 * failures.
 */
package com.welrerio.wifi.flutter.plugin.ble_app;

import android.annotation.SuppressLint;
import android.util.Log;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.handler.zghb.ProvisionException;
import com.welrerio.hagallbjarkan.handler.zghb.WifiNetworkInfo;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.bean.ble.FlutterAppData;
import com.welrerio.wifi.flutter.data.DataTransformationToFlutter;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.DeviceProvisionMessages;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.DeviceProvisionMessages.DeviceProvisionPlugin;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.DeviceProvisionMessages.NativeSearchDevices;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.DeviceProvisionMessages.ProvisionDeviceResult;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.DeviceProvisionMessages.ScanResultNotify;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.DeviceProvisionMessages.TimeoutParam;

import json.JsonUtil;

import org.greenrobot.eventbus.Subscribe;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.reactivex.Observable;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;

public class FlutterDeviceProvisionPlugin implements DeviceProvisionPlugin, FlutterPlugin, ActivityAware {
    private static final String TAG = "FlutterDeviceProvision";

    /**
     * Created only on the first engine attach, so later attaches keep the existing notifier. Both
     * notifyScanResult and scanTimeout need it, so engine attach must come before any scan.
     */
    private ScanResultNotify flutterScanResultNotify;
    /**
     * Holds at most one device per MAC, because onDeviceDiscover replaces an existing entry
     * instead of adding a second one.
     */
    private List<BaseDevice> discoverDevices = new ArrayList<>();

    private ActivityPluginBinding activityPluginBinding;
    /**
     * Holds only the most recent provisioning subscription, assigned in onSubscribe.
     * stopProvisionDevice disposes whichever subscription is stored here and then resets the field
     * to null.
     */
    private Disposable disposable;

    public FlutterDeviceProvisionPlugin() {

    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        if (flutterScanResultNotify == null) {
            flutterScanResultNotify = new ScanResultNotify(binding.getBinaryMessenger());
        }
        // Registers this instance as the handler for every DeviceProvisionPlugin call coming from
        // Flutter.
        DeviceProvisionPlugin.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        destroy();
    }

    /**
     * Empties the device cache and cancels the stored provisioning subscription. A running scan is
     * left to the BLE worker.
     */
    public void destroy() {
        discoverDevices.clear();
        stopProvisionDevice();
    }

    /**
     * Drops cached discovered devices whose mac is no longer in the app's device list.
     */
    @SuppressLint("CheckResult")
    private final androidx.lifecycle.Observer dataUpdateObserver = otaData ->
            Observable.fromIterable(BleDataSource.getInstance().getFlutterAppData().getDevices())
                    .map(FlutterAppData.FlutterDevice::getMac)
                    .toList()
                    .subscribe(bleDeviceList -> {
                        // Runs each time refreshLiveData emits, with bleDeviceList holding the
                        // MACs of the app's device list. For example, with cached A and B and an
                        // app list of only A, B is removed. The explicit iterator allows removal
                        // while looping without a ConcurrentModificationException.
                        List<BaseDevice> list = discoverDevices;
                        for (Iterator<BaseDevice> iterator = list.iterator(); iterator.hasNext(); ) {
                            BaseDevice baseDevice = iterator.next();
                            if (!bleDeviceList.contains(baseDevice.getMacAddress())) {
                                iterator.remove();
                            }
                        }
                    });

    // region ActivityAware

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityPluginBinding = binding;
        // observeForever is not bound to a lifecycle owner, so only the removal in
        // onDetachedFromActivity stops the pruning. The config-change callbacks are empty, so the
        // observer stays registered across them.
        BleDataSource.getInstance().refreshLiveData.observeForever(dataUpdateObserver);
    }

    @Override
    public void onDetachedFromActivity() {
        BleDataSource.getInstance().refreshLiveData.removeObserver(dataUpdateObserver);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    }

    // endregion

    //region eventBus handle

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceDiscover(BaseDevice discoverDevice) {
        // Matches by MAC address only, so a rediscovered device is recognised even when it arrives
        // as a new object.
        BaseDevice find = null;
        for (BaseDevice baseDevice : discoverDevices) {
            if (baseDevice.getMacAddress().equals(discoverDevice.getMacAddress())) {
                find = baseDevice;
                break;
            }
        }
        if (find == null) {
            // Only a previously unseen MAC triggers a push to Flutter. A repeat replaces the
            // stored object at the same index, refreshing its data silently.
            discoverDevices.add(discoverDevice);
            notifyScanResult();
        } else {
            discoverDevices.set(discoverDevices.indexOf(find), discoverDevice);
        }
    }

    //endregion

    //region DeviceProvisionPlugin
    @Override
    public void startScan(DeviceProvisionMessages.ScanParam param) {
        Log.i(TAG, "startScan");
        final String scanFilter = param.getType();

        // Clearing first keeps results from an earlier scan out of this scan's lists.
        discoverDevices.clear();
        // The timeout goes through its string form to an int, so a value outside int range throws
        // NumberFormatException before the scan starts. scanTimeout is handed over as the callback
        // for the scan's end.
        int timeout = Integer.parseInt(param.getTimeout().toString());
        BleDataSource.getInstance().getBleWorker().startScan(timeout, scanFilter, this, this::scanTimeout);
    }

    @Override
    public void stopScan() {
        Log.i(TAG, "stopScan");
        BleDataSource.getInstance().getBleWorker().stopScan();
    }

    @Override
    public void getSearchDeviceInfo(DeviceProvisionMessages.GetSearchDeviceParam param, DeviceProvisionMessages.Result<DeviceProvisionMessages.NativeSearchDevice> result) {

        BaseDevice device = null;
        for (BaseDevice baseDevice : discoverDevices) {
            if (baseDevice.getMacAddress().equals(param.getMac())) {
                device = baseDevice;
                break;
            }
        }
        // An unknown MAC throws instead of reporting through result, unlike provisionDevice.
        if (device == null) {
            throw new RuntimeException("Device not found!");
        }
        result.success(DataTransformationToFlutter.transFormationFromBaseDevice(device));
    }

    @SuppressLint("CheckResult")
    @Override
    public void provisionDevice(DeviceProvisionMessages.ProvisionParam param, DeviceProvisionMessages.Result<DeviceProvisionMessages.ProvisionDeviceResult> result) {

        BaseDevice device = null;
        for (BaseDevice baseDevice : discoverDevices) {
            if (baseDevice.getMacAddress().equals(param.getDeviceMac())) {
                device = baseDevice;
                break;
            }
        }

        if (device == null) {
            // A missing device is still delivered through result.success, carrying code -5, so
            // Flutter always gets a ProvisionDeviceResult.
            result.success(createResult(FAILED_CODE_DEVICE_NOT_FOUND, "Device not found!"));
            return;
        }
        if (device instanceof ZGHBDevice) {
            // ZGHB devices take no extra parameters. Success is reported as code 0 with the
            // WifiNetworkInfo serialised to JSON as the message.
            BleDataSource.getInstance().getBleWorker().provisionDevice(device, null, new Observer<WifiNetworkInfo>() {
                @Override
                public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
                    // Stored so that stopProvisionDevice or destroy can cancel this provisioning.
                    disposable = d;
                }

                @Override
                public void onNext(@io.reactivex.rxjava3.annotations.NonNull WifiNetworkInfo wifiNetworkInfo) {
                    final ProvisionDeviceResult result1 = new ProvisionDeviceResult();
                    result1.setCode(0L);
                    result1.setMsg(JsonUtil.getInstance().toJson(wifiNetworkInfo));
                    result.success(result1);
                }

                @Override
                public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                    onProvisionDeviceError(result, e);
                }

                @Override
                public void onComplete() {

                }
            });

        } else if (device instanceof NonConnectHBDevice) {
            // Only the networkId entry of provisionData is forwarded. A missing key puts null into
            // the map.
            Map params = new HashMap<>();
            params.put("networkId", param.getProvisionData().get("networkId"));
            BleDataSource.getInstance().getBleWorker().provisionDevice(device, params, new Observer<NonConnectHBDevice>() {
                @Override
                public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
                    disposable = d;
                }

                @Override
                public void onNext(@io.reactivex.rxjava3.annotations.NonNull NonConnectHBDevice device) {

                    // Success for this device type carries code 0 and no message.
                    result.success(createResult(0));
                }

                @Override
                public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                    onProvisionDeviceError(result, e);
                }

                @Override
                public void onComplete() {

                }
            });
        } else {
            // Any other BaseDevice subtype is rejected with an exception that names its MAC.
            throw new RuntimeException("unKnown device : " + device.getMacAddress());
        }


    }

    @Override
    public void stopProvisionDevice() {
        // The null check makes repeated calls harmless. The field is reset so a disposed
        // subscription is not disposed again.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    /**
     * 通知Flutter 结果
     */
    private void notifyScanResult() {
        // Sends the whole cached list each time, as JSON strings built from the transformed
        // devices. The RxJava chain has no scheduler, so it completes synchronously on the calling
        // thread, and Flutter's reply is ignored.
        Observable.fromIterable(discoverDevices)
                .map(baseDevice -> DataTransformationToFlutter.transFormationFromBaseDevice(baseDevice))
                .map(libDeviceJson -> JsonUtil.getInstance().toJson(libDeviceJson))
                .toList()
                .subscribe(jsonList -> {
                    final NativeSearchDevices devices = new NativeSearchDevices();
                    devices.setJson(jsonList);
                    flutterScanResultNotify.scanResult(devices, result -> {
                    });
                });

    }

    private void scanTimeout(String scanType) {
        // Passes the scan type given to the timeout callback back to Flutter, so Flutter can tell
        // which scan ended.
        TimeoutParam param = new TimeoutParam();
        param.setType(scanType);
        flutterScanResultNotify.onTimeout(param, result -> {
        });
    }

    private void onProvisionDeviceError(DeviceProvisionMessages.Result<ProvisionDeviceResult> result, Throwable throwable) {
        // A ProvisionException supplies its own code and message. Any other error becomes code -1,
        // "Unknown error". Both cases use success, so Flutter must inspect the code.
        if (throwable instanceof ProvisionException) {
            result.success(createResult(((ProvisionException) throwable).getCode(), throwable.getMessage()));
        } else {
            result.success(createResult(FAILED_CODE_UN_KNOWN, "Unknown error"));
        }
    }

    private static ProvisionDeviceResult createResult(int code, String msg) {
        ProvisionDeviceResult deviceResult = new ProvisionDeviceResult();
        // Widened to long because the generated ProvisionDeviceResult stores the code as a Long.
        deviceResult.setCode((long) code);
        deviceResult.setMsg(msg);
        return deviceResult;
    }

    private static ProvisionDeviceResult createResult(int code) {
        ProvisionDeviceResult deviceResult = new ProvisionDeviceResult();
        // The message is left unset here.
        deviceResult.setCode((long) code);
        return deviceResult;
    }

    //endregion

    private static final int FAILED_CODE_DEVICE_NOT_FOUND = -5;
    /**
     * Failure codes returned to Flutter: -5 when the MAC is not in the discovery cache, -1 for
     * errors other than ProvisionException.
     */
    private static final int FAILED_CODE_UN_KNOWN = -1;
}
