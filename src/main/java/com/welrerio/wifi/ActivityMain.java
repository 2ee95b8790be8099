/*
 * Runs the app's home screen: a navigation drawer, a toolbar menu, a MainListFragment holding the
 * device list, and banners for Bluetooth, location and newly found devices. onCreate finds the
 * views, builds the shared ConnectionManager and loads the fragment. onStart and onStop register
 * and unregister the receivers and EventBus, so the @Subscribe methods only fire while the screen
 * is visible. Groups and scenes are created either through the remote service or through local
 * DAOs, depending on AppSettings.isRemoteEnabled, and results from launched screens return through
 * onActivityResult keyed by request code. isLoggedIn, which gates many menu and drawer actions,
 * reports whether the current Wi-Fi counts as a device access point.
 */
package com.welrerio.wifi;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.EventBusFacade;
import app.dao.DeviceInfoHelper;
import app.dao.GroupDeviceDao;
import app.dao.GroupInfoDao;
import app.dao.SceneUtils;
import app.database.BaseDao;
import scanner.DeviceManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import remote.ErrorConsumer;
import app.model2.GroupDevice;
import app.model2.LocalGroup;
import app.picker.ActionPopup;
import app.picker.ListValueDialog;
import app.user.AppSettings;
import app.user.BluetoothPermissionDialogFragment;
import app.user.DurationFormatter;
import app.util.MathUtil;
import network.WifiHelper;

import com.google.android.material.navigation.NavigationView;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.ble.BleControlManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import org.greenrobot.eventbus.ThreadMode;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.SOAddGroup;
import com.welrerio.wifi.WebService.Models.SOGroupDevices;
import com.welrerio.wifi.WebService.Models.SOGroupInfo;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.Models.SoAppUpdateDetail;
import com.welrerio.wifi.WebService.Models.SoAppUpdateInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.DeviceSetup.AddBleDeviceActivity;
import com.welrerio.wifi.activity.DeviceSetup.ble.BluetoothStateReceive;
import com.welrerio.wifi.activity.DeviceSetup.ble.GPSStateBroadcastReceive;
import com.welrerio.wifi.activity.DsBridge.BindToThird.BindToThirdActivity;
import com.welrerio.wifi.activity.DsBridge.Feedback.FeedbackActivity;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditActivity;
import com.welrerio.wifi.activity.Theme.ThemeActivity;
import com.welrerio.wifi.activity.User.AccountManageActivity;
import com.welrerio.wifi.activity.User.LoginActivity;
import com.welrerio.wifi.view.GuideView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

/**
 * Implements java.util.Observer so ConnectionManager can push login-status changes into update().
 * The activity is added as an observer in initConnection or onStart, and removed in
 * releaseConnection.
 */
public class ActivityMain extends ActivityOtherBase implements NavigationView.OnNavigationItemSelectedListener, Observer {

    private static final String TAG = ActivityMain.class.getName();

    /**
     * Add-group and add-scene menu items, cached in onPrepareOptionsMenu. They stay null until the
     * options menu is first prepared, which is why every use first checks MainMain_G.
     */
    private MenuItem MainMain_G;
    private MenuItem MainMain_S;
    private View headerView;
    /**
     * Request code for AccountManageActivity. It differs from code 6, which launches
     * LoginActivity, so onActivityResult can tell the two screens apart.
     */
    private final int RequestCode_Login = 10;
    private final int RequestCode_SelectTheme = 111;
    private TextView userNameView;
    private DrawerLayout drawerLayout;
    /**
     * Background image view. loadBackground fills it in onCreate and again when ThemeActivity
     * returns RESULT_OK.
     */
    private ImageView avatar;

    /**
     * Must run before initConnection, because refreshLoginState delivers its result to
     * userNameView, which is looked up here.
     */
    private void initViews() {

        Toolbar toolbar = findViewById(ResIds.toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(DrawableIds.overflowIcon));
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(ResIds.drawerLayout);
        // The toggle ties the toolbar's drawer icon to the drawer. syncState draws the icon for
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, ResourceIds4.drawerOpen, ResourceIds4.drawerClose);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(ResIds.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        headerView = navigationView.getHeaderView(0);

        LinearLayout tips = headerView.findViewById(ResIds.navHeaderUser);
        userNameView = headerView.findViewById(ResIds.navHeaderUserName);

        final GuideView guideView = findViewById(ResIds.guideView);

        // The guide shows until the user taps either its close button or its add button once. Both
        // write false under the same key, so later launches skip it.
        boolean isShow = AppSettings.getInstance().getBoolean("GuideViewVisibility", true);
        if (isShow) {
            guideView.setVisibility(View.VISIBLE);
            guideView.setText(getString(ResourceIds4.guideText));
            guideView.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettings.getInstance().putBoolean("GuideViewVisibility", false);
                    guideView.setVisibility(View.GONE);

                }
            });
            guideView.setAddButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettings.getInstance().putBoolean("GuideViewVisibility", false);
                    guideView.setVisibility(View.GONE);
                    // Besides hiding the guide, the add button goes straight into the add-device
                    // flow.
                    startAddDeviceFlow();
                }
            });
        } else {
            guideView.setVisibility(View.GONE);
        }

        // The listener is attached before setClickable(false) below, because setOnClickListener
        // makes a view clickable. The later call turns clicking back off, so tapping the header
        // does nothing unless something re-enables it.
        tips.setOnClickListener(this::onUserNameClicked);

        // Feedback, third-party binding and the extra group are hidden. Their branches in
        // onNavigationItemSelected can only be reached if these items are shown again.
        navigationView.getMenu().findItem(ResIds.navFeedback).setVisible(false);
        navigationView.getMenu().findItem(ResIds.navBindThird).setVisible(false);

        navigationView.getMenu().setGroupVisible(ResIds.navExtraGroup, false);
        navigationView.getHeaderView(0).setClickable(false);
        tips.setClickable(false);
        userNameView.setVisibility(View.GONE);
    }

    /**
     * Off a device access point the choice follows stored state: a saved account opens account
     * management with code 10, local-only mode offers the login-state popup, and otherwise
     * LoginActivity opens with the ACTION_ACCOUNT_INFO action and code 6. On a device access point
     * it closes the drawer and asks the user to switch Wi-Fi.
     */
    private void onUserNameClicked(View view) {
        if (!isLoggedIn()) {
            final boolean hasLocalOnly = AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false);
            if (AppSettings.getInstance().hasLoginAccount()) {
                Intent intent = new Intent(context, AccountManageActivity.class);
                startActivityForResult(intent, RequestCode_Login);
            } else if (hasLocalOnly) {
                showLoginStateDialog();
            } else {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setAction("ACTION_ACCOUNT_INFO");
                startActivityForResult(intent, 6);
            }
        } else {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
            showLoginRequiredDialog();
        }
    }

    /**
     * The flag is ignored. The signature fits the callback that showNotice takes after a logout
     * result, and code 6 routes the login result back through onActivityResult.
     */
    private void startLoginForResult(boolean bl) {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivityForResult(intent, 6);
    }

    private void showLoginStateDialog() {
        // The primary action leaves local-only mode and re-reads the header text. The secondary
        // action does nothing.
        new ActionPopup(this) {
            @Override
            public void onPrimaryAction() {
                AppSettings.getInstance().putBoolean("SAVE_LocalOnly_MODE", false);
                refreshLoginState();
            }

            @Override
            public void onSecondaryAction() {

            }
        }.showPopup(drawerLayout);
    }

    /**
     * Banner shown while DeviceManager reports Bluetooth as not ready, unless the user has stored
     * SAVE_BLUETOOTH_HIDE.
     */
    private LinearLayout bluetooth_un_openBox;

    /**
     * Banner shown while location is off, unless the user has stored SAVE_LOCATION_HIDE.
     */
    private LinearLayout llLocation;

    private void onGpsTipClicked(View view) {
        GPSStateBroadcastReceive.openLocationSettings(this);
    }

    /**
     * Only a confirmed dialog stores the hide choice. From then on, updateBluetoothTip keeps the
     * banner hidden on every check.
     */
    private void onBluetoothTipConfirmed(boolean confirmed) {
        if (confirmed) {
            bluetooth_un_openBox.setVisibility(View.GONE);
            AppSettings.getInstance().putBoolean("SAVE_BLUETOOTH_HIDE", true);
        }
    }

    private void onBluetoothTipClicked(View view) {
        showCustomConfirmDialog(getString(ResourceIds4.bluetoothTipTitle),
                getString(ResourceIds4.bluetoothTipMessage),
                getString(ResourceIds4.dontRemind),
                getString(ResourceIds4.ok),
                this::onBluetoothTipConfirmed);
    }

    /**
     * Confirming marks a pending Wi-Fi change and opens the system Wi-Fi settings with code 7.
     * When that screen returns, onActivityResult starts the add-device flow if the phone has left
     * the device access point.
     */
    private void onWifiSettingsConfirmed(boolean confirmed) {
        if (confirmed) {
            wifiChangePending = true;
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 7);
        }
    }

    /**
     * Both branches end in openAddBleDevice, so neither a stored account nor local-only mode
     * changes where the flow goes.
     */
    private void startAddDeviceFlow() {
        if (AppSettings.getInstance().hasLoginAccount()) {
            openAddBleDevice();
        } else {
            AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false);
            openAddBleDevice();
        }
    }

    /**
     * Banner announcing found devices. Tapping it starts the add-device flow, and its close icon
     * stops further count updates.
     */
    private LinearLayout newDeviceTip;
    private TextView deviceCountView;
    /**
     * Cleared when the user closes the new-device banner. After that, updateDeviceCount returns
     * early for the rest of this activity instance's life.
     */
    private boolean countUpdatesEnabled = true;

    private void onDeviceTipClosed(View view) {
        newDeviceTip.setVisibility(View.GONE);
        countUpdatesEnabled = false;
    }

    private void onAddDeviceClicked(View view) {
        startAddDeviceFlow();
    }

    private void onLocationTipConfirmed(boolean confirmed) {
        if (confirmed) {
            llLocation.setVisibility(View.GONE);
            AppSettings.getInstance().putBoolean("SAVE_LOCATION_HIDE", true);
        }
    }

    private void onLocationTipClicked(View view) {
        showCustomConfirmDialog(getString(ResourceIds4.locationTipTitle),
                getString(ResourceIds4.locationTipMessage),
                getString(ResourceIds4.dontRemind),
                getString(ResourceIds4.ok),
                this::onLocationTipConfirmed);
    }

    /**
     * Both login callbacks ignore the dialog result and start LoginActivity without a request
     * code, so no result comes back to onActivityResult.
     */
    private void startLoginForBinding(boolean confirmed) {
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
    }

    private void startLoginForFeedback(boolean confirmed) {
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
    }

    /**
     * Shows the permission help dialog through the platform fragment manager rather than the
     * support one.
     */
    private void showHelpDialog(View view) {
        BluetoothPermissionDialogFragment dialog = new BluetoothPermissionDialogFragment();
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Shows the switch-Wi-Fi prompt with an empty title. A confirm goes to
     * onWifiSettingsConfirmed, which opens the system Wi-Fi settings.
     */
    public void showLoginRequiredDialog() {
        showCustomConfirmDialog("",
                getString(ResourceIds4.switchWifiPrompt),
                getString(ResourceIds4.ok),
                getString(ResourceIds4.cancel),
                this::onWifiSettingsConfirmed);
    }

    /**
     * The title shows the current SSID while on a device access point, and a fixed label
     * otherwise. It is called on start and on every ApModeEvent.
     */
    protected void updateTitle() {
        WifiHelper wifiHelper = new WifiHelper(this);
        if (DurationFormatter.isDeviceAp(wifiHelper)) {
            setTitle(wifiHelper.getSsid());
        } else {
            setTitle("Home");
        }
    }

    /**
     * emitUserName runs on the io scheduler because it queries Wi-Fi and stored settings.
     * updateUserName then runs on the main thread, where the views can be touched.
     */
    public void refreshLoginState() {
        Observable.create(this::emitUserName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::updateUserName);
    }

    /**
     * Resets destroyed so releaseConnection can tear this connection down later.
     * loadContentFragment runs last and assigns contentFragment, which many later callbacks
     * dereference.
     */
    public void initConnection() {
        refreshLoginState();

        // The shared connection is built from the stored login response before this activity
        // registers as its observer.
        ConnectionManager.createConnectionManager(AppSettings.getInstance().getLoginResponse());

        ConnectionManager.getCurrent().addObserver(this);
        destroyed = false;

        this.loadContentFragment();
    }

    /**
     * When Bluetooth is not ready, its banner shows and the new-device banner hides, so the two
     * never stack. The stored hide choice is checked last, so it overrides either branch.
     */
    private void updateBluetoothTip() {
        if (!DeviceManager.getInstance().isReady()) {
            bluetooth_un_openBox.setVisibility(View.VISIBLE);
            newDeviceTip.setVisibility(View.GONE);
        } else {
            bluetooth_un_openBox.setVisibility(View.GONE);
        }

        if (AppSettings.getInstance().getBoolean("SAVE_BLUETOOTH_HIDE", false)) {
            bluetooth_un_openBox.setVisibility(View.GONE);
        }
    }

    /**
     * The count is read before the flag check but only used when updates are enabled. With three
     * devices, "#{N}" in the template becomes "3". Zero devices hides the banner.
     */
    private void updateDeviceCount() {
        int count = DeviceManager.getInstance().getDevices().size();
        if (!countUpdatesEnabled) {
            return;
        }
        if (count == 0) {
            newDeviceTip.setVisibility(View.GONE);
        } else {
            String tip = getString(ResourceIds4.newDeviceCount);
            tip = tip.replace("#{N}", String.valueOf(count));
            deviceCountView.setText(tip);
            newDeviceTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The scene is saved locally before the editor opens. Code 9 makes onActivityResult reload
     * scenes when the editor closes.
     */
    private void openSceneEdit(SceneItem sceneItem) {
        SceneUtils.saveScene(context, sceneItem);
        Intent intent = new Intent(context, SceneEditActivity.class);
        intent.putExtra("SceneItem", sceneItem);
        startActivityForResult(intent, 9);
    }

    /**
     * Theme 2 selects dark text and theme 3 selects light text. Any other value, including the
     * default 1, uses the default colour.
     */
    private void applyThemeTextColor(TextView... tv) {
        final int theme = AppSettings.getInstance().getInt("AppTheme", 1);
        if (2 == theme) {
            for (TextView t : tv) {
                t.setTextColor(getResources().getColor(ResourceIds.darkText));
            }
        } else if (3 == theme) {
            for (TextView t : tv) {
                t.setTextColor(getResources().getColor(ResourceIds.lightText));
            }
        } else {
            for (TextView t : tv) {
                t.setTextColor(getResources().getColor(ResourceIds.defaultText));
            }
        }
    }

    /**
     * Exactly one of the three items is pre-checked from the stored theme. Unknown values show as
     * Default.
     */
    private void showThemeDialog() {
        int current = AppSettings.getInstance().getInt("AppTheme", 1);
        ArrayList<ListValueItem> pickerValues = new ArrayList<>();

        ListValueItem item1 = new ListValueItem(1, "Default", false);
        ListValueItem item2 = new ListValueItem(2, "Dark", false);
        ListValueItem item3 = new ListValueItem(3, "Light", false);
        if (2 == current) {
            item2.setChecked(true);
        } else if (3 == current) {
            item3.setChecked(true);
        } else {
            item1.setChecked(true);
        }
        pickerValues.add(item1);
        pickerValues.add(item2);
        pickerValues.add(item3);
        new ListValueDialog(this.context, pickerValues, new ListValueDialog.OnValueSelectedListener() {
            @Override
            public void onValueSelected(ListValueItem value) {
                // The choice is stored first. Then the header background, drawer background, list
                // adapter and header text colour are updated in place, without recreating the
                // activity. Value 2 uses the dark drawer and header, 3 the light ones, and
                // anything else the defaults.
                AppSettings.getInstance().putInt("AppTheme", value.value);
                int theme = value.value;
                int drawable = DrawableIds.defaultDrawer;
                if (theme == 2) {
                    drawable = ResourceIds.darkDrawer;
                } else if (theme == 3) {
                    drawable = ResourceIds.lightDrawer;
                }
                int layout = ResourceIds.defaultHeader;
                if (theme == 2) {
                    layout = ResourceIds.darkHeader;
                } else if (theme == 3) {
                    layout = ResourceIds.lightHeader;
                }
                headerView.setBackgroundResource(layout);
                drawerLayout.setBackgroundResource(drawable);
                contentFragment.refreshAdapter();
                applyThemeTextColor(userNameView);
            }
        })
                .show();
    }

    /**
     * Hides the new-device banner, then opens BLE setup with code 4. That result refreshes the
     * count and starts a control scan.
     */
    private void openAddBleDevice() {
        newDeviceTip.setVisibility(View.GONE);
        startActivityForResult(new Intent(getApplicationContext(), AddBleDeviceActivity.class), 4);
    }

    /**
     * Set by loadContentFragment and null until initConnection runs. checkWifiChange, onNewIntent,
     * onActivityResult and the group and scene callbacks all dereference it.
     */
    private MainListFragment contentFragment;

    /**
     * replace() drops any fragment already in the container, so every call installs a fresh
     * MainListFragment.
     */
    private void loadContentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        contentFragment = createContentFragment();
        transaction.replace(ResIds.contentFrame, contentFragment);
        transaction.commit();
    }

    /**
     * Mirrors the server's new group into local storage: the group row first, then one GroupDevice
     * per returned entry. recDate is stored as epoch milliseconds. Each entry whose MAC matches a
     * known device marks that device LocalConnected and saves it; unknown MACs only get the
     * group-device row. The loading dialog opened in createGroup closes here, before groups
     * reload.
     */
    private void onGroupCreated(SOGroupInfo soGroupInfo) {
        BaseDao baseDao = GroupInfoDao.getInstance();
        LocalGroup localGroup = new LocalGroup(ConnectionManager.getCurrent().getUserUniId());
        localGroup.setUniId(soGroupInfo.uniID);
        localGroup.setGroupName(soGroupInfo.groupName);
        localGroup.setRecTime(soGroupInfo.recDate.getTime());
        localGroup.setExpanded(soGroupInfo.expanded);
        localGroup.setDescription("");
        baseDao.save(localGroup);

        // A missing device list from the server leaves a group with no member rows.
        if (soGroupInfo.userGroupDevices != null) {
            BaseDao groupDeviceDao = GroupDeviceDao.getInstance();
            for (SOGroupDevices soGroupDevices : soGroupInfo.userGroupDevices) {
                GroupDevice groupDevice = new GroupDevice();
                groupDevice.setUniId(soGroupDevices.uniID);
                groupDevice.setMacAddress(soGroupDevices.macAddress);
                groupDevice.setName(soGroupDevices.groupUniID);
                groupDeviceDao.save(groupDevice);

                BaseDeviceInfo deviceInfo2 = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(soGroupDevices.macAddress);
                if (deviceInfo2 != null) {
                    deviceInfo2.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
                    DeviceInfoHelper.saveDevice(deviceInfo2, this.context, true);
                }
            }
        }

        dismissLoadingDialog();
        contentFragment.loadGroups();
    }

    /**
     * Opens a loading dialog that every path must close: onGroupCreated on remote success, the
     * ErrorConsumer on remote failure, and the local branch right after binding.
     */
    private void createGroup(SOAddGroup soAddGroup) {
        showLoadingDialog();

        if (AppSettings.getInstance().isRemoteEnabled()) {
            // On success onGroupCreated saves the result locally. On failure the dialog closes and
            // the request error is shown.
            WelrerioService.addUserGroup2(soAddGroup).subscribe(this::onGroupCreated, new ErrorConsumer() {
                @Override
                public void onRequestError(RequestErrorException ex) {
                    dismissLoadingDialog();
                    showRequestError(ex);
                }
            });
        } else {
            // Local mode creates the group through DeviceInfoHelper. It binds only the MACs that
            // ConnectionManager knows and skips unknown addresses silently; an empty list skips
            // the loop entirely.
            LocalGroup group = DeviceInfoHelper.createGroup(soAddGroup.groupName, context, "");
            if (soAddGroup.addGroupDevices.size() > 0) {
                for (String mac : soAddGroup.addGroupDevices) {
                    BaseDeviceInfo deviceInfo2 = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac);

                    if (deviceInfo2 != null) {
                        deviceInfo2.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
                        DeviceInfoHelper.bindDeviceToGroup(this.context, deviceInfo2, group);
                    }
                }
            }

            dismissLoadingDialog();
            contentFragment.loadGroups();
        }
    }

    /**
     * A blank or whitespace-only name shows a toast and reopens the same dialog for the same
     * device. Otherwise the trimmed name is used, so "  Kitchen " becomes "Kitchen". The device's
     * MAC becomes the only member, and a null device leaves the member list empty.
     */
    private void createGroupWithName(BaseDeviceInfo deviceInfo, String name) {
        if (TextUtils.isEmpty(name.trim())) {
            Toast.makeText(context, getString(ResourceIds4.nameEmpty), Toast.LENGTH_SHORT).show();
            showAddGroupDialog(deviceInfo);
        } else {
            SOAddGroup soAddGroup = new SOAddGroup();
            soAddGroup.expanded = true;
            soAddGroup.groupName = name.trim();
            List<String> macAddresses = soAddGroup.addGroupDevices = new ArrayList<>();
            if (deviceInfo != null) {
                macAddresses.add(deviceInfo.getMacAddress());
            }
            createGroup(soAddGroup);
        }
    }

    /**
     * Closes the loading dialog from createSceneWithName, converts the server's scene into a
     * SceneItem and opens the editor.
     */
    private void onSceneCreated(SOSceneItem soSceneItem) {
        dismissLoadingDialog();
        openSceneEdit(soSceneItem.toSceneItem());
    }

    /**
     * A name that is empty after trimming shows a toast and reopens the dialog. Otherwise
     * SceneItem and the server call receive the name exactly as typed.
     */
    private void createSceneWithName(String name) {
        if (name.trim().equals("")) {
            Toast.makeText(context, getString(ResourceIds4.nameEmpty), Toast.LENGTH_SHORT).show();
            showAddSceneDialog();
        } else {
            SceneItem item = new SceneItem(name, ConnectionManager.getCurrent().getUserUniId());
            if (AppSettings.getInstance().isRemoteEnabled()) {
                showLoadingDialog();
                // Remote failures go to RequestErrorHandler, which closes the loading dialog and
                // shows the error.
                WelrerioService.saveSceneWithName(item, name).subscribe(this::onSceneCreated, new RequestErrorHandler(this));
            } else {
                openSceneEdit(item);
            }
        }
    }

    /**
     * Time of the last back press that only showed the exit toast. It starts at zero, so the first
     * press always shows the toast.
     */
    private long lastBackPressTime = 0;

    /**
     * Set when the user heads to Wi-Fi settings or an ACTION_WIFI_CHANGE intent arrives.
     */
    boolean wifiChangePending = false;

    /**
     * Undoes the registrations made in onStart. Unregistering EventBus here lets the next onStart
     * register again, since greenrobot EventBus rejects registering the same subscriber twice.
     * removeAllStickyEvents clears the default bus as a whole, not just this activity's events.
     */
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop -- ");
        EventBusFacade.postStickyEvent(this);
        BluetoothStateReceive.unregister(this);
        GPSStateBroadcastReceive.unregisterBus(this);
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
        super.onStop();
    }

    /**
     * The ConnectionManager is recreated only when none exists, for example after
     * releaseConnection ran. The connection is set up before EventBus registration. The title
     * update, Wi-Fi change check and AP-mode check follow, in that order.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBusFacade.postEvent(this);
        BluetoothStateReceive.register(this);
        GPSStateBroadcastReceive.registerBus(this);
        if (ConnectionManager.getCurrent() == null) {
            refreshLoginState();
            ConnectionManager.createConnectionManager(AppSettings.getInstance().getLoginResponse());

            ConnectionManager.getCurrent().addObserver(this);
            destroyed = false;
        }
        EventBus.getDefault().register(this);

        updateTitle();
        checkWifiChange();
        ConnectionManager.getCurrent().checkApMode();
    }

    /**
     * Opens the group dialog with no device, so the new group starts without members.
     */
    private void openAddGroup() {
        showAddGroupDialog(null);
    }

    private void showAddSceneDialog() {
        showTextInputDialog("", getString(ResourceIds4.sceneNameHint), "", this::createSceneWithName);
    }

    /**
     * The lambda keeps deviceInfo, so a blank name can reopen the dialog for the same device.
     */
    public void showAddGroupDialog(BaseDeviceInfo deviceInfo) {
        showTextInputDialog("", getString(ResourceIds4.groupNameHint), "", txtName -> createGroupWithName(deviceInfo, txtName));
    }

    /**
     * True when DurationFormatter.isDeviceAp accepts the current Wi-Fi state. The header, the
     * options menu, update() and several drawer entries switch behaviour on it.
     */
    public boolean isLoggedIn() {
        WifiHelper helper = new WifiHelper(this);
        return DurationFormatter.isDeviceAp(helper);
    }

    /**
     * Code 3 makes onActivityResult refresh devices when the settings screen returns.
     */
    private void openSettings() {
        Intent intent = new Intent(getApplicationContext(), ActivitySettingRouter.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Sends the version code, version name and fixed app and platform tags. Errors are swallowed,
     * so a failed check leaves HAS_NEW_UPDATE as it was.
     */
    private void checkAppUpdate() {
        SoAppUpdateDetail soAppUpdateDetail = new SoAppUpdateDetail();
        soAppUpdateDetail.buildVersion = App.getInstance().getVersionCode();
        soAppUpdateDetail.version = App.getInstance().getVersionName();
        soAppUpdateDetail.fromApp = "ZGBLE";
        soAppUpdateDetail.systemType = "Android";
        WelrerioService.checkAppUpdate(soAppUpdateDetail).subscribe(this::handleUpdateInfo, new ErrorConsumer() {
            @Override
            public void onRequestError(RequestErrorException requestErrorException) {

            }
        });
    }

    /**
     * synchronized together with the destroyed flag makes teardown run once per connection, even
     * though both the double back press and onDestroy call this. initConnection or onStart clears
     * the flag when a new connection is made. The observer is removed before Close and release are
     * called.
     */
    private synchronized void releaseConnection() {
        Log.i("BleClientImpl", "onDestroy");
        if (destroyed) {
            return;
        }

        destroyed = true;
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().destroyMqtt();
            ConnectionManager.getCurrent().deleteObserver(this);
            ConnectionManager.getCurrent().Close();
            ConnectionManager.getCurrent().release();
        }
        BleControlManager.releaseAll();
        Log.i("BleClientImpl", "onDestroy");
    }

    /**
     * Acts only when ConnectionManager reports a network change. An empty SSID refreshes the list
     * without a message; otherwise the SSID replaces "{toSSID}" in a toast before the refresh.
     * contentFragment must already exist, and onCreate's initConnection assigns it before onStart
     * runs.
     */
    private void checkWifiChange() {
        ConnectionManager connectionManager = ConnectionManager.getCurrent();
        if (connectionManager == null) {
            return;
        }

        if (!connectionManager.hasNetWorkChanged()) {
            return;
        }

        WifiHelper wifiHelper = new WifiHelper(this);
        String ssid = wifiHelper.getSsid();
        if (ssid.isEmpty()) {
            contentFragment.refreshAll();
            return;
        }

        String message = getString(ResourceIds4.networkChanged);
        message = message.replace("{toSSID}", ssid);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        contentFragment.refreshAll();
    }

    /**
     * Only the ACTION_WIFI_CHANGE action does anything here. Other or missing actions are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            if ("ACTION_WIFI_CHANGE".equals(action)) {
                wifiChangePending = true;
                contentFragment.refreshAll();
            }
        }
    }

    /**
     * Emits the device-AP label only when Wi-Fi is connected, the SSID passes isDeviceApSsid and
     * the IP address from MathUtil.intToIp starts with the listed prefix. Otherwise it emits the
     * stored login user name, or an empty string when either the user id or the login response is
     * missing. Each call emits exactly one value.
     */
    private void emitUserName(ObservableEmitter emitter) {
        final WifiHelper wifiHelper = new WifiHelper(getApplicationContext());
        if (wifiHelper.isWifiConnected()) {
            String ssid = wifiHelper.getSsid();
            String bss = wifiHelper.getBssid().toUpperCase();
            String host = MathUtil.intToIp(wifiHelper.getIpAddress());
            if (DurationFormatter.isDeviceApSsid(ssid) && host.startsWith("10.10.123.")) {
                emitter.onNext(getString(ResourceIds4.deviceApMode));
                return;
            }
        }

        final String userId = AppSettings.getInstance().getUserId();
        LoginResponse loginResponse = AppSettings.getInstance().getLoginResponse();
        if (TextUtils.isEmpty(userId) || loginResponse == null) {
            emitter.onNext("");
        } else {
            emitter.onNext(loginResponse.userName);
        }
    }

    /**
     * An empty name becomes the local-mode or not-logged-in label, depending on the stored flag.
     * The add-group and add-scene items are hidden on a device access point and shown otherwise,
     * the same rule onPrepareOptionsMenu applies.
     */
    private void updateUserName(Object emitter) {
        String userName = (String) emitter;
        if (TextUtils.isEmpty(userName)) {
            final boolean isLocalMode = AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE", false);
            if (isLocalMode) {
                userNameView.setText(ResourceIds4.localMode);
            } else {
                userNameView.setText(ResourceIds4.notLoggedIn);
            }
        } else {
            userNameView.setText(userName);
        }
        if (isLoggedIn()) {
            if (MainMain_G != null) {
                MainMain_G.setVisible(false);
                MainMain_S.setVisible(false);
            }
        } else {
            if (MainMain_G != null) {
                MainMain_G.setVisible(true);
                MainMain_S.setVisible(true);
            }
        }
    }

    /**
     * Order matters here: banner views are found before onGPSState touches them, initViews runs
     * before initConnection, and the update check comes last. EventBus is not registered yet, so
     * the current GPS and Bluetooth states are pushed by direct calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityMain);
        Log.i(TAG, "");

        avatar = (ImageView) findViewById(ResIds.backgroundImage);
        loadBackground(avatar);
        llLocation = (LinearLayout) findViewById(ResIds.locationTip);
        bluetooth_un_openBox = (LinearLayout) findViewById(ResIds.bluetoothTip);
        newDeviceTip = (LinearLayout) findViewById(ResIds.newDeviceTip);
        final ImageView image_set_close_tips = findViewById(ResIds.newDeviceTipClose);
        final TextView image_set_tips_22_3 = findViewById(ResIds.permissionHelp);
        final TextView image_set_tips_eq_22_3 = findViewById(ResIds.openLocation);
        final TextView image_set_tips_eq_23_3 = findViewById(ResIds.hideLocationTip);
        deviceCountView = findViewById(ResIds.newDeviceCount);

        image_set_tips_22_3.setOnClickListener(v -> showHelpDialog(v));
        image_set_tips_eq_22_3.setOnClickListener(v -> onGpsTipClicked(v));
        newDeviceTip.setOnClickListener(v -> onAddDeviceClicked(v));
        image_set_close_tips.setOnClickListener(v -> onDeviceTipClosed(v));
        findViewById(ResIds.hideBluetoothTip).setOnClickListener(v -> onBluetoothTipClicked(v));
        image_set_tips_eq_23_3.setOnClickListener(v -> onLocationTipClicked(v));
        onGPSState(GPSStateBroadcastReceive.getGpsState(this));

        App.getInstance().initApp();
        initViews();
        initConnection();

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means there is no Bluetooth hardware. Only an explicit STATE_OFF triggers
        // the banner update here.
        if (adapter != null && adapter.getState() == BluetoothAdapter.STATE_OFF) {
            onBluetoothState(BluetoothStateReceive.BluetoothState.TURN_OFF);
        }
        checkAppUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(CandleResourceIds.mainMenu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        releaseConnection();
        super.onDestroy();
    }

    /**
     * With the drawer open, any key just closes it. Back needs two presses within one second. A
     * press at 5000 ms shows the toast and records 5000. A second press at 5600 ms (600 ≤ 1000)
     * finishes and releases the connection, while one at 6200 ms (1200 > 1000) only shows the
     * toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - lastBackPressTime > 1000) {
                Toast.makeText(getApplicationContext(), getString(ResourceIds4.pressBackAgain), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
                releaseConnection();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The home button is consumed with no action. The three add actions run, then still fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            return true;
        }
        if (id == ResIds.menuAddGroup) {
            openAddGroup();
        } else if (id == ResIds.menuAddScene) {
            showAddSceneDialog();
        } else if (id == ResIds.menuAddDevice) {
            startAddDeviceFlow();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches the add-scene and add-group items while scanning the menu, then applies the device-AP
     * rule. The final findItem call hides the add-scene item again, so it always ends hidden
     * whatever the branch above set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int n = menu.size();
        for (int i = 0; i < n; ++i) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getItemId() == ResIds.menuAddScene) {
                menuItem.setVisible(false);
            }

            if (menuItem.getItemId() == ResIds.menuAddScene) {
                MainMain_S = menuItem;
            } else if (menuItem.getItemId() == ResIds.menuAddGroup) {
                MainMain_G = menuItem;
            }
        }
        if (isLoggedIn()) {
            if (MainMain_G != null) {
                MainMain_G.setVisible(false);
                MainMain_S.setVisible(false);
            }
        } else {
            if (MainMain_G != null) {
                MainMain_G.setVisible(true);
                MainMain_S.setVisible(true);
            }
        }
        menu.findItem(ResIds.menuAddScene).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning false means NavigationView does not mark the tapped entry as selected. Settings
     * opens the router with code 3 in both branches. Entries that need an account ask to switch
     * Wi-Fi on a device access point, open directly when an account is saved, and otherwise show a
     * notice leading to login.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        drawerLayout.closeDrawer(GravityCompat.START);

        if (id == ResIds.navSettings) { //setting
            if (!this.isLoggedIn()) {
                openSettings();
            } else {
                openSettings();
            }
        } else if (id == ResIds.navHelp) {//Help
            String url = "https://faqsys.lumenhub.example:4489/blueTooth/device/help";
            openUrl(url);
        } else if (id == ResIds.navYoutube) {//YouTube
            String url = "https://www.youtube.com/user/examplechannel/videos";
            openUrl(url);
        } else if (id == ResIds.navDemo) {
        } else if (id == ResIds.navScene) {
        } else if (id == ResIds.navThemeMode) {//theme
            showThemeDialog();
        } else if (id == ResIds.navAbout) {//about
            Intent intent = new Intent(getApplicationContext(), ActivityAbout.class);
            startActivity(intent);
        } else if (id == ResIds.navIfttt) {
            if (isLoggedIn()) {
                showLoginRequiredDialog();
            } else {
                if (AppSettings.getInstance().hasLoginAccount()) {
                    // The placeholder token in the URL is replaced by the stored AccountUserID, or
                    // removed when none is stored.
                    String url = "https://wifi.lumenhub.example/WebLumenHub/OAuthEcho/IFTTTForApp.aspx?ifttEmail=&accountEmail={\u5f53\u524d\u767b\u5165\u7528\u6237Email}&CDPID=ZGBLE&serverName=LumenHub";
                    String email = AppSettings.getInstance().getString("AccountUserID", "");
                    url = url.replace("{\u5f53\u524d\u767b\u5165\u7528\u6237Email}", email);
                    openUrl(url);
                } else {
                    // A fixed brand name replaces {CDPName}. The notice's callback opens
                    // LoginActivity whatever result it reports.
                    String tips = getString(ResourceIds4.iftttLoginRequired).replace("{CDPName}", "Lumen Hub");

                    showNotice("", tips, new ActivityBase.BooleanCallback() {
                        @Override
                        public void onResult(boolean bl) {
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                        }
                    });

                }
            }
        } else if (id == ResIds.navAlexa) {//alexa
            String url = "http://faqs.lumenhub.example/WebFAQ/wifi/lumenhub/lh_link_alexa.htm?CDPName=Lumen Hub&time={itemp}";
            // The link carries the current date as eight digits (year, month, day) in place of
            // "{itemp}". The Google entry below builds its link the same way.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String itemp = dateFormat.format(new Date(System.currentTimeMillis()));
            url = url.replace("{itemp}", itemp);
            openUrl(url);
        } else if (id == ResIds.navGoogle) {//Google
            String url = "http://faqs.lumenhub.example/WebFAQ/wifi/lumenhub/lh_link_google.htm?CDPName=Lumen Hub&time={itemp}";
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String itemp = dateFormat.format(new Date(System.currentTimeMillis()));
            url = url.replace("{itemp}", itemp);
            openUrl(url);
        } else if (id == ResIds.navBindThird) { //DS_Bridging
            if (isLoggedIn()) {
                showLoginRequiredDialog();
            } else {
                if (AppSettings.getInstance().hasLoginAccount()) {
                    Intent intent = new Intent(this, BindToThirdActivity.class);
                    startActivity(intent);
                } else {
                    String tips = getString(ResourceIds4.bindLoginRequired).replace("{CDPName}", "Lumen Hub");

                    showNotice("", tips, this::startLoginForBinding);

                }
            }
        } else if (id == ResIds.navTheme) {//Theme
            // Code 111 makes onActivityResult reload the background image when the theme screen
            // returns RESULT_OK.
            Intent intent = new Intent(this, ThemeActivity.class);
            startActivityForResult(intent, RequestCode_SelectTheme);
        } else if (id == ResIds.navFeedback) {//Feedback
            if (isLoggedIn()) {
                showLoginRequiredDialog();
            } else {
                if (AppSettings.getInstance().hasLoginAccount()) {
                    Intent intent = new Intent(this, FeedbackActivity.class);
                    startActivity(intent);
                } else {
                    String tips = getString(ResourceIds4.feedbackLoginRequired).replace("{CDPName}", "Lumen Hub");
                    showNotice("", tips, this::startLoginForFeedback);

                }
            }
        } else if (id == ResIds.navQrScan) {
            Intent i_QRCode = new Intent(this, ActivityQRCodeScan.class);
            startActivity(i_QRCode);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBluetoothTip();
    }

    /**
     * Ignored while on a device access point. Only RemoteLoginStatusChanged notifications matter.
     * Each of the four listed statuses refreshes the header, the two error statuses also show a
     * snackbar, and any other status does nothing.
     */
    @Override
    public void update(java.util.Observable o, Object arg) {
        if (isLoggedIn()) {
            return;
        }
        if (arg.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_RemoteLoginStatusChanged)) {
            ConnectionManager.RemoteLoginStatus status = ConnectionManager.getCurrent().getRemoteLoginStatus();
            if (status == ConnectionManager.RemoteLoginStatus.RemoteLoginStatus_Logining) {
                refreshLoginState();
            } else if (status == ConnectionManager.RemoteLoginStatus.RemoteLoginStatus_LoginSuccess) {
                refreshLoginState();
            } else if (status == ConnectionManager.RemoteLoginStatus.RemoteLoginStatus_LoginNetworkError) {
                refreshLoginState();
                showSnackbar(drawerLayout, ResourceIds4.loginNetworkError);
            } else if (status == ConnectionManager.RemoteLoginStatus.RemoteLoginStatus_LoginPasswordError) {
                refreshLoginState();
                showSnackbar(drawerLayout, ResourceIds4.loginPasswordError);
            }
        }
    }

    /**
     * Protected factory, so a subclass can supply its own list fragment. loadContentFragment calls
     * it on every load.
     */
    protected MainListFragment createContentFragment() {
        return new MainListFragment();
    }

    /**
     * The state payload is ignored; updateBluetoothTip re-reads readiness from DeviceManager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothState(BluetoothStateReceive.BluetoothState state) {
        updateBluetoothTip();
    }

    /**
     * OPEN hides the location banner. Any other state shows it and hides the new-device banner.
     * The stored hide choice is checked last and overrides both.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGPSState(GPSStateBroadcastReceive.State state) {
        if (state == GPSStateBroadcastReceive.State.OPEN) {
            llLocation.setVisibility(View.GONE);
        } else {
            llLocation.setVisibility(View.VISIBLE);
            newDeviceTip.setVisibility(View.GONE);
        }

        if (AppSettings.getInstance().getBoolean("SAVE_LOCATION_HIDE", false)) {
            llLocation.setVisibility(View.GONE);
        }
    }

    /**
     * No thread mode is given, so this runs on the posting thread. In AP mode the add-group and
     * add-scene items are hidden, otherwise shown, and the title is then refreshed.
     */
    @Subscribe
    public void apChange(ConnectionManager.ApModeEvent event) {
        Log.e("Activity", "apChange = " + event.isApMode);
        if (event.isApMode) {
            if (MainMain_G != null) {
                MainMain_G.setVisible(false);
                MainMain_S.setVisible(false);
            }
        } else {
            if (MainMain_G != null) {
                MainMain_G.setVisible(true);
                MainMain_S.setVisible(true);
            }
        }
        updateTitle();
    }

    /**
     * The event count is only logged; the count is re-read from DeviceManager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newDeviceSize(EventBusFacade.CountEvent codeEvent) {
        Log.i("newDeviceSize", "" + codeEvent.getCount());

        updateDeviceCount();
    }

    /**
     * Dispatches on request code. Code 6 (LoginActivity) with RESULT_OK refreshes the header and
     * may chain to add-device or settings based on the returned action; without an intent,
     * everything refreshes. Codes 3 and 8 refresh devices, and 9 reloads scenes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 6) {//Login
            if (resultCode == RESULT_OK) {
                refreshLoginState();

                if (intent != null) {
                    if ("ACTION_ADD_DEVICE".equals(intent.getAction())) {
                        openAddBleDevice();
                    } else if ("ACTION_MANAGEMENT_DEVICE".equals(intent.getAction())) {
                        Intent openSettings = new Intent(getApplicationContext(), ActivitySettingRouter.class);
                        startActivityForResult(openSettings, 3);
                    }
                    // Groups and scenes reload whether or not a chained screen was started.
                    contentFragment.loadGroups();
                    contentFragment.loadScenes();
                } else {
                    contentFragment.refreshAll();
                }
            }
        } else if (requestCode == 7) {//Change wifiSSID
            // Back from Wi-Fi settings: leaving the device access point starts the add-device
            // flow, and staying on it does nothing.
            WifiHelper wifiHelper = new WifiHelper(this);
            if (!DurationFormatter.isDeviceAp(wifiHelper)) {
                startAddDeviceFlow();
            }
        } else if (requestCode == 8) {
            contentFragment.refreshDevices();
        } else if (requestCode == 9) {
            contentFragment.loadScenes();
        } else if (requestCode == 3) {
            contentFragment.refreshDevices();
        } else if (requestCode == RequestCode_Login) {
            // Code 10 accepts RESULT_OK and the custom value 1. Both refresh and reset the remote
            // status to UnLogin; 1 also shows a logged-out notice whose button reopens login with
            // code 6.
            if (resultCode == RESULT_OK || resultCode == 1) {
                refreshLoginState();
                contentFragment.refreshAll();
                ConnectionManager.getCurrent().setRemoteLoginStatus(ConnectionManager.RemoteLoginStatus.RemoteLoginStatus_UnLogin);

                if (resultCode == 1) {
                    String tips = getString(ResourceIds4.accountLoggedOut);
                    showNotice("", tips, this::startLoginForResult);
                }
            }
        } else if (requestCode == RequestCode_SelectTheme) {
            if (resultCode == RESULT_OK) {
                loadBackground(avatar);
            }
        } else if (requestCode == 4) {//AddBleDevice
            // After BLE setup, the banner count is refreshed and a control scan starts over the
            // ids that DeviceInfoHelper lists.
            updateDeviceCount();
            DeviceManager.getInstance().startControlScan(8, DeviceInfoHelper.listDeviceIds());
        } else if (requestCode == 11) {
            // Code 11 may return REFRESH_DEVICES. The listed ids have their state refreshed before
            // the list reloads; a missing extra skips only that step.
            ArrayList<String> refreshDevices = null;
            if (intent != null) {
                refreshDevices = intent.getStringArrayListExtra("REFRESH_DEVICES");
            }
            if (refreshDevices != null) {
                ConnectionManager.getCurrent().refreshDevicesState(refreshDevices);
            }
            contentFragment.refreshDevices();
        }
    }

    /**
     * Guards releaseConnection. It is true after teardown and reset to false whenever this
     * activity creates a ConnectionManager.
     */
    private boolean destroyed = false;

    /**
     * Every handled status except 0 sets HAS_NEW_UPDATE, 0 clears it, and other values leave it
     * untouched. Status 2 shows a three-choice dialog unless the key for that build was turned
     * off; build 42, for example, reads IS_SHOW_TIPS_42. Status 9 shows a dialog whose single
     * button opens the download page.
     */
    private void handleUpdateInfo(SoAppUpdateInfo soAppUpdateInfo) {
        switch (soAppUpdateInfo.status) {
            case 1: {
                AppSettings.getInstance().putBoolean("HAS_NEW_UPDATE", true);
                break;
            }
            case 2: {
                AppSettings.getInstance().putBoolean("HAS_NEW_UPDATE", true);
                final boolean IS_SHOW_TIPS = AppSettings.getInstance().getBoolean("IS_SHOW_TIPS_" + soAppUpdateInfo.data.buildVersion, true);
                if (IS_SHOW_TIPS) {
                    showThreeChoiceDialog(getString(ResourceIds4.updateTitle),
                            soAppUpdateInfo.content, getString(ResourceIds4.update),
                            getString(ResourceIds4.cancel), getString(ResourceIds4.dontRemind),
                            new UpdateTipListener(this, soAppUpdateInfo));
                }
                break;
            }
            case 9: {
                AppSettings.getInstance().putBoolean("HAS_NEW_UPDATE", true);
                // setCancelable(false) ignores back presses and outside taps. The only button goes
                // through openDownloadPage.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(this.getString(ResourceIds4.updateTitle))
                        .setMessage(soAppUpdateInfo.content)
                        .setCancelable(false)
                        .setNegativeButton(getString(ResourceIds4.update), (dialog, which) -> {
                            openDownloadPage(dialog, which);
                        });
                builder.show();
                break;
            }
            case 0: {
                AppSettings.getInstance().putBoolean("HAS_NEW_UPDATE", false);
                break;
            }
        }
    }

    private void openDownloadPage(DialogInterface dia, int btn) {
        // Keeps the dialog open after the button is pressed
        try {
            // The field is looked up on the dialog's superclass. If it is missing or inaccessible,
            // the exception is only printed and the download page still opens.
            Field field = dia.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dia, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Uri uri = Uri.parse("https://faqsys.lumenhub.example:4489/wifi/page/download/ZGBLE02");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Static nested callback for the status-2 update dialog. It holds the activity explicitly to
     * start the download intent and the update info to build the per-build key.
     */
    private static class UpdateTipListener implements ThreeChoiceCallback {
        final ActivityMain activity;
        final SoAppUpdateInfo updateInfo;

        private UpdateTipListener(ActivityMain activity, SoAppUpdateInfo updateInfo) {
            this.activity = activity;
            this.updateInfo = updateInfo;
        }

        /**
         * Stores false under the per-build key, so handleUpdateInfo skips the tip for that build
         * from then on.
         */
        @Override
        public void onPositive() {
            AppSettings.getInstance().putBoolean("IS_SHOW_TIPS_" + updateInfo.data.buildVersion, false);
        }

        @Override
        public void onNegative() {
        }

        /**
         * Opens the download page in whichever app handles the VIEW intent.
         */
        @Override
        public void onNeutral() {
            Uri uri = Uri.parse("https://faqsys.lumenhub.example:4489/wifi/page/download/ZGBLE02");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }

    /**
     * Error handler for remote scene saving: closes the loading dialog, then shows the request
     * error.
     */
    private static class RequestErrorHandler extends ErrorConsumer {
        final ActivityMain activity;

        RequestErrorHandler(ActivityMain activity) {
            this.activity = activity;
        }

        @Override
        public void onRequestError(RequestErrorException ex) {
            this.activity.dismissLoadingDialog();
            this.activity.showRequestError(ex);
        }
    }

}
