/*
 * The last setup step lets the user confirm or edit the device name, then returns to the Wi-Fi
 * change screen. onCreate reads the device from the "BaseDeviceInfo" extra, and initViews fills
 * the name field and wires the save button to onSaveClicked. In local-only mode the name is saved
 * on the phone and the screen leaves at once. Otherwise the name is posted to the web service
 * under a loading dialog. Success goes to onNameSaved, which saves it locally and leaves; failure
 * goes to SetupRouterErrorConsumer, which shows a notice and then calls ss().
 */
package com.welrerio.wifi.activity.DeviceSetup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.core.ActivityLauncher;
import app.dao.DeviceInfoHelper;
import app.user.AppSettings;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.WebService.WelrerioService;

public class ActivitySetupRouterOK extends ActivityBase {
    private EditText nameInput;

    /**
     * Set in onCreate before initViews runs, since initViews and both save paths read its name and
     * MAC address.
     */
    BaseDeviceInfo deviceInfo;

    /**
     * 退出本界面，返回到WIFI更改界面。
     */
    void ss()
    {
        // ss is package-private because SetupRouterErrorConsumer calls it. It builds the Wi-Fi
        // change intent through ActivityLauncher and finishes, so this screen does not stay on the
        // back stack.
        Intent stent;

        stent=ActivityLauncher.createLaunchIntent(this, "zenggeblev2");
        stent.setAction("ACTION_WIFI_CHANGE");
        startActivity(stent);
        finish();
    }

    /**
     * 修改本设备名称。
     */
    private void onSaveClicked(View view) {
        // A cleared field falls back to the current device name, so the name sent is never empty:
        // typing "" saves deviceInfo.getName() unchanged.
        String trim = nameInput.getText().toString();
        if (TextUtils.isEmpty(trim)) {
            trim = deviceInfo.getName();
        }
        SODeviceNameInfo sODeviceNameInfo = new SODeviceNameInfo();
        sODeviceNameInfo.macAddress = deviceInfo.getMacAddress();
        sODeviceNameInfo.deviceName = trim;
        // The flag is read from AppSettings and defaults to false, so the network path is used
        // unless local-only mode was turned on.
        if (AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false)){
            /**
             * 本地模式
             */
            SODeviceNameInfo finalSODeviceNameInfo = sODeviceNameInfo;
            // No request and no loading dialog here: the name is stored only through
            // DeviceInfoHelper before leaving.
            DeviceInfoHelper.saveDeviceName(deviceInfo, finalSODeviceNameInfo.deviceName, this.context, null);
            ss();
        }else {
            /**
             *修改名字
             */
            showLoadingDialog();
            SODeviceNameInfo finalSODeviceNameInfo = sODeviceNameInfo;
            WelrerioService.postUpdateDeviceName2(sODeviceNameInfo).subscribe(bool -> onNameSaved(finalSODeviceNameInfo, bool), new SetupRouterErrorConsumer(this));
        }
    }

    /**
     * The Boolean from the service is not checked: any success emission saves the name locally and
     * leaves the screen.
     */
    private void onNameSaved(SODeviceNameInfo nameInfo, Boolean bool) {
        dismissLoadingDialog();

        DeviceInfoHelper.saveDeviceName(deviceInfo, nameInfo.deviceName, context,null);
        ss();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.activitySetupRouterOk);
        Toolbar toolbar = (Toolbar) findViewById(ResIds.toolbar);
        toolbar.setTitle(ResourceIds4.setupRouterOkTitle);
        setSupportActionBar(toolbar);
        // Must be read before initViews, which prefills the name field from this object.
        this.deviceInfo = (BaseDeviceInfo) getIntent().getSerializableExtra("BaseDeviceInfo");
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items.
        return true;
    }

    private void initViews() {
        Button button = (Button) findViewById(ResIds.setupOkButton);
        this.nameInput = (EditText) findViewById(ResIds.deviceNameEdit);
        this.nameInput.setText(this.deviceInfo.getName());
        button.setOnClickListener(view -> {
            onSaveClicked(view);
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Every other key and the key-up are
        // consumed without doing anything.
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        // Back key-down asks before leaving. Yes leads to the same Wi-Fi change screen as ss(); no
        // keeps the user on this screen.
        showConfirmDialog("", getString(ResourceIds4.exitSetupConfirm), confirmed -> {
            if (confirmed) {
                Intent stent;
                stent=ActivityLauncher.createLaunchIntent(ActivitySetupRouterOK.this, "zenggeblev2");
                stent.setAction("ACTION_WIFI_CHANGE");
                startActivity(stent);
                finish();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar home button is handled here, and it just finishes, without opening the
        // Wi-Fi change screen.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
