/*
 * Screen for a device setting made of a mode and an on/off switch. Mode 2 reveals a settings
 * panel, and any other mode shows the idle icon. Every change, whether the user makes it or the
 * device reports it, goes through setMode or setSwitch, which update the presenter's copy before
 * the views. The presenter loads the stored values in onCreate and pushes them back through the
 * same two setters. Saving sends whatever values the presenter holds at that moment.
 */
package com.welrerio.wifi.activity.ElectrificationReaction;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.BaseActivity;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

public class ElectrificationReactionActivity extends BaseActivity<ElectrificationReactionPresenter> {
    /**
     * True after any user edit and reset right after a save is started.
     */
    private boolean userChanged = false;
    Switch powerSwitch;
    LinearLayout settingsPanel;
    ImageView activeIcon;
    ImageView idleIcon;
    TextView titleView;
    Toolbar toolbar2;

    @Override
    protected void initViews() {
        // The device comes from the "BaseDeviceInfo" serializable extra and may be null; the
        // presenter reports that case when loading.
        BaseDeviceInfo device = (BaseDeviceInfo) getIntent().getSerializableExtra("BaseDeviceInfo");
        this.presenter = new ElectrificationReactionPresenter(device, this);
    }

    @Override
    protected void initListeners() {
        this.toolbar2 = (Toolbar) findViewById(ResIds.toolbar);
        this.titleView = (TextView) findViewById(ResIds.save_text);
        this.idleIcon = (ImageView) findViewById(ResIds.idle_icon);
        this.activeIcon = (ImageView) findViewById(ResIds.active_icon);
        this.settingsPanel = (LinearLayout) findViewById(ResIds.settings_panel);
        this.powerSwitch = (Switch) findViewById(ResIds.power_switch);

        findViewById(ResIds.mode_off_item).setOnClickListener(elm -> onOffClick(elm));
        findViewById(ResIds.mode_on_item).setOnClickListener(elm -> onOnClick(elm));
        findViewById(ResIds.switch_row ).setOnClickListener(elm -> onToggleClick(elm));
        findViewById(ResIds.power_switch ).setOnClickListener(elm -> onSwitchClick(elm));
        findViewById(ResIds.save_text ).setOnClickListener(elm -> onSaveClick(elm));

        // Shows defaults of mode 0 and switch off until the loaded values arrive. Both setters go
        // through the presenter, so initViews must already have created it.
        setMode(0);
        setSwitch(false);
    }

    void setOffMode() {
        this.userChanged = true;
        setMode(0);
    }

    void setOnMode() {
        this.userChanged = true;
        setMode(2);
    }

    void toggleSwitch() {
        this.userChanged = true;
        // Used for the row tap, which does not change the Switch itself, so the current state is
        // inverted here.
        setSwitch(!this.powerSwitch.isChecked());
    }

    void syncSwitch() {
        this.userChanged = true;
        // The Switch has already flipped itself when its own click listener runs, so its current
        // state is re-applied rather than inverted.
        setSwitch(this.powerSwitch.isChecked());
    }

    void saveSettings() {
        ((ElectrificationReactionPresenter) this.presenter).saveSettings();
        // Cleared as soon as the save is started, not when the device confirms it.
        this.userChanged = false;
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.activity_electrification_reaction;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loading starts only after setup, and its results arrive later and overwrite the defaults
        // set in initListeners.
        super.onCreate(savedInstanceState);
        ((ElectrificationReactionPresenter) this.presenter).loadSettings();
    }

    // mode 2 shows the extra settings, any other mode hides them
    protected void setMode(int mode) {
        ((ElectrificationReactionPresenter) this.presenter).setMode(mode);
        if (mode == 2) {
            showOnState();
        } else {
            showOffState();
        }
    }

    protected void showError(String msg) {
        // Confirming the alert closes the screen, so any load or save error ends this screen.
        showAlert(getString(ResourceIds4.dialog_title), msg, getString(ResourceIds4.dialog_confirm), elm -> closeOnDialog(elm));
    }

    private void closeOnDialog(boolean temp) {
        finish();
    }

    private void showOffState() {
        this.idleIcon.setVisibility(View.VISIBLE);
        this.activeIcon.setVisibility(View.GONE);
        this.settingsPanel.setVisibility(View.GONE);
    }

    private void showOnState() {
        this.idleIcon.setVisibility(View.GONE);
        this.activeIcon.setVisibility(View.VISIBLE);
        this.settingsPanel.setVisibility(View.VISIBLE);
    }

    protected void setSwitch(boolean enabled) {
        ((ElectrificationReactionPresenter) this.presenter).setEnabled(enabled);
        // The presenter is updated before the widget; setChecked does not fire the click listener,
        // so this does not re-enter syncSwitch.
        this.powerSwitch.setChecked(enabled);
    }

    private void onOffClick(View view) {
        setOffMode();
    }

    private void onOnClick(View view) {
        setOnMode();
    }

    private void onToggleClick(View view) {
        toggleSwitch();
    }

    private void onSwitchClick(View view) {
        syncSwitch();
    }

    private void onSaveClick(View view) {
        saveSettings();
    }

}
