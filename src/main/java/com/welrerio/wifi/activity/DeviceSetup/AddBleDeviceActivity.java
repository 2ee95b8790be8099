/*
 * Scans over Bluetooth LE for devices with either of two manufacturer ids that are not already
 * stored, lists them, and provisions the one the user taps. Provisioning connects, reads the
 * device's network info, turns away devices whose reported time exceeds a limit, checks the MAC
 * with a server, saves the device and asks for a name. A ten-second task on the main handler ends
 * a scan that finds nothing and shows a retry hint. Finishing the screen, by its buttons or
 * otherwise, launches the wifi-change intent.
 */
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

import androidx.core.util.Consumer;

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
import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleService;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionRegistry;
import com.welrerio.wifi.adapter.UnProvisioningDeviceAdapter;
import app.core.ActivityLauncher;
import app.dao.DeviceInfoHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class AddBleDeviceActivity extends ActivityWithLocationPermissionBase {
    private static final String TAG = AddBleDeviceActivity.class.getName();
    private ProgressBar progressBar;
    private UnProvisioningDeviceAdapter deviceAdapter;
    private LinearLayout scanningHint;
    private LinearLayout hintLayout;
    private Button doneButton;
    private BleScanner bleScanner;
    private AlertDialog dialog;

    /**
     * Bound to the looper of the thread that builds the activity, which Android does on the main
     * thread, so the scan timeout runs there and may touch views; requireNonNull throws if no
     * looper exists.
     */
    private final Handler mainHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    /**
     * Replaced on every startScan; consumeScanTimeout reads it to decide whether scan callbacks
     * may still update the list.
     */
    private ScanTimeoutTask timeoutTask;
    /**
     * Set before finishing in openWifiSettings so onDestroy does not launch the same intent a
     * second time.
     */
    private boolean wifiSettingsOpened;
    /**
     * Holds only the latest server check, so onDestroy can dispose it and stop its callback from
     * reaching a destroyed screen.
     */
    private Disposable macCheck;

    /**
     * Runs when the connect-failed dialog closes; choosing retry starts again with a fresh budget
     * of five attempts, and cancel leaves the item marked FAILED.
     */
    private void retryAfterDialog(UnProvisioningDeviceAdapter.DeviceItem deviceItem, boolean retry) {
        if (retry){
            provisionDevice(deviceItem,new AtomicInteger(5));
        }
    }

    /**
     * Last step of a success: stores the typed name, marks the item PROVISIONED, and shows the
     * done button once every listed item is provisioned.
     */
    private void onRenameConfirmed(BaseDeviceInfo baseDeviceInfo, UnProvisioningDeviceAdapter.DeviceItem deviceItem, String s) {
        DeviceInfoHelper.saveDeviceName(baseDeviceInfo, s, context, null);
        dismissLoadingDialog();
        deviceAdapter.updateStatus(deviceItem, UnProvisioningDeviceAdapter.ProvisioningStatus.PROVISIONED);
        if (deviceAdapter.isAllProvisioned()) {
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The Boolean is the server's verdict from checkMacOnServer; false takes the shared failure
     * path, which closes the connection and marks the item FAILED.
     */
    private void onDeviceProvisioned(WifiNetworkInfo wifiNetworkInfo, LEDNetWFDevice bedNetWFDevice, UnProvisioningDeviceAdapter.DeviceItem deviceItem, Boolean aBoolean) {
        if (aBoolean) {
            DeviceInfo deviceInfo = DeviceInfoHelper.findDeviceInfo(wifiNetworkInfo.getMAC(), App.getInstance());
            final BaseDeviceInfo newDeviceInfo = DeviceFactory.createDevice(bedNetWFDevice.getProductId(), deviceInfo);
            newDeviceInfo.setMacAddress(wifiNetworkInfo.getMAC());
            newDeviceInfo.setLedVersion(bedNetWFDevice.getBleVersion());
            newDeviceInfo.setModuleType(wifiNetworkInfo.getMID());
            newDeviceInfo.setDescription("");
            // With no Lver the note is built from the device type as two uppercase hex digits, an
            // underscore and the firmware version; for example type 10 and firmware 3 give "0A_3".
            newDeviceInfo.setNote(TextUtils.isEmpty(wifiNetworkInfo.getLver()) ? String.format("%02X", newDeviceInfo.getDeviceType()) + "_" + bedNetWFDevice.getFirmwareVer() : wifiNetworkInfo.getLver());
            DeviceInfoHelper.saveDeviceAsAp(newDeviceInfo, this, true);
            // The BLE link is closed once the device record is saved, since no further exchange
            // with the device happens here.
            DeviceConnectionRegistry.closeDevice(bedNetWFDevice);
            // A second device object is built from the saved type and info only to get the default
            // name offered in the rename dialog.
            BaseDeviceInfo baseDeviceInfo = DeviceFactory.createDevice(newDeviceInfo.getDeviceType(), newDeviceInfo.getDeviceInfo());
            dismissLoadingDialog();
            showRenameDialog(getString(R.string.LIST_Type_Device_rename), baseDeviceInfo.getName(),
                    s -> onRenameConfirmed(baseDeviceInfo, deviceItem, s));
        } else {
            onProvisionFailed(deviceItem, bedNetWFDevice);
        }
    }

    private void onDeviceInfoReceived(UnProvisioningDeviceAdapter.DeviceItem deviceItem, LEDNetWFDevice bedNetWFDevice, WifiNetworkInfo wifiNetworkInfo) {
        // Devices powered on too long ago no longer accept provisioning
        if (wifiNetworkInfo.getTime() > 300) {
            dismissLoadingDialog();
            // OVER_TIME items can be tapped again, so the user can power-cycle the device and
            // retry from the list.
            deviceAdapter.updateStatus(deviceItem, UnProvisioningDeviceAdapter.ProvisioningStatus.OVER_TIME);
            // Both strings have their {N} placeholder filled with 5, and the dialog's callback
            // does nothing.
            showNotice(getString(R.string.LIST_repower_ON_1minutes_Title).replace("{N}", "5"), getString(R.string.LIST_repower_ON_1minutes_Note).replace("{N}", "5"), o -> {

            });
            DeviceConnectionRegistry.closeDevice(bedNetWFDevice);
        } else {
            checkMacOnServer(wifiNetworkInfo.getMAC(), wifiNetworkInfo.getMACID(),
                    aBoolean -> onDeviceProvisioned(wifiNetworkInfo, bedNetWFDevice, deviceItem, aBoolean));
        }
    }

    /**
     * Tapping an item that is PROVISIONING or PROVISIONED does nothing; only NONE, FAILED or
     * OVER_TIME items start provisioning with five connection attempts.
     */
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

    /**
     * Calls startScan directly instead of startScanning, so a new scanner and timeout are created
     * even if one already exists.
     */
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

    /**
     * Turns the adapter on without a system prompt, then asks for location before scanning, as
     * onCreate does when Bluetooth is already on.
     */
    private void onEnableBluetooth(DialogInterface dialogInterface, int i) {
        BluetoothAdapter.getDefaultAdapter().enable();
        requestLocation(this::startScanning);
    }

    private void showRenameDialog(String title, String oldName, Consumer<String> callback) {
        EditText editText = new EditText(this);
        // An empty or null name is shown as "UnKnown", so the field is never blank.
        editText.setText(TextUtils.isEmpty(oldName) ? "UnKnown" : oldName);
        dismissLoadingDialog();
        // Not cancelable and with no negative button, so the dialog closes only through confirm,
        // which passes the edited text.
        new AlertDialog.Builder(this)
                .setTitle("").setMessage(title).setView(editText).setCancelable(false)
                .setPositiveButton(R.string.str_confirm, (dialogInterface, i) -> callback.accept(editText.getText().toString()))
                .show();
    }

    private void showBluetoothDisabledDialog() {
        // Fills the #{AppName} placeholder, and the dialog is kept in a field so a later
        // Bluetooth-on event can dismiss it.
        String message = getString(R.string.open_bluetooth).replace("#{AppName}", getString(R.string.app_name));
        dialog = new AlertDialog.Builder(this)
                .setTitle("").setMessage(message).setCancelable(false)
                .setNegativeButton(R.string.str_cancel, (dialogInterface, i) -> onBluetoothOffCancel(dialogInterface, i))
                .setPositiveButton(R.string.open, (dialogInterface, i) -> onEnableBluetooth(dialogInterface, i))
                .show();
    }

    private void onProvisionFailed(UnProvisioningDeviceAdapter.DeviceItem deviceItem, LEDNetWFDevice bedNetWFDevice) {
        DeviceConnectionRegistry.closeDevice(bedNetWFDevice);
        deviceAdapter.updateStatus(deviceItem, UnProvisioningDeviceAdapter.ProvisioningStatus.FAILED);
        dismissLoadingDialog();
        showSimpleDialog("", getString(R.string.java_SettingFailed_try_again));
    }

    /**
     * Sets the flag first, then launches the intent and finishes; onDestroy reads the flag to
     * avoid a second launch.
     */
    private void openWifiSettings() {
        wifiSettingsOpened = true;
        Intent intent = ActivityLauncher.createLaunchIntent(this, "zenggeblev2");
        intent.setAction("ACTION_WIFI_CHANGE");
        startActivity(intent);
        finish();

    }

    /**
     * Returns true while the timeout has not fired, and removes the pending task. It stays true on
     * later calls too, because run exits early once cancelled, so every matching device keeps
     * being added until the timeout fires; after that it returns false and results are ignored.
     */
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

    // Reports true unless the server explicitly rejects the MAC address; nothing once the screen is destroyed
    private void checkMacOnServer(String plaintext, String mic, final Consumer<Boolean> callback) {

        // A new Retrofit client is built for each check; the request runs on the io scheduler and
        // results arrive on the main thread so the callback may touch views.
        new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl("http://meshcloud.example:8081/MeshClouds/ble/")
                .build().create(MeshCloudApi.class)
                .checkMacAddress(plaintext, mic)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResult<Boolean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.i(TAG, "onSubscribe");
                        // Stored so onDestroy can dispose the request.
                        macCheck = d;
                    }

                    @Override
                    public void onNext(ApiResult<Boolean> jsapiResult) {
                        Log.i(TAG, " b " + jsapiResult.toString());
                        // Only ok=true with result=false rejects; for example ok=false with
                        // result=false still reports true.
                        if (jsapiResult.ok && !jsapiResult.result) {
                            callback.accept(false);
                        } else {
                            callback.accept(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or parse errors count as accepted, so provisioning goes on when
                        // the server cannot be reached.
                        callback.accept(true);
                        Log.i(TAG, String.valueOf(e.getMessage()));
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

    /**
     * Refuses when five or more devices are already stored. The same AtomicInteger is passed
     * through each retry, so all attempts share one countdown.
     */
    private void provisionDevice(UnProvisioningDeviceAdapter.DeviceItem deviceItem, AtomicInteger retryCount) {
        if (DeviceInfoHelper.listDeviceInfos().size() >= 5) {
            showSimpleDialog(getString(R.string.str_ble_device_limit), getString(R.string.str_ble_device_limit_note));
            return;
        }
        // The scan is stopped before connecting, and any old connection for the device is closed
        // before the registry hands out one for this attempt.
        bleScanner.stopScan(this);
        showLoadingDialog();
        deviceAdapter.updateStatus(deviceItem, UnProvisioningDeviceAdapter.ProvisioningStatus.PROVISIONING);
        final LEDNetWFDevice bedNetWFDevice = deviceItem.getDevice();
        DeviceConnectionRegistry.closeDevice(bedNetWFDevice);
        BleService bleConnection = DeviceConnectionRegistry.getOrCreateConnection(bedNetWFDevice);
        bleConnection.setListener(aBoolean1 -> onConnectResult(bedNetWFDevice, deviceItem, retryCount, aBoolean1));
        bleConnection.connect();
    }

    private Boolean onConnectResult(LEDNetWFDevice bedNetWFDevice, UnProvisioningDeviceAdapter.DeviceItem deviceItem, AtomicInteger retryCount, Boolean aBoolean1) {
        Log.i(TAG, " connectResult " + aBoolean1);
        if (aBoolean1) {
            DeviceConnectionRegistry.getOrCreateConnection(bedNetWFDevice).getNetworkInfo(wifiNetworkInfo ->
                            onDeviceInfoReceived(deviceItem, bedNetWFDevice, wifiNetworkInfo),
                    throwable ->
                            onInfoError(deviceItem, bedNetWFDevice, throwable));
        } else {
            dismissLoadingDialog();
            // Starting from 5, failures leave 4, 3, 2, 1, and the fifth reaches 0, which marks
            // FAILED and asks the user instead of calling provisionDevice again.
            if (retryCount.decrementAndGet() == 0) {

                deviceAdapter.updateStatus(deviceItem, UnProvisioningDeviceAdapter.ProvisioningStatus.FAILED);
                String messageText = getString(R.string.setup_ble_fail_retry);
                String positiveItem = getString(R.string.remote_ReTry);
                String negativeItem = getString(R.string.str_cancel);
                String title = getString(R.string.str_connect_failed_title);


                showCustomConfirmDialog(title, messageText, positiveItem, negativeItem, b -> retryAfterDialog(deviceItem, b));
            } else {
                provisionDevice(deviceItem, retryCount);
            }
        }
        // Always returns true, whatever the outcome.
        return true;
    }

    private void onInfoError(UnProvisioningDeviceAdapter.DeviceItem deviceItem, LEDNetWFDevice bedNetWFDevice, Throwable throwable) {
        onProvisionFailed(deviceItem, bedNetWFDevice);
    }

    /**
     * Hides the retry hint, shows progress, and arms a 10,000 ms timeout before the scan starts,
     * so a scan that finds no device still ends with the hint shown.
     */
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

                    // Devices already stored locally are skipped, so only unprovisioned ones reach
                    // the list.
                    DeviceInfo info = DeviceInfoHelper.findDeviceInfo(device.getMacAddress(), App.getInstance());
                    if (info != null) {
                        return;
                    }
                    // Devices reported after the timeout fired are dropped, because the screen is
                    // already showing the retry hint.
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
                // Failure switches to the retry hint only if the timeout has not already done so.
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

    /**
     * Guarded so a scanner is made only once, even if the location callback arrives more than
     * once.
     */
    public void startScanning() {
        if (bleScanner == null) {
            startScan();
        }
    }

    /**
     * Delivered only between onStart and onStop, when the receiver is registered; any state other
     * than TURN_OFF dismisses the Bluetooth dialog.
     */
    @org.greenrobot.eventbus.Subscribe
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
        // With Bluetooth off, scanning waits until the user opens it from the dialog; otherwise
        // location is requested first and the scan starts in its callback.
        boolean bluetoothEnabled = isBluetoothEnabled();
        if (!bluetoothEnabled) {
            showBluetoothDisabledDialog();
        } else {
            requestLocation(this::startScanning);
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
        // Covers finishing by other routes, such as the back key, so the wifi-change intent is
        // launched either way.
        if (isFinishing() && !wifiSettingsOpened) {
            openWifiSettings();
        }
        // Cancels a pending timeout so it cannot run and touch the views of a destroyed activity.
        this.consumeScanTimeout();
        if (macCheck != null) {
            macCheck.dispose();
        }
        super.onDestroy();
    }

    /**
     * cancelled and timedOut are changed under the same lock, so markCancelled and run agree on
     * which happened first: whichever runs first wins, and the other sees its flag.
     */
    public class ScanTimeoutTask implements Runnable {
        private boolean cancelled = false;
        private boolean timedOut = false;

        public boolean markCancelled() {
            final boolean result;
            synchronized (this) {
                this.cancelled = true;
                // True means the timeout never fired and the caller may keep updating the list.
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

        /**
         * Sends the MAC as plaintext and its MACID as mic in the query string, relative to the
         * base URL set in checkMacOnServer.
         */
        @GET("checkMacAddress")
        Observable<ApiResult<Boolean>> checkMacAddress(@Query("plaintext") String plaintext,
                @Query("mic") String mic);
    }

    /**
     * Filled by the Gson converter by field name; an absent ok stays false, which checkMacOnServer
     * treats as accepted.
     */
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
