/*
 * Lists the Wi-Fi networks that a Bluetooth-connected module reports, lets the user pick one, and
 * passes the choice on to the router check screen. onCreate reads the intent extras and builds a
 * one-group expandable list. loadWifiList asks the device's BLE connection for the router list,
 * and its callbacks post back to the UI thread, where showWifiList rebuilds routers and rows
 * together. A tap goes through onRouterClicked to openRouterCheck, which forwards the original
 * extras and finishes this screen. onViewClicked instead registers the device for Bluetooth-only
 * use.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.example.blelibrary.protocol.ConfigureParams;
import com.welrerio.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionRegistry;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.user.AppSettings;

/**
 * 选择路由器 (BLE): the networks the module sees, read over BLE. Picking one asks for its password
 * and hands SSID, password and auth mode to ActivitySetupRouterCheckForBle; "local connect" keeps
 * the device on Bluetooth only (BleDeviceRegistrar).
 */
public class ActivitySettingConnectRouterForBle extends ActivityBase {
    /**
     * These view fields are not assigned anywhere in this class. onCreate relies on the
     * view-binding constructor having filled them before they are first used.
     */
    Toolbar toolbar;
    ExpandableListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView btnLocalConnect;
    TextView tvLocalConnect;

    /**
     * Extras taken from the launching intent and forwarded unchanged to the next screen.
     * bleWifiInfo also identifies the device whose BLE connection is queried.
     */
    private BleWifiInfo bleWifiInfo;
    private BaseDeviceInfo deviceInfo;
    private String fromSsid;
    private String macId;
    private ConnectRemoteErrorBean connectionError;
    /**
     * routers and rows are parallel lists: rows.get(i) is the display row for routers.get(i), so a
     * child position indexes routers directly. They must always be cleared and filled together.
     */
    private final List<BLERouterWifiInfo> routers = new ArrayList<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleExpandableListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_connect_router_for_ble);
        // Binding runs right after setContentView so that the view fields exist before the toolbar
        // and list are configured.
        new ActivitySettingConnectRouterForBle_ViewBinding(this, getWindow().getDecorView());
        toolbar.setTitle(R.string.title_select_router);
        setSupportActionBar(toolbar);

        Intent i = getIntent();
        bleWifiInfo = i.getParcelableExtra("configDevice");
        deviceInfo = (BaseDeviceInfo) i.getSerializableExtra("BaseDeviceInfo");
        fromSsid = i.getStringExtra("FromSSID");
        macId = i.getStringExtra("MAC_ID");
        connectionError = (ConnectRemoteErrorBean) i.getSerializableExtra("ConnectionError");

        // The adapter's single child list is the rows object itself, held by reference. Later
        // changes to rows therefore appear after notifyDataSetChanged, with no new adapter needed.
        Map<String, String> group = new HashMap<>();
        group.put("name", getString(R.string.title_select_router));
        adapter = new SimpleExpandableListAdapter(this,
                Collections.singletonList(group), android.R.layout.simple_expandable_list_item_1,
                new String[]{"name"}, new int[]{android.R.id.text1},
                Collections.singletonList(rows), android.R.layout.simple_list_item_1,
                new String[]{"ssid"}, new int[]{android.R.id.text1});
        listView.setAdapter(adapter);
        // The group is expanded at once and group clicks are consumed, so the list can never be
        // collapsed.
        listView.expandGroup(0);
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
        // childPosition is used directly as an index into routers, relying on the parallel lists
        // above.
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> onRouterClicked(routers.get(childPosition)));
        // Pull-to-refresh repeats the same query that onCreate starts.
        swipeRefreshLayout.setOnRefreshListener(this::loadWifiList);

        loadWifiList();
    }

    private void loadWifiList() {
        // The spinner is switched on before the request and switched off in both the success and
        // error callbacks.
        swipeRefreshLayout.setRefreshing(true);
        // The connection comes from DeviceConnectionRegistry for this device. Both callbacks are
        // wrapped in runOnUiThread because they touch views.
        DeviceConnectionRegistry.getOrCreateConnection(bleWifiInfo.toLEDNetWFDevice()).getRouterWifiList(
                list -> runOnUiThread(() -> showWifiList(list)),
                error -> runOnUiThread(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                    showToastMessage(getString(R.string.java_SettingFailed_try_again));
                }));
    }

    private void showWifiList(List list) {
        swipeRefreshLayout.setRefreshing(false);
        // Both lists are emptied before they are refilled, so a refresh does not append to the old
        // entries. A name reported twice gets two rows.
        routers.clear();
        rows.clear();
        for (Object o : list) {
            BLERouterWifiInfo info = (BLERouterWifiInfo) o;
            // Hidden networks have no name to show or join
            if (TextUtils.isEmpty(info.getS())) {
                continue;
            }
            routers.add(info);
            Map<String, String> row = new HashMap<>();
            row.put("ssid", info.getS());
            rows.add(row);
        }
        // Makes the list re-read rows, which the adapter holds by reference.
        adapter.notifyDataSetChanged();
    }

    /**
     * Always returns true, which marks the child click as handled.
     */
    private boolean onRouterClicked(BLERouterWifiInfo router) {
        // An open network (auth 0) is joined with an empty password.
        if (router.getA() == 0) {
            openRouterCheck(router, "");
        } else {
            // The dialog is pre-filled with any text stored in AppSettings under the network's own
            // name as the key. When nothing is stored, it falls back to empty.
            String saved = AppSettings.getInstance().getString(router.getS(), "");
            showTextInputDialog(router.getS(), getString(R.string.enter_password), saved, pwd -> {
                // An empty entry only shows a toast and does not continue, so the user has to tap
                // the network again.
                if (TextUtils.isEmpty(pwd)) {
                    showToastMessage(getString(R.string.enter_password));
                } else {
                    openRouterCheck(router, pwd);
                }
            });
        }
        return true;
    }

    private void openRouterCheck(BLERouterWifiInfo router, String password) {
        Intent intent = new Intent(this, ActivitySetupRouterCheckForBle.class);
        intent.putExtra("BaseDeviceInfo", deviceInfo);
        intent.putExtra("FromSSID", fromSsid);
        intent.putExtra("BLEWifiInfo", router);
        intent.putExtra("MAC_ID", macId);
        // ConfigureParams gets the SSID as UTF-8 bytes, the password and the auth mode. For
        // example, a network named "Café" becomes 5 bytes, because é takes two.
        intent.putExtra("ConfigureParams", new ConfigureParams(router.getS().getBytes(StandardCharsets.UTF_8), password, router.getA()));
        // The connection error extra is passed through as it arrived, so it is null if the
        // launching screen did not set it.
        intent.putExtra("ConnectionError", connectionError);
        intent.putExtra("configDevice", bleWifiInfo);
        startActivity(intent);
        // Finishing here removes the router list from the back stack, so going back from the check
        // screen does not return to it.
        finish();
    }

    /**
     * Local connect: the device is saved for Bluetooth control and stays off the router.
     */
    void onViewClicked() {
        // The loading dialog is dismissed in each of the three callbacks below, so every outcome
        // closes it.
        showLoadingDialog();
        // The registrar is started with startScan right after it is constructed. Each callback
        // wraps its work in runOnUiThread before touching views or dialogs.
        new BleDeviceRegistrar(bleWifiInfo, this, new BleDeviceRegistrar.RegisterCallback() {
            @Override
            public void onLimitReached() {
                runOnUiThread(() -> {
                    dismissLoadingDialog();
                    // The screen stays open after the limit dialog, so a router can still be
                    // picked instead.
                    showSimpleDialog(getString(R.string.str_ble_device_limit), getString(R.string.str_ble_device_limit_note));
                });
            }

            @Override
            public void onDeviceReady(BaseDeviceInfo bdi) {
                runOnUiThread(() -> {
                    dismissLoadingDialog();
                    // RESULT_OK reports the successful registration to the launching activity
                    // before this screen closes.
                    setResult(RESULT_OK);
                    finish();
                });
            }

            @Override
            public void onAbort() {
                runOnUiThread(() -> {
                    dismissLoadingDialog();
                    // After an abort the screen also stays open and shows a retry message.
                    showToastMessage(getString(R.string.java_SettingFailed_try_again));
                });
            }
        }).startScan();
    }
}
