/*
 * Runs the last step of BLE device setup. It sends the chosen router's SSID, password and auth
 * type to the module over a BLE connection, then lets SetupBLEConnectToWiFiManager poll until the
 * device reaches the router, and turns each finish type into a screen state. onCreate reads all
 * setup data from the intent and binds the views before calling startConnect, because startConnect
 * needs both. Success paths set the device status, save it with the Wi-Fi credentials and open a
 * result screen; failures show retry, reset, help or Wi-Fi settings controls, and a retry or a
 * return from Wi-Fi settings runs startConnect again. The static helpers give the anonymous
 * listener and click handlers access to private state, and connectError gathers router, auth and
 * device-log details for error reports sent on background threads.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.example.blelibrary.protocol.ConfigureParams;
import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.SetupBLEConnectToWiFiManager;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Digital_Light_0xd1;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.activity.DeviceSetup.ActivitySetupRouterOK;
import com.welrerio.wifi.activity.DeviceSetup.ActivitySetupRouterOKForDigitalLights;
import com.welrerio.wifi.activity.DeviceSetup.DeviceResetActivity;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionRegistry;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.HashMap;

import util.InputValidator;
import device.report.ReportHelper;
import app.core.ActivityLauncher;
import app.user.Logger2;
import app.user.AppSettings;
import app.dao.DeviceInfoHelper;
import network.WifiHelper;

public class ActivitySetupRouterCheckForBle extends ActivityBase {

    /**
     * Refers to this activity inside the report calls made from worker threads and anonymous
     * classes.
     */
    ActivitySetupRouterCheckForBle activity = this;
    //设备
    private BaseDeviceInfo deviceInfo;
    /**
     * Read once in onCreate. When true, a FinishedType_Success_LocalOnly result ends setup at once
     * instead of first fetching the device log for an error report.
     */
    boolean localOnlyMode;
    /**
     * A new manager is built on every startConnect call, so this holds only the latest attempt;
     * onExitConfirmed clears its listener.
     */
    private SetupBLEConnectToWiFiManager connectManager;
    //得到路由器SSID
    private BLERouterWifiInfo routerWifiInfo;
    /**
     * MAC_ID extra, used only as an argument to the manager.
     */
    private String macAddress;
    /**
     * FromSSID extra, given to the manager and forwarded to the result screen.
     */
    private String fromSsid;
    //从其他页面带过来的
    ConfigureParams configureParams;
    //界面
    private ProgressBar progressBar;
    private TextView statusText;//状态提示
    private TextView failureTitle;
    private TextView failureDetail;
    private TextView detailsToggle;
    private TextView helpLink;
    private Button retryButton;
    private Button wifiSettingsButton;
    private Button resetButton;
    /**
     * configDevice extra. Its toLEDNetWFDevice() value selects the BLE connection in
     * DeviceConnectionRegistry for configureWifi, the device-log request and the close in
     * onDestroy.
     */
    private BleWifiInfo bleWifiInfo;
    /**
     * ConnectionError extra, changed in place: onCreate stores the router SSID and auth capability
     * in it, and device-log text is appended to remark before it is reported.
     */
    private ConnectRemoteErrorBean connectError;
    /**
     * Set by the retry button and never reset, so once the user has retried, any later discovery
     * failure hides the retry button.
     */
    private boolean retryRequested = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Back from the Wi-Fi settings: retry only once the phone is on the target router
        if (requestCode == 13) {
            WifiHelper wifiHelper = new WifiHelper(this.context);
            if (wifiHelper.isWifiConnected()) {
                String ssid = wifiHelper.getCurrentSsid();
                if (ssid != null && !ssid.isEmpty()) {
                    // The SSID is compared ignoring case. Any other network, a disconnected phone,
                    // or a null or empty SSID leaves the failure screen as it is.
                    if (ssid.equalsIgnoreCase(this.routerWifiInfo.getS())) {
                        startConnect();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.activity_setup_router_check_for_ble);
        Toolbar toolbar = (Toolbar) findViewById(ResIds.toolbar);
        toolbar.setTitle(ResourceIds4.router_check_title);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // onCreate dereferences routerWifiInfo, connectError and configureParams straight away, so
        // the caller must supply all three extras.
        deviceInfo = (BaseDeviceInfo) intent.getSerializableExtra("BaseDeviceInfo");
        fromSsid = intent.getStringExtra("FromSSID");
        routerWifiInfo = (BLERouterWifiInfo) intent.getSerializableExtra("BLEWifiInfo");
        macAddress = intent.getStringExtra("MAC_ID");
        configureParams = (ConfigureParams) intent.getSerializableExtra("ConfigureParams");
        connectError = (ConnectRemoteErrorBean) intent.getSerializableExtra("ConnectionError");
        bleWifiInfo = getIntent().getParcelableExtra("configDevice");
        localOnlyMode = AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false);
        // Puts the target SSID in errorCode and the capability derived from the auth type in
        // connectType, so every later report carries them.
        connectError.errorCode = routerWifiInfo.getS();
        connectError.connectType = ConfigureParams.getCapabilities(configureParams.getAuth());
        // initViews must come first because startConnect sets the visibility and text of the views
        // it binds.
        initViews();
        startConnect();
    }

    @Override
    protected void onDestroy() {
        // Closes the BLE connection for this device whenever the screen is destroyed, however
        // setup ended.
        DeviceConnectionRegistry.closeDevice(bleWifiInfo.toLEDNetWFDevice());
        super.onDestroy();
    }

    /**
     * Adds the device log, or the error text if fetching it fails, to the report remark. Setup
     * then finishes as local-only in both cases. deviceMessage becomes the device alias.
     */
    private void requestDeviceLog(final String deviceMessage) {
        // The connection answers with either a map or a throwable. Both callbacks append text to
        // remark and then call onRemoteNotFound, so setup ends the same way whether or not the log
        // arrives.
        DeviceConnectionRegistry.getOrCreateConnection(bleWifiInfo.toLEDNetWFDevice()).getDeviceInfo(
                log -> onDeviceLogReceived(deviceMessage, (HashMap) log),
                error -> onDeviceLogFailed(deviceMessage, (Throwable) error));
    }

    private void onDeviceLogReceived(String deviceMessage, HashMap hashMap) {
        Logger2.log("getDeviceErrorInfoThenGoToActivitySetupRouterOK getDeviceLog:" + hashMap.toString());
        connectError.remark += hashMap.toString();
        onRemoteNotFound(deviceMessage);
    }

    private void onDeviceLogFailed(String deviceMessage, Throwable th) {
        connectError.remark += th.getLocalizedMessage();
        onRemoteNotFound(deviceMessage);
    }

    /**
     * Sets one visibility on several views, for the setup listener.
     */
    static void setViewsVisibilityFor(ActivitySetupRouterCheckForBle ble, int visibility, View[] views) {
        ble.setViewsVisibility(visibility, views);
    }

    private void setViewsVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Static bridge that lets the anonymous listener reach the private openSetupResult.
     */
    static void finishWithSetupResult(ActivitySetupRouterCheckForBle ble) {
        ble.openSetupResult();
    }

    /**
     * Saves the device as a station and stores the password under the router SSID, along with that
     * SSID as the last one used. It then opens the result screen and finishes, so Back does not
     * return here.
     */
    private void openSetupResult() {
        DeviceInfoHelper.saveDeviceAsStation(deviceInfo, this, true);
        AppSettings.getInstance().saveWifiPassword(routerWifiInfo.getS(), configureParams.getPassword());
        AppSettings.getInstance().saveLastSsid(routerWifiInfo.getS());
        Intent intent = new Intent();
        intent.putExtra("BaseDeviceInfo", deviceInfo);
        intent.putExtra("FromSSID", fromSsid);
        // Digital_Light_0xd1 devices get their own result screen; every other device type uses
        // ActivitySetupRouterOK.
        if ((deviceInfo instanceof Digital_Light_0xd1)) {
            intent.setClass(context, ActivitySetupRouterOKForDigitalLights.class);
        } else {
            intent.setClass(context, ActivitySetupRouterOK.class);
        }
        startActivity(intent);
        finish();
    }

    private void startConnect() {
        DeviceInfo info = DeviceInfoHelper.findDeviceInfo(deviceInfo.getMacAddress(), context);
        if (info != null) {
            deviceInfo.setCustomName(info.getMac());
        }
        // Returns the screen to its in-progress layout: progress shown and every failure control
        // hidden, so a retry starts from the same layout as the first attempt.
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        failureTitle.setVisibility(View.GONE);
        failureDetail.setVisibility(View.GONE);
        detailsToggle.setVisibility(View.GONE);
        helpLink.setVisibility(View.GONE);
        wifiSettingsButton.setVisibility(View.GONE);
        statusText.setText(getString(ResourceIds4.router_check_connecting));
        String password = configureParams.getPassword();
        // The router and its password go to the module over BLE; the manager then follows it
        // onto the router.
        DeviceConnectionRegistry.getOrCreateConnection(bleWifiInfo.toLEDNetWFDevice()).configureWifi(routerWifiInfo.getS(), password,
                configureParams.getAuth(), state -> Logger2.log("configureWifi state:" + state.getState()),
                error -> Logger2.log("configureWifi error:" + error.getMessage()));
        // configureWifi above only logs its state and errors. What the screen shows comes only
        // from this manager's listener, which receives the same password that was sent to the
        // module.
        connectManager = new SetupBLEConnectToWiFiManager(bleWifiInfo, routerWifiInfo, fromSsid, deviceInfo, password, macAddress, localOnlyMode);
        connectManager.setListener(new SetupBLEConnectToWiFiManager.BleSetupListener() {
            @Override
            public void onProgress(SetupBLEConnectToWiFiManager manager, float fraction) {
                // Turns the fraction into a percentage: 0.375 becomes 37.5, which rounds to 38.
                progressBar.setProgress(Math.round(fraction * 100.0f));
            }

            @Override
            public void onFinished(SetupBLEConnectToWiFiManager manager, SetupBLEConnectToWiFiManager.FinishedType finishedType) {
                // Shared failure layout applied before the switch: progress, details, details
                // toggle and Wi-Fi settings are hidden, and reset, failure title, help link and
                // retry are shown. Each case then adjusts this layout.
                setViewsVisibilityFor(ActivitySetupRouterCheckForBle.this, View.GONE, new View[]{getProgressBar(ActivitySetupRouterCheckForBle.this),
                        getFailureDetail(ActivitySetupRouterCheckForBle.this),
                        getDetailsToggle(ActivitySetupRouterCheckForBle.this),
                        getWifiSettingsButton(ActivitySetupRouterCheckForBle.this)});
                setViewsVisibilityFor(ActivitySetupRouterCheckForBle.this, View.VISIBLE, new View[]{getResetButton(ActivitySetupRouterCheckForBle.this),
                        getFailureTitle(ActivitySetupRouterCheckForBle.this),
                        getHelpLink(ActivitySetupRouterCheckForBle.this),
                        getRetryButton(ActivitySetupRouterCheckForBle.this)});
                switch (finishedType) {
                    case FinishedType_DiscorveDeviceFailed:
                        // Only discovery failure shows the details toggle, which expands
                        // failureDetail with the device MAC.
                        getDetailsToggle(ActivitySetupRouterCheckForBle.this).setVisibility(View.VISIBLE);
                        if (isRetryRequested(ActivitySetupRouterCheckForBle.this)) {
                            setViewsVisibilityFor(ActivitySetupRouterCheckForBle.this, View.GONE, new View[]{getRetryButton(ActivitySetupRouterCheckForBle.this)});
                        }
                        // String.replace swaps every literal {ToSSID} for the router SSID, and
                        // then every {PWD} for the password. For SSID "Home" and password "abc",
                        // the template "{ToSSID}/{PWD}" becomes "Home/abc".
                        String withSsid = getString(ResourceIds4.router_check_discover_failed).replace("{ToSSID}", getRouterWifiInfo(ActivitySetupRouterCheckForBle.this).getS());
                        String statusMessage = withSsid.replace("{PWD}", ActivitySetupRouterCheckForBle.this.configureParams.getPassword());
                        String detailMessage = getString(ResourceIds4.router_check_discover_failed_detail).replace("{MAC}", getDeviceInfo(ActivitySetupRouterCheckForBle.this).getMacAddress());
                        getStatusText(ActivitySetupRouterCheckForBle.this).setText(statusMessage);
                        getFailureDetail(ActivitySetupRouterCheckForBle.this).setText(detailMessage);
                        // The report is sent on its own thread, so the listener callback returns
                        // without waiting for it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CrashReport.setUserSceneTag(ActivitySetupRouterCheckForBle.this.activity, 164773);
                                ReportHelper.reportAddDeviceError(activity, localOnlyMode, "BLE 添加远程及本地失败", getConnectError(ActivitySetupRouterCheckForBle.this));
                            }
                        }).start();
                        return;
                    case FinishedType_NetworkToRouterFailed:
                        // Network failure hides every failure control, including retry and reset,
                        // and leaves only the Wi-Fi settings button. Its result comes back through
                        // onActivityResult with request code 13.
                        setViewsVisibilityFor(ActivitySetupRouterCheckForBle.this, View.GONE, new View[]{
                                getProgressBar(ActivitySetupRouterCheckForBle.this),
                                getFailureDetail(ActivitySetupRouterCheckForBle.this),
                                getDetailsToggle(ActivitySetupRouterCheckForBle.this),
                                getResetButton(ActivitySetupRouterCheckForBle.this),
                                getRetryButton(ActivitySetupRouterCheckForBle.this),
                                getFailureTitle(ActivitySetupRouterCheckForBle.this),
                                getHelpLink(ActivitySetupRouterCheckForBle.this)
                        });
                        setViewsVisibilityFor(ActivitySetupRouterCheckForBle.this, View.VISIBLE, new View[]{getWifiSettingsButton(ActivitySetupRouterCheckForBle.this)});
                        // Builds the status text with InputValidator.highlightPlaceholder from the
                        // placeholder, the router SSID, the template, a color and a size argument.
                        getStatusText(ActivitySetupRouterCheckForBle.this).setText(InputValidator.highlightPlaceholder(
                                "{ToSSID}",
                                getRouterWifiInfo(ActivitySetupRouterCheckForBle.this).getS(),
                                getString(ResourceIds4.router_check_network_failed),
                                Color.parseColor("#3ba1ee"),
                                25));
                        return;
                    case FinishedType_Success_LocalOnly:
                        // With localOnlyMode set, a local-only result marks the device
                        // RemoteNotFound and LocalConnected and finishes at once, without sending
                        // a report.
                        if (localOnlyMode) {
                            setViewsVisibilityFor(ActivitySetupRouterCheckForBle.this, View.GONE,
                                    new View[]{
                                            getRetryButton(ActivitySetupRouterCheckForBle.this),
                                            getFailureTitle(ActivitySetupRouterCheckForBle.this),
                                            getFailureDetail(ActivitySetupRouterCheckForBle.this),
                                            getHelpLink(ActivitySetupRouterCheckForBle.this),
                                            getDetailsToggle(ActivitySetupRouterCheckForBle.this)
                                    });
                            getDeviceInfo(ActivitySetupRouterCheckForBle.this).setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote.RemoteNotFound);
                            getDeviceInfo(ActivitySetupRouterCheckForBle.this).setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
                            getDeviceInfo(ActivitySetupRouterCheckForBle.this).setAlias(manager.getDeviceMessage());
                            getStatusText(ActivitySetupRouterCheckForBle.this).setText(getString(ResourceIds4.device_setup_finished));
                            finishWithSetupResult(ActivitySetupRouterCheckForBle.this);
                            return;
                        }
                        // Otherwise the device log is fetched and appended to the report first,
                        // and requestDeviceLog then ends in onRemoteNotFound, which sets the same
                        // statuses and finishes.
                        startErrorLogRequest(ActivitySetupRouterCheckForBle.this, manager.getDeviceMessage());
                        return;
                    case FinishedType_Success:
                        // Full success hides every failure control and marks the device
                        // RemoteOnLine and LocalConnected. It names the device with the manager's
                        // device message before saving and leaving.
                        setViewsVisibilityFor(ActivitySetupRouterCheckForBle.this, View.GONE, new View[]{getFailureTitle(ActivitySetupRouterCheckForBle.this),
                                getResetButton(ActivitySetupRouterCheckForBle.this),
                                getFailureDetail(ActivitySetupRouterCheckForBle.this),
                                getHelpLink(ActivitySetupRouterCheckForBle.this),
                                getDetailsToggle(ActivitySetupRouterCheckForBle.this),
                                getRetryButton(ActivitySetupRouterCheckForBle.this)});
                        getDeviceInfo(ActivitySetupRouterCheckForBle.this).setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine);
                        getDeviceInfo(ActivitySetupRouterCheckForBle.this).setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
                        getDeviceInfo(ActivitySetupRouterCheckForBle.this).setAlias(manager.getDeviceMessage());
                        getStatusText(ActivitySetupRouterCheckForBle.this).setText(getString(ResourceIds4.device_setup_finished));
                        finishWithSetupResult(ActivitySetupRouterCheckForBle.this);
                        return;
                }
            }
        });
        connectManager.startPolling();
    }

    /**
     * These static accessors and bridges give the anonymous listener and click handlers access to
     * private fields and methods of this activity.
     */
    static void startErrorLogRequest(ActivitySetupRouterCheckForBle ble, String deviceMessage) {
        ble.requestDeviceLog(deviceMessage);
    }

    static ConnectRemoteErrorBean getConnectError(ActivitySetupRouterCheckForBle ble) {
        return ble.connectError;
    }

    static BLERouterWifiInfo getRouterWifiInfo(ActivitySetupRouterCheckForBle ble) {
        return ble.routerWifiInfo;
    }

    static Button getRetryButton(ActivitySetupRouterCheckForBle ble) {
        return ble.retryButton;
    }

    static boolean isRetryRequested(ActivitySetupRouterCheckForBle ble) {
        return ble.retryRequested;
    }

    static void setRetryRequested(ActivitySetupRouterCheckForBle ble, boolean requested) {
        ble.retryRequested = requested;
    }

    /**
     * Runs startConnect again, which resets the layout, resends the Wi-Fi settings and builds a
     * new manager.
     */
    static void retryConnect(ActivitySetupRouterCheckForBle ble) {
        ble.startConnect();
    }

    static Button getWifiSettingsButton(ActivitySetupRouterCheckForBle ble) {
        return ble.wifiSettingsButton;
    }

    static Button getResetButton(ActivitySetupRouterCheckForBle ble) {
        return ble.resetButton;
    }

    static ProgressBar getProgressBar(ActivitySetupRouterCheckForBle ble) {
        return ble.progressBar;
    }

    static TextView getStatusText(ActivitySetupRouterCheckForBle ble) {
        return ble.statusText;
    }

    static TextView getFailureTitle(ActivitySetupRouterCheckForBle ble) {
        return ble.failureTitle;
    }

    static TextView getFailureDetail(ActivitySetupRouterCheckForBle ble) {
        return ble.failureDetail;
    }

    static TextView getHelpLink(ActivitySetupRouterCheckForBle ble) {
        return ble.helpLink;
    }

    static TextView getDetailsToggle(ActivitySetupRouterCheckForBle ble) {
        return ble.detailsToggle;
    }

    static BaseDeviceInfo getDeviceInfo(ActivitySetupRouterCheckForBle ble) {
        return ble.deviceInfo;
    }

    /**
     * Binds the views and their click handlers. It must run before startConnect, which uses every
     * view bound here.
     */
    private void initViews() {
        progressBar = (ProgressBar) findViewById(ResIds.router_check_progress);
        statusText = (TextView) findViewById(ResIds.router_check_status);
        failureTitle = (TextView) findViewById(ResIds.router_check_failure_title);
        failureDetail = (TextView) findViewById(ResIds.router_check_failure_detail);
        detailsToggle = (TextView) findViewById(ResIds.router_check_details_toggle);
        helpLink = (TextView) findViewById(ResIds.router_check_help_link);
        retryButton = (Button) findViewById(ResIds.router_check_retry);
        wifiSettingsButton = (Button) findViewById(ResIds.router_check_wifi_settings);
        resetButton = (Button) findViewById(ResIds.router_check_reset);
        helpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openResetFaq(view);
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before reconnecting so that a repeated discovery failure hides
                // the retry button.
                setRetryRequested(ActivitySetupRouterCheckForBle.this, true);
                retryConnect(ActivitySetupRouterCheckForBle.this);
            }
        });
        detailsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any visibility other than GONE, INVISIBLE included, counts as shown, so the
                // click hides the detail and switches the label to show details.
                if (getFailureDetail(ActivitySetupRouterCheckForBle.this).getVisibility() == View.GONE) {
                    getFailureDetail(ActivitySetupRouterCheckForBle.this).setVisibility(View.VISIBLE);
                    getDetailsToggle(ActivitySetupRouterCheckForBle.this).setText(getString(ResourceIds4.hide_details));
                    return;
                }
                getFailureDetail(ActivitySetupRouterCheckForBle.this).setVisibility(View.GONE);
                getDetailsToggle(ActivitySetupRouterCheckForBle.this).setText(getString(ResourceIds4.show_details));
            }
        });
        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 13 is the one onActivityResult checks when the user comes back from
                // system Wi-Fi settings.
                startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 13);
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDeviceReset(view);
            }
        });
    }

    private void openResetFaq(View view) {
        // The device protocol type is appended as the deviceType query value of the FAQ page.
        openUrl("http://faqsys.vendor.example:8089/wifi/faqReset?webType=Android&appFrom=ZGBLE&deviceType=" + deviceInfo.getProtocolType());
    }

    private void openDeviceReset(View view) {
        // Opens the reset screen for the same device and finishes this one, which ends the current
        // attempt.
        Intent intent = new Intent(this, DeviceResetActivity.class);
        intent.putExtra("BaseDeviceInfo", deviceInfo);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back asks for confirmation instead of leaving. Returning true for
        // every key keeps all keys from the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            showConfirmDialog("", getString(ResourceIds4.exit_setup_confirm), confirmed -> onExitConfirmed(confirmed));
        }
        return true;
    }

    private void onExitConfirmed(boolean confirmed) {
        if (confirmed) {
            // On confirmation, launches the intent built by ActivityLauncher with action
            // ACTION_WIFI_CHANGE, detaches the listener from the current manager and finishes. A
            // cancel keeps the setup running.
            Intent launchIntent = ActivityLauncher.createLaunchIntent(this, "zenggeblev2");
            launchIntent.setAction("ACTION_WIFI_CHANGE");
            startActivity(launchIntent);
            connectManager.setListener(null);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar home button finishes the screen directly, without the confirmation dialog
        // that Back shows.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu stays empty.
        return true;
    }

    /**
     * Runs on the worker thread started by onRemoteNotFound and reports the device as online
     * locally but not remotely.
     */
    private void reportLocalOnlyError() {
        CrashReport.setUserSceneTag(activity, 169172);
        ReportHelper.reportAddDeviceError(activity, localOnlyMode, "BLE 本地在线-远程不在线", connectError);
    }

    /**
     * Reached only through the device-log callbacks. It marks the device RemoteNotFound and
     * LocalConnected and names it with deviceMessage. It then starts the report thread and calls
     * openSetupResult, so the report and the navigation run at the same time.
     */
    private void onRemoteNotFound(String deviceMessage) {
        setViewsVisibility(View.GONE, retryButton, failureTitle, failureDetail, helpLink, detailsToggle);
        deviceInfo.setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote.RemoteNotFound);
        deviceInfo.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
        deviceInfo.setAlias(deviceMessage);
        statusText.setText(getString(ResourceIds4.device_setup_finished));
        new Thread(new Runnable() {
            @Override
            public void run() {
                reportLocalOnlyError();
            }
        }).start();
        openSetupResult();
    }
}
