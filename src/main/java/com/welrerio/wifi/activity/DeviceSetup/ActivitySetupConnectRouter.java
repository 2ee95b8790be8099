/*
 * Lets the user pick the router that a device being set up should join, then sends it the join
 * command. onCreate reads the device and error-report data from the launching intent, and
 * loadWifiList scans, drops the device's own hotspots and splits the rest into previously used and
 * other networks for the adapter. A tap passes through checks in turn (phone on a device hotspot,
 * 5 GHz on a device that is not module capable, auth mode, password) before connectRouter emits
 * the command through an Rx observable. Success saves the network and hands everything to
 * ActivitySetupRouterCheck; failure offers a retry or files a report.
 */
package com.welrerio.wifi.activity.DeviceSetup;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.CandleResourceIds;
import com.welrerio.wifi.Colors;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Layouts;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.ResId;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;

import app.adapter.WifiListAdapter;

import device.report.ReportHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.user.AppSettings;
import wifi.atcommand.AtCommands;
import rx.RxHelper;
import common.ApiResult;
import network.WifiHelper;
import wifiinfo.WifiInfoCollector;

/**
 * 选择要连接的路由器。
 */

public class ActivitySetupConnectRouter extends ActivityBase {

    private WifiListAdapter adapter;
    /**
     * Given to the adapter in initViews and only cleared and refilled by splitWifiList, never
     * reassigned.
     */
    private ArrayList connectableList = new ArrayList();
    private ArrayList otherList = new ArrayList();
    private SwipeRefreshLayout refreshLayout;
    private String fromSsid;
    private BaseDeviceInfo deviceInfo;
    private int counter = 0;
    /**
     * Error-report bean from the intent: connectRouter stores the scan capabilities in it, success
     * and failure both write the SSID into errorCode, and it is forwarded to the next screen or to
     * the report.
     */
    private ConnectRemoteErrorBean connectionError;
    private String firmwareVer;
    private String macId;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_setup_connect_router);

        Toolbar toolbar = findViewById(ResIds.toolbar);
        toolbar.setTitle(ResId.title_select_router);
        setSupportActionBar(toolbar);

        Intent i = getIntent();
        deviceInfo = (BaseDeviceInfo) i.getSerializableExtra("BaseDeviceInfo");
        fromSsid = i.getStringExtra("FromSSID");
        macId = i.getStringExtra("MAC_ID");
        firmwareVer = i.getStringExtra("FirmwareVer");
        connectionError = (ConnectRemoteErrorBean) i.getSerializableExtra("ConnectionError");

        // When true, buildConnectCommand sends an empty icon string instead of the device icon
        // resource.
        localOnly = AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE",false);

        // Must run before loadWifiList, which calls notifyDataSetChanged on the adapter that
        // initViews creates.
        initViews();

        loadWifiList();
    }

    private void initViews() {
        ExpandableListView listView = findViewById(ResIds.wifi_list);
        refreshLayout = findViewById(ResIds.refresh_layout);

        refreshLayout.setColorSchemeResources(Colors.refresh_indicator);

        adapter = new WifiListAdapter(this, connectableList, otherList);
        listView.setAdapter(adapter);
        // 展开列表
        for (int i = 0; i < 2; i++) listView.expandGroup(i);
        // Returning true consumes group clicks, so the two groups expanded above cannot be
        // collapsed.
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
        listView.setOnChildClickListener(this::onChildClicked);
        refreshLayout.setOnRefreshListener(this::onRefreshed);
    }

    /**
     * True only when the phone's current SSID starts with one of the device hotspot prefixes; both
     * the child click and connectRouter refuse to continue otherwise.
     */
    private boolean isSupportedSsid() {
        WifiHelper wm = new WifiHelper(this);
        String ssid = wm.getCurrentSsid();
        return ssid.startsWith("LEDnet") || ssid.startsWith("Armacost") || ssid.startsWith("FluxNet");
    }

    private void loadWifiList() {
        // refresh list
        WifiHelper wifiManager = new WifiHelper(context);
        wifiManager.startScan();

        WifiInfoCollector wifiInfoUtil = new WifiInfoCollector();
        List<WifiInfo> list = WifiInfo.fromScanResults(wifiManager.getScanResults());
        ArrayList<WifiInfo> wifiInfoList = new ArrayList<>(list.size());
        for (WifiInfo i : list) {
            // 过滤掉设备自身的热点
            if (i.getSsid().startsWith("LEDnet") ||i.getSsid().startsWith("FluxNet") || i.getSsid().startsWith("Armacost")) {

                continue;
            }
            wifiInfoUtil.add(i, wifiInfoList);
        }

        splitWifiList(wifiInfoList);
        adapter.notifyDataSetChanged();
    }

    /**
     * A network joins the connected group if its SSID equals the last saved SSID or settings hold
     * a non-empty string under that SSID as key. Example: last SSID "Home", a value stored under
     * "Office", scan [Home, Office, Cafe] gives connectable [Home, Office], other [Cafe], grouped;
     * with no match everything goes to otherList and grouping is turned off.
     */
    private void splitWifiList(ArrayList wifiInfoList) {
        // 把连接过的SSID归在一起

        connectableList.clear();
        otherList.clear();
        ArrayList connected = new ArrayList();
        ArrayList others = new ArrayList();
        String connectedSsid = AppSettings.getInstance().getLastSsid();
        Iterator it = wifiInfoList.iterator();
        while (it.hasNext()) {
            WifiInfo i = (WifiInfo) it.next();
            if (i.getSsid().equals(connectedSsid) || !AppSettings.getInstance().getString(i.getSsid(), "").equals("")) {
                connected.add(i);
            } else {
                others.add(i);
            }
        }

        if(connected.size() == 0) {
            // 如果连接过的设备一个都没有的情况, 则不要分组了
            adapter.setGrouped(false);
            otherList.addAll(others);
        }
        else {
            adapter.setGrouped(true);
            connectableList.addAll(connected);
            otherList.addAll(others);
        }
    }

    private void onRefreshed() {
        // The spinner is cleared first; loadWifiList then rebuilds the lists on this same call.
        refreshLayout.setRefreshing(false);
        loadWifiList();
    }

    /**
     * Always returns true so the click is consumed. Example: a 5 GHz network tapped for a device
     * that is not module capable shows a warning; cancel stops there, confirm continues into
     * connectByAuthMode.
     */
    private boolean onChildClicked(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (!isSupportedSsid()) {
            showUnsupportedRouterDialog();
            return true;
        }

        WifiInfo wifiInfo = (WifiInfo) adapter.getChild(groupPosition, childPosition);
        if (!deviceInfo.isModuleCapable() && WifiHelper.is5GHz(wifiInfo.getScanResult().frequency)) {
            showConfirmDialog("", getString(ResId.wifi_5g_warning), b -> connectIfConfirmed(wifiInfo, b));
        } else {
            connectByAuthMode(wifiInfo);
        }

        return true;
    }

    private void showUnsupportedRouterDialog() {
        // 手机未连接设备热点，提示打开WiFi设置
        String msg = getString(ResId.connect_device_hotspot_hint).replaceAll("[{]SSID_Prefix[}]", "LEDnet");
        // openWifiSettings opens the system Wi-Fi settings on confirm and finishes this screen on
        // cancel.
        showCustomConfirmDialog(getString(ResId.connect_device_hotspot_title), msg, getString(ResId.button_open_settings), getString(ResId.button_cancel), ActivitySetupConnectRouter.this :: openWifiSettings);
    }


    /**
     * OPEN with WEP cipher asks for a password that may be empty; other OPEN networks connect at
     * once with an empty password; RSNPSK shows a warning first and then requires a password; any
     * other mode requires a non-empty password. Dialogs are prefilled with the value stored under
     * the SSID.
     */
    private void connectByAuthMode(WifiInfo wifiInfo) {
        if ("OPEN".equals(wifiInfo.getAuthMode())) {
            String pd = AppSettings.getInstance().getString(wifiInfo.getSsid(), "");
            if ("WEP".equals(wifiInfo.getCipher())) {
                showPasswordDialog(wifiInfo, pd, true);
            } else {
                connectRouter(deviceInfo.getAlias(), wifiInfo.getSsid(), wifiInfo.getAuthMode(), wifiInfo.getCipher(), "", wifiInfo);
            }
        } else if("RSNPSK".equals(wifiInfo.getAuthMode())){
            showSimpleDialog("", getString(ResId.rsn_psk_warning));
            showCustomConfirmDialog("", getString(ResId.rsn_psk_warning), getString(ResId.button_continue), getString(ResId.button_cancel), b -> promptPasswordIfConfirmed(wifiInfo, b));
        } else {
            String pd = AppSettings.getInstance().getString(wifiInfo.getSsid(), "");
            showPasswordDialog(wifiInfo, pd, false);
        }
    }

    /**
     * canBeEmpty travels to onPasswordEntered, where it decides whether an empty entry is
     * accepted.
     */
    private void showPasswordDialog(WifiInfo wifiInfo, String def, boolean canBeEmpty) {
        showTextInputDialog(wifiInfo.getSsid(), getString(ResId.enter_password), def, s -> onPasswordEntered(canBeEmpty, wifiInfo, s));
    }


    private void connectIfConfirmed(WifiInfo wifiInfo, Boolean b) {
        if (b) {
            connectByAuthMode(wifiInfo);
        }
    }

    private boolean localOnly;

    /**
     * finish() after startActivity keeps this screen out of the back stack; authType comes from
     * the network's security type.
     */
    private void openRouterCheck(WifiInfo wifiInfo, String password, int authType) {
        Intent intent = new Intent(context, ActivitySetupRouterCheck.class);
        intent.putExtra("BaseDeviceInfo", deviceInfo);
        intent.putExtra("FromSSID", fromSsid);
        intent.putExtra("wifiInfo", wifiInfo);
        intent.putExtra("ToRouterPassword", password);
        intent.putExtra("ToRouterAuthModeType", authType);
        intent.putExtra("MAC_ID",macId);
        intent.putExtra("ConnectionError",connectionError);
        intent.putExtra("FirmwareVer",firmwareVer);
        startActivity(intent);
        finish();
    }

    private void openWifiSettings(Boolean b) {
        if (b) {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 13);
        } else {
            finish();
        }
    }

    /**
     * The hotspot is checked again because the phone may have left it while dialogs were open
     * between the tap and this call.
     */
    public void connectRouter(String deviceAlias, String ssid, String authMode, String cipher, String password, WifiInfo wifiInfo) {
        if (!isSupportedSsid()) {
            showUnsupportedRouterDialog();
            return;
        }
        connectionError.connectType = wifiInfo.getScanResult().capabilities;

        updateLoadingDialog(getString(ResId.connecting_router));

        // The single emitted value is treated as an ApiResult by onConnectResult, which closes the
        // loading dialog shown above.
        RxHelper.applySchedulers(Observable.create(sub -> buildConnectCommand(authMode, cipher, deviceAlias, ssid, password, sub)))
                .subscribe(o -> onConnectResult(ssid, wifiInfo, password, deviceAlias, authMode, cipher, o));
    }

    /**
     * For AK modules the router's auth mode and cipher are replaced by WPA2PSK and AES. A module
     * not enabled by default gets setStaAndRestart with no icon, an enabled one gets
     * saveStaInfoAndRestart with the icon string, and any other device gets setupStaConnection
     * with iconRes.
     */
    private void buildConnectCommand(String authMode, String cipher, String deviceAlias, String ssid, String password, ObservableEmitter sub) {
        if (deviceInfo != null && deviceInfo.isAkModule()) {
            authMode = "WPA2PSK";
            cipher = "AES";
        }

        String iconRes = "";
        if (!localOnly) {
            iconRes = deviceInfo.getDeviceIconRes();
        }

         if (deviceInfo.isAkModule() && !deviceInfo.isEnabledByDefault()) {
            sub.onNext(AtCommands.setStaAndRestart(deviceAlias, ssid, authMode, cipher, password)); // 切换到STA模式
        } else if (deviceInfo.isAkModule()) {
            String cmd = iconRes;
            // Example: iconRes "ic_bulb" on a module type that requires a UUID becomes
            // "ic_bulb,<32 hex digits>,1", since dashes are stripped from the 36-character UUID;
            // an empty icon string is sent unchanged.
            if (cmd != null && !cmd.isEmpty() && deviceInfo.getModuleType().requiresUuid()) {
                int id = 1;
                cmd = iconRes + "," + UUID.randomUUID().toString().replace("-", "") + "," + String.valueOf(id);
            }
            sub.onNext(AtCommands.saveStaInfoAndRestart(deviceAlias, ssid, authMode, cipher, password, cmd)); // 切换到STA模式
        } else {
            sub.onNext(AtCommands.setupStaConnection(deviceAlias, ssid, authMode, cipher, password, iconRes)); // 切换到STA模式
        }
    }

    private void onConnectResult(String ssid, WifiInfo wifiInfo, String password, String deviceAlias, String authMode, String cipher, Object o) {
        ApiResult r = (ApiResult) o;
        dismissLoadingDialog();
        // Code 0 means success. Setting the last SSID makes this network land in the connectable
        // group on the next scan, and the password is stored under the SSID plus
        // "RememberWifiPassword".
        if (r.getCode() == 0) {
            connectionError.errorCode = ssid;
            // 记住连接过的设备

            AppSettings.getInstance().saveWifiInfo(wifiInfo);
            AppSettings.getInstance().putString(ssid+"RememberWifiPassword", password);
            AppSettings.getInstance().setLastSsid(wifiInfo.getSsid());
            openRouterCheck(wifiInfo, password, wifiInfo.getSecurityType());
            return;
        }
        // On any other code, confirming retries connectRouter with the same arguments and
        // cancelling reports the failure.
        showConfirmDialog("", getString(ResId.switch_sta_failed_retry), b -> onSaveConfirmed(deviceAlias, ssid, authMode, cipher, password, wifiInfo, b));
    }

    /**
     * Continue connects with the password as entered; re-enter reopens the dialog prefilled with
     * that same password.
     */
    private void connectAfterChoice(WifiInfo wifiInfo, String password, boolean canBeEmpty, Boolean b) {
        if (b) {
            connectRouter(deviceInfo.getAlias(), wifiInfo.getSsid(), wifiInfo.getAuthMode(), wifiInfo.getCipher(), password, wifiInfo);
        } else {
            showPasswordDialog(wifiInfo, password, canBeEmpty);
        }
    }

    private void promptPasswordIfConfirmed(WifiInfo wifiInfo, Boolean b) {
        if (b) {
            String pd = AppSettings.getInstance().getString(wifiInfo.getSsid(), "");
            showPasswordDialog(wifiInfo, pd, false);
        }
    }

    private void onPasswordEntered(boolean canBeEmpty, WifiInfo wifiInfo, String password) {
        // An empty password passes only for dialogs opened with canBeEmpty (OPEN with WEP);
        // otherwise a toast asks again and nothing is sent.
        if (canBeEmpty || !TextUtils.isEmpty(password)) {
            // A space in the password needs an extra confirmation before connecting.
            if (password.contains(" ")) {
                showCustomConfirmDialog("", getString(ResId.password_contains_space_warning), getString(ResId.button_continue), getString(ResId.button_reenter), b -> connectAfterChoice(wifiInfo, password, canBeEmpty, b));
            } else {
                connectRouter(deviceInfo.getAlias(), wifiInfo.getSsid(), wifiInfo.getAuthMode(), wifiInfo.getCipher(), password, wifiInfo);
            }
        } else {
            showToastMessage(getString(ResId.enter_password));
        }
    }

    private void onSaveConfirmed(String deviceAlias, String ssid, String authMode, String cipher, String password, WifiInfo wifiInfo, Boolean b) {
        if (b) {
            connectRouter(deviceAlias, ssid, authMode, cipher, password, wifiInfo);
        } else {
            // The report runs on a new thread, away from the UI thread that handles the dialog
            // result.
            new Thread(() -> reportSwitchStaFailure(ssid)).start(); // 切换到STA模式失败
        }
    }

    /**
     * errorCode receives the SSID before the scene tag is set and the error report is sent with
     * the current localOnly flag.
     */
    private void reportSwitchStaFailure(String ssid) {
        this.connectionError.errorCode = ssid;
        CrashReport.setUserSceneTag(context, 103790);
        ReportHelper.reportAddDeviceError(context, localOnly, "切换STA指令失败", this.connectionError);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(CandleResourceIds.menu_setup_connect_router, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Rescans directly, without showing the pull-to-refresh spinner.
        if (id == ResIds.menu_refresh) {
            loadWifiList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
