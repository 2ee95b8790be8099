/*
 * Sends the device's identity, firmware version and time zone to WelrerioService.bindModule with
 * the user token. A failed request is retried every 5 s through handler3 until the step finishes,
 * and finish() removes any retry still pending. startChecking either finishes at once when
 * authorization is automatic, or arms a 20 s timer and sends the first request.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;
import app.user.Logger2;

import java.util.TimeZone;

/**
 * Setup step that binds the device to an account through WelrerioService. authorized takes the
 * server's answer, and finish() ends the step.
 */
public class RemoteAuthorizeChecker extends SetupCheckerBase {
    /**
     * Monitor for retryTask, which is shared by the error callback, the handler's thread and
     * finish().
     */
    RemoteAuthorizeChecker stateLock = this;
    Boolean authorized = false;
    String token = "";
    BaseDeviceInfo deviceInfo = null;
    String firmwareVer = "";
    /**
     * No Looper is passed, so retries run on the thread that built this checker, and that thread
     * must have a Looper.
     */
    private Handler handler3 = new Handler();
    private Runnable retryTask;

    public RemoteAuthorizeChecker(BaseDeviceInfo deviceInfo, String token, String firmwareVer) {
        this.deviceInfo = deviceInfo;
        this.token = token;
        this.firmwareVer = firmwareVer;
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
        Logger2.debug("======================SetupRemoteAuthorizeChecker saveAuthorizationUserAnsy");
        // Both the first call and each retry stop here once the step has finished.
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
        // Offsets go out in seconds: a raw offset of 3,600,000 ms is sent as 3600.
        info.dstOffset = timeZone.getDSTSavings() / 1000;
        info.firmwareVer = firmwareVer;
        info.rawOffset = timeZone.getRawOffset() / 1000;

        WelrerioService.bindModule(info, this.token, "SetUp").subscribe(aBoolean -> onAuthorizeSuccess(aBoolean), new ErrorConsumer() {
            @Override
            public void onError(RequestErrorException e) {
                Logger2.debug("======================SetupDiscorveDeviceChecker saveAuthorizationUserAnsy Error:" + e.getMessage());
                if (finished)
                    return;

                // retry the upload after 5 s
                synchronized (stateLock) {
                    retryTask = () -> {
                        saveAuthorization();
                        synchronized (stateLock) {
                            // Cleared once the retry has run, so finish() only removes a task that
                            // is still pending.
                            retryTask = null;
                        }
                    };
                    handler3.postDelayed(retryTask, 5000);
                }
            }
        });
    }

    @Override
    protected void finish() {
        super.finish();
        synchronized (this.stateLock) {
            if (this.retryTask != null) {
                this.handler3.removeCallbacks(this.retryTask);
            }
        }
    }

    public void startChecking(Boolean authorizedAuto) {
        Logger2.debug("======================SetupRemoteAuthorizeChecker startChecking");
        // Automatic authorization skips the server and the timer: authorized is set true and the
        // step ends.
        if (authorizedAuto) {
            authorized = true;
            finish();
            return;
        }

        startTimer(20 * 1000);
        saveAuthorization();
    }

}
