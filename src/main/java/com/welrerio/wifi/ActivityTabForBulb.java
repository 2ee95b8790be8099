/*
 * Fills the tabbed device screen for bulbs and keeps its toolbar power, timer and more items in
 * step with the device. The first device's capability picks the page set, with DimCapable checked
 * before CctCapable, and isAllSupportE adds a candle page and shows the more item. The power icon
 * and the shared powerOn field follow both a device state listener, set in onCreate and cleared in
 * onDestroy, and the base class's onPowerStateChanged. The power item sends the opposite of
 * powerOn, and mic, preset and effect tabs hide all three items.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.device.CctCapable;
import app.device.DimCapable;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceTab;

import java.util.ArrayList;

public class ActivityTabForBulb extends ActivityTabBase {
    private MenuItem powerItem;
    private MenuItem timerItem;
    private MenuItem moreItem;
    private BaseDeviceInfo currentDevice;
    private ArrayList tabs;

    /**
     * Colour-temperature set: four tabs, or five when isAllSupportE holds. The list is built first
     * so each addTab call gets the final count for tab widths.
     */
    private void addBulbTabs() {
        ArrayList deviceTabs = new ArrayList();
        deviceTabs.add(new DeviceTab(new CctFragment(), StringIds.cctTabTitle, ResourceIds.cctTabIcon));
        deviceTabs.add(new DeviceTab(new HsvBrightnessFragment(), StringIds.brightnessTabTitle, ResourceIds.brightnessTabIcon));
        deviceTabs.add(new DeviceTab(new CoolDiyFragment(), StringIds.diyTabTitle, ResourceIds.diyTabIcon));

        if (isAllSupportE()) deviceTabs.add(new DeviceTab(new CandleModeFragment(), StringIds.candleTabTitle, ResourceIds.candleTabIcon));
        deviceTabs.add(new DeviceTab(MicFragment.newInstance(true), StringIds.micTabTitle, ResourceIds.micTabIcon));

        for (Object item : deviceTabs) {
            DeviceTab deviceTab = (DeviceTab) item;
            addTab(deviceTabs.size(), deviceTab.getNameRes(), deviceTab.getLabelRes(), deviceTab.getFragment());
        }
    }

    /**
     * Dimmable set: two tabs, or three with the candle page, which here comes after the mic page.
     */
    private void addCommonTabs() {
        ArrayList deviceTabs = new ArrayList();
        deviceTabs.add(new DeviceTab(new CoolDiyFragment(), StringIds.simpleTabTitle, ResourceIds.cctTabIcon));
        deviceTabs.add(new DeviceTab(MicFragment.newInstance(true), StringIds.micTabTitle, ResourceIds.micTabIcon));
        if (isAllSupportE()) deviceTabs.add(new DeviceTab(new CandleModeFragment(), StringIds.candleTabTitle, ResourceIds.candleTabIcon));

        for (Object item : deviceTabs) {
            DeviceTab deviceTab = (DeviceTab) item;
            addTab(deviceTabs.size(), deviceTab.getNameRes(), deviceTab.getLabelRes(), deviceTab.getFragment());
        }
    }


    @Override
    protected void initDevicePage(Bundle savedInstanceState) {
        tabs = new ArrayList();
        ArrayList deviceInfos = getDeviceInfos();
        // With no devices no pages are added; a first device matching neither interface also gets
        // none.
        if (deviceInfos.size() > 0) {
            if (deviceInfos.get(0) instanceof DimCapable) addCommonTabs();
            else if (deviceInfos.get(0) instanceof CctCapable) addBulbTabs();
        }
    }

    @Override
    protected void onPowerStateChanged(boolean powerOn) {
        updatePowerIcon(powerOn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already built the pages; the listener passes each device state change
        // to updatePowerIcon.
        currentDevice = getCurrentDevice();
        if (currentDevice != null) currentDevice.setStateListener(this::updatePowerIcon);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(CandleResourceIds.bulbTabMenu, menu);

        powerItem = menu.findItem(ViewIds.powerMenuItem);
        timerItem = menu.findItem(ViewIds.timerMenuItem);
        moreItem = menu.findItem(ViewIds.moreMenuItem);

        // Applies the powerOn value worked out in onCreate, since the menu items only exist from
        // here on.
        updatePowerIcon(powerOn);

        if (timerItem != null) {
            // Device types in flag group A get no timer item.
            if (BaseDeviceInfo.isFlagGroupA(getDeviceType())) timerItem.setVisible(false);
            else timerItem.setVisible(true);
        }

        moreItem.setVisible(this.isAllSupportE());
        return true;
    }

    @Override
    protected void onDestroy() {
        // Drops the listener registered in onCreate before the activity goes away.
        if (currentDevice != null) currentDevice.setStateListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
            return true;
        } else if (id == ViewIds.powerMenuItem) setPower(!powerOn, true);
        else if (id == ViewIds.timerMenuItem) openTimerList();
        else if (id == ViewIds.moreMenuItem) showMoreMenu();

        // Power, timer and more selections also reach super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onTabChanged() {
        // Tab selections made before the menu is inflated, such as the first one during onCreate,
        // are ignored here.
        if (timerItem == null || powerItem == null || moreItem == null) return;
        if (currentTabTitle.equals(getString(StringIds.micTabTitle))
                || currentTabTitle.equals(getString(StringIds.presetTabTitle))
                || currentTabTitle.equals(getString(StringIds.effectTabTitle)))
        {
            powerItem.setVisible(false);
            timerItem.setVisible(false);
            moreItem.setVisible(false);
        } else {
            powerItem.setVisible(true);
            moreItem.setVisible(this.isAllSupportE());

            if (BaseDeviceInfo.isFlagGroupA(getDeviceType())) timerItem.setVisible(false);
            else timerItem.setVisible(true);
        }
    }

    public void updatePowerIcon(boolean powerOn) {
        // Stores the state even before the menu exists, so onCreateOptionsMenu can apply it later.
        this.powerOn = powerOn;
        if (powerItem != null) {
            if (powerOn) powerItem.setIcon(ResourceIds.powerOnIcon);
            else powerItem.setIcon(ResourceIds.powerOffIcon);
        }
    }
}
