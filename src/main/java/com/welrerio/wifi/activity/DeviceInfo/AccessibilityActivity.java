/*
 * Shows a per-device accessibility screen for the device whose MAC address arrives in the
 * macAddress extra, and finishes when that device cannot be found. Power switch devices get a
 * switch bound to a stored per-MAC accessibility flag. Other devices get a status line from
 * isCctAble and a button that opens a SwitchPopup; a change there is saved under a per-MAC key and
 * the views are rebound so the status text updates.
 */
package com.welrerio.wifi.activity.DeviceInfo;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.picker.SwitchPopup;
import app.user.AppSettings;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

public class AccessibilityActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView deviceNameText;
    TextView statusText;
    TextView descriptionText;
    View anchorView;
    LinearLayout switchLayout;
    LinearLayout statusLayout;
    SwitchCompat accessSwitch;
    private BaseDeviceInfo device;
    private Context context;

    private boolean isCctAble() {
        return AppSettings.getInstance().isCctAble(this.device.getMacAddress());
    }

    private void loadDevice() {
        String macAddress = getIntent().getStringExtra("macAddress");
        // finish does not stop this method, so each failure path returns or leaves device null,
        // and onCreate checks for that.
        if (TextUtils.isEmpty(macAddress) || ConnectionManager.getCurrent() == null) {
            finish();
            return;
        }
        BaseDeviceInfo baseDeviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(macAddress);
        this.device = baseDeviceInfo;
        if (baseDeviceInfo == null) {
            finish();
        }
    }

    private void bindViews() {
        this.toolbar = (Toolbar) findViewById(ResIds.toolbar);
        this.deviceNameText = (TextView) findViewById(ResIds.tv_device_name);
        this.statusText = (TextView) findViewById(ResIds.tv_status);
        this.descriptionText = (TextView) findViewById(ResIds.tv_description);
        this.anchorView = findViewById(ResIds.view_anchor);
        this.switchLayout = (LinearLayout) findViewById(ResIds.layout_switch);
        this.statusLayout = (LinearLayout) findViewById(ResIds.layout_status);
        this.accessSwitch = (SwitchCompat) findViewById(ResIds.switch_accessibility);
        String name = this.device.getName();
        this.deviceNameText.setText(name);
        String string = getString(ResourceIds4.accessibility_description);
        // The {%@} placeholder in the description text is replaced with the device name.
        this.descriptionText.setText(string.replace("{%@}", name));
        if (this.device.isPowerSwitch()) {
            this.statusLayout.setVisibility(LinearLayout.GONE);
            // On the first call no listener is attached yet, so loading the stored state does not
            // write it back.
            this.accessSwitch.setChecked(AppSettings.getInstance().isAccessibilityEnabled(this.device.getMacAddress()));
            this.accessSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> AccessibilityActivity.this.onAccessSwitchChanged(compoundButton, isChecked));
        } else {
            this.switchLayout.setVisibility(LinearLayout.GONE);
            this.statusText.setText(getString(isCctAble() ? ResourceIds4.status_enabled : ResourceIds4.status_disabled));
        }
        // bindViews runs again after each popup change; it looks the views up again and replaces
        // this listener.
        findViewById(ResIds.btn_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccessibilityActivity.this.showPermissionDialog();
            }
        });
    }

    private void onAccessSwitchChanged(CompoundButton compoundButton, boolean isChecked) {
        AppSettings.getInstance().setAccessibilityEnabled(this.device.getMacAddress(), isChecked);
    }

    private void onNavigationClick(View view) {
        finish();
    }

    private void saveAccessSetting(boolean enabled) {
        // Stores the popup choice under a key built from the fixed prefix and the device MAC
        // address.
        AppSettings.getInstance().putBoolean("SAVE_CCT_ABLE_33_" + this.device.getMacAddress(), enabled);
    }

    @Override // androidx.appcompat.app.AppCompatActivity, androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.activity_accessibility);
        this.context = this;
        this.toolbar = (Toolbar) findViewById(ResIds.toolbar);
        setSupportActionBar(this.toolbar);
        // The action bar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener(view -> AccessibilityActivity.this.onNavigationClick(view));
        loadDevice();
        // The activity is already finishing when no device was found
        if (this.device == null) {
            return;
        }
        bindViews();
    }

    void showPermissionDialog() {
        // The popup opens at the anchor view with the current status. Each change is saved, then
        // bindViews redraws the status text.
        new SwitchPopup(this.context) {
            @Override // app.picker.SwitchPopup
            public void onSwitchChanged(boolean enabled) {
                AccessibilityActivity.this.saveAccessSetting(enabled);
                AccessibilityActivity.this.bindViews();
            }
        }.showWithState(this.anchorView, isCctAble());
    }
}
