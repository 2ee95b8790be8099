/*
 * Runs the last stage of adding a device to a home router. It shows progress while a
 * SetupConnectToWiFiManager polls for the device, then turns each finish outcome into visible
 * controls, device status and a status message. onCreate reads the setup parameters from the
 * launching Intent, binds the views and starts the first attempt. The retry button and a return
 * from the Wi-Fi settings screen each start a new attempt. When the device is found only locally
 * outside local-only mode, checkRemoteOnline may query it over a socket before completeSetup
 * records it, and every success path ends in navigateToResult.
 */
package com.welrerio.wifi.activity.DeviceSetup;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.SetupConnectToWiFiManager;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Digital_Light_0xd1;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;

import wifi.atcommand.AtCommands;
import app.user.AppSettings;
import app.user.Logger2;
import app.dao.DeviceInfoHelper;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import app.core.ActivityLauncher;
import device.report.ReportHelper;
import rx.RxHelper;
import socket.DeviceLogSession;
import util.InputValidator;
import network.WifiStatus;
import welrerio.wifi.library.net.SpecifierWifiConnector;

/**
 * Most fields are filled once from the Intent in onCreate, and connectManager is replaced on every
 * startConnect call.
 */
public class ActivitySetupRouterCheck extends ActivityBase {
    private TextView detailsToggle;
    private TextView faqLink;
    private TextView hintText;
    private TextView macText;
    private BaseDeviceInfo deviceInfo;
    /**
     * Passed unchanged to both error reports; onRemoteResult writes the device's reply into its
     * remark first.
     */
    private ConnectRemoteErrorBean connectError;
    private int routerAuthMode;
    private String firmwareVersion;
    private String fromSsid;
    private String routerPassword;
    private String macId;
    private WifiInfo wifiInfo;
    private SetupConnectToWiFiManager connectManager;
    private Button resetButton;
    private ProgressBar progressBar;
    private Button retryButton;
    private Button wifiSettingsButton;
    private TextView statusText;
    /**
     * Gives lambdas and anonymous listeners a reference to the activity, since this inside them
     * means the inner object.
     */
    ActivitySetupRouterCheck self = this;
    /**
     * Read from AppSettings in onCreate; it decides whether a local-only success finishes at once
     * or goes through checkRemoteOnline first.
     */
    boolean localOnlyMode;
    /**
     * Set by the retry button and never cleared, so after one manual retry a later discovery
     * failure hides the retry button.
     */
    private boolean retryRequested = false;

    /**
     * When the module type supports an info query, fetchRemoteResult runs through RxHelper's
     * schedulers. Both its result and its error lead to completeSetup, so setup completes whether
     * the query succeeds or fails. Module types without query support complete at once.
     */
    private void checkRemoteOnline(String deviceMessage) {
        boolean supportsQuery = deviceInfo.getModuleType().supportsInfoQuery();
        if (supportsQuery) {
            RxHelper.applySchedulers(Observable.create(
                    (ObservableOnSubscribe<String>) emitter ->
                            fetchRemoteResult(deviceMessage, emitter))
            ).subscribe(
                    (result) -> onRemoteResult(deviceMessage, result),
                    (err) -> onRemoteError(deviceMessage, err));
        } else {
            completeSetup(deviceMessage);
        }
    }

    /**
     * Saves the device as a station, then stores the router password keyed by the target SSID and
     * records that SSID as the last one used. Digital_Light_0xd1 devices get their own result
     * screen. finish() removes this screen, so Back from the result screen does not come back
     * here.
     */
    private void navigateToResult() {
        DeviceInfoHelper.saveDeviceAsStation(deviceInfo, this, true);
        AppSettings.getInstance().saveRouterPassword(wifiInfo.getSsid(), routerPassword);
        AppSettings.getInstance().saveLastSsid(wifiInfo.getSsid());

        Intent next = new Intent();
        next.putExtra("BaseDeviceInfo", deviceInfo);
        next.putExtra("FromSSID", fromSsid);
        if (deviceInfo instanceof Digital_Light_0xd1) {
            next.setClass(context, ActivitySetupRouterOKForDigitalLights.class);
        } else {
            next.setClass(context, ActivitySetupRouterOK.class);
        }
        startActivity(next);
        finish();
    }

    // Queries the device on its local TCP port and emits the raw reply.
    private static void fetchRemoteResult(String deviceMessage,
                                          ObservableEmitter<String> emitter)
            throws Exception {
        // deviceMessage is the session target, and the port comes from the literal passed to
        // connect.
        DeviceLogSession logSession = new DeviceLogSession(deviceMessage);
        logSession.connect(5577);
        byte[] command = ProtocolCommands.buildInitCommand();
        byte[] response = logSession.sendAndReceive(command);
        logSession.close();
        // The reply bytes are decoded with the platform default charset. Any exception thrown
        // above reaches onRemoteError through the Observable.
        emitter.onNext(new String(response));
    }

    /**
     * The reply is stored in connectError.remark before completeSetup, so the offline report that
     * completeSetup starts carries it.
     */
    private void onRemoteResult(String deviceMessage, Object value) {
        String text = (String) value;
        Log.e("size", "result = " + text);
        connectError.remark = text;
        completeSetup(deviceMessage);
    }

    /**
     * The error is dropped, and the device is still recorded as found locally.
     */
    private void onRemoteError(String deviceMessage, Throwable err) {
        completeSetup(deviceMessage);
    }

    /**
     * Appends the device's protocol type as the deviceType query value before opening the page.
     */
    private void onFaqClick(View view) {
        int deviceType = deviceInfo.getProtocolType();
        String url = "http://faqsys.vendor.example:8089/wifi/faqReset?webType=Android&appFrom=YOUR_APP_ID&deviceType=" + deviceType;
        openUrl(url);
    }

    /**
     * Hands the same device object to the reset screen and closes this one.
     */
    private void onResetClick(View view) {
        Intent intent = new Intent(this, DeviceResetActivity.class);
        intent.putExtra("BaseDeviceInfo", deviceInfo);
        startActivity(intent);
        finish();
    }

    /**
     * Runs on a worker thread started by completeSetup. It tags the crash-report scene, then files
     * an add-device error together with localOnlyMode and connectError.
     */
    private void reportOfflineState() {
        CrashReport.setUserSceneTag(self, 103793);
        ReportHelper.reportAddDeviceError(self, localOnlyMode, "本地在线-远程不在线", connectError);
    }

    /**
     * Passes the device message, icon resource and module code to AtCommands; it is only reached
     * through reportDeviceAsync, off the UI thread.
     */
    private void reportDevice(String deviceMessage) {
        AtCommands.setSocketB(deviceMessage, deviceInfo.getDeviceIconRes(), deviceInfo.getModuleType().getModuleCode());
    }

    /**
     * Marks the device locally connected but not found remotely, and uses the device message as
     * its alias.
     */
    private void completeSetup(String deviceMessage) {
        // advance to next screen.
        setViewsVisibility(View.GONE, retryButton, hintText, macText, faqLink, detailsToggle);
        deviceInfo.setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote.RemoteNotFound);
        deviceInfo.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
        deviceInfo.setAlias(deviceMessage);
        statusText.setText(getString(StringIds.setup_success));
        // The report runs on its own thread, so navigation does not wait for it.
        new Thread(() -> reportOfflineState()).start();
        navigateToResult();
    }

    private void reportDeviceAsync(String deviceMessage) {
        new Thread(() -> reportDevice(deviceMessage)).start();
    }

    private void setViewsVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Each call restores the connecting layout and builds a fresh manager, which is how both retry
     * paths restart the whole attempt. The listener is attached before startPolling.
     */
    private void startConnect() {
        DeviceInfo storedDevice = DeviceInfoHelper.findDeviceInfo(deviceInfo.getMacAddress(), context);
        if (storedDevice != null) {
            // The stored record is looked up by MAC, and a device with no record keeps its current
            // name.
            deviceInfo.setCustomName(storedDevice.getMac());
        }
        // Only the progress bar and status text
        // stay shown while connecting.
        this.progressBar.setVisibility(View.VISIBLE);
        this.retryButton.setVisibility(View.GONE);
        this.wifiSettingsButton.setVisibility(View.GONE);
        this.hintText.setVisibility(View.GONE);
        this.macText.setVisibility(View.GONE);
        this.detailsToggle.setVisibility(View.GONE);
        this.faqLink.setVisibility(View.GONE);
        this.resetButton.setVisibility(View.GONE);
        this.statusText.setText(getString(StringIds.router_check_connecting));
        this.connectManager = new SetupConnectToWiFiManager(wifiInfo, fromSsid, deviceInfo, routerPassword, macId, firmwareVersion, localOnlyMode);
        this.connectManager.setListener(new SetupConnectToWiFiManager.SetupListener() {

            private void reportConnectFailure() {
                CrashReport.setUserSceneTag(self, 103792);
                ReportHelper.reportAddDeviceError(self, localOnlyMode, "添加远程及本地失败", connectError);
            }

            /**
             * Progress updated
             *
             * @param setupConnectToWiFiManager The Setup Manager
             * @param progress progress (0 - 1)
             */
            @Override
            public void onProgress(SetupConnectToWiFiManager setupConnectToWiFiManager, float progress) {
                // Scales the 0 to 1 fraction to a whole percent; for example, 0.456 becomes 45.6
                // and rounds to 46.
                progressBar.setProgress(Math.round(progress * 100.0f));
            }

            @Override
            public void onSsidReady(SetupConnectToWiFiManager connectToWiFiManager, String value) {
                // Only AK modules that are not enabled by default are reported here, on a
                // background thread, using the value the manager supplies.
                if (deviceInfo.isAkModule() && !deviceInfo.isEnabledByDefault()) {
                    Logger2.log("========已经发现本地设备（AK模块）, 再打开远程功能并重启.");
                    reportDeviceAsync(value);
                }
            }

            @Override
            public void onFinished(SetupConnectToWiFiManager connectToWiFiManager, SetupConnectToWiFiManager.FinishedType finishedType) {
                // Sets the base failure layout for every outcome. Each case below then hides or
                // shows more views on top of it.
                setViewsVisibility(View.GONE, progressBar, macText, detailsToggle, wifiSettingsButton);
                setViewsVisibility(View.VISIBLE, retryButton, hintText, faqLink, resetButton);
                switch (finishedType) {
                    case FinishedType_Success_LocalOnly:
                        // In local-only mode, success is finalised here without the remote query
                        // or the offline report.
                        if (localOnlyMode) {
                            setViewsVisibility(View.GONE, retryButton, hintText, macText, faqLink, detailsToggle);
                            deviceInfo.setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote.RemoteNotFound);
                            deviceInfo.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
                            deviceInfo.setAlias(connectToWiFiManager.getDeviceMessage());
                            statusText.setText(getString(StringIds.setup_success));
                            navigateToResult();
                        } else {
                            checkRemoteOnline(connectToWiFiManager.getDeviceMessage());
                        }
                        break;
                    case FinishedType_Success_RemoteOnly:
                        // Found remotely only, so no alias is set from a device message, and the
                        // reset button is hidden as well.
                        setViewsVisibility(View.GONE, retryButton, hintText, macText, faqLink, detailsToggle, resetButton);
                        deviceInfo.setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine);
                        deviceInfo.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalNotFound);
                        statusText.setText(getString(StringIds.setup_success));
                        navigateToResult();
                        break;
                    case FinishedType_Success:
                        setViewsVisibility(View.GONE, retryButton, hintText, macText, faqLink, detailsToggle, resetButton);
                        deviceInfo.setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine);
                        deviceInfo.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
                        deviceInfo.setAlias(connectToWiFiManager.getDeviceMessage());
                        statusText.setText(getString(StringIds.setup_success));
                        navigateToResult();
                        break;
                    case FinishedType_NetworkToRouterFailed:
                        // Of all the controls, only the Wi-Fi settings button stays visible, so
                        // the user can switch networks. The {ToSSID} placeholder is highlighted
                        // with the SSID.
                        setViewsVisibility(View.GONE, progressBar, macText, detailsToggle, retryButton, resetButton, hintText, faqLink);
                        setViewsVisibility(View.VISIBLE, wifiSettingsButton);
                        String message = getString(StringIds.router_check_router_failed);
                        statusText.setText(InputValidator.highlight("{ToSSID}", wifiInfo.getSsid(), message,
                                Color.parseColor("#3ba1ee"), 25));
                        break;
                    case FinishedType_DiscorveDeviceFailed:
                        // The MAC text stays hidden from the base layout until the details toggle
                        // is tapped.
                        detailsToggle.setVisibility(View.VISIBLE);
                        if (retryRequested) {
                            setViewsVisibility(View.GONE, retryButton);
                        }
                        String message1 = getString(StringIds.router_check_discover_failed);
                        String message2 = getString(StringIds.router_check_discover_failed_mac);
                        // Fills the placeholders; for example, "{ToSSID}" becomes the target SSID
                        // and "{PWD}" becomes the router password.
                        String rtext1 = message1.replace("{ToSSID}", wifiInfo.getSsid()).replace("{PWD}", routerPassword);
                        String rtext2 = message2.replace("{MAC}", deviceInfo.getMacAddress());
                        statusText.setText(rtext1);
                        macText.setText(rtext2);
                        // The failure report runs on a background thread.
                        new Thread(() -> reportConnectFailure()).start();
                        break;
                    // The base failure layout stays unchanged, and only the message differs.
                    case FinishedType_NetworkNotChange:
                        String message3 = getString(StringIds.router_check_network_not_change);
                        statusText.setText(message3);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onRetry() {
                // On API 29 and above, unregisters the connector's network callback before the
                // manager retries.
                if (Build.VERSION.SDK_INT >= 29) {
                    SpecifierWifiConnector.getInstance(self).unregisterNetworkCallback();
                }
            }
        });
        // Starts the polling; results come back only through the listener set above.
        this.connectManager.startPolling();
    }

    /**
     * Must run before startConnect, which writes to every view field bound here.
     */
    private void initViews() {
        this.progressBar = findViewById(ViewIds.router_check_progress);
        this.statusText = findViewById(ViewIds.router_check_status);
        this.hintText = findViewById(ViewIds.router_check_hint);
        this.macText = findViewById(ViewIds.router_check_mac);
        this.detailsToggle = findViewById(ViewIds.router_check_details);
        this.faqLink = findViewById(ViewIds.router_check_faq);
        this.retryButton = findViewById(ViewIds.router_check_retry);
        this.wifiSettingsButton = findViewById(ViewIds.router_check_wifi_settings);
        this.resetButton = findViewById(ViewIds.router_check_reset);
        faqLink.setOnClickListener(view -> onFaqClick(view));
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryRequested = true;
                startConnect();
            }
        });
        detailsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle flips the MAC details
                // and its own label together.
                if (macText.getVisibility() == View.GONE) {
                    macText.setVisibility(View.VISIBLE);
                    detailsToggle.setText(getString(StringIds.router_check_details_shown));
                } else {
                    macText.setVisibility(View.GONE);
                    detailsToggle.setText(getString(StringIds.router_check_details_hidden));
                }
            }
        });
        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // API 29 and above open the Wi-Fi panel, and older versions open the full Wi-Fi
                // settings. Both use request code 13, which onActivityResult checks.
                if (Build.VERSION.SDK_INT >= 29) {
                    intent = new Intent("android.settings.panel.action.WIFI");
                    startActivityForResult(intent, 13);
                } else {
                    intent = new Intent("android.settings.WIFI_SETTINGS");
                    startActivityForResult(intent, 13);
                }
            }
        });
        resetButton.setOnClickListener(view -> onResetClick(view));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Restarts only when the phone is on Wi-Fi and its SSID matches the target, ignoring case;
        // for example, "homenet" matches "HomeNet". A null, empty or different SSID leaves the
        // screen as it is.
        if (requestCode == 13) {
            WifiStatus wifiStatus = new WifiStatus(context);
            if (wifiStatus.isWifiConnected()) {
                String currentSsid = wifiStatus.getCurrentSsid();
                if (currentSsid != null && !currentSsid.isEmpty() && currentSsid.equalsIgnoreCase(wifiInfo.getSsid())) {
                    startConnect();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activity_setup_router_check);
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        toolbar.setTitle(StringIds.router_check_title);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // Missing extras come back as null, or as 0 for the auth mode.
        this.deviceInfo = (BaseDeviceInfo) intent.getSerializableExtra("BaseDeviceInfo");
        this.fromSsid = intent.getStringExtra("FromSSID");
        this.wifiInfo = (WifiInfo) intent.getParcelableExtra("wifiInfo");
        this.macId = intent.getStringExtra("MAC_ID");
        this.firmwareVersion = intent.getStringExtra("FirmwareVer");
        this.routerPassword = intent.getStringExtra("ToRouterPassword");
        this.routerAuthMode = intent.getIntExtra("ToRouterAuthModeType", 0);
        this.connectError = (ConnectRemoteErrorBean) intent.getSerializableExtra("ConnectionError");
        // Defaults to false when the setting was never saved.
        this.localOnlyMode = AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false);
        initViews();
        // The first attempt starts as soon as the views are ready.
        startConnect();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The dialog opens once per press. The
        // method returns true for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showConfirmDialog("", getString(StringIds.router_check_exit_confirm), new BooleanCallback() {
                @Override
                public void onResult(boolean bresult) {
                    if (bresult) {
                        // On confirmation, launches the intent built by ActivityLauncher with the
                        // ACTION_WIFI_CHANGE action. The manager's listener is cleared so that its
                        // callbacks no longer reach this finished screen.
                        Intent target = ActivityLauncher.createLaunchIntent(ActivitySetupRouterCheck.this, "zenggeblev2");
                        target.setAction("ACTION_WIFI_CHANGE");
                        startActivity(target);
                        connectManager.setListener(null);
                        finish();
                    }
                }
            });
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button closes the screen at once, without the confirmation that the
        // Back key shows.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the options menu is shown with no items.
        return true;
    }
}
