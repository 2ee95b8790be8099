/*
 * Drives a setup step that polls a device's network state over its BLE connection until the device
 * reports it is online. Each poll goes through DeviceConnectionRegistry. A reply lands in
 * handleNetworkInfo and a failure in handleNetworkError, and anything short of success schedules
 * another poll 5 s later on handler4. With lanOnly set, a zero LAN code finishes the step;
 * otherwise zero LAN and WAN codes lead to binding the device through WelrerioService, whose
 * answer is stored in authorized before finish(). finish() removes any pending retry, and the
 * finished flag stops both loops.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;

import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionRegistry;

import remote.ErrorConsumer;
import app.user.Logger2;

import java.util.TimeZone;

public class BleNetworkStateChecker extends SetupCheckerBase {

    /**
     * Monitor guarding retryTask, which is written from service callbacks, from the handler's
     * thread and from finish().
     */
    BleNetworkStateChecker stateLock = this;
    BleWifiInfo wifiInfo = null;
    BaseDeviceInfo deviceInfo = null;
    /**
     * Stays false until the bind request answers; the server's Boolean is stored as is, so it can
     * still be false once the step has finished.
     */
    Boolean authorized = (Boolean)false;
    String token = "";
    String firmwareVer = "";
    boolean lanOnly = false;
    /**
     * Built with the no-argument constructor, so retries run on the Looper of the thread that
     * constructs this checker.
     */
    private Handler handler4 = new Handler();
    /**
     * Holds the most recently posted retry wrapper; finish() removes it from handler4, and
     * runScheduled clears it after it runs.
     */
    private Runnable retryTask;

    public BleNetworkStateChecker(BleWifiInfo wifiInfo,BaseDeviceInfo deviceInfo,String token ,String firmwareVer,boolean lanOnlyCheck){
        this.wifiInfo = wifiInfo;
        this.deviceInfo = deviceInfo;
        this.lanOnly = lanOnlyCheck;
        this.token = token;
        this.firmwareVer = firmwareVer;
    }

    public Boolean getAuthorized() {
        return authorized;
    }

    @Override
    protected synchronized void check() {

    }


    private void onAuthorizeSuccess(Boolean aBoolean) {
        Logger2.debug("======================SetupRemoteAuthorizeChecker saveAuthorizationUserAnsy uccessful");
        this.authorized = aBoolean;
        finish();
    }

    private void saveAuthorization() {
        Logger2.debug("======================SetupBLENetworkStateChecker saveAuthorizationUserAnsy");
        if (this.finished) {
            return;
        }
        SOModuleItem info = new SOModuleItem();
        info.deviceType = this.deviceInfo.getProtocolType();
        info.ledVersionNum = this.deviceInfo.getLedVersion();
        info.moduleID = this.deviceInfo.getModuleType().id;
        info.macAddress = this.deviceInfo.getMacAddress();
        info.deviceName = this.deviceInfo.getCustomName();
        TimeZone timeZone = TimeZone.getDefault();
        info.timeZoneID = timeZone.getID();
        // Offsets go to the server in seconds: a DST saving of 3,600,000 ms becomes 3600.
        info.dstOffset = timeZone.getDSTSavings() / 1000;
        info.firmwareVer = firmwareVer;
        info.rawOffset = timeZone.getRawOffset() / 1000;


        WelrerioService.bindModule(info, this.token, "SetUp").subscribe(aBoolean -> onAuthorizeSuccess(aBoolean), new ErrorConsumer() {
            @Override
            public void onError(RequestErrorException throwable) {
                Logger2.debug("======================SetupBLENetworkStateChecker saveAuthorizationUserAnsy Error:" + throwable.getMessage());
                if (finished)
                    return;
                // Each failed bind retries after 5 s, so failures keep repeating until the step
                // has finished.
                scheduleRetry(() -> retrySaveAuthorization(), 5000);
            }
        });
    }

    private void retrySaveAuthorization() {
        saveAuthorization();
    }

    private void scheduleRetry(Runnable cb, long delay) {
        postRetry(cb, delay);
    }

    private void retryCheckNetwork() {
        checkNetworkState();
    }

    private void retryCheckNetworkLan() {
        checkNetworkState();
    }

    private void retryCheckNetworkWan() {
        checkNetworkState();
    }
    /**
     * Wraps r so that retryTask is reset after r runs; only the latest wrapper is kept for
     * finish() to cancel.
     */
    private void postRetry(Runnable r, long ms){
        synchronized (this.stateLock){
            retryTask = ()->{
                runScheduled(r);
            };
            handler4.postDelayed(retryTask, ms);
        }
    }
    private void runScheduled(Runnable r) {
        r.run();
        synchronized (stateLock) {
            retryTask = null;
        }
    }

    private void checkNetworkState() {
        Logger2.debug("======================SetupBLENetworkStateChecker checkBLENetWorkStateAnsy");
        if (finished)
            return;
        // The reply arrives asynchronously; the value is cast to WifiNetworkInfo and the error to
        // Throwable before dispatch.
        DeviceConnectionRegistry.getOrCreateConnection(wifiInfo.toLEDNetWFDevice()).getNetworkInfo(value -> handleNetworkInfo((WifiNetworkInfo)value),
                r -> handleNetworkError((Throwable)r));
    }

    private void handleNetworkInfo(WifiNetworkInfo networkInfo) {
        // In LAN-only mode only the LAN code counts: 0 finishes the step, and any other value
        // polls again in 5 s.
        if(lanOnly){
            if (networkInfo.getLANcode() == 0) {
                finish();
                return;
            }
            postRetry(()->retryCheckNetworkLan(), 5000);
            return;
        }

        // Both codes must be 0 before binding; for example, LAN 0 with WAN 3 schedules another
        // poll instead.
        if (networkInfo.getLANcode() == 0 && networkInfo.getWANcode() == 0) {
            saveAuthorization();
            return;
        }
        postRetry(()->retryCheckNetworkWan(), 5000);
    }


    private void handleNetworkError(Throwable r) {
        // The error itself is not inspected; every failure polls again after 5 s, and
        // checkNetworkState ends the loop once finished is set.
        postRetry(()-> retryCheckNetwork(), 5000);
    }


    @Override
    protected void finish() {
        super.finish();
        synchronized (this.stateLock) {
            if (this.retryTask != null) {
                this.handler4.removeCallbacks(this.retryTask);
            }
        }
    }

    public void startChecking() {
        Logger2.debug("======================SetupRemoteAuthorizeChecker startChecking");
        // Arms the step's 20-second timer before the first poll.
        startTimer(20 * 1000);
        checkNetworkState();
    }
}
