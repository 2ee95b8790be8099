package com.welrerio.wifi.activity.DeviceSetup;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import a.i.i.a_2;

import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.example.blelibrary.scan.BleScanner;
import com.example.blelibrary.scan.LEDNetWFDevice;
import com.welrerio.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ActivityWithLocationPermissionBase;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.activity.DeviceSetup.ble.BluetoothStateReceive;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleConnection;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleDeviceHelper;
import com.welrerio.wifi.adapter.UnProvisioningDeviceAdapter;
import com.welrerio.wifi.navigation.AppIntents;
import com.welrerio.wifi.storage.DeviceStore;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.v.t;

public class AddBleDeviceActivity extends ActivityWithLocationPermissionBase implements ActivityBase.ActivityCallback {
    private static final String TAG = AddBleDeviceActivity.class.getName();
    private ProgressBar progressBar;
    private UnProvisioningDeviceAdapter deviceAdapter;
    private LinearLayout scanningHint;
    private LinearLayout hintLayout;
    private Button doneButton;
    private BleScanner bleScanner;
    private AlertDialog dialog;

    private final Handler mainHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    private ScanTimeoutTask timeoutTask;

    private void retryAfterDialog(UnProvisioningDeviceAdapter.DeviceItem deviceItem, boolean retry) {
        if (retry){
            provisionDevice(deviceItem,new AtomicInteger(5));
        }
    }

    private void onRenameConfirmed(BaseDeviceInfo baseDeviceInfo, UnProvisioningDeviceAdapter.DeviceItem deviceItem, String s) {
        DeviceStore.renameDevice(baseDeviceInfo, s, context, null);
        hideLoading();
        deviceAdapter.updateStatus(deviceItem, UnProvisioningDeviceAdapter.ProvisioningStatus.PROVISIONED);
        if (deviceAdapter.isAllProvisioned()) {
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    private void onDeviceProvisioned(WifiNetworkInfo wifiNetworkInfo, LEDNetWFDevice bedNetWFDevice, UnProvisioningDeviceAdapter.DeviceItem deviceItem, Boolean aBoolean) {
        if (aBoolean) {
            DeviceInfo deviceInfo = DeviceStore.findByMac(wifiNetworkInfo.getMAC(), App.getInstance());
            final BaseDeviceInfo newDeviceInfo = DeviceFactory.createDevice(bedNetWFDevice.getDeviceType(), deviceInfo);
            newDeviceInfo.setMacAddress(wifiNetworkInfo.getMAC());
            newDeviceInfo.setBleVersion(bedNetWFDevice.getBleVersion());
            newDeviceInfo.setModuleId(wifiNetworkInfo.getMID());
            newDeviceInfo.setDescription("");
            newDeviceInfo.getDeviceInfo().setConnectMode(2);
            newDeviceInfo.setLedVersion(TextUtils.isEmpty(wifiNetworkInfo.getLver()) ? String.format("%02X", newDeviceInfo.getDeviceType()) + "_" + bedNetWFDevice.getFirmwareVersion() : wifiNetworkInfo.getLver());
            DeviceStore.saveDevice(newDeviceInfo, this, true);
            BleDeviceHelper.disconnect(bedNetWFDevice);
            BaseDeviceInfo baseDeviceInfo = DeviceFactory.createDevice(newDeviceInfo.getDeviceType(), newDeviceInfo.getDeviceInfo());
            hideLoading();
            showRenameDialog(getString(R.string.LIST_Type_Device_rename), baseDeviceInfo.getName(),
                    s -> onRenameConfirmed(baseDeviceInfo, deviceItem, s));
        } else {
            onProvisionFailed(deviceItem, bedNetWFDevice);
        }
    }

    private void onDeviceInfoReceived(UnProvisioningDeviceAdapter.DeviceItem deviceItem, LEDNetWFDevice bedNetWFDevice, WifiNetworkInfo wifiNetworkInfo) {
        // Devices powered on too long ago no longer accept provisioning
        if (wifiNetworkInfo.getTime() > 300) {
            hideLoading();
            deviceAdapter.updateStatus(deviceItem, UnProvisioningDeviceAdapter.ProvisioningStatus.OVER_TIME);
            showNoticeDialog(getString(R.string.LIST_repower_ON_1minutes_Title).replace("{N}", "5"), getString(R.string.LIST_repower_ON_1minutes_Note).replace("{N}", "5"), o -> {

            });
            BleDeviceHelper.disconnect(bedNetWFDevice);
        } else {
            checkMacOnServer(wifiNetworkInfo.getMAC(), wifiNetworkInfo.getMACID(),
                    aBoolean -> onDeviceProvisioned(wifiNetworkInfo, bedNetWFDevice, deviceItem, aBoolean));
        }
    }

    private void onDeviceClicked(AdapterView parent, View view, int position, long id) {
        UnProvisioningDeviceAdapter.DeviceItem deviceItem = deviceAdapter.getDeviceItem(position);
        if (deviceItem == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        if (deviceItem.getStatus() == UnProvisioningDeviceAdapter.ProvisioningStatus.NONE || deviceItem.getStatus() == UnProvisioningDeviceAdapter.ProvisioningStatus.FAILED || deviceItem.getStatus() == UnProvisioningDeviceAdapter.ProvisioningStatus.OVER_TIME) {
            provisionDevice(deviceItem,new AtomicInteger(5));
        }
    }

    private void onRetryClicked(View view) {
        startScan();
    }

    private void onNavigateBack(View view) {
        openWifiSettings();
    }

    private void onDoneClicked(View view) {
        openWifiSettings();
    }

    private void onBluetoothOffCancel(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void onEnableBluetooth(DialogInterface dialogInterface, int i) {
        BluetoothAdapter.getDefaultAdapter().enable();
        requestLocationPermission(this);
    }

    private void showRenameDialog(String title, String oldName, a_2<String> callback) {
        EditText editText = new EditText(this);
        editText.setText(TextUtils.isEmpty(oldName) ? "UnKnown" : oldName);
        hideLoading();
        new AlertDialog.Builder(this)
                .l("").g(title).m(editText).d(false)
                .j(R.string.str_confirm, (dialogInterface, i) -> callback.accept(editText.getText().toString()))
                .n();
    }

    private void showBluetoothDisabledDialog() {
        String message = getString(R.string.open_bluetooth).replace("#{AppName}", getString(R.string.app_name));
        dialog = new AlertDialog.Builder(this)
                .l("").g(message).d(false)
                .h(R.string.str_cancel, (dialogInterface, i) -> onBluetoothOffCancel(dialogInterface, i))
                .j(R.string.open, (dialogInterface, i) -> onEnableBluetooth(dialogInterface, i))
                .n();
    }

    private void onProvisionFailed(UnProvisioningDeviceAdapter.DeviceItem deviceItem, LEDNetWFDevice bedNetWFDevice) {
        BleDeviceHelper.disconnect(bedNetWFDevice);
        deviceAdapter.updateStatus(deviceItem, UnProvisioningDeviceAdapter.ProvisioningStatus.FAILED);
        hideLoading();
        showMessageDialog("", getString(R.string.java_SettingFailed_try_again));
    }

    private void openWifiSettings() {
        Intent intent = AppIntents.buildIntent(this, "zenggeblev2");
        intent.setAction("ACTION_WIFI_CHANGE");
        startActivity(intent);
        finish();

    }

    private boolean consumeScanTimeout() {
        if (this.timeoutTask != null) {
            final boolean removedCallback = this.timeoutTask.markCancelled();
            if (removedCallback) {
                mainHandler.removeCallbacks(this.timeoutTask);
            }
            return removedCallback;
        }
        return false;
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    // Reports true unless the server explicitly rejects the MAC address
    private void checkMacOnServer(String plaintext, String mic, final a_2<Boolean> callback) {

        new Retrofit.Builder()
                .b(retrofit2.u.a.a_2.f())
                .a(RxJava2CallAdapterFactory.d())
                .baseUrl("http://meshcloud.example:8081/MeshClouds/ble/")
                .build().create(MeshCloudApi.class)
                .checkMacAddress(plaintext, mic)
                .W(io.reactivex.z.a_2.b())
                .E(io.reactivex.r.b.a_2.a())
                .d(new Observer<ApiResult<Boolean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.i(TAG, "onSubscribe");
                    }

                    @Override
                    public void onNext(ApiResult<Boolean> jsapiResult) {
                        Log.i(TAG, " b " + jsapiResult.toString());
                        if (jsapiResult.ok && !jsapiResult.result) {
                            callback.accept(false);
                        } else {
                            callback.accept(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.accept(true);
                        Log.i(TAG, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onComplete");
                    }
                });

    }

    private void dismissBluetoothDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void provisionDevice(UnProvisioningDeviceAdapter.DeviceItem deviceItem, AtomicInteger retryCount) {
        if (DeviceStore.getBleDevices().size() >= 5) {
            showMessageDialog(getString(R.string.str_ble_device_limit), getString(R.string.str_ble_device_limit_note));
            return;
        }
        bleScanner.stopScan(this);
        showLoading();
        deviceAdapter.updateStatus(deviceItem, UnProvisioningDeviceAdapter.ProvisioningStatus.PROVISIONING);
        final LEDNetWFDevice bedNetWFDevice = deviceItem.getDevice();
        BleDeviceHelper.disconnect(bedNetWFDevice);
        BleConnection bleConnection = BleDeviceHelper.getConnection(bedNetWFDevice);
        bleConnection.setConnectCallback(aBoolean1 -> onConnectResult(bedNetWFDevice, deviceItem, retryCount, aBoolean1));
        bleConnection.connect();
    }

    private Boolean onConnectResult(LEDNetWFDevice bedNetWFDevice, UnProvisioningDeviceAdapter.DeviceItem deviceItem, AtomicInteger retryCount, Boolean aBoolean1) {
        Log.i(TAG, " connectResult " + aBoolean1);
        if (aBoolean1) {
            BleDeviceHelper.getConnection(bedNetWFDevice).readNetworkInfo(wifiNetworkInfo ->
                            onDeviceInfoReceived(deviceItem, bedNetWFDevice, wifiNetworkInfo),
                    throwable ->
                            onInfoError(deviceItem, bedNetWFDevice, throwable));
        } else {
            hideLoading();
            if (retryCount.decrementAndGet() == 0) {

                deviceAdapter.updateStatus(deviceItem, UnProvisioningDeviceAdapter.ProvisioningStatus.FAILED);
                String messageText = getString(R.string.setup_ble_fail_retry);
                String positiveItem = getString(R.string.remote_ReTry);
                String negativeItem = getString(R.string.str_cancel);
                String title = getString(R.string.str_connect_failed_title);


                showConfirmDialog(title, messageText, positiveItem, negativeItem, b -> retryAfterDialog(deviceItem, b));
            } else {
                provisionDevice(deviceItem, retryCount);
            }
        }
        return true;
    }

    private void onInfoError(UnProvisioningDeviceAdapter.DeviceItem deviceItem, LEDNetWFDevice bedNetWFDevice, Throwable throwable) {
        onProvisionFailed(deviceItem, bedNetWFDevice);
    }

    public void startScan() {
        hintLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        scanningHint.setVisibility(View.VISIBLE);
        timeoutTask = new ScanTimeoutTask();
        mainHandler.postDelayed(timeoutTask, 10_000);
        bleScanner = new BleScanner();
        bleScanner.setScanListener(new BleScanner.ScanListener() {
            @Override
            public void onDeviceFound(LEDNetWFDevice device) {
                if (device == null) {
                    return;
                }
                Log.i(TAG, " device " + device.toString());
                // Only the supported manufacturer ids are listed
                if (device.getManufacturer() == 23124 || device.getManufacturer() == 23123) {

                    DeviceInfo info = DeviceStore.findByMac(device.getMacAddress(), App.getInstance());
                    if (info != null) {
                        return;
                    }
                    boolean b = consumeScanTimeout();
                    if (b) {
                        scanningHint.setVisibility(View.INVISIBLE);
                        deviceAdapter.addDevice(new UnProvisioningDeviceAdapter.DeviceItem(device,
                                UnProvisioningDeviceAdapter.ProvisioningStatus.NONE));
                        Log.i(TAG, " bedNetWFDevice " + device);
                    }
                }
            }

            @Override
            public void onScanFailed(int i) {
                Log.i(TAG, " errorCode " + i);
                boolean b = consumeScanTimeout();
                if (b) {
                    scanningHint.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.GONE);
                    hintLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        bleScanner.startScan(this);
    }

    @Override
    public void startScanning() {
        if (bleScanner == null) {
            startScan();
        }
    }

    @com.welrerio.wifi.LwlEventBus.Subscribe
    public void onBluetoothState(BluetoothStateReceive.BluetoothState bluetoothState) {
        if (bluetoothState == BluetoothStateReceive.BluetoothState.TURN_OFF) {
            showBluetoothDisabledDialog();
        } else {
            dismissBluetoothDialog();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device_add);
        Toolbar toolbar = findViewById(R.id.toolbar);
        doneButton = findViewById(R.id.btn_done);
        Button retryButton = findViewById(R.id.btn_retry);
        scanningHint = findViewById(R.id.ll_scanning_hint);
        hintLayout = findViewById(R.id.ll_hint);
        progressBar = findViewById(R.id.pb_scanning);
        ListView deviceListView = findViewById(R.id.lv_device_list);
        deviceAdapter = new UnProvisioningDeviceAdapter(this);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener((adapterView, view, i1, l) ->
                onDeviceClicked(adapterView, view, i1, l));
        retryButton.setOnClickListener(view -> onRetryClicked(view));
        toolbar.setNavigationOnClickListener(view -> onNavigateBack(view));
        doneButton.setOnClickListener(view -> onDoneClicked(view));
        boolean bluetoothEnabled = isBluetoothEnabled();
        if (!bluetoothEnabled) {
            showBluetoothDisabledDialog();
        } else {
            requestLocationPermission(this);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_refresh, menu);

        return true;
    }


    @Override
    protected void onDestroy() {
        if (bleScanner != null) {
            bleScanner.stopScan(this);
        }
        openWifiSettings();
        this.consumeScanTimeout();
        super.onDestroy();
    }

    public class ScanTimeoutTask implements Runnable {
        private boolean cancelled = false;
        private boolean timedOut = false;

        public boolean markCancelled() {
            final boolean result;
            synchronized (this) {
                this.cancelled = true;
                result = !this.timedOut;
            }
            return result;
        }

        @Override
        public void run() {
            synchronized (this) {
                if (this.cancelled) {
                    return;
                }
                this.timedOut = true;

                // This updates UI so it has to be done on the UI Thread. Since this is the main handler,
                // it's the main thread.
                if (bleScanner != null) {
                    bleScanner.stopScan(AddBleDeviceActivity.this);
                }
                scanningHint.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                hintLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BluetoothStateReceive.register(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        BluetoothStateReceive.unregister(this);
    }

    public interface MeshCloudApi {

        @retrofit2.v.f_2("checkMacAddress")
        Observable<ApiResult<Boolean>> checkMacAddress(@t("plaintext") String plaintext,
                @t("mic") String mic);
    }

    private static class ApiResult<T> {
        private boolean ok;
        private int errCode;
        private String errMsg;
        private T result;

        @Override
        public String toString() {
            return "Result{" +
                    "ok=" + ok +
                    ", err_code=" + errCode +
                    ", err_msg='" + errMsg + '\'' +
                    ", result=" + result +
                    '}';
        }
    }
}
