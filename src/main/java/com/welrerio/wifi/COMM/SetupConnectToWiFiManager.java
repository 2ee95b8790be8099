/*
 * Runs a four-step Wi-Fi setup: a network-change check built from ssid, the phone's connection to
 * the router, device discovery on that network, then remote authorization. A one-second Timer
 * calls pollProgress, which starts the first unfinished step once on messageHandler's thread and
 * reports its checker progress scaled into a fixed band of 0 to 1. Checker callbacks set step
 * flags to advance the next poll, or call finish to end early. Along the way the listener may also
 * get onRetry after a detected change, and onSsidReady with the discovered device's module name.
 * Every callback reaches the listener through messageHandler.
 */
package com.welrerio.wifi.COMM;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.WifiInfo;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SetupConnectToWiFiManager {
    /**
     * Used inside anonymous listeners and the Handler, where this would name the anonymous object.
     */
    private SetupConnectToWiFiManager self = this;

    private boolean stepOneDone;
    private boolean stepTwoDone;
    private boolean stepThreeDone;
    private boolean stepFourDone;

    SetupNetworkChangeChecker networkCheckTask;
    SetupNetworkToRouterChecker routerTask;
    SetupDiscoverDeviceChecker deviceTask;
    RemoteAuthorizeChecker remoteTask;

    /**
     * Set on the timer thread before posting the start, so a step is never started twice while its
     * checker is still null and reads as progress 0.
     */
    private boolean networkCheckStarted = false;
    private boolean routerStarted = false;
    private boolean deviceStarted = false;
    private boolean remoteStarted = false;
    Timer timer;
    /**
     * Lets finish report only the first outcome.
     */
    Boolean finished = false;

    String ssid = "";
    String deviceToken = "";
    BaseDeviceInfo deviceInfo = null;
    String routerKey = "";
    boolean localMode = false;
    /**
     * Passed on to both the discovery and remote checkers.
     */
    String deviceKey;

    WifiInfo wifiInfo;

    /**
     * Stores arguments only; nothing is read until the first poll starts a step.
     */
    public SetupConnectToWiFiManager( WifiInfo wifiInfo,String ssid,BaseDeviceInfo deviceInfo,String routerKey,String deviceToken,String deviceKey, boolean localMode){
        this.wifiInfo = wifiInfo;
        this.ssid = ssid;
        this.deviceInfo = deviceInfo;
        this.deviceToken = deviceToken;
        this.routerKey = routerKey;
        this.localMode = localMode;
        this.deviceKey = deviceKey;
    }

    public enum FinishedType {
        FinishedType_NetworkNotChange,
        FinishedType_NetworkToRouterFailed,
        FinishedType_DiscorveDeviceFailed,
        FinishedType_Success,
        FinishedType_Success_RemoteOnly,
        FinishedType_Success_LocalOnly,
    }

    /**
     * Bound by its no-argument constructor to the constructing thread's Looper. Codes: 0 is a
     * Float progress, 1 a FinishedType, 2 a module-name String for onSsidReady, and 3 a bare retry
     * signal.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Float percent = (Float) msg.obj;
                    if (listener != null) {
                        listener.onProgress(self, percent);
                    }
                    break;
                case 1:
                    FinishedType type = (FinishedType) msg.obj;
                    if (listener != null) {
                        listener.onFinished(self, type);
                    }
                    break;
                case 2:
                    String deviceSsid = (String) msg.obj;
                    if (listener != null) {
                        listener.onSsidReady(self, deviceSsid);
                    }
                    break;
                case 3:
                    if (listener != null) {
                        listener.onRetry();
                    }
                    break;
            }

        }
    };

    public interface SetupListener {
        void onProgress(SetupConnectToWiFiManager manager, float percent);

        void onSsidReady(SetupConnectToWiFiManager manager, String ssid);

        void onFinished(SetupConnectToWiFiManager manager, FinishedType type);

        void onRetry();
    }

    SetupListener listener;

    public void setListener(SetupListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the discovered device's module name to onSsidReady as code 2.
     */
    private synchronized void postSsid(String ssid) {
        Message message = messageHandler.obtainMessage(2);
        message.obj = ssid;
        messageHandler.sendMessage(message);
    }

    /**
     * Progress is posted only while the current checker reads below 1, keeping each band short of
     * its top edge until the step flag advances. 100% comes from finish.
     */
    private void pollProgress() {

        if (this.stepOneDone == false) {
            if (networkCheckStarted == false) {
                networkCheckStarted = true;
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startNetworkCheck();
                    }
                });
            }

            float percent = getNetworkProgress();

            if (percent < 1) {
                percent *= 0.1f; //(0-10%)区间的差值
                postProgress(percent);
            }

        } else if (this.stepTwoDone == false) {
            if (routerStarted == false) {
                routerStarted = true;
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startRouterTask();
                    }
                });
            }

            // Router progress 0.4 maps to 0.4 × 0.3 + 0.1 = 0.22.
            float percent = getRouterProgress();
            if (percent < 1) {
                percent *= 0.3f; //(10-40%)区间的差值
                percent += 0.1f; //前10%保留
                postProgress(percent);
            }

        } else if (this.stepThreeDone == false) {
            if (deviceStarted == false) {
                deviceStarted = true;
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startDeviceTask();
                    }
                });
            }

            // Discovery progress 1.0 is not posted; 0.9 gives 0.27 + 0.4 = 0.67.
            float percent = getDeviceProgress();
            if (percent < 1) {
                percent *= 0.3f; //(40-70%)区间的差值
                percent = percent + 0.1f + 0.3f; //前40%保留
                postProgress(percent);
            }

        } else if (this.stepFourDone == false) {
            if (remoteStarted == false) {
                remoteStarted = true;
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startRemoteTask();
                    }
                });
            }

            // Remote progress 0.5 gives 0.15 + 0.7 = 0.85.
            float percent = getRemoteProgress();
            if (percent < 1) {
                percent *= 0.3f; //(70-100%)区间的差值
                percent = percent + 0.1f + 0.3f + 0.3f; //前70%保留
                postProgress(percent);
            }
        } else {
            // Only a poll after all flags are set gets here; each path that sets stepFourDone also
            // calls finish.
            stopPolling();
        }
    }

    private void postProgress(Float percent) {
        Message message = messageHandler.obtainMessage(0);
        message.obj = percent;
        messageHandler.sendMessage(message);
    }

    /**
     * A cancelled Timer cannot be reused, so any old one is cancelled and a fresh one built. The
     * task runs at once, then every 1000 ms.
     */
    public void startPolling() {
        stopPolling();

        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                pollProgress();
            }
        };
        timer.schedule(task, new Date(), 1000);
    }

    public void stopPolling() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Step one. No change ends setup with NetworkNotChange; a change sends onRetry, and the set
     * flag moves the next poll to the router step.
     */
    private void startNetworkCheck() {

        networkCheckTask = new SetupNetworkChangeChecker(ssid);
        networkCheckTask.setListener(new SetupCheckerBase.CheckerListener() {
            @Override
            public void onCheckFinished(SetupCheckerBase base) {
                stepOneDone = true;
                SetupNetworkChangeChecker checker = (SetupNetworkChangeChecker) base;
                if (checker.changed == false) {
                    finish(FinishedType.FinishedType_NetworkNotChange);
                }else{
                    postRetry();
                }
            }
        });
        networkCheckTask.startNetworkChecking();
    }

    /**
     * Code 3 carries no payload; the handler just calls onRetry.
     */
    private synchronized void postRetry() {

        Message message = messageHandler.obtainMessage(3);
        messageHandler.sendMessage(message);
    }

    private void startRouterTask() {

        routerTask = new SetupNetworkToRouterChecker(wifiInfo,routerKey);
        routerTask.setListener(new SetupCheckerBase.CheckerListener() {
            @Override
            public void onCheckFinished(SetupCheckerBase base) {
                stepTwoDone = true;
                SetupNetworkToRouterChecker checker = (SetupNetworkToRouterChecker) base;
                // Failure ends setup; success leaves the flag to start discovery on the next poll.
                if (checker.checked == false) {
                    finish(FinishedType.FinishedType_NetworkToRouterFailed);
                }
            }
        });

        // API 29 and later, where apps cannot switch Wi-Fi, only wait for the phone to be on the
        // router (startChecking); earlier versions connect to it (startRouterChecking).
        if(Build.VERSION.SDK_INT >= 29){
            routerTask.startChecking();
        }else {
            routerTask.startRouterChecking();
        }
    }

    private void startDeviceTask() {

        // Discovery gets wifiInfo.getSsid() alongside the setup ssid, plus deviceKey.
        deviceTask = new SetupDiscoverDeviceChecker(this.wifiInfo.getSsid(), ssid, deviceInfo,deviceToken, deviceKey, localMode);
        deviceTask.setListener(new SetupCheckerBase.CheckerListener() {
            @Override
            public void onCheckFinished(SetupCheckerBase base) {
                stepThreeDone = true;
                SetupDiscoverDeviceChecker checker = (SetupDiscoverDeviceChecker) base;
                // Local mode makes discovery final: stepFourDone is set as well, so the remote
                // step is never polled.
                if (self.localMode) {
                    stepFourDone = true;
                    if (checker.discovered == false) {
                        finish(FinishedType.FinishedType_DiscorveDeviceFailed);
                    } else {
                        finish(FinishedType.FinishedType_Success_LocalOnly);
                    }
                    return; //不检测远程
                }

                // Fails only when the device was neither discovered nor saved; a saved-only device
                // still goes on to the remote step.
                if (checker.discovered == false && checker.saved == false) {
                    finish(FinishedType.FinishedType_DiscorveDeviceFailed);
                } else {
                    // A discovered device's non-empty module name goes to onSsidReady before the
                    // remote step; null or empty names are not sent.
                    if (checker.discovered) {
                        String temp = getDeviceMessage();
                        if (temp != null && !temp.isEmpty()) {
                            postSsid(temp);
                        }
                    }
                }
            }
        });
        deviceTask.startChecking();
    }

    /**
     * deviceTask exists here because this step starts only after its callback set stepThreeDone.
     * Discovery is stopped and its saved flag is handed to the remote check.
     */
    private void startRemoteTask() {

        if (this.deviceTask != null) {
            this.deviceTask.stopChecking();
        }

        remoteTask = new RemoteAuthorizeChecker(deviceInfo, deviceToken, deviceKey);
        remoteTask.setListener(checker -> {
            onRemoteFinished(checker);
        });
        remoteTask.startChecking(deviceTask.saved);
    }

    private float getNetworkProgress() {

        if (networkCheckTask == null) {
            return 0;
        }
        return networkCheckTask.getProgress();
    }

    private float getRouterProgress() {

        if (routerTask == null) {
            return 0;
        }
        return routerTask.getProgress();
    }

    private float getDeviceProgress() {

        if (deviceTask == null) {
            return 0;
        }
        return deviceTask.getProgress();
    }

    private float getRemoteProgress() {

        // Checked first so a poll overlapping onRemoteFinished posts no partial value.
        if (stepFourDone) {
            return 1;
        }
        if (remoteTask == null) {
            return 0;
        }
        return remoteTask.getProgress();
    }

    /**
     * Authorized and discovered is Success, authorized only is RemoteOnly, and any unauthorized
     * result is LocalOnly.
     */
    private void onRemoteFinished(SetupCheckerBase base) {
        stepFourDone = true;

        if (remoteTask.authorized && deviceTask.discovered) {
            self.finish(FinishedType.FinishedType_Success);
        } else if (remoteTask.authorized) {
            self.finish(FinishedType.FinishedType_Success_RemoteOnly);
        } else {
            self.finish(FinishedType.FinishedType_Success_LocalOnly);
        }
    }

    /**
     * Synchronized check-and-set of finished so concurrent callbacks yield one outcome. The 100%
     * progress is queued ahead of the finished message on the same handler.
     */
    private synchronized void finish(FinishedType type) {
        if (finished) {
            return;
        }

        finished = true;

        postProgress(1f);

        stopPolling();

        //回调
        Message message = messageHandler.obtainMessage(1);
        message.obj = type;
        messageHandler.sendMessage(message);
    }

    /**
     * Empty before discovery creates its checker, otherwise its module name; startDeviceTask
     * forwards a non-empty result to onSsidReady.
     */
    public String getDeviceMessage() {

        if (this.deviceTask == null) {
            return "";
        }
        return this.deviceTask.getModuleName();
    }

}
