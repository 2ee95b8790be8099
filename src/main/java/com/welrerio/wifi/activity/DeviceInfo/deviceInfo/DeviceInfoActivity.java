/*
 * Shows one device's name, MAC address, alias, status line and its local, remote and Bluetooth
 * connection state, and offers entries that open related screens or help pages. The device arrives
 * as a serialized intent extra. initViews binds the views, wires the click handlers and injects
 * the presenter. initListeners then looks the device up again in the current ConnectionManager by
 * MAC address and sets the texts and which rows are visible. While the activity is started it
 * observes ConnectionManager, and on each device list change it re-resolves the device and redraws
 * the local and remote rows, or closes if the device is gone. The public setters let the
 * presenter's results replace single views, such as the signal row after a query.
 */
package com.welrerio.wifi.activity.DeviceInfo.deviceInfo;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrerio.wifi.ActivitySettingRemote;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResLayouts;
import com.welrerio.wifi.ResStrings;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.activity.BaseActivity;
import com.welrerio.wifi.activity.ElectrificationReaction.ElectrificationReactionActivity;
import com.welrerio.wifi.activity.ShareDevice.ShareDeviceActivity;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import component.ComponentBuilder;

import app.device.StatusReporter;

import app.di.DeviceInfoModule;

import presenter.DeviceInfoPresenter;

import java.util.Observable;
import java.util.Observer;

import app.user.AppSettings;

public class DeviceInfoActivity extends BaseActivity<DeviceInfoPresenter> implements Observer {

    /**
     * View references bound once in initViews; every later handler and setter uses them without
     * null checks, so they must be assigned before any click or presenter callback can arrive.
     */
    TextView nameText;
    TextView statusText;
    TextView macText;
    TextView versionText;
    LinearLayout bottomLayout;
    LinearLayout remoteSettingEntry;
    TextView offlineHintText;
    ImageView offlineHintIcon;
    RelativeLayout settingsEntry;
    TextView remoteStatusText;
    TextView localStatusText;
    ImageView remoteHelpIcon;
    ImageView localHelpIcon;
    ImageView localStatusIcon;
    ImageView remoteStatusIcon;
    TextView bleStatusText;
    ImageView bleIcon;
    ImageView bleActionIcon;
    LinearLayout bleNotFoundLayout;
    LinearLayout bleResetEntry;
    View remoteSectionDivider;
    View bleDivider;
    View bottomDivider;
    LinearLayout remoteControlEntry;
    LinearLayout shareEntry;
    TextView signalText;
    LinearLayout refreshLayout;
    View refreshDivider;
    ImageView signalIcon;
    LinearLayout electrificationEntry;

    /**
     * The device shown here. It starts as the intent's copy and is swapped for the
     * ConnectionManager instance with the same MAC address in initListeners and update, so
     * handlers read the latest connection state.
     */
    private BaseDeviceInfo deviceInfo;

    @Override
    protected int getLayoutId() {
        return ResLayouts.activity_device_info;
    }

    @Override
    protected void initViews() {
        // BaseActivity runs initViews after setContentView and before initListeners, which fills
        // these views in, so they are looked up here.
        this.nameText = (TextView) findViewById(ResIds.tv_name);
        this.statusText = (TextView) findViewById(ResIds.tv_status);
        this.macText = (TextView) findViewById(ResIds.tv_mac);
        this.versionText = (TextView) findViewById(ResIds.tv_version);
        this.bottomLayout = (LinearLayout) findViewById(ResIds.layout_bottom);
        this.remoteSettingEntry = (LinearLayout) findViewById(ResIds.layout_remote_setting);
        this.offlineHintText = (TextView) findViewById(ResIds.tv_offline_hint);
        this.offlineHintIcon = (ImageView) findViewById(ResIds.iv_offline_hint);
        this.settingsEntry = (RelativeLayout) findViewById(ResIds.layout_settings);
        this.remoteStatusText = (TextView) findViewById(ResIds.tv_remote_status);
        this.localStatusText = (TextView) findViewById(ResIds.tv_local_status);
        this.remoteHelpIcon = (ImageView) findViewById(ResIds.iv_remote_help);
        this.localHelpIcon = (ImageView) findViewById(ResIds.iv_local_help);
        this.localStatusIcon = (ImageView) findViewById(ResIds.iv_local_status);
        this.remoteStatusIcon = (ImageView) findViewById(ResIds.iv_remote_status);
        this.bleStatusText = (TextView) findViewById(ResIds.tv_ble_status);
        this.bleIcon = (ImageView) findViewById(ResIds.iv_ble);
        this.bleActionIcon = (ImageView) findViewById(ResIds.iv_ble_action);
        this.bleNotFoundLayout = (LinearLayout) findViewById(ResIds.layout_ble_not_found);
        this.bleResetEntry = (LinearLayout) findViewById(ResIds.layout_ble_reset);
        this.remoteSectionDivider = findViewById(ResIds.divider_remote_section);
        this.bleDivider = findViewById(ResIds.divider_ble);
        this.bottomDivider = findViewById(ResIds.divider_bottom);
        this.remoteControlEntry = (LinearLayout) findViewById(ResIds.layout_remote_control);
        this.shareEntry = (LinearLayout) findViewById(ResIds.layout_share);
        this.signalText = (TextView) findViewById(ResIds.tv_signal);
        this.refreshLayout = (LinearLayout) findViewById(ResIds.layout_refresh);
        this.refreshDivider = findViewById(ResIds.divider_refresh);
        this.signalIcon = (ImageView) findViewById(ResIds.iv_signal);
        this.electrificationEntry = (LinearLayout) findViewById(ResIds.layout_electrification);
        // Each tappable row routes to one handler below; the upgrade and Bluetooth retry rows are
        // looked up inline because no field keeps them.
        this.remoteSettingEntry.setOnClickListener(view -> openRemoteSettings());
        this.refreshLayout.setOnClickListener(view -> onRefreshClick());
        this.shareEntry.setOnClickListener(view -> onShareClick());
        this.electrificationEntry.setOnClickListener(view -> openElectrificationReaction());
        this.remoteControlEntry.setOnClickListener(view -> openRemoteControl());
        this.settingsEntry.setOnClickListener(view -> onSettingsClick());
        findViewById(ResIds.layout_upgrade).setOnClickListener(view -> onUpgradeClick());
        findViewById(ResIds.layout_ble_retry).setOnClickListener(view -> onBleRetry());
        this.localHelpIcon.setOnClickListener(view -> openLocalFaq());
        this.remoteHelpIcon.setOnClickListener(view -> openRemoteFaq());
        this.bleResetEntry.setOnClickListener(view -> onBleResetClick());
        // The same extra key "BaseDeviceInfo" is used when this screen launches the share,
        // electrification and remote setting screens, so they receive the device the same way.
        deviceInfo = (BaseDeviceInfo) getIntent().getSerializableExtra("BaseDeviceInfo");
        // The module gets the intent's copy of the device, before initListeners replaces the
        // field, and injection has to happen here so this.presenter is set before initListeners
        // calls it.
        ComponentBuilder.builder().module(new DeviceInfoModule(deviceInfo, this)).build().inject(this);
    }

    @Override
    protected void initListeners() {
        // With no device extra or no current ConnectionManager there is nothing to look up, so the
        // screen closes; the return matters because finish does not stop the rest of this method.
        if (this.deviceInfo == null || ConnectionManager.getCurrent() == null) {
            finish();
            return;
        }
        // Re-fetch by MAC so the views show the manager's live object; if the device is no longer
        // in its list the screen closes.
        this.deviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(this.deviceInfo.getMacAddress());
        if (this.deviceInfo == null) {
            finish();
            return;
        }
        this.nameText.setText(this.deviceInfo.getName());
        this.macText.setText(this.deviceInfo.getMacAddress());
        this.versionText.setText(this.deviceInfo.getAlias());
        // Set below when the device is in any state other than OffLine; it gates the remote
        // control and electrification entries.
        boolean notOffline = false;
        if (this.deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            this.statusText.setText(this.deviceInfo.buildModuleDetailInfo(this.deviceInfo.getNote()).toString());
        } else {
            this.statusText.setText(this.deviceInfo.buildModuleDetailInfo(this.deviceInfo.getNote()).toString());
        }
        // When the mic setting is on, the remote row shows online or offline and its help and
        // status icons appear only while remote is offline; when off, the remote setting row and
        // its divider are hidden.
        if (AppSettings.getInstance().micEnabled()) {
            boolean isOnline = this.deviceInfo.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine;
            this.remoteStatusText.setText(getString(isOnline ? ResStrings.online : ResStrings.offline));
            this.remoteHelpIcon.setVisibility(isOnline ? View.GONE : View.VISIBLE);
            this.remoteStatusIcon.setVisibility(isOnline ? View.GONE : View.VISIBLE);
        } else {
            this.remoteSettingEntry.setVisibility(View.GONE);
            this.remoteSectionDivider.setVisibility(View.GONE);
        }

        boolean isLocalConnected = this.deviceInfo.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected;
        this.localStatusText.setText(getString(isLocalConnected ? ResStrings.online : ResStrings.offline));
        this.localHelpIcon.setVisibility(isLocalConnected ? View.GONE : View.VISIBLE);
        this.localStatusIcon.setVisibility(isLocalConnected ? View.GONE : View.VISIBLE);
        // For any Bluetooth status other than BleNotFound the row shows online or offline, while
        // the Bluetooth icons, reset entry, share entry and remote setting row are hidden, which
        // overrides the mic block above. Only for BleNotFound is the not-found layout hidden.
        if (this.deviceInfo.getBleStatus() != BaseDeviceInfo.ConnectionStatusBle.BleNotFound) {
            boolean isBleOnline = this.deviceInfo.getBleStatus() == BaseDeviceInfo.ConnectionStatusBle.BleOnline;
            this.bleStatusText.setText(getString(isBleOnline ? ResStrings.online : ResStrings.offline));
            this.bleIcon.setVisibility(View.GONE);
            this.bleActionIcon.setVisibility(View.GONE);
            this.bleResetEntry.setVisibility(View.GONE);
            this.bleDivider.setVisibility(View.GONE);
            this.shareEntry.setVisibility(View.GONE);
            this.remoteSettingEntry.setVisibility(View.GONE);
            this.remoteSectionDivider.setVisibility(View.GONE);
        } else {
            this.bleNotFoundLayout.setVisibility(View.GONE);
        }

        // These two entries are only ever made visible here, never hidden, so while offline they
        // keep the visibility the layout gives them.
        if (this.deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OffLine) {
            notOffline = true;
        }
        if (this.deviceInfo.isVersionAtLeast8() && notOffline) {
            this.remoteControlEntry.setVisibility(View.VISIBLE);
        }
        if (this.deviceInfo.isCustomized() && notOffline) {
            this.electrificationEntry.setVisibility(View.VISIBLE);
        }
        // A StatusReporter device shows the settings entry only while isOnline2 is true; this
        // check comes first, so isPowerSwitch is consulted only for other devices.
        if (this.deviceInfo instanceof StatusReporter) {
            if (((StatusReporter) this.deviceInfo).isOnline2()) {
                this.settingsEntry.setVisibility(View.VISIBLE);
            } else {
                this.settingsEntry.setVisibility(View.GONE);
            }
        } else if (this.deviceInfo.isPowerSwitch()) {
            this.settingsEntry.setVisibility(View.VISIBLE);
        } else {
            this.settingsEntry.setVisibility(View.GONE);
        }
        // The signal row applies only to version-9 devices reachable locally or remotely. The text
        // shows the querying state and the icon is hidden until setSignalStrength or
        // showSignalUnknown replaces them; otherwise the refresh row is hidden, so onRefreshClick
        // cannot be reached.
        if (this.deviceInfo.isVersionAtLeast9() && (this.deviceInfo.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected || this.deviceInfo.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine)) {
            this.signalText.setText(ResStrings.signal_querying);
            this.signalIcon.setVisibility(View.INVISIBLE);
            this.presenter.requestSignalStrength();
            this.refreshDivider.setVisibility(View.VISIBLE);
            this.refreshLayout.setVisibility(View.VISIBLE);
        } else {
            this.refreshDivider.setVisibility(View.GONE);
            this.refreshLayout.setVisibility(View.GONE);
        }
        // Reached on every path that does not finish, after all views are set.
        this.presenter.refreshDeviceInfo();
    }

    void onSettingsClick() {
        this.presenter.openSettings();
    }

    public void openRemoteControl() {
        startActivity(FlutterUtil.createRemoteControlIntent(this, this.deviceInfo));
    }

    public void onShareClick() {
        // Sharing needs the remote link; when it is down, an alert with a single OK button is
        // shown and its callback does nothing further.
        if (this.deviceInfo.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
            Intent intent = new Intent(this, ShareDeviceActivity.class);
            intent.putExtra("BaseDeviceInfo", this.deviceInfo);
            startActivity(intent);
            return;
        }
        showAlert("", getString(ResStrings.share_remote_offline), getString(ResStrings.ok), DeviceInfoActivity::onDialogResult);
    }

    public void openElectrificationReaction() {
        Intent intent = new Intent(this, ElectrificationReactionActivity.class);
        intent.putExtra("BaseDeviceInfo", this.deviceInfo);
        startActivity(intent);
    }

    void onUpgradeClick() {
        this.presenter.startUpgrade();
    }

    void onBleRetry() {
        this.presenter.retryBle();
    }

    /**
     * Repeats the querying state from initListeners, so an old reading is cleared before the new
     * result arrives.
     */
    public void onRefreshClick() {
        this.signalText.setText(ResStrings.signal_querying);
        this.signalIcon.setVisibility(View.INVISIBLE);
        this.presenter.requestSignalStrength();
    }

    void onBleResetClick() {
        // Only acts while the device is not locally connected; otherwise the tap is ignored.
        // Confirming the dialog opens the FAQ through openFaqIfConfirmed.
        if (this.deviceInfo.getLocalStatus() != BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
            DeviceInfoActivity deviceInfoActivity = DeviceInfoActivity.this;
            deviceInfoActivity.showConfirmDialog("", deviceInfoActivity.getString(ResStrings.local_offline_message), DeviceInfoActivity.this.getString(ResStrings.cancel), DeviceInfoActivity.this.getString(ResStrings.view_faq), this::openFaqIfConfirmed);
        }
    }

    void openLocalFaq() {
        // isConnected picks between the local-offline help page and the general offline page.
        if (this.deviceInfo.isConnected()) {
            openUrl("http://faq.example:8089/wifi/faqLocalOffline?webType=Android&appFrom=ZGBLE");
        } else {
            openUrl("http://faq.example:8089/wifi/faqOffline?webType=Android&appFrom=ZGBLE");
        }
    }

    void openRemoteSettings() {
        // All three conditions must hold: remote not online, device connected and mic enabled; in
        // any other case the tap does nothing.
        if (this.deviceInfo.getRemoteStatus() != BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine && this.deviceInfo.isConnected() && AppSettings.getInstance().micEnabled()) {
            Intent intent = new Intent(this, ActivitySettingRemote.class);
            intent.putExtra("BaseDeviceInfo", this.deviceInfo);
            startActivity(intent);
        }
    }

    void openRemoteFaq() {
        // isConnected picks between the remote-offline help page and the general offline page.
        if (this.deviceInfo.isConnected()) {
            openUrl("http://faq.example:8089/wifi/faqRemoteOffline?webType=Android&appFrom=ZGBLE");
        } else {
            openUrl("http://faq.example:8089/wifi/faqOffline?webType=Android&appFrom=ZGBLE");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The observer is added here and removed in onStop, so updates arrive only while the
        // screen is started; updateConnectionViews redraws rows that may have changed while it was
        // stopped.
        ConnectionManager.getCurrent().addObserver(this);
        updateConnectionViews();
    }

    @Override
    protected void onStop() {
        ConnectionManager.getCurrent().deleteObserver(this);
        super.onStop();
    }

    @Override
    public void update(Observable observable, Object changeType) {
        // Only device list changes are handled; the device is looked up again by MAC, and the
        // screen closes if it has been removed.
        if (changeType.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceListChanged)) {
            BaseDeviceInfo found = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(this.deviceInfo.getMacAddress());
            if (found == null) {
                finish();
                return;
            }
            this.deviceInfo = found;
            updateConnectionViews();
        }
    }

    public void setDeviceName(String name) {
        this.nameText.setText(name);
    }

    public void setStatusText(String text) {
        this.statusText.setText(text);
    }

    /**
     * Both hint views follow the same flag, VISIBLE for true and GONE for false.
     */
    public void setOfflineHintVisible(boolean visible) {
        int visibility = View.VISIBLE;
        this.offlineHintText.setVisibility(visible ? View.VISIBLE : View.GONE);
        ImageView imageView = this.offlineHintIcon;
        if (!visible) {
            visibility = View.GONE;
        }
        imageView.setVisibility(visibility);
    }

    /**
     * Worked numbers: signal = 45 gives level -55, the top icon, and the text "50%". Icon cut-offs on signal
     * are 40, 30 and 20, all exclusive, so signal = 40 gives level -60 and falls to the third icon.
     */
    public void setSignalStrength(int signal) {
        // Pick one of four signal icons from the reported value
        int level = signal - 100;
        this.signalText.setText(String.valueOf(5 + signal) + "%");
        this.signalIcon.setVisibility(View.VISIBLE);
        if (level > -60) {
            this.signalIcon.setImageResource(ResourceIds.ic_signal_level_4);
        } else if (level > -70) {
            this.signalIcon.setImageResource(ResourceIds.ic_signal_level_3);
        } else if (level > -80) {
            this.signalIcon.setImageResource(ResourceIds.ic_signal_level_2);
        } else {
            this.signalIcon.setImageResource(ResourceIds.ic_signal_level_1);
        }
    }

    public void showSignalUnknown() {
        // Used when no reading is available; the icon stays hidden, as in the querying state.
        this.signalText.setText(ResStrings.signal_unknown);
        this.signalIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * The bar and its divider are always toggled together.
     */
    public void hideBottomBar() {
        this.bottomLayout.setVisibility(View.GONE);
        this.bottomDivider.setVisibility(View.GONE);
    }

    public void showBottomBar() {
        this.bottomLayout.setVisibility(View.VISIBLE);
        this.bottomDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the URL with the VIEW action; any exception, such as no app able to handle it, is
     * printed and swallowed, so the tap simply does nothing.
     */
    public void openUrl(String url) {
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("TAG", "onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
        // Only request code 99 with RESULT_OK triggers a refresh. Other results are just
        // logged.
        if (requestCode == 99 && resultCode == RESULT_OK) {
            this.presenter.refreshDeviceInfo();
        }
    }

    /**
     * Callback for the share alert; the alert's result is not used.
     */
    private static void onDialogResult(boolean confirmed) {
    }

    /**
     * A cancelled dialog does nothing; on confirm, the page is chosen the same way as in
     * openLocalFaq.
     */
    private void openFaqIfConfirmed(boolean confirmed) {
        if (confirmed) {
            if (this.deviceInfo.isConnected()) {
                openUrl("http://faq.example:8089/wifi/faqLocalOffline?webType=Android&appFrom=ZGBLE");
            } else {
                openUrl("http://faq.example:8089/wifi/faqOffline?webType=Android&appFrom=ZGBLE");
            }
        }
    }

    /**
     * Redraws only the remote and local rows; the Bluetooth, settings and signal rows keep what
     * initListeners set. The remote row is shown only when the mic setting is on and Bluetooth
     * status is BleNotFound.
     */
    private void updateConnectionViews() {
        boolean isLocalConnected = false;
        if (AppSettings.getInstance().micEnabled() && this.deviceInfo.getBleStatus() == BaseDeviceInfo.ConnectionStatusBle.BleNotFound) {
            this.remoteSettingEntry.setVisibility(View.VISIBLE);
            this.remoteSectionDivider.setVisibility(View.VISIBLE);
            boolean isRemoteOnline = this.deviceInfo.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine;
            // Unlike initListeners, the remote status icon here needs the device to be connected
            // as well as remote offline, while the help icon still follows remote offline alone.
            boolean showRemoteHint = !isRemoteOnline && this.deviceInfo.isConnected() && AppSettings.getInstance().micEnabled();
            this.remoteStatusText.setText(getString(isRemoteOnline ? ResStrings.online : ResStrings.offline));
            this.remoteStatusIcon.setVisibility(showRemoteHint ? View.VISIBLE : View.GONE);
            this.remoteHelpIcon.setVisibility(isRemoteOnline ? View.GONE : View.VISIBLE);
        } else {
            this.remoteSettingEntry.setVisibility(View.GONE);
            this.remoteSectionDivider.setVisibility(View.GONE);
        }

        // The local row uses the same rule as initListeners: online text with both icons hidden
        // when connected, offline text with both icons shown otherwise.
        if (this.deviceInfo.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
            isLocalConnected = true;
        }
        this.localStatusText.setText(getString(isLocalConnected ? ResStrings.online : ResStrings.offline));
        this.localHelpIcon.setVisibility(isLocalConnected ? View.GONE : View.VISIBLE);
        this.localStatusIcon.setVisibility(isLocalConnected ? View.GONE : View.VISIBLE);
    }
}
