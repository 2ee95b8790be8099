/*
 * Runs a firmware upgrade of one Wi-Fi module. It fetches a check code from the web service, sends
 * the module an AT+UPURL command over UDP, then polls AT+LVER until the module reports the new
 * version or the progress bar reaches the timeout. The transfer runs on an RxJava io thread and
 * reports on the main thread, while a Handler ticks the progress bar once a second; that bar value
 * is also the deadline of the polling loop. If the new firmware changes the module id, the module
 * is queried again, remote access is set, and the module is re-bound to the account before the
 * device is saved. Failures show a panel with a numeric code, and that code decides what the retry
 * button does.
 */
package com.welrerio.wifi.activity.DeviceInfo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.welrerio.wifi.ActivityOtherBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOOTACheckCode;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.Layouts;
import com.welrerio.wifi.Strings;
import remote.ErrorConsumer;
import timer.CountdownTimer;
import app.user.AppSettings;
import app.user.Logger2;
import app.dao.DeviceInfoHelper;
import wifi.atcommand.AtCommands;
import wifi.atcommand.UdpClient;
import common.ApiResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.TimeZone;

public class OTAActivity extends ActivityOtherBase {
    NumberProgressBar progressBar;
    ScrollView scrollView;
    TextView statusText;
    TextView macText;
    Toolbar toolbar;

    /**
     * Set only when the service returns all three required fields. Later steps read its version,
     * check code, uniID and new module id without null checks, and showFailure reports to the
     * service only when it is set.
     */
    private SOOTACheckCode checkCodeInfo;

    /**
     * Number of one-second progress ticks allowed. It is both the progress bar maximum and the
     * bound of the version-polling loop, and it is replaced by the TimeOut intent extra, which
     * also defaults to 120.
     */
    private int timeOutSeconds = 120;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Code of the last failure: -1 for check code, -2 for timeout, -3 for UDP open or an
     * unexpected error, -5 for no AT reply. Only -1 makes the retry button request a new check
     * code; any other value closes the screen.
     */
    int failCode = 0;

    private String moduleId;

    private Runnable progressTask;
    private Disposable otaDisposable;
    private BaseDeviceInfo deviceInfo;
    private ModuleDetailInfo moduleDetail;
    private LoginResponse loginResponse;

    public OTAActivity() {
        final OTAActivity activity = this;
        // A single Runnable instance is kept so that every removeCallbacks call cancels the exact
        // task that scheduleProgressTick posted.
        progressTask = () -> activity.tickProgress();
    }


    /**
     * Counts bind retries after error 40001 within one saveAuthorization sequence; the first,
     * non-retry call resets it to 0.
     */
    int retryCount = 0;

    /**
     * Carries a failure code and message through the Rx error channel so onOtaError can show them;
     * any other throwable is shown as -3.
     */
    private class OtaException extends Throwable {
        int errorCode;
        String errorMessage;

        public OtaException(int code, String message) {
            this.errorCode = code;
            this.errorMessage = message;
        }
    }



    @Override
    public void onBackPressed() {
        final OTAActivity activity = this;
        showConfirmDialog("", getString(Strings.home_sure), confirmed -> activity.exitOnConfirm(confirmed));
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_ota);
        bindViews();

        // Keeps the display on while the upgrade waits, which can last up to timeOutSeconds of
        // ticks.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setSupportActionBar(toolbar);
        final OTAActivity activity = this;
        toolbar.setNavigationOnClickListener(view -> activity.onNavigationConfirm(view));

        loadIntentData();
        // loadIntentData calls finish when the login, module detail or device is missing;
        // returning here keeps requestCheckCode from reading those null fields.
        if (isFinishing()) {
            return;
        }
        requestCheckCode(moduleDetail);
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks and disposes the transfer. Disposing makes the polling loop on the io
        // thread exit and keeps it from emitting its timeout error.
        handler.removeCallbacks(progressTask);
        if (otaDisposable != null) {
            otaDisposable.dispose();
        }
        super.onDestroy();
    }

    private void loadIntentData() {
        this.loginResponse = AppSettings.getInstance().getLoginResponse();
        if (loginResponse == null) {
            finish();
        } else {
            this.moduleDetail = (ModuleDetailInfo) getIntent().getSerializableExtra("ModuleDetailInfo");
            this.deviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(getIntent().getStringExtra("macAddress"));
            if (deviceInfo == null || moduleDetail == null) {
                finish();
                return;
            }
            // Module type before the upgrade; onOtaComplete compares it with the new id to decide
            // whether remote setup is redone.
            moduleId = this.deviceInfo.getModuleType().moduleId;
            timeOutSeconds = getIntent().getIntExtra("TimeOut", 120);
            if (deviceInfo == null) {
                finish();
            } else {
                // With the maximum equal to the timeout, one tick per second fills the bar exactly
                // when the timeout is reached.
                progressBar.setMax(timeOutSeconds);
            }
        }
    }

    private void bindViews() {
        progressBar = (NumberProgressBar) findViewById(ViewIds.progressView);
        scrollView = (ScrollView) findViewById(ViewIds.scrollView);
        statusText = (TextView) findViewById(ViewIds.textInfoView);
        macText = (TextView) findViewById(ViewIds.macTextView);
        toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        findViewById(ViewIds.retryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OTAActivity.this.onRetryClicked();
            }
        });
    }

    void onRetryClicked() {
        // Only a check-code failure is retried in place; later failures leave the module
        // mid-upgrade, so the screen is closed instead.
        if (failCode == -1) {
            requestCheckCode(moduleDetail);
        } else {
            finish();
        }
    }


    private void requestCheckCode(ModuleDetailInfo module1) {
        this.progressBar.setProgress(0);
        // This hides the failure panel from an earlier attempt. showFailure shows
        // it again.
        this.scrollView.setVisibility(View.GONE);
        // A null observable is treated as the same -1 failure as a service error, so the retry
        // button can try again.
        Observable<SOOTACheckCode> observer = WelrerioService.genCheckCode2(module1);
        if (observer != null) {
            final OTAActivity activity = this;
            observer.subscribe((Consumer<SOOTACheckCode>) code -> activity.onCheckCodeReceived(code), new ErrorConsumer() {
                @Override
                public void onError(RequestErrorException error) {
                    OTAActivity.this.dismissLoadingDialog();
                    OTAActivity.this.showFailure(-1, "check code error, " + error.getLocalizedMessage());
                }
            });
            return;
        }
        dismissLoadingDialog();
        showFailure(-1, "check code error");
    }

    private void onCheckCodeReceived(SOOTACheckCode result) {
        dismissLoadingDialog();
        // All three fields are needed later: the version goes into the AT command and the
        // completion check, the check code into the command, and the module id into onOtaComplete.
        if (TextUtils.isEmpty(result.firmwareVerStr_New) || TextUtils.isEmpty(result.checkCode) || TextUtils.isEmpty(result.moduleID_New)) {
            showFailure(-1, "check code error");
            return;
        }
        this.checkCodeInfo = result;
        startOtaUpgrade();
    }

    private void startOtaUpgrade() {
        String otaUrl = loginResponse.webPathOta;
        // Builds the upgrade command. It is the OTA path with query parameters for the new and old
        // firmware versions and the protocol type as two uppercase hex digits (type 10 gives
        // "0A"), then a comma, the check code and CRLF.
        String url = "AT+UPURL=" + otaUrl + "?version=" + checkCodeInfo.firmwareVerStr_New + "&old=" + moduleDetail.firmwareVer + "&type=" + String.format("%02X", deviceInfo.getProtocolType()) + "," + checkCodeInfo.checkCode + "\r\n";

        final OTAActivity activity = this;
        // Runs the blocking UDP exchange on an io thread and delivers completion or error on the
        // main thread, where views may be touched. The disposable is kept so onDestroy can stop
        // it.
        otaDisposable = Observable.create(emitter -> {
            try {
                activity.runOtaTransfer(url, emitter);
            } catch (InterruptedException e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> OTAActivity.consumeResult(result), error -> activity.onOtaError(error), () -> activity.onOtaComplete());
    }

    /**
     * runOtaTransfer emits no items, only completion or an error, so nothing reaches here.
     */
    private static void consumeResult(Object result) {
    }

    private void runOtaTransfer(String url, ObservableEmitter<Object> emitter) throws Exception {
        // The client is addressed by the device alias. Every exit below closes it, except the
        // early return when opening fails.
        UdpClient client = new UdpClient(deviceInfo.getAlias());
        if (!client.open()) {
            emitter.onError(new OtaException(-3, "open udp error"));
            return;
        }
        // Socket modules are switched into AT command mode before the upgrade command is sent.
        if (deviceInfo.getModuleType().isSocketModule()) {
            AtCommands.enterCommandMode(client, deviceInfo.getAlias());
        }
        String modResponse = "";
        // This module id gets a single send, and any non-null reply is rewritten to "+ok=" so it
        // passes the check below. Other modules get up to three sends, stopping at the first
        // non-null reply. Send exceptions are ignored, and a reply that stays empty fails the
        // check.
        if (deviceInfo.getModuleType().moduleId.equals("AK001-ZJ2145")) {
            try {
                modResponse = client.sendAndReceive(url);
                if (modResponse != null) {
                    modResponse = "+ok=";
                }
            } catch (Exception e) {
            }
        } else {
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    modResponse = client.sendAndReceive(url);
                    if (modResponse != null) {
                        break;
                    }
                } catch (Exception e2) {
                }
            }
        }
        // Only a reply starting with "+ok=" counts as acceptance; null or anything else closes the
        // client and fails with -5.
        if (modResponse == null || !modResponse.startsWith("+ok=")) {
            try {
                client.close();
            } catch (Exception e3) {
            }
            emitter.onError(new OtaException(-5, "ota at no response"));
            return;
        }
        Logger2.log("Ota", "resp = " + modResponse);
        // Starts the once-per-second ticks on the main thread. The first version query follows 15
        // seconds after acceptance, and each later one follows a 10-second pause.
        scheduleProgressTick();
        Thread.sleep(15000);
        // poll the module's firmware version until it reports the new one or the progress bar runs out
        while (!emitter.isDisposed() && progressBar.getProgress() < timeOutSeconds) {
            String currentVersionData = null;
            try {
                // Each query waits at most 3000 for a reply; a failed query leaves the data null,
                // and the loop just sleeps and polls again.
                currentVersionData = client.sendAndReceive("AT+LVER\r", 3000);
            } catch (Exception e5) {
            }
            if (currentVersionData != null && currentVersionData.length() >= 5) {
                // modResponse is known to start with "+ok=", so index is 0 and the version is the
                // reply after its first four characters: "+ok=1.2" gives "1.2". The length check
                // ensures at least one character remains.
                int index = modResponse.indexOf("+ok=");
                String currentVersion = currentVersionData.substring(index + 4);
                Logger2.debug("getModuleDeviceInfo:Current = " + currentVersionData + ",New = " + checkCodeInfo.firmwareVerStr_New);
                // Success is a substring match: the new version string must contain the reported
                // one.
                if (checkCodeInfo.firmwareVerStr_New.contains(currentVersion)) {
                    emitter.onComplete();
                    try {
                        client.close();
                        return;
                    } catch (Exception e6) {
                        return;
                    }
                }
            }
            Thread.sleep(10000);
        }
        try {
            client.close();
        } catch (Exception e8) {
        }
        // No error is emitted after disposal, since there is no subscriber left to receive it.
        if (!emitter.isDisposed()) {
            emitter.onError(new OtaException(-2, "ota timeout"));
        }
    }

    private void onOtaComplete() {
        // Reports success first. A changed module id means remote setup is redone through
        // fetchRemoteInfo, openRemoteFunction, waitForReset and saveAuthorization before
        // finishing.
        WelrerioService.reportUpgradeSuccess(checkCodeInfo.uniID);
        if (!moduleId.equalsIgnoreCase(checkCodeInfo.moduleID_New)) {

            // The device's module type is switched to the new id first, so the getModuleType calls
            // in the following steps see the new id.
            deviceInfo.setModuleType(checkCodeInfo.moduleID_New);
            fetchRemoteInfo();


        } else {

            finishSuccessfully();
        }
    }

    private void onOtaError(Throwable error) {
        handler.removeCallbacks(progressTask);
        if (error instanceof OtaException) {
            OtaException e = (OtaException) error;
            showFailure(e.errorCode, e.errorMessage);
            return;
        }
        // Any throwable that is not an OtaException, such as the InterruptedException from the
        // transfer thread, is shown as -3.
        showFailure(-3, "phone error");
    }

    private void showFailure(int code, String note) {
        failCode = code;
        handler.removeCallbacks(progressTask);
        if (checkCodeInfo != null) {
            // Failures are reported to the service as "code,note" under the uniID of the check
            // code; failures before a check code exists are only logged.
            WelrerioService.reportError2(checkCodeInfo.uniID, code + "," + note);
        }
        Logger2.log("onFail", "code = " + code + ",note = " + note);
        scrollView.setVisibility(View.VISIBLE);
        // The localized failure text has {%@} replaced by the code, and the MAC line has {%Mac}
        // replaced by the device MAC.
        statusText.setText(getString(Strings.ota_fail).replace("{%@}", "" + code) + "\n" + note);
        macText.setText(getString(Strings.ota_fail_mac).replace("{%Mac}", deviceInfo.getMacAddress()));
    }


    private void tickProgress() {
        // Advances by one each second and reschedules itself until the bar reaches timeOutSeconds,
        // so the ticks stop on their own at the timeout.
        int current = progressBar.getProgress() + 1;
        progressBar.setProgress(current);
        if (progressBar.getProgress() < timeOutSeconds) {
            scheduleProgressTick();
        }
    }



    private void finishSuccessfully() {
        // Records the new firmware version as the device note and saves it before showing the
        // notice; RESULT_OK is set only after the notice is dismissed.
        deviceInfo.setNote(checkCodeInfo.firmwareVerStr_New);
        DeviceInfoHelper.saveDevice(deviceInfo, OTAActivity.this, true);
        handler.removeCallbacks(progressTask);
        // Fills the bar, since success can arrive before the ticks reach the maximum.
        progressBar.setProgress(timeOutSeconds);
        final OTAActivity activity = this;
        showNotice("", getString(Strings.ota_success), confirmed -> activity.finishWithResultOk(confirmed));
    }

    private void finishWithError(String error) {
        handler.removeCallbacks(progressTask);
        // Reports a -4 failure for the remote setup step, then still takes the finishSuccessfully
        // path, because the module already reported the new version before onOtaComplete started
        // this step.
        WelrerioService.reportError2(checkCodeInfo.uniID, "-4," + error);
        finishSuccessfully();
    }

    private void scheduleProgressTick() {
        handler.postDelayed(progressTask, 1000L);
    }

    private void fetchRemoteInfo() {
        new AsyncTask<String, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(String... alias) {
                String deviceName = alias[0];
                // The query is chosen by module kind and capability; when the result code is 0,
                // its data is read as a TcpStatus by onPostExecute.
                if (deviceInfo.isLegacyModule() || deviceInfo.isAkModule()) {
                    if (deviceInfo.hasModuleCapability()) {
                        return AtCommands.getSocketInfoWithMac(deviceName, deviceInfo.getDeviceIconRes(), deviceInfo.getServerAddress(), deviceInfo.getModuleType().isSocketModule());
                    }
                    return AtCommands.checkSocketConnected(deviceName, deviceInfo.getDeviceIconRes(), deviceInfo.getServerAddress(), deviceInfo.getModuleType().isSocketModule());
                } else if (deviceInfo.hasModuleCapability()) {
                    return AtCommands.getTcpStatusWithMac(deviceName);
                } else {
                    return AtCommands.getTcpStatus(deviceName);
                }
            }


            @Override
            protected void onPostExecute(ApiResult apiResult) {
                if (apiResult.getCode() == 0) {
                    openRemoteFunction((AtCommands.TcpStatus) apiResult.getData());
                } else {
                    finishWithError( "get remoteInfo error");
                }
            }
        }.execute(new String[]{deviceInfo.getAlias()});
    }

    private void openRemoteFunction(AtCommands.TcpStatus tcpStatus) {
        new AsyncTask<String, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(String... alias) {
                String deviceName = alias[0];
                if (deviceInfo.isLegacyModule() || deviceInfo.isAkModule()) {
                    return AtCommands.setSocketB(deviceName, deviceInfo.getDeviceIconRes(), deviceInfo.getModuleType().isSocketModule());
                }
                return AtCommands.configureTcpRemote(deviceName, deviceInfo.getDeviceIconRes());
            }


            @Override
            protected void onPostExecute(ApiResult apiResult) {
                // Continues only when the call succeeded and its data is true; the data is cast to
                // Boolean.
                if (apiResult.getCode() == 0 && ((Boolean) apiResult.getData()).booleanValue()) {
                    waitForReset(tcpStatus);
                } else {
                    finishWithError("OpenRemoteFunctionAndReset error");
                }
                super.onPostExecute(apiResult);
            }
        }.execute(new String[]{deviceInfo.getAlias()});
    }


    private void waitForReset(final AtCommands.TcpStatus tcpStatus) {
        Logger2.debug("openRemoteStep2WaitingToReset");
        // After remote access is set, waits on a countdown started with 20000 before binding;
        // onProgress is not used.
        CountdownTimer delay = new CountdownTimer();
        delay.setCallback(new CountdownTimer.DelayTaskCallback() {
            @Override
            public void onProgress(CountdownTimer timer, double secondsRemaining) {
            }

            @Override
            public void onFinished(CountdownTimer timer) {
                if (OTAActivity.this.isFinishing()) {
                    finishWithError("openRemoteStep2WaitingToReset error");
                }
                saveAuthorization(false, tcpStatus);
            }
        });
        delay.start(20000);
    }

    private void saveAuthorization(boolean isRetry, final AtCommands.TcpStatus tcpStatus) {
        if (isRetry) {
            // Retries only add to the count; a fresh sequence shows the powering message and
            // starts again from 0.
            retryCount++;
        } else {
            updateLoadingDialog(getString(Strings.txt_powering));
            retryCount = 0;
        }
        SOModuleItem item = new SOModuleItem();
        item.deviceType = deviceInfo.getProtocolType();
        item.ledVersionNum = deviceInfo.getLedVersion();
        item.moduleID = deviceInfo.getModuleType().moduleId;
        item.macAddress = deviceInfo.getMacAddress();
        item.deviceName = deviceInfo.getCustomName();
        TimeZone tz = TimeZone.getDefault();
        item.timeZoneID = tz.getID();
        // TimeZone reports milliseconds and the item takes seconds, so a raw offset of 3600000
        // becomes 3600.
        item.dstOffset = tz.getDSTSavings() / 1000;
        item.rawOffset = tz.getRawOffset() / 1000;

        String macAddress = "";
        // Without a TcpStatus, the bind request carries an empty MAC.
        if (tcpStatus != null) {
            macAddress = tcpStatus.macId;
        }

        WelrerioService.bindModule(item, macAddress, "OpenRemote").subscribe((Consumer<Boolean>) result -> onSaveAuthorized(result), new ErrorConsumer() {
            @Override
            public void onError(RequestErrorException error) {
                // Only error 40001 is retried, and only while retryCount is below 2: the first
                // call plus two retries makes at most three bind requests. Any other error fails
                // with -4.
                if (error.getCode() != 40001 || retryCount >= 2) {
                    dismissLoadingDialog();
                    finishWithError("openRemoteStep3SaveAuthorizationDeviceAnsy error");
                } else {
                    saveAuthorization(true, tcpStatus);
                }
            }
        });
    }





    private void onSaveAuthorized(Boolean authorized) {
        dismissLoadingDialog();
        // Reports success again after the bind and reloads the remote device list before
        // finishing.
        WelrerioService.reportUpgradeSuccess(checkCodeInfo.uniID);
        ConnectionManager.getCurrent().reLoadRemoteDeciceList();
        finishSuccessfully();
    }

    private void finishWithResultOk(boolean confirmed) {
        setResult(RESULT_OK);
        finish();
    }

    private void onNavigationConfirm(View v) {
        final OTAActivity activity = this;
        // The toolbar navigation button asks for the same confirmation as the back key before
        // closing.
        showConfirmDialog("", getString(Strings.home_sure), confirmed -> activity.finishOnConfirm(confirmed));
    }


    private void finishOnConfirm(boolean confirmed) {
        if (confirmed) {
            finish();
        }
    }


    private void exitOnConfirm(boolean confirmed) {
        if (confirmed) {
            // Default back handling runs only after the user confirms, so a single back press does
            // not close the screen during the upgrade.
            super.onBackPressed();
        }
    }

}
