/*
 * Finishes a setup step once the device is seen on the local network or registered with the
 * server. Each timer tick starts a UDP deep scan if none is running, looking for the device's MAC
 * address. Five seconds after startChecking, a bind request is sent, and it is retried every 5 s
 * on error. Whichever succeeds first calls finish, which also removes a pending retry and stops
 * the scan; the 20 s timer from SetupCheckerBase finishes it too. discovered, saved and
 * getModuleName show which route succeeded.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;

import java.net.SocketException;
import java.util.HashMap;
import java.util.TimeZone;

import app.util.MathUtil;

import app.user.Logger2;

import welrerio.wifi.library.model.Module;

import network.WifiHelper;

public class SetupDiscoverDeviceChecker extends SetupCheckerBase {
    /**
     * lock is this object, so synchronized(lock) shares one monitor with the synchronized methods.
     */
    SetupDiscoverDeviceChecker lock = this;
    Boolean discovered = false;
    Boolean saved = false;
    DeviceDiscover discoverer;

    String deviceAddress = "";
    String deviceSecret = "";
    String token;
    BaseDeviceInfo deviceInfo = null;
    boolean skipSave = false;
    String firmwareVer = "";
    Module foundModule;

    public SetupDiscoverDeviceChecker(String deviceSSID, String deviceSecret, BaseDeviceInfo deviceInfo, String token, String firmware, boolean skipSave) {
        this.deviceAddress = deviceSSID;
        this.deviceSecret = deviceSecret;
        this.deviceInfo = deviceInfo;
        this.token = token;
        this.firmwareVer = firmware;
        this.skipSave = skipSave;
    }

    /**
     * Bound to the constructing thread's Looper; the delayed save attempts run there.
     */
    private Handler handler5 = new Handler();


    private void onSaveSucceeded(Boolean successful) {
        Logger2.debug("======================SetupDiscorveDeviceChecker saveAuthorizationUserAnsy uccessful");
        // saved is set whatever value the server call returned.
        this.saved=true;
        this.finish();
    }
    private Runnable timeoutRunnable;

    /**
     * Does nothing when skipSave is set or the check has finished; otherwise describes the module
     * from deviceInfo and the phone's time zone.
     */
    private void saveAuthorization() {
        if(skipSave)
            return;

        Logger2.debug("======================SetupDiscorveDeviceChecker saveAuthorizationUserAnsy");
        if (finished)
            return;

        SOModuleItem item = new SOModuleItem();
        item.deviceType = deviceInfo.getProtocolType();
        item.ledVersionNum = deviceInfo.getLedVersion();
        item.moduleID = deviceInfo.getModuleType().id;
        item.macAddress = deviceInfo.getMacAddress();
        item.deviceName = deviceInfo.getCustomName();
        TimeZone tz = TimeZone.getDefault();
        item.timeZoneID = tz.getID();
        // TimeZone gives milliseconds; the item stores seconds, e.g. a raw offset of 3600000
        // becomes 3600.
        item.dstOffset = tz.getDSTSavings() / 1000;
        item.rawOffset = tz.getRawOffset() / 1000;
        item.firmwareVer=this.firmwareVer;
        // On error a retry is posted after 5 s unless already finished; the retry calls
        // saveAuthorization again, which rechecks finished.
        WelrerioService.bindModule(item, this.token, "SetUp").subscribe(ret->onSaveSucceeded(ret), new ErrorConsumer() {
            @Override
            public void onError(RequestErrorException e) {
                Logger2.debug("======================SetupDiscorveDeviceChecker saveAuthorizationUserAnsy Error:"+e.getMessage());
                if (finished)
                    return;
                synchronized (lock) {
                    timeoutRunnable = () -> {
                        onTimeout();
                    };
                    handler5.postDelayed(timeoutRunnable, 5000);
                }
            }
            private void onTimeout(){
                saveAuthorization();
                synchronized (lock) {
                    timeoutRunnable = null;
                }
            }
        });
    }

    /**
     * Starts a scan only when none is running and Wi-Fi is connected; because check runs every
     * second, a new scan begins on the tick after the previous one is stopped.
     */
    private synchronized void startLocalDiscovery() {
        Logger2.debug("SetupDiscorveDeviceChecker startDiscoverLocalDevice");
        if (discoverer == null) {
            WifiHelper ni = new WifiHelper(App.getInstance());
            if (ni.isWifiConnected()) {
                int ip = ni.getIpAddress();
                String ipStr = MathUtil.intToIp(ip);
                Logger2.debug("SetupDiscorveDeviceChecker startDiscoverLocalDevice currentIp:" + ipStr);
                discoverer = new DeviceDiscover(ip);
                discoverer.setListener(new DeviceDiscover.DiscoverListener() {
                    @Override
                    public void onFoundModule(DeviceDiscover discoverer, Module module) {
                        if(finished)return;
                        // MAC addresses are compared ignoring case.
                        if (module.getMacAddress().equalsIgnoreCase(deviceInfo.getMacAddress())) {
                            foundModule = module;
                            discovered = true;
                            finish();
                        }
                    }

                    @Override
                    public void onScanFinished(DeviceDiscover discoverer, HashMap modules) {
                        // Nulling discoverer here lets the next check tick start a fresh scan.
                        stopDiscovery();
                    }

                    @Override
                    public void onProgressChanged(DeviceDiscover discoverer, int progress) {

                    }
                });
                try {
                    discoverer.startDeepScan();
                } catch (SocketException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private synchronized void stopDiscovery() {
        if (discoverer != null) {
            discoverer.setListener(null);
            discoverer.abort2();
            discoverer = null;
        }
    }
    @Override
    protected synchronized void check() {
        startLocalDiscovery();
    }

    @Override
    protected void finish() {
        // The base timer also calls this override, so an expiry stops pending retries and the scan
        // as well.
        super.finish();
        synchronized (lock) {
            if (timeoutRunnable != null)
                handler5.removeCallbacks(timeoutRunnable);
        }

        stopDiscovery();
    }
    public String getModuleName(){
        if(foundModule==null)
            return "";
        // Empty string until the device has been found by the scan.
        return foundModule.getName();
    }
    public void startChecking() {
        Logger2.debug("======================SetupDiscorveDeviceChecker startChecking");
        // Polling starts now; the first save attempt is delayed 5 s.
        startTimer(20 * 1000);

        synchronized (lock) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    saveAuthorization();
                    synchronized (lock) {
                        timeoutRunnable = null;
                    }
                }
            };
            handler5.postDelayed(timeoutRunnable, 5000);
        }
    }

    public void stopChecking() {
        cancelTimer();
        // Clearing the listener means onCheckFinished never fires for this run.
        listener = null;
        stopDiscovery();
    }
}
