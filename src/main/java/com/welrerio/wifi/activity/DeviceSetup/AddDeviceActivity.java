/*
 * Lists nearby lighting devices that the shared DeviceManager scanner reports, lets the user pick
 * one and reads its module details before opening the router-setup screen. A Wi-Fi entry is joined
 * through a WifiConnector, then the chain loadApModule, onModuleInfoLoaded, loadModuleInfoAsync,
 * onMacIdLoaded, loadDeviceAfterModule and onDeviceStateLoaded each wraps one AT or device call in
 * an Observable and handles its ApiResult. A Bluetooth entry goes through connectBleDevice,
 * connectBleWithRetry, onBleConnectResult and loadBleDeviceInfo to
 * ActivitySettingConnectRouterForBle. The error bean, retryCount and deviceType are shared by both
 * chains and are handed to the next screen or to error reports. Searching starts only after
 * onCreate's location request calls back.
 */
package com.welrerio.wifi.activity.DeviceSetup;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ActivityHowToSolveAdd;
import com.welrerio.wifi.ActivityWithLocationPermissionBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.LedCommandClient;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import org.greenrobot.eventbus.ThreadMode;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.activity.DeviceSetup.ble.ActivitySettingConnectRouterForBle;
import com.welrerio.wifi.activity.DeviceSetup.ble.BluetoothStateBroadcastReceive;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleService;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionRegistry;
import com.welrerio.wifi.activity.DsBridge.Feedback.FeedbackActivity;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;
import com.welrerio.wifi.bug.ScanWifiException;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.MenuIds;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.view.FloatButton;

import app.adapter.WifiInfoAdapter;

import app.core.EventBusFacade;

import app.dao.DeviceInfoHelper;

import app.user.AppSettings;
import app.user.BluetoothPermissionFragment;
import app.user.DurationFormatter;
import app.user.Logger2;

import device.report.ReportHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import wifi.atcommand.AtCommands;

import common.ApiResult;

import welrerio.wifi.library.model.Module;
import welrerio.wifi.library.net.SpecifierWifiConnector;
import welrerio.wifi.library.net.WifiConnectUtils;
import welrerio.wifi.library.net.WifiConnector;

import org.greenrobot.eventbus.Subscribe;
import rx.RxHelper;
import scanner.DeviceManager;
import app.module.ModuleTypeFactory;
import network.WifiHelper;

/**
 * The list, empty and loading panels are switched by setLoadingState, refreshDeviceListView and
 * newDeviceSize. Pending handler callbacks are cancelled in onDestroy.
 */
public class AddDeviceActivity extends ActivityWithLocationPermissionBase {
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout emptyLayout;
    private LinearLayout loadingLayout;
    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * Main-thread handler taken from App in the constructor; it runs the delayed list refresh and
     * the delayed module reload.
     */
    private Handler handler;
    private WifiInfoAdapter deviceAdapter;
    private DeviceManager deviceManager;
    private FloatButton floatButton;

    /**
     * Read from the "SAVE_LocalOnly_MODE" setting in onCreate. It hides the feedback button when
     * true and is passed to every add-device error report.
     */
    boolean localOnlyMode = false;
    private AddDeviceActivity self = this;

    /**
     * Gathers what is known about the current attempt (SSID, last device, module, IP) and travels
     * as the "ConnectionError" extra to both setup screens and into error reports.
     */
    private ConnectRemoteErrorBean errorInfo = new ConnectRemoteErrorBean();

    /**
     * Set from the device's protocol type in onDeviceStateLoaded and reset to 0 by loadApModule.
     * openResetFaq appends it to the FAQ link only when it is non-zero.
     */
    private int deviceType = 0;//当前连接设备的ProtocolType

    /**
     * Backing list of the adapter built in initViews. newDeviceSize refills this same instance
     * instead of replacing it. onDeviceItemClicked reads entries by position as WifiInfo or
     * BleWifiInfo.
     */
    private ArrayList deviceList = new ArrayList();

    public AddDeviceActivity() {
        handler = App.getMainHandler();
    }

    /**
     * Only reset to 0 after a successful Wi-Fi join.
     */
    int connectAttempts = 0;
    /**
     * stopDeviceSearchIfNeeded restarts the scanner only while this is below 4.
     */
    int failCount = 0;

    /**
     * Counts delayed reloads after a -88 reply from the module query. retryWithSsid,
     * onReconnectTimeout and onActivityResult reset it before a fresh loadApModule.
     */
    int retryCount = 0;

    /**
     * Callback of the scan-failure dialog. Request code 13 makes onActivityResult reload the
     * module when the user returns from system Wi-Fi settings.
     */
    private void promptWifiSettings(boolean result) {
        if (result) {
            startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 13);
        }
    }

    /**
     * Sends a caught ScanWifiException to the crash reporter, then asks whether to open Wi-Fi
     * settings. The {SSID_Prefix} placeholder is matched with [{] and [}] because a bare brace is
     * a regex metacharacter in replaceAll.
     */
    private void showScanFailureDialog(View v) {
        Exception ex = new ScanWifiException(136575, "不能扫描设备");
        CrashReport.postCatchedException(ex);
        showConfirmDialog("", getString(StringIds.scanFailureMessage).replaceAll("[{]SSID_Prefix[}]", "LEDnet"), this::promptWifiSettings);
    }

    private void openResetFaq(View v) {
        String url = "http://faq.vendor.example:8089/wifi/faqReset?webType=Android&appFrom=ZGBLE";
        if (deviceType != 0)
            url += "&deviceType=" + deviceType;
        openUrl(url);
    }

    /**
     * Stops the swipe spinner at once because refreshListDelayed shows its own loading panel for 3
     * seconds.
     */
    private void onRefreshRequested() {
        refreshLayout.setRefreshing(false);
        refreshListDelayed();
    }

    private void onRefreshButtonClicked(View v) {
        refreshListDelayed();
    }

    /**
     * Runs inside Observable.create. It tries AtCommands.getModuleInfo at most twice, logging each
     * failure. The loop exits early on code 0. Exactly one value is emitted: the success, or the
     * second failure.
     */
    private static void queryModuleInfo(ObservableEmitter emitter) {
        ApiResult resultData = null;
        for (int i = 0; i < 2; i++) {
            resultData = AtCommands.getModuleInfo();
            if (resultData.getCode() == 0) {
                break;
            }
            Logger2.error("ATCommandService.getModuleInfoForAPDiscorver() error:" + resultData.getMessage() + ",code: " + resultData.getCode());
        }
        emitter.onNext(resultData);
    }

    /**
     * Increments before reloading, so with retryCount starting at 0 the -88 branch allows reloads
     * at counts 0, 1 and 2. A fourth -88 reply then falls through to the error report and dialog.
     */
    private void retryLoadModule(String ssid) {
        retryCount++;
        Logger2.error("loadAPModuleAnsyForDirectConnection retryLoadAPModuleAnsyCount:" + retryCount);
        loadApModule(ssid);
    }

    private void reportModuleInfoError(ApiResult resultData) {
        CrashReport.setUserSceneTag(self, 103790);
        ReportHelper.reportAddDeviceError(self, localOnlyMode, "udp获取模块信息错误" + resultData.getMessage() + ",code:" + resultData.getCode(), errorInfo);
    }

    /**
     * Handles the result of queryModuleInfo. On success the module is saved in errorInfo, with its
     * IP address stored as the error message. LPB100 modules stop the flow with a snackbar. A
     * module whose id fails isModuleIdValid skips the MAC lookup and goes straight to the state
     * query with an empty MAC and firmware. Any other module continues to the MAC and version
     * query using its IP address.
     */
    private void onModuleInfoLoaded(String ssid, Object ret) {
        ApiResult resultData = (ApiResult) ret;
        WifiHelper wifiConfig = new WifiHelper(context);

        if (resultData.getCode() == 0) {
            Module module = (Module) resultData.getData();

            errorInfo.module = module;
            errorInfo.errorMessage = module.getIpAddress();

            if (BaseDeviceInfo.isLpb100Module(ModuleTypeFactory.parse(module.getModuleId()))) {
                dismissLoadingDialog();
                showSnackbar(refreshLayout, StringIds.moduleNotSupported);
            } else if (!BaseDeviceInfo.isModuleIdValid(module.getModuleId())) {
                loadDeviceAfterModule(module, ssid, "", "");
            } else {
                loadModuleInfoAsync(module, module.getIpAddress(), ssid);
            }
        } else if (!DurationFormatter.isNetworkError(wifiConfig.getSsid())) {
            dismissLoadingDialog();
            showApConnectFailure(ssid, wifiConfig.getSsid());
        } else {
            // -88: module not answering yet, retry up to 3 times
            if (resultData.getCode() == -88) {
                if (retryCount < 3) {
                    // The return leaves the loading dialog up while the 1-second delayed reload
                    // runs.
                    App.getMainHandler().postDelayed(() -> {
                        retryLoadModule(ssid);
                    }, 1000L);
                    return;
                }
            }
            // The report runs on its own thread while the dialog is shown. The quotes are stripped
            // from the SSID before it fills {SSID}.
            new Thread(() -> reportModuleInfoError(resultData)).start();
            dismissLoadingDialog();
            showThreeChoiceDialog("", getString(StringIds.moduleInfoErrorMessage).replace("{SSID}", ssid.replaceAll("\"", "")), getString(StringIds.buttonWifiSettings), getString(StringIds.buttonCancel), getString(StringIds.buttonHowToSolve), new ActivityBase.ThreeChoiceCallback() {
                // In this dialog the positive callback opens the how-to-solve page, the neutral
                // one opens system Wi-Fi settings with request code 13, and the negative one only
                // closes.
                @Override
                public void onPositive() {
                    openHowToSolveAdd();
                }

                @Override
                public void onNegative() {
                }

                @Override
                public void onNeutral() {
                    Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                    startActivityForResult(intent, 13);
                }
            });
        }
    }

    /**
     * Builds the device model from the product id and firmware read over Bluetooth plus the
     * network info reported by the module. When the module gives no Lver, the note becomes the
     * protocol type as two uppercase hex digits, an underscore and the firmware version; for
     * example, protocol type 26 with firmware 8 gives "1A_8". The note is then checked against the
     * unsupported models before the Bluetooth router screen opens.
     */
    private void loadDeviceInfoByBle(BleWifiInfo bleWifiInfo, WifiNetworkInfo wifiNetworkInfo) {
        dismissLoadingDialog();
        Log.i("loadDeviceInfoByBLE", "bleWifiInfo : " + bleWifiInfo.toString());
        BaseDeviceInfo info = DeviceFactory.createDevice(bleWifiInfo.getProductId(), null);
        info.setMacAddress(wifiNetworkInfo.getMAC());
        info.setLedVersion(bleWifiInfo.getLedVersion());
        info.setModuleType(wifiNetworkInfo.getMID());
        if (TextUtils.isEmpty(wifiNetworkInfo.getLver())) {
            info.setNote(String.format("%02X", info.getProtocolType()) + "_" + bleWifiInfo.getFirmwareVer());
        } else {
            info.setNote(wifiNetworkInfo.getLver());
        }
        String moduleMacId = wifiNetworkInfo.getMACID();
        String fromSsid = bleWifiInfo.getDeviceName();
        //检查不支持的设备
        if (checkUnsupportedModel(info.getNote()))
            return;
        openBleConnectRouter(info, fromSsid, moduleMacId, bleWifiInfo);
    }

    /**
     * Shows the loading dialog and asks the registry's connection for the module's network info.
     * Success continues in loadDeviceInfoByBle; an error goes to onBleConnectFailed, whose retry
     * calls back into this method.
     */
    public void loadBleDeviceInfo(BleWifiInfo bleWifiInfo) {
        showLoadingDialog();
        BleService bleClient = DeviceConnectionRegistry.getOrCreateConnection(bleWifiInfo.toLEDNetWFDevice());
        //连接蓝牙
        bleClient.getNetworkInfo((networkInfo -> loadDeviceInfoByBle(bleWifiInfo, (WifiNetworkInfo) networkInfo)), (error -> onBleConnectFailed(bleWifiInfo, (Throwable) error)));
    }

    private void onBleRetryConfirmed(BleWifiInfo bleWifiInfo, boolean result) {
        if (result) {
            loadBleDeviceInfo(bleWifiInfo);
        }
    }

    private void onBleConnectFailed(BleWifiInfo bleWifiInfo, Throwable ex) {
        dismissLoadingDialog();
        String content = getString(StringIds.bleConnectFailedMessage);
        String ok = getString(StringIds.buttonRetry);
        String cancel = getString(StringIds.buttonCancel);
        showCustomConfirmDialog(getString(StringIds.bleLoadFailedTitle), content, ok, cancel, (result -> onBleRetryConfirmed(bleWifiInfo, result)));
    }

    /**
     * Synchronized around the shared scanner. Called before leaving for a setup screen, before a
     * Bluetooth connect and in onDestroy.
     */
    private synchronized void stopDeviceSearch() {
        deviceManager.stopScan();
    }

    /**
     * The moduleId argument is what fetchMacId passes to getModuleMacAndVersion;
     * onModuleInfoLoaded supplies the module's IP address here. The retry button in onMacIdLoaded
     * re-enters this method with the same values.
     */
    private void loadModuleInfoAsync(Module module, String moduleId, String ssid) {
        RxHelper.schedule(Observable.create(emitter -> fetchMacId(moduleId, emitter))).subscribe((r) -> onMacIdLoaded(module, ssid, moduleId, r));
    }

    /**
     * Scanning stops first. Any existing connection to the device is closed, and the new connect
     * is posted 500 ms later, so the close always comes before the next connection is requested.
     */
    private void connectBleDevice(BleWifiInfo bleWifiInfo) {
        stopDeviceSearch();

        Log.i("ConnectBle", bleWifiInfo.getDeviceName());
        updateLoadingDialog(getString(StringIds.connectingTo) + bleWifiInfo.getDeviceName());
        DeviceConnectionRegistry.closeDevice(bleWifiInfo.toLEDNetWFDevice());
        App.getMainHandler().postDelayed(() -> connectBleWithRetry(bleWifiInfo), 500L);
    }

    /**
     * If the phone is already on the device's network (SSID compared case-insensitively) no join
     * is made and the module load starts. On API 29 and above the shared SpecifierWifiConnector is
     * used; below that a new WifiConnectUtils is created.
     */
    private void connectWifi(WifiInfo wifiInfo) {
        WifiHelper config = new WifiHelper(this.context);
        String ssid = wifiInfo.getSsid();
        if (config.getSsid().equalsIgnoreCase(ssid)) {
            retryWithSsid(wifiInfo.getSsid());
            return;
        }

        WifiConnector wifiConnector;
        if (Build.VERSION.SDK_INT >= 29) {
            wifiConnector = SpecifierWifiConnector.getInstance(this);
        } else {
            wifiConnector = new WifiConnectUtils(this);
        }
        // Both callbacks detach the listener first, so one join attempt reports only once. A
        // failure is handed back to the connector via reportFailure before the Wi-Fi-settings
        // dialog is shown.
        wifiConnector.setConnectionListener(new WifiConnectUtils.ConnectionListener() {
            @Override
            public void onConnectSuccess(String deviceSsid) {
                wifiConnector.setConnectionListener(null);
                connectAttempts = 0;
                dismissLoadingDialog();
                retryWithSsid(deviceSsid);
            }

            @Override
            public void onConnectFailure(String deviceSsid) {
                wifiConnector.setConnectionListener(null);
                wifiConnector.reportFailure(deviceSsid);
                dismissLoadingDialog();
                showWifiConnectDialog("", deviceSsid);
            }
        });
        // A network whose cipher is "NONE" is joined with an empty password; any other cipher
        // first asks for a password in a text dialog.
        if (wifiInfo.getCipher().equalsIgnoreCase("NONE")) {
            updateLoadingDialog(getString(StringIds.connectingTo) + ssid);
            wifiConnector.connect(wifiInfo.getScanResult(), "");
        } else {
            showTextInputDialog(ssid, getString(StringIds.enterWifiPassword), "", ((pwd) -> connectRouterWithPassword(wifiInfo, wifiConnector, pwd)));
        }
    }

    /**
     * Called once the phone is on the device's network. It refreshes errorInfo with the last
     * device details from AppSettings, plus the current connection's modules when a connection
     * exists, and resets retryCount before loading the module.
     */
    private void retryWithSsid(String deviceSsid) {
        if (errorInfo == null) {
            errorInfo = new ConnectRemoteErrorBean();
        }
        errorInfo.errorTitle = deviceSsid;
        errorInfo.deviceMac = AppSettings.getInstance().getLastDeviceMac();
        errorInfo.deviceName = AppSettings.getInstance().getLastDeviceName();
        errorInfo.deviceId = AppSettings.getInstance().getLastDeviceId();
        if (ConnectionManager.getCurrent() != null) {
            errorInfo.devices = ConnectionManager.getCurrent().getAllDeviceModules();
        }
        retryCount = 0;
        loadApModule(deviceSsid);
    }

    /**
     * Scanning stops before the next screen starts. For devices at version 5 or later, a wake
     * command is sent on a separate thread and the screen starts without waiting for it.
     */
    private void openSetupConnectRouter(BaseDeviceInfo deviceInfo, String fromSsid, String moduleMacId, String firmwareVersion) {
        stopDeviceSearch();

        boolean needWake = deviceInfo.isVersionAtLeast5();
        if (needWake) // 设备需要唤醒
            sendWakeCommandAsync(deviceInfo);

        Intent intent = new Intent(self, ActivitySetupConnectRouter.class);
        intent.putExtra("BaseDeviceInfo", deviceInfo);
        intent.putExtra("FromSSID", fromSsid);
        intent.putExtra("MAC_ID", moduleMacId);
        intent.putExtra("FirmwareVer", firmwareVersion);
        intent.putExtra("ConnectionError", errorInfo);
        startActivity(intent);
    }

    /**
     * Uses request code 111; onActivityResult treats any code other than 13 by refreshing the list
     * after the usual delay.
     */
    private void openBleConnectRouter(BaseDeviceInfo deviceInfo, String fromSsid, String moduleMacId, BleWifiInfo bleWifiInfo) {
        Intent intent = new Intent(this, ActivitySettingConnectRouterForBle.class);
        intent.putExtra("configDevice", bleWifiInfo);
        intent.putExtra("BaseDeviceInfo", deviceInfo);
        intent.putExtra("FromSSID", fromSsid);
        intent.putExtra("MAC_ID", moduleMacId);
        intent.putExtra("ConnectionError", errorInfo);
        startActivityForResult(intent, 111);
    }

    private void openHowToSolveAdd() {
        Intent intent = new Intent(this, ActivityHowToSolveAdd.class);
        startActivity(intent);
    }

    //不支持的型号
    private boolean checkUnsupportedModel(String containText) {
        // On a match, the dialog opens a download page in the browser if accepted. Returning true
        // stops loadDeviceInfoByBle before the router screen opens.
        if (containText.contains("ZG-B1M-BP102") || containText.contains("ZG-B1M-BP101")) {
            showConfirmDialog(getString(StringIds.unsupportedModelTitle), getString(StringIds.unsupportedModelMessage), new ActivityBase.BooleanCallback() {
                @Override
                public void onResult(boolean ret) {
                    if (ret) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://faq.vendor.example:4489/wifi/page/download/surpLife"));
                        startActivity(intent);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Shows the Bluetooth permission fragment and starts a delayed list refresh at the same time;
     * the refresh does not wait for the fragment's result.
     */
    private void onAddDeviceClicked(View view) {
        BluetoothPermissionFragment d = new BluetoothPermissionFragment();
        d.show(getSupportFragmentManager(), null);
        refreshListDelayed();
    }

    /**
     * Run as the callback of requestLocation in onCreate, so the Wi-Fi check and the Bluetooth
     * listener start only after the location permission flow.
     */
    private void startDeviceSearch() {
        //搜索WIFI
        checkWifiAndConnect();
        //注册蓝牙变化
        registerBluetoothListener();
    }

    private void openFeedback(View view) {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * Ends the loading phase: the loading panel hides, the scanner restarts unless failCount has
     * reached 4, and the empty panel or the list is shown depending on deviceList size.
     */
    private void refreshDeviceListView() {
        setLoadingVisible(false);
        stopDeviceSearchIfNeeded();
        if (deviceList.size() <= 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    //进入wifi设置页面
    private void promptWifiSettingsForConnect(boolean result) {
        if (result) {
            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
            startActivityForResult(intent, 13);
        }
    }

    /**
     * Runs 2 seconds after checkWifiAndConnect finds a saved config. It loads the module on
     * whatever SSID the phone is on at that moment, with retryCount reset.
     */
    private void onReconnectTimeout(WifiHelper wifiConfig) {
        dismissLoadingDialog();
        retryCount = 0;
        loadApModule(wifiConfig.getSsid());
    }

    /**
     * Entry of the Wi-Fi module chain. It resets deviceType so a stale value is not used in the
     * FAQ link, then delivers queryModuleInfo's result to onModuleInfoLoaded. The Observable is
     * passed through RxHelper.schedule before it is subscribed.
     */
    private void loadApModule(final String ssid) {
        deviceType = 0;//恢复默认

        updateLoadingDialog(getString(StringIds.loadingDeviceInfo));

        Observable result = Observable.create((emitter) -> queryModuleInfo(emitter));

        RxHelper.schedule(result).subscribe((r) -> onModuleInfoLoaded(ssid, r));
    }

    /**
     * Emits the single ApiResult of the AT MAC and version query; failures arrive as a non-zero
     * code rather than as an error signal.
     */
    private static void fetchMacId(String moduleId, ObservableEmitter emitter) {
        ApiResult result = AtCommands.getModuleMacAndVersion(moduleId);
        emitter.onNext(result);
    }

    private void reportMacIdError() {
        CrashReport.setUserSceneTag(self, 103790);
        ReportHelper.reportAddDeviceError(self, localOnlyMode, "加载MacID错误", errorInfo);
    }

    /**
     * On code 0 the MAC and firmware version from AtCommands.ModuleInfo go on to the device-state
     * query. The failure branches match onModuleInfoLoaded, except that the neutral button repeats
     * the MAC query instead of opening Wi-Fi settings.
     */
    private void onMacIdLoaded(Module module, String ssid, String moduleId, Object ret) {
        ApiResult resultData = (ApiResult) ret;
        WifiHelper wifiConfig = new WifiHelper(context);

        if (resultData.getCode() == 0) {
            loadDeviceAfterModule(module, ssid, ((AtCommands.ModuleInfo) resultData.getData()).mac, ((AtCommands.ModuleInfo) resultData.getData()).firmwareVersion);
        } else if (!DurationFormatter.isNetworkError(wifiConfig.getSsid())) {
            dismissLoadingDialog();
            showApConnectFailure(ssid, wifiConfig.getSsid());
        } else {
            new Thread(() -> reportMacIdError()).start();
            dismissLoadingDialog();
            showThreeChoiceDialog("", getString(StringIds.macIdErrorMessage).replace("{SSID}", ssid.replaceAll("\"", "")), getString(StringIds.buttonRetry), getString(StringIds.buttonCancel), getString(StringIds.buttonHowToSolve), new ActivityBase.ThreeChoiceCallback() {
                @Override
                public void onPositive() {
                    openHowToSolveAdd();
                }

                @Override
                public void onNegative() {
                }

                @Override
                public void onNeutral() {
                    updateLoadingDialog(getString(StringIds.loadingDeviceInfo));
                    loadModuleInfoAsync(module, moduleId, ssid);
                }
            });
        }
    }

    /**
     * Asks the module at its IP address for its state. Every outcome ends in onDeviceStateLoaded,
     * which also serves as the retry target of its own dialogs.
     */
    private void loadDeviceAfterModule(Module module, String ssid, String macAddress, String firmwareVersion) {
        Observable result = Observable.create((emitter) -> fetchDeviceState(module, emitter));

        RxHelper.schedule(result).subscribe((r) -> onDeviceStateLoaded(module, firmwareVersion, ssid, macAddress, r));
    }

    /**
     * Waits up to 2500 for the reply, as passed to TimerCommands.getDeviceState.
     */
    private static void fetchDeviceState(Module module, ObservableEmitter emitter) {
        ApiResult resultData = TimerCommands.getDeviceState(module.getIpAddress(), 2500);
        emitter.onNext(resultData);
    }

    /**
     * Success builds the device from the state's count, merged with any saved DeviceInfo found by
     * MAC. The alias is set to the module's IP address, which sendDeviceWakeCommand later uses as
     * the host. The led version comes from the state's delay, and the firmware becomes the note.
     * The failure dialog's text depends on whether Bluetooth is supported, but both retry paths
     * repeat the same state query.
     */
    private void onDeviceStateLoaded(Module module, String firmwareVersion, String ssid, String macAddress, Object ret) {
        ApiResult resultData = (ApiResult) ret;
        self.dismissLoadingDialog();

        WifiHelper wifiConfig = new WifiHelper(context);

        if (resultData.getCode() == 0) {
            DeviceInfo deviceInfo = DeviceInfoHelper.findDeviceInfo(module.getMacAddress(), App.getInstance());
            BaseDeviceInfo info = DeviceFactory.createDevice(((DeviceState) resultData.getData()).getCount(), deviceInfo);
            info.setAlias(module.getIpAddress());
            info.setMacAddress(module.getMacAddress());
            info.setLedVersion(((DeviceState) resultData.getData()).getDelay());
            info.setModuleType(module.getModuleId());
            info.setDeviceState((DeviceState) resultData.getData());
            info.setNote(firmwareVersion);
            deviceType = info.getProtocolType();
            openSetupConnectRouter(info, ssid, macAddress, firmwareVersion);
        } else if (DurationFormatter.isNetworkError(wifiConfig.getSsid())) {
            new Thread(() -> reportLoadDeviceError()).start();
            if (DurationFormatter.isBleSupported()) {
                showCustomConfirmDialog(
                        "",
                        getString(StringIds.deviceInfoErrorBleMessage),
                        getString(StringIds.buttonRetry),
                        getString(StringIds.buttonCancel),
                        (result) -> onOfflineRetryConfirmed(module, ssid, macAddress, firmwareVersion, result));
            } else {
                showCustomConfirmDialog(
                        "",
                        getString(StringIds.deviceInfoErrorMessage),
                        getString(StringIds.buttonRetry),
                        getString(StringIds.buttonCancel),
                        (result) -> onRetryConfirmed(module, ssid, macAddress, firmwareVersion, result));
            }
        } else {
            showApConnectFailure(ssid, wifiConfig.getSsid());
        }
    }

    private void reportLoadDeviceError() {
        CrashReport.setUserSceneTag(self, 103791);
        ReportHelper.reportAddDeviceError(self, localOnlyMode, "加载设备信息错误", errorInfo);
    }

    private void onOfflineRetryConfirmed(Module module, String ssid, String macAddress, String firmwareVersion, boolean result) {
        if (result) {
            updateLoadingDialog(getString(StringIds.loadingDeviceInfo));
            loadDeviceAfterModule(module, ssid, macAddress, firmwareVersion);
        }
    }

    private void onRetryConfirmed(Module module, String ssid, String macAddress, String firmwareVersion, boolean result) {
        if (result) {
            updateLoadingDialog(getString(StringIds.loadingDeviceInfo));
            loadDeviceAfterModule(module, ssid, macAddress, firmwareVersion);
        }
    }

    private Runnable scheduledRetry; // reconnect wifi
    private Runnable scheduledRefresh; // refresh loading

    private void setLoadingVisible(boolean show) {
        if (show) {
            loadingLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The name differs from the behaviour: it starts the scanner again, and only skips that once
     * failCount is 4 or more.
     */
    private void stopDeviceSearchIfNeeded() {
        if (failCount >= 4) {
            return;
        }
        deviceManager.startScan();
    }

    /**
     * A positive countdown shows the loading panel and schedules refreshDeviceListView. Any
     * earlier pending refresh is removed first, so repeated taps restart the wait instead of
     * stacking refreshes. For example, refreshListDelayed passes 3000, so the list reappears 3
     * seconds after the last request. Zero or less ends the loading phase at once, the same way
     * refreshDeviceListView does.
     */
    private void setLoadingState(long countdown) {
        if (countdown > 0) {
            setLoadingVisible(true);
            if (scheduledRefresh != null) {
                handler.removeCallbacks(scheduledRefresh);
            }
            scheduledRefresh = () -> refreshDeviceListView();
            handler.postDelayed(scheduledRefresh, countdown);
        } else {
            setLoadingVisible(false);
            stopDeviceSearchIfNeeded();
            if (deviceList.size() <= 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshListDelayed() {
        setLoadingState(3000L);
    }

    /**
     * With a saved config, the list is shown at once and a module load is posted 2 seconds later;
     * the runnable is kept so onDestroy can cancel it. Without one, the usual 3-second refresh
     * runs instead.
     */
    private void checkWifiAndConnect() {
        WifiHelper wifiConfig = new WifiHelper(context);
        if (DurationFormatter.hasSavedConfig(wifiConfig)) {
            setLoadingState(0L);
            updateLoadingDialog(getString(StringIds.loadingDeviceInfo));
            scheduledRetry = () -> onReconnectTimeout(wifiConfig);
            handler.postDelayed(scheduledRetry, 2000L);
        } else {
            refreshListDelayed();
        }
    }

    /**
     * Opens a client to the alias on port 5577 with a 2500 timeout and sends a curve command. It
     * pauses 100 ms after the asynchronous send so the release in finally does not follow it at
     * once. Any exception is ignored, and release always runs.
     */
    private static void sendDeviceWakeCommand(BaseDeviceInfo info) {
        LedCommandClient client = new LedCommandClient(info.getAlias());
        try {
            client.isConnectedTo(5577, 2500);
            client.sendCommandAsync(ProtocolCommands.buildCurveCommand(0.0F, 0.05F, 0.3F, 3));
            Thread.sleep(100L);
        } catch (Exception ignored) {
        } finally {
            client.release();
        }
    }

    private void sendWakeCommandAsync(BaseDeviceInfo deviceInfo) {
        new Thread(() -> sendDeviceWakeCommand(deviceInfo)).start();
    }

    /**
     * A fresh counter per connect lets onBleConnectResult count this attempt's failures separately
     * from earlier attempts.
     */
    private void connectBleWithRetry(BleWifiInfo bleWifiInfo) {
        final AtomicInteger cc = new AtomicInteger(0);
        BleService bleClient = DeviceConnectionRegistry.getOrCreateConnection(bleWifiInfo.toLEDNetWFDevice());
        bleClient.setListener((r) -> onBleConnectResult(bleWifiInfo, cc, (Boolean) r));
        bleClient.connect();
    }

    private void onBleReconnectConfirmed(BleWifiInfo bleWifiInfo, boolean result) {
        if (result) {
            connectBleDevice(bleWifiInfo);
        } else {
            refreshListDelayed();
        }
    }

    /**
     * The first failure only increments the counter and returns false. On the second, the
     * connection is closed. A Wi-Fi attempt follows if the scan entry also has a Wi-Fi signal, and
     * otherwise a retry dialog appears whose cancel refreshes the list. The returned Boolean goes
     * back to the BleService listener: true on success or on the second failure.
     */
    private Boolean onBleConnectResult(BleWifiInfo bleWifiInfo, AtomicInteger cc, Boolean connected) {
        if (connected) {
            dismissLoadingDialog();
            loadBleDeviceInfo(bleWifiInfo);
            return true;
        } else {
            Log.i("ZGBleClient", "connected failure.");
            int cv = cc.incrementAndGet();
            if (cv >= 2) {
                DeviceConnectionRegistry.closeDevice(bleWifiInfo.toLEDNetWFDevice());
                dismissLoadingDialog();
                if (bleWifiInfo.isHasWifiSignal()) {
                    Log.i("ZGBleClient", "connected wifi.");
                    connectWifi(bleWifiInfo);
                } else {
                    Log.i("ZGBleClient", "show dialog.");
                    String content = getString(StringIds.bleConnectFailedMessage);
                    String ok = getString(StringIds.buttonRetry);
                    String cancel = getString(StringIds.buttonCancel);
                    showCustomConfirmDialog(getString(StringIds.bleConnectFailedTitle), content, ok, cancel, (r -> onBleReconnectConfirmed(bleWifiInfo, r)));
                }
                return true;
            }
            return false;
        }
    }

    private void connectRouterWithPassword(WifiInfo wifiInfo, WifiConnector wifiConnector, String pwd) {
        updateLoadingDialog(getString(StringIds.connectingTo) + wifiInfo.getSsid());
        wifiConnector.connect(wifiInfo.getScanResult(), pwd);
    }

    /**
     * The clicked position indexes deviceList directly. BleWifiInfo entries take the Bluetooth
     * path, and all other WifiInfo entries are joined over Wi-Fi.
     */
    private void onDeviceItemClicked(AdapterView a, View v, int which, long index) {
        WifiInfo wifiInfo = (WifiInfo) deviceList.get(which);
        if (wifiInfo instanceof BleWifiInfo) {
            connectBleDevice((BleWifiInfo)wifiInfo);
        } else {
            connectWifi(wifiInfo);
        }
    }

    /**
     * Shows the Bluetooth error panel instead of the device list whenever the scanner reports it
     * is not ready. It runs on resume and on every Bluetooth on or off broadcast.
     */
    void updateBluetoothView() {
        LinearLayout bleErrorView = (LinearLayout) findViewById(ViewIds.bleErrorView);
        View theList = findViewById(ViewIds.deviceListContainer);
        if (deviceManager.isReady()) {
            bleErrorView.setVisibility(View.GONE);
            theList.setVisibility(View.VISIBLE);
        } else {
            bleErrorView.setVisibility(View.VISIBLE);
            theList.setVisibility(View.GONE);
        }
    }

    private void registerBluetoothListener() {
        LinearLayout bleErrorView = (LinearLayout) findViewById(ViewIds.bleErrorView);
        updateBluetoothView();
        BluetoothStateBroadcastReceive.register(this, new BluetoothStateBroadcastReceive.StateListener() {
            @Override
            public void onEnabled() {
                updateBluetoothView();
            }

            @Override
            public void onDisabled() {
                updateBluetoothView();
            }
        });
        bleErrorView.setOnClickListener((v) -> onAddDeviceClicked(v));
    }

    /**
     * Receives CountEvent on the main thread. It copies the scanner's current devices into
     * deviceList and notifies the adapter. The empty or list panel is chosen from the event's
     * count, not from the refilled list's size.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newDeviceSize(EventBusFacade.CountEvent ev) {
        Log.i("newDeviceSize", ev.getCount() + "");
        int count = ev.getCount();
        this.deviceList.clear();
        ArrayList newDevices = deviceManager.getDevices();
        this.deviceList.addAll(newDevices);
        deviceAdapter.notifyDataSetChanged();
        if (count <= 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Double quotes are removed from the SSID before it fills {SSID}. Accepting opens Wi-Fi
     * settings with request code 13.
     */
    private void showWifiConnectDialog(String title, String ssid) {
        String content = getString(StringIds.wifiConnectFailedMessage);
        if (ssid != null) {
            content = content.replace("{SSID}", ssid.replaceAll("\"", ""));
        }
        showCustomConfirmDialog(title, content, getString(StringIds.buttonOpenWifiSettings), getString(StringIds.buttonCancel), (result) -> promptWifiSettingsForConnect(result));
    }

    /**
     * The title names the network the phone is actually on ({toSSID}), and the body names the
     * device's network.
     */
    private void showApConnectFailure(String deviceSsid, String ssid) {
        showWifiConnectDialog(getString(StringIds.wrongNetworkTitle).replace("{toSSID}", ssid), deviceSsid);
    }

    /**
     * Code 13 comes back from system Wi-Fi settings. If a saved config is found, the module is
     * loaded on the current SSID with retryCount reset; otherwise nothing happens. Every other
     * request code refreshes the list after 3 seconds.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent) {
        super.onActivityResult(i, j, intent);
        if (i == 13) {
            WifiHelper wifiConfig = new WifiHelper(context);
            if (DurationFormatter.hasSavedConfig(wifiConfig)) {
                retryCount = 0;
                loadApModule(wifiConfig.getSsid());
            }

        } else {
            refreshListDelayed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityAddDevice);

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        floatButton = (FloatButton) findViewById(ViewIds.floatButton);
        toolbar.setTitle(StringIds.addDeviceTitle);
        setSupportActionBar(toolbar);

        this.deviceManager = DeviceManager.getInstance();

        initViews();

        // Read after initViews and before the location request, so the search chain and the error
        // reports see the setting from the start.
        this.localOnlyMode = AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false);

        requestLocation(this::startDeviceSearch);

        if (!localOnlyMode) {
            floatButton.setVisibility(View.VISIBLE);
            floatButton.setOnClickListener((v) -> openFeedback(v));
        }
    }

    /**
     * Binds the panels and wires the list, scan-failure, reset-FAQ, swipe and refresh controls.
     * The adapter receives the deviceList field itself, which newDeviceSize later refills.
     */
    private void initViews() {
        loadingLayout = (LinearLayout) findViewById(ViewIds.loadingLayout);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        statusText = (TextView) findViewById(ViewIds.statusText);
        emptyLayout = (RelativeLayout) findViewById(ViewIds.emptyLayout);
        emptyLayout.setVisibility(View.GONE);
        TextView clearLogBtn = (TextView) findViewById(ViewIds.resetFaqButton);
        ListView mListView = (ListView) findViewById(ViewIds.deviceListView);
        TextView refreshTxt = (TextView) findViewById(ViewIds.scanFailureButton);
        TextView freshBtn = (TextView) findViewById(ViewIds.refreshButton);
        refreshLayout = (SwipeRefreshLayout) findViewById(ViewIds.refreshLayout);
        deviceAdapter = new WifiInfoAdapter(this, deviceList);
        mListView.setAdapter(deviceAdapter);
        mListView.setOnItemClickListener((a, v, which, index) -> onDeviceItemClicked(a, v, which, index));
        refreshTxt.setOnClickListener((v) -> showScanFailureDialog(v));
        clearLogBtn.setOnClickListener((v) -> openResetFaq(v));
        refreshLayout.setOnRefreshListener(this::onRefreshRequested);
        freshBtn.setOnClickListener((v) -> onRefreshButtonClicked(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menuAddDevice, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == ViewIds.menuRefresh) {
            refreshListDelayed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the scanner, removes both pending runnables so they cannot touch views after
     * destruction, drops the Bluetooth receiver and, on API 29 and above, removes the shared
     * connector's network callback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDeviceSearch();

        if (scheduledRetry != null) {
            handler.removeCallbacks(scheduledRetry);
        }

        if (scheduledRefresh != null) {
            handler.removeCallbacks(scheduledRefresh);
        }

        BluetoothStateBroadcastReceive.unregister(this);

        if (Build.VERSION.SDK_INT >= 29) {
            SpecifierWifiConnector connector = SpecifierWifiConnector.getInstance(this);
            connector.unregisterNetworkCallback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBluetoothView();
    }

    /**
     * Hands the activity to EventBusFacade on start and, as a sticky event, on stop; newDeviceSize
     * is the subscriber method this object carries.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBusFacade.postEvent(this);
    }

    @Override
    protected void onStop() {
        EventBusFacade.postStickyEvent(this);
        super.onStop();
    }
}
