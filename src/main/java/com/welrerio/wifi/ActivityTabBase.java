/*
 * Hosts a tabbed device-control screen. Subclasses fill it through initDevicePage and addTab,
 * which appends each fragment to the list the pager adapter reads and adds a matching custom tab.
 * Selecting a tab moves the pager and runs onTabChanged. The devices come from MAC addresses in
 * the launch intent, resolved through ConnectionManager and split into local and remote lists.
 * Those lists decide the current device, the starting power state, one-time banners and whether a
 * firmware check runs. While started, the activity observes ConnectionManager and reports power
 * flips to onPowerStateChanged; it also offers back/home, timer and power on/off delay menus.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.picker.ValuePickerPopup;
import app.user.AppSettings;
import app.user.DurationFormatter;

import com.all.view.MyViewPager;
import com.welrerio.wifi.activity.NewSymphony.fragment.CustomModeFragment;
import com.google.android.material.tabs.TabLayout;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackagePowerOverDuraion;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.WebService.Models.SOUpdateInfo;
import com.welrerio.wifi.WebService.WelrerioService;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class ActivityTabBase extends ActivityCMDBase implements Observer {
    /**
     * Another reference to this activity, used as the Intent context in openTimerList.
     */
    ActivityTabBase self2 = this;
    private View contentView;
    private MyViewPager viewPager;
    private LayoutInflater inflater;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    /**
     * Fragments in tab order; TabPagerAdapter reads positions and the count from this list, so
     * index i here is tab i.
     */
    protected ArrayList fragments = new ArrayList();
    /**
     * Text of the selected tab, set by the tab listener and compared with the mic tab title by
     * onKeyDown and subclasses; empty until the first selection.
     */
    protected String currentTabTitle = "";
    /**
     * Last known power state of the first device; stays true when there are no devices, and is
     * changed by onCreate, update and subclass code.
     */
    protected boolean powerOn = true;

    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The text is the string set from nameRes in addTab, so tabs made there always have
            // one.
            currentTabTitle = tab.getText().toString();
            // The pager index matches the tab index because addTab appends a tab and its fragment
            // together.
            viewPager.setCurrentItem(tab.getPosition());
            onTabChanged();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };


    /**
     * Reads the state flag of the first local device, else the first remote one, else returns
     * false; update refreshes localDeviceInfos first so the local list is current.
     */
    private boolean isFirstDevicePowerOn() {
        if (localDeviceInfos.size() > 0) return ((BaseDeviceInfo) localDeviceInfos.get(0)).isStateFlagSet();
        else if (remoteDeviceInfos.size() > 0) return ((BaseDeviceInfo) remoteDeviceInfos.get(0)).isStateFlagSet();
        return false;
    }

    /**
     * Gives the custom tab view a fixed width: screen width divided by the tab count, capped at
     * five columns. On a 1080-pixel screen 4 tabs get 270 each, while 7 tabs get 1080 / 5 = 216
     * each and together run wider than the screen.
     */
    private View createTabView(int tabCount, int titleResId, int iconResId) {
        View tabItemView = inflater.inflate(LayoutIds.tabItemLayout, null);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;

        int spanCount = tabCount;
        int tabItemWidth = width / spanCount;

        if (tabCount > 5) {
            spanCount = 5;
            tabItemWidth = width / spanCount;
        }

        // MATCH_PARENT, so the tab fills the strip's height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabItemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        tabItemView.setLayoutParams(params);

        ImageView tabIcon = (ImageView) tabItemView.findViewById(ViewIds.tabIcon);
        TextView tabLabel = (TextView) tabItemView.findViewById(ViewIds.tabLabel);
        tabLabel.setText(titleResId);
        tabIcon.setImageResource(iconResId);

        return tabItemView;
    }

    /**
     * Appends the fragment and its tab; tabCount is the total number of tabs the caller will add
     * and only sets each tab's width. Adding the first tab to an empty TabLayout selects it, which
     * runs tabSelectedListener.
     */
    protected void addTab(int tabCount, int nameRes, int labelRes, Fragment fragment) {
        if ("zenggeblev2".equals("lallumer")){
            if (fragment instanceof CustomModeFragment) {
                //将自定义灯光替换为动态特效
                try {
                    fragment = (Fragment)(Class.forName("com.welrerio.wifi.dynamic.LallunmerDynamicFragment").newInstance());
                    nameRes = StringIds.dynamicTabTitle;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The fragment joins the list before notifyDataSetChanged so the adapter's count already
        // includes it.
        fragments.add(fragment);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(nameRes);

        // The custom view shows nameRes as its label and labelRes as its icon.
        tab.setCustomView(createTabView(tabCount, nameRes, labelRes));

        tabLayout.addTab(tab);
        pagerAdapter.notifyDataSetChanged();

        // The tab strip is hidden while there is a single page and shown once a second one is
        // added.
        if (fragments.size() == 1) setTabsVisible(false);
        else setTabsVisible(true);
    }

    /**
     * Picks the device to act on in two passes: the first device online locally over Wi-Fi or BLE
     * wins, else the first online remote-only device, else null. Null entries and entries without
     * device state are skipped. For the list [remote-only A, local BLE B] the result is B,
     * although A comes first.
     */
    public BaseDeviceInfo getCurrentDevice() {
        ArrayList defInfos = getDeviceInfos();

        for (Object item : defInfos) {
            BaseDeviceInfo info = (BaseDeviceInfo) item;
            if (info == null || info.getDeviceState() == null) continue;

            BaseDeviceInfo.ConnectionStatus status = info.getConnectionStatus();
            if (status == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || status == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE)
                return info;
        }

        for (Object item : defInfos) {
            BaseDeviceInfo info = (BaseDeviceInfo) item;
            if (info == null || info.getDeviceState() == null) continue;

            BaseDeviceInfo.ConnectionStatus status = info.getConnectionStatus();
            if (status == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) return info;
        }

        return null;
    }

    protected View getContentView() {
        return contentView;
    }

    public boolean isAllSupportE() {
        if (!"blev2".equals("blev2")
                && !"zenggeblev2".equals("zenggeblev2")
                && !"zenggeblev2".equals("tsrarey")) {
            return super.isAllSupportE();
        }

        int key = 999;
        // Ends true only if every device reports isVersionAtLeast5; an empty device list yields
        // true.
        boolean flag = true;
        for (BaseDeviceInfo info : (ArrayList<BaseDeviceInfo>) getDeviceInfos()) {
            if (info.getLedVersion() < key)
                key = info.getLedVersion();
            if (!info.isVersionAtLeast5())
                flag = false;
        }
        return flag;
    }

    /**
     * Called from onCreate once the toolbar, tabs and pager exist; implementations add their pages
     * with addTab.
     */
    protected abstract void initDevicePage(Bundle savedInstanceState);

    /**
     * Called after each tab selection, once currentTabTitle and the pager position are updated.
     */
    protected abstract void onTabChanged();

    /**
     * Called from update only when the first device's power flag differs from powerOn, after the
     * field has been updated.
     */
    protected abstract void onPowerStateChanged(boolean powerOn);

    /**
     * Must run before initDevicePage, because it sets inflater, tabLayout and pagerAdapter, which
     * addTab and createTabView use.
     */
    private void initToolbarAndTabs() {
        inflater = getLayoutInflater();

        Toolbar toolbar =  findViewById(ViewIds.toolbar);
        toolbar.setTitle(getDeviceTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            finish();
            }
        });

        contentView =  findViewById(ViewIds.contentView);
        viewPager =  findViewById(ViewIds.viewPager);
        tabLayout =  findViewById(ViewIds.tabLayout);

        // Registered before any tab exists, so the automatic selection of the first tab reaches
        // it.
        tabLayout.setOnTabSelectedListener(tabSelectedListener);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityTabLayout);

        loadBackground((ImageView) findViewById(ViewIds.backgroundImage));

        // getLocalDeviceInfos also refreshes the inherited localDeviceInfos list as it filters.
        ArrayList localDefs = getLocalDeviceInfos();
        ArrayList remoteDefs = getRemoteDeviceInfos();

        // The starting power state comes from the first local device, else the first remote one;
        // with no devices it keeps its default of true.
        if (localDefs.size() > 0) powerOn = ((BaseDeviceInfo) localDefs.get(0)).isStateFlagSet();
        else if (remoteDefs.size() > 0) powerOn = ((BaseDeviceInfo) remoteDefs.get(0)).isStateFlagSet();

        initToolbarAndTabs();
        initDevicePage(savedInstanceState);

        // Both banner flags default to showing until the user taps the banner action, which stores
        // false under the same key.
        boolean shouldShowRemoteDisabledBanner = AppSettings.getInstance().getBoolean("Remote_Disabled_Note", true);
        boolean shouldShowRemoteOnlyBanner;
        if (remoteDefs.size() > 0) {
            int protocol = ((BaseDeviceInfo) remoteDefs.get(0)).getProtocolType();
            // Remote protocols 0xa2 and 0xa3 default the remote-only banner to hidden. Any other
            // protocol, or having no remote device, defaults it to shown. A stored value overrides
            // either default.
            boolean isOldRemoteProtocol = (protocol != 0xa2 && protocol != 0xa3);
            shouldShowRemoteOnlyBanner = isOldRemoteProtocol
                    ? AppSettings.getInstance().getBoolean("Remote_OnlyRemote_Note", true)
                    : AppSettings.getInstance().getBoolean("Remote_OnlyRemote_Note", false);
        }
        else {
            shouldShowRemoteOnlyBanner = AppSettings.getInstance().getBoolean("Remote_OnlyRemote_Note", true);
        }
        // The remote-disabled banner needs both local and remote devices; the remote-only banner
        // needs remote devices and no local one.
        if (hasBothDeviceKinds()) {
            if (shouldShowRemoteDisabledBanner) {
                showSnackbarWithAction(contentView, StringIds.remoteDisabledNote, StringIds.gotItLabel, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppSettings.getInstance().putBoolean("Remote_Disabled_Note", false);
                    }
                });
            }
        } else if (hasOnlyOneDeviceKind() && shouldShowRemoteOnlyBanner) {
            showSnackbarWithAction(contentView, StringIds.remoteOnlyNote, StringIds.gotItLabel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  AppSettings.getInstance().putBoolean("Remote_OnlyRemote_Note", false);
                }
            });
        }

        checkFirmwareUpdate();
    }

    /**
     * True when at least one remote device and no local device is present, whatever the number of
     * remote devices.
     */
    protected boolean hasOnlyOneDeviceKind() {
        return getRemoteDeviceInfos().size() > 0 && getLocalDeviceInfos().size() <= 0;
    }

    private boolean hasBothDeviceKinds() {
        return getRemoteDeviceInfos().size() > 0 && getLocalDeviceInfos().size() > 0;
    }

    /**
     * Remote-only devices get a colour once per touch instead of a stream of live changes, which
     * the cloud path cannot carry.
     */
    public boolean isPressToApply() {
        return hasOnlyOneDeviceKind();
    }

    /**
     * True when the device shown is reached over BLE, where one command reaches the whole mesh.
     */
    public boolean isMeshMode() {
        BaseDeviceInfo info = getCurrentDevice();
        // False as well when getCurrentDevice finds no device.
        return info != null && info.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the mic tab is selected, every key press, not only Back, opens the back/home menu
        // and is consumed.
        if (currentTabTitle.equals(getString(StringIds.micTabTitle))) {
            showBackMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observing only between onStart and onStop keeps update from running while the activity
        // is not started; if no ConnectionManager exists yet, nothing is registered and no updates
        // arrive.
        Observable manager = ConnectionManager.getCurrent();
        if (manager != null) manager.addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Observable manager = ConnectionManager.getCurrent();
        // Matches the registration in onStart; deleteObserver on an observer that was never added
        // has no effect.
        if (manager != null) manager.deleteObserver(this);
    }

    @Override
    public ArrayList<BaseDeviceInfo> getDeviceInfos() {
        if (!"blev2".equals("blev2")
                && !"zenggeblev2".equals("zenggeblev2")
                && !"zenggeblev2".equals("tsrarey")) {
            return super.getDeviceInfos();
        }

        // Devices come from the MAC list in the launch intent, looked up one by one in the current
        // ConnectionManager. Unknown MACs are dropped, and a missing extra or manager gives an
        // empty list; the order follows the extra.
        ArrayList<String> macs = getIntent().getStringArrayListExtra("GROUP_DEVICE_MAC");
        ArrayList<BaseDeviceInfo> defs = new ArrayList<>();

        if (macs != null) {
            for (String mac : macs) {
                if (ConnectionManager.getCurrent() == null) continue;

                BaseDeviceInfo device = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac);
                if (device != null) defs.add(device);
            }
        }

        return defs;
    }

    @Override
    public ArrayList getLocalDeviceInfos() {
        if (!"blev2".equals("blev2")
                && !"zenggeblev2".equals("zenggeblev2")
                && !"zenggeblev2".equals("tsrarey")) {
            return super.getLocalDeviceInfos();
        }
        // Keeps only devices online locally over Wi-Fi or BLE.
        ArrayList defs = new ArrayList();
        for (BaseDeviceInfo info : (ArrayList<BaseDeviceInfo>) getDeviceInfos()) {
            BaseDeviceInfo.ConnectionStatus status = info.getConnectionStatus();
            if (status == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || status == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE)
                defs.add(info);
        }
        // Also replaces the contents of the shared localDeviceInfos list, which
        // isFirstDevicePowerOn reads.
        localDeviceInfos.clear();
        localDeviceInfos.addAll(defs);
        return defs;
    }

    /**
     * Marks the tab at index as selected or not in its custom view; the camera tab calls it when
     * it comes into view.
     */
    public void updateTab(int index, boolean selected) {
        // getTabAt returns null for an index outside the tabs, so index must name an existing tab
        // built by addTab.
        tabLayout.getTabAt(index).getCustomView().setSelected(selected);
    }

    protected void setTabsVisible(boolean b) {
        // GONE also frees the strip's space in the layout.
        if (b) tabLayout.setVisibility(View.VISIBLE);
        else tabLayout.setVisibility(View.GONE);
    }

    /**
     * Offers two choices: index 0 finishes this screen, and index 1 opens the home screen, leaving
     * this activity in place behind it.
     */
    protected void showBackMenu() {
        ArrayList<ListValueItem> items = new ArrayList<ListValueItem>();
        items.add(new ListValueItem(0, getString(StringIds.backLabel), null));
        items.add(new ListValueItem(1, getString(StringIds.homeLabel), null));

        ValuePickerPopup popup = new ValuePickerPopup(ActivityTabBase.this) {
            @Override
            public void onItemSelected(int position, ListValueItem valueItem) {
                if (position == 0) {
                    ActivityTabBase.this.finish();
                } else if (position == 1) {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    // FLAG_ACTIVITY_NEW_TASK is needed to start the home
                    // screen as a separate task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory("android.intent.category.HOME");
                    ActivityTabBase.this.startActivity(intent);
                }
            }
        };
        popup.setItems(items);
        popup.showPopup(contentView);
    }

    protected void openTimerList() {
        // The timer list screen receives this screen's device title, type, MAC list and wiring
        // type.
        Intent intent = new Intent(self2, ActivityCMDTimerList.class);
        intent.putExtra("DEVICE_TITLE", getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getGroupDeviceMacs());
        intent.putExtra("WIRING_TYPE", getWiringType());
        startActivity(intent);
    }

    /**
     * Builds the delay menu; the power-on delay item only appears when the current device supports
     * basic commands.
     */
    public void showMoreMenu() {
        ArrayList<ListValueItem> items = new ArrayList<ListValueItem>();
        BaseDeviceInfo currentDevice = getCurrentDevice();
        if (currentDevice != null && currentDevice.isBasicCommandsSupported())
            items.add(new ListValueItem(0, getString(StringIds.powerOnDelayLabel)));
        items.add(new ListValueItem(1, getString(StringIds.powerOffDelayLabel)));

        ValuePickerPopup popup = new ValuePickerPopup(ActivityTabBase.this) {
            @Override
            public void onItemSelected(int position, ListValueItem valueItem) {
                // Dispatches on the item value, not the position, because the list can lack its
                // first item; then position 0 holds the power-off item with value 1.
                if (valueItem.value == 0) showPowerOnDelayPicker();
                else showPowerOffDelayPicker();
            }
        };

        popup.setItems(items);
        popup.showPopup(getContentView());
    }


    /**
     * Returns without showing anything unless the server reports a new version with status 1. The
     * message joins the update text, the module description built from an empty note, a dot and
     * the new version number. The listener receives everything both OTA routes and the
     * do-not-remind key need.
     */
    private void showFirmwareUpdateDialog(final BaseDeviceInfo deviceInfo, final ModuleDetailInfo currentModuleDetailInfo, final boolean keepModuleInfo, final String  settingKey, final SOUpdateInfo updateInfo) {
        if (!updateInfo.hasNewVersion || updateInfo.status != 1) return;

        String title = "";
        String body = getString(StringIds.firmwareUpdateMessage) + deviceInfo.buildModuleDetailInfo("").toString() + '.' + updateInfo.firmwareVerNum_New;
        String updateButtonLabel = getString(StringIds.updateNowLabel);
        String skipButtonLabel = getString(StringIds.skipLabel);
        String remindLaterButtonLabel = getString(StringIds.remindLaterLabel);

        FirmwareUpdateListener callback = new FirmwareUpdateListener(this, deviceInfo, currentModuleDetailInfo, updateInfo, keepModuleInfo, settingKey);
        showThreeChoiceDialog(title, body, updateButtonLabel, remindLaterButtonLabel, skipButtonLabel, callback);
    }

    /**
     * Runs only when exactly one device is open and it has a non-empty note; the do-not-remind key
     * uses the MAC and the note as they are before the rewrite below.
     */
    private void checkFirmwareUpdate() {
        ArrayList deviceInfos = getDeviceInfos();
        if (deviceInfos.size() != 1) return;

        BaseDeviceInfo info = getCurrentDevice();
        if (info == null || info.getNote() == null || TextUtils.isEmpty(info.getNote())) return;
        String settingKey = "Do not remind - " + info.getMacAddress() + "-" + info.getNote();

        boolean isDoNotRemind = AppSettings.getInstance().getBoolean(settingKey, false);
        if (isDoNotRemind) return;

        // Continues only for devices online locally over Wi-Fi or BLE, or for devices whose remote
        // version is at least 11.
        if (info.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi
                && info.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE
                && !info.isRemoteVersionAtLeast11()) {
            return;
        }

        // For protocol 14 with a delay of at most 9, a five-character note and module series "4",
        // a suffix is appended to the note. One suffix is used when the delay is 8 and the module
        // version is 5, another in every other such case. isFixed then keeps ModuleDetailInfo out
        // of the local OTA intent.
        boolean isFixed = false;
        if (info.getProtocolType() == 14 && info.getDeviceState().getDelay() <= 9
                && info.getNote().length() == 5 && info.getModuleType().series.equals("4"))
        {
            if (info.getDeviceState().getDelay() == 8 &&  info.getModuleType().version == 5) {
                info.setNote(info.getNote() +"_20201118_ZG-BL");
                isFixed = true;
            } else {
                info.setNote(info.getNote() +"_20201118_ZG-BL-PWM");
                isFixed = true;
            }
        }

        // The module info is built from the possibly extended note; a firmware version number of 0
        // ends the check.
        final ModuleDetailInfo currentModuleDetailInfo = info.buildModuleDetailInfo(info.getNote());
        if (currentModuleDetailInfo.firmwareVerNum == 0) return;

        // Copied into a final local so the anonymous callback can capture it.
        final boolean keepModuleInfo = isFixed;
        // The service query is asynchronous; its result is handed to showFirmwareUpdateDialog with
        // the values gathered above.
        WelrerioService.checkNewVer2(currentModuleDetailInfo)
          .subscribe(new Consumer<SOUpdateInfo>() {
              @Override
              public void accept(SOUpdateInfo updateInfo) throws Exception {
                  showFirmwareUpdateDialog(info, currentModuleDetailInfo, keepModuleInfo, settingKey, updateInfo);
              }
          }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable e) throws Exception {
              }
          });
    }

    /**
     * Serves pages straight from fragments; FragmentPagerAdapter keeps each created fragment in
     * the FragmentManager, so getItem is only asked for positions it has not built yet.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) (fragments.get(position));
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Offers seven choices from 10 to 3600. The chosen value goes as the third argument of
     * setPowerOverDuration with 200 as the second, and a toast then repeats it.
     */
    protected void showPowerOffDelayPicker() {
        String powerOffDelayTitle = getString(StringIds.powerOffDelayTitle);

        ArrayList<ListValueItem> dataSources = new ArrayList<ListValueItem>();
        dataSources.add(new ListValueItem(10, DurationFormatter.format(this, 10)));
        dataSources.add(new ListValueItem(30, DurationFormatter.format(this, 30)));
        dataSources.add(new ListValueItem(120, DurationFormatter.format(this, 120)));
        dataSources.add(new ListValueItem(300, DurationFormatter.format(this, 300)));
        dataSources.add(new ListValueItem(600, DurationFormatter.format(this, 600)));
        dataSources.add(new ListValueItem(1800, DurationFormatter.format(this, 1800)));
        dataSources.add(new ListValueItem(3600, DurationFormatter.format(this, 3600)));

        ValuePickerPopup popup = new ValuePickerPopup(this) {
            @Override
            public void onItemSelected(int position, ListValueItem valueItem) {
                setPowerOverDuration(CommandPackagePowerOverDuraion.PowerType.PowerType_PowerSwitch, 200, valueItem.value, true);
                displayPowerOffToast(valueItem.value, !powerOn);
            }
        };

        popup.setItems(dataSources);
        popup.showWithMessage(getContentView(), powerOffDelayTitle);
    }

    private void displayPowerOffToast(int value, boolean powerOn) {
        // message first holds the formatted duration and then the whole toast text; a format
        // without the placeholder is shown unchanged.
        String message = DurationFormatter.format(this, value);
        String format = getString(StringIds.powerOffToastFormat);
        // The brace sits in a character class so the regex matches a literal "{OverDuration}";
        // every occurrence is replaced.
        message = format.replaceAll("[{]OverDuration[}]", message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Offers six choices from 10 to 1800, one fewer than the power-off picker.
     */
    protected void showPowerOnDelayPicker() {
        String powerOnDelayTitle = getString(StringIds.powerOnDelayTitle);

        ArrayList<ListValueItem> dataSources = new ArrayList<ListValueItem>();
        dataSources.add(new ListValueItem(10, DurationFormatter.format(this, 10)));
        dataSources.add(new ListValueItem(30, DurationFormatter.format(this, 30)));
        dataSources.add(new ListValueItem(120, DurationFormatter.format(this, 120)));
        dataSources.add(new ListValueItem(300, DurationFormatter.format(this, 300)));
        dataSources.add(new ListValueItem(600, DurationFormatter.format(this, 600)));
        dataSources.add(new ListValueItem(1800, DurationFormatter.format(this, 1800)));

        ValuePickerPopup popup = new ValuePickerPopup(this) {
            @Override
            public void onItemSelected(int position, ListValueItem valueItem) {
                // The chosen value is scaled by 100 and sent as the second argument with 0 as the
                // third, the reverse of the power-off picker. Picking 30 sends 3000, while the
                // toast still shows the unscaled 30.
                int value = valueItem.value * 100;
                setPowerOverDuration(CommandPackagePowerOverDuraion.PowerType.PowerType_PowerSwitch, value, 0, true);
                displayPowerOnToast(valueItem.value, !powerOn);
            }
        };
        popup.setItems(dataSources);
        popup.showWithMessage(getContentView(), powerOnDelayTitle);
    }

    private void displayPowerOnToast(int value, boolean powerOn) {
        String message = DurationFormatter.format(this, value);
        String format = getString(StringIds.powerOnToastFormat);
        // Same placeholder replacement as displayPowerOffToast, using the power-on format.
        message = format.replaceAll("[{]OverDuration[}]", message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reacts only to device-state notifications. It refreshes the local list, reads the first
     * device's power flag and calls onPowerStateChanged only when that flag differs from the
     * stored one, so repeated identical states cause no UI work.
     */
    @Override
    public void update(Observable observable, final Object data) {
        try {
            if (data.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged)) {
                getLocalDeviceInfos();
                final boolean powerOn = isFirstDevicePowerOn();
                // The local powerOn shadows the field, hence the qualified
                // ActivityTabBase.this.powerOn.
                if (ActivityTabBase.this.powerOn != powerOn) {
                    ActivityTabBase.this.powerOn = powerOn;
                    onPowerStateChanged(powerOn);
                }
            }
        } catch (Exception e) {
        }
    }
}
