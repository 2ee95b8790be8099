/*
 * Runs a network diagnosis for one device and shows its progress as six rows, each a spinner that
 * turns into a status icon. startDiagnose hides the start button, blocks back navigation and
 * subscribes to an Observable whose body, runDiagnose, appends probe output to the shared
 * diagnoseLog and emits integer step codes. showDiagnoseStep turns each code into a row update.
 * The device's IP, MAC and server string come from the launching Intent. After the final code,
 * sendLog hands the log to FeedbackActivity, while returnToStart cancels any unfinished run and
 * discards the log.
 */
package com.welrerio.wifi.activity.NetworkDiagnoseForDevice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Extras;
import com.welrerio.wifi.R;
import com.welrerio.wifi.ServerUrls;
import com.welrerio.wifi.activity.DsBridge.Feedback.FeedbackActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import utils.LocaleUtils;
import netdiag.BitmapUtils;
import rx.RxHelper;

public class NetworkDiagnoseActivity extends ActivityBase {

    Toolbar toolbar;

    TextView tvError;

    Button btnStart;

    LinearLayout llProcessing;

    ProgressBar pbProcessing;

    ProgressBar progressBar1;

    ImageView ivStatus1;

    ProgressBar progressBar2;

    ImageView ivStatus2;

    ProgressBar progressBar3;

    ImageView ivStatus3;

    ProgressBar progressBar4;

    ImageView ivStatus4;

    ProgressBar progressBar5;

    ImageView ivStatus5;

    ProgressBar progressBar6;

    ImageView ivStatus6;

    Button btnReturn;

    Button btnSendLog;

    LinearLayout line2goaway;

    LinearLayout line6goaway;
    /**
     * Subscription to the running diagnosis, kept so that onDestroy and returnToStart can cancel
     * it.
     */
    private Disposable diagnoseDisposable;
    /**
     * Accumulates every probe's output. Each collector in runDiagnose takes this builder and
     * returns one, which is stored back here, and sendLog sends its final text.
     */
    private StringBuilder diagnoseLog = new StringBuilder(256);
    /**
     * Comma-separated string from the Intent; runDiagnose reads its second field as a port and its
     * third as a host.
     */
    private String deviceServer;
    private String deviceIp;
    private String deviceMac;
    /**
     * False while a run is in progress, so the hardware back key does nothing; only setBackEnabled
     * changes it.
     */
    private boolean canGoBack = true;
    /**
     * Set once runDiagnose reaches its end; from then on, both back and the up arrow show a
     * confirmation dialog before leaving.
     */
    private boolean diagnoseDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_network_diagnose);
        toolbar = findViewById(R.id.appToolbar2);
        tvError = findViewById(R.id.tvError);
        btnStart = findViewById(R.id.btnStart);
        llProcessing = findViewById(R.id.llProcessing);
        pbProcessing = findViewById(R.id.pbProcessing);
        progressBar1 = findViewById(R.id.progressBar1);
        ivStatus1 = findViewById(R.id.ivStatus1);
        progressBar2 = findViewById(R.id.progressBar2);
        ivStatus2 = findViewById(R.id.ivStatus2);
        progressBar3 = findViewById(R.id.progressBar3);
        ivStatus3 = findViewById(R.id.ivStatus3);
        progressBar4 = findViewById(R.id.progressBar4);
        ivStatus4 = findViewById(R.id.ivStatus4);
        progressBar5 = findViewById(R.id.progressBar5);
        ivStatus5 = findViewById(R.id.ivStatus5);
        progressBar6 = findViewById(R.id.progressBar6);
        ivStatus6 = findViewById(R.id.ivStatus6);
        btnReturn = findViewById(R.id.btnReturn);
        btnSendLog = findViewById(R.id.btnSendLog);
        line2goaway = findViewById(R.id.line2goaway);
        line6goaway = findViewById(R.id.line6goaway);

        setSupportActionBar(toolbar);
        // Asks for phone-state access only when it is not yet granted; onCreate carries on without
        // waiting for the answer.
        requestPhoneStatePermission();
        showStartView();

        // A missing extra leaves its field null; a null deviceServer fails in runDiagnose when it
        // is split, which ends the run through the error handler in startDiagnose.
        Intent intent = getIntent();
        deviceServer = intent.getStringExtra("deviceServer");
        deviceIp = intent.getStringExtra("deviceIp");
        deviceMac = intent.getStringExtra("deviceMac");
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished run so that no further step codes reach this activity's views
        // after destruction.
        if (diagnoseDisposable != null && !diagnoseDisposable.isDisposed()) diagnoseDisposable.dispose();
        super.onDestroy();
    }

    private void requestPhoneStatePermission() {
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        int permissionCheck = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permissions, 1);
        }
    }

    private void showStartView() {
        btnStart.setVisibility(View.VISIBLE);
        llProcessing.setVisibility(View.GONE);
        setBackEnabled(true);
        // setOnClickListener replaces any earlier listener, so calling this again from
        // returnToStart does not stack handlers.
        findViewById(R.id.btnReturn).setOnClickListener(v -> returnToStart());
        findViewById(R.id.btnSendLog).setOnClickListener(v -> sendLog());
        findViewById(R.id.btnStart).setOnClickListener(v -> startDiagnose());
    }

    @Override
    public void onBackPressed() {
        // While canGoBack is false the key is swallowed; after a finished run, the confirmation
        // callback decides whether to leave.
        if (canGoBack) {
            if (diagnoseDone) showCustomConfirmDialog("", getString(Extras.diagnose_exit_tip), getString(Extras.dialog_confirm), getString(Extras.dialog_cancel), this::onBackConfirmed);
            else super.onBackPressed();
        }
    }

    private void onBackConfirmed(boolean yes) {
        if (yes) super.onBackPressed();
    }

    private void onCloseConfirmed(boolean yes) {
        if (yes) finish();
    }

    private void onNavigationClick(View v) {
        if (diagnoseDone) showCustomConfirmDialog("", getString(Extras.diagnose_exit_tip), getString(Extras.dialog_confirm), getString(Extras.dialog_cancel), this::onCloseConfirmed);
        else finish();
    }

    /**
     * Executes the probes in a fixed order and emits one code per row: 0 after reading device
     * info, then for each host an odd code if its port check connected and the following even code
     * if not. The CN branch emits 1/2 then 3/4, other languages emit 3/4 then 5/6, and both end
     * with 7/8 for the API host and 9/10 for the device server, followed by onComplete. Exceptions
     * propagate to the Observable in startDiagnose.
     */
    private void runDiagnose(String language, ObservableEmitter emitter) {
        netdiag.NetworkInfoCollector generatePingIpProtocol = new netdiag.NetworkInfoCollector();
        netdiag.PortConnectChecker generatePingIp = new netdiag.PortConnectChecker();
        BitmapUtils generatePingDomainProtocol = new BitmapUtils();
        netdiag.TraceRoute tracerouteIp = new netdiag.TraceRoute();

        diagnoseLog = generatePingIpProtocol.appendNetworkInfo(diagnoseLog, this);

        diagnoseLog.append("device MAC:" + deviceMac + "\tdevice IP:" + deviceIp + "\n");

        // Queries the device directly at its IP on a fixed port. Any failure, including a refused
        // connection, is logged as unsupported and the run continues.
        try {
            socket.DeviceLogSession session = new socket.DeviceLogSession(deviceIp);
            session.connect(5577);
            byte[] init = session.sendAndReceive(com.welrerio.wifi.COMM.Protocol.ProtocolCommands.buildInitCommand());
            session.close();
            String reply = new String(init);
            diagnoseLog.append("\n" + reply + "\n");
        } catch (Exception ex) {
            diagnoseLog.append("\nThis device does not support getting device information:" + ex + "\n");
        }


        // Emitted whether or not the device query succeeded, so row one always ends with the
        // checked icon.
        emitter.onNext(0);
        if (language.equals("CN")) {
            // 1.检测ping 百度

            diagnoseLog = generatePingIp.check(diagnoseLog, "www.baidu.com", 80);

            diagnoseLog = generatePingDomainProtocol.ping(diagnoseLog, "www.baidu.com");
            if (generatePingDomainProtocol.shouldTrace) {
                diagnoseLog = tracerouteIp.trace(diagnoseLog, "www.baidu.com");
            }

            // Pass or fail comes only from the TCP check on port 80, not from the ping. A host
            // that accepts the port but ignores ping still counts as passed.
            int validate = generatePingIp.connected ? 1 : 2;
            emitter.onNext(validate);

            // 2.检测ping 苹果

            diagnoseLog = generatePingIp.check(diagnoseLog, "www.apple.com", 80);

            diagnoseLog = generatePingDomainProtocol.ping(diagnoseLog, "www.apple.com");
            if (generatePingDomainProtocol.shouldTrace) {
                diagnoseLog = tracerouteIp.trace(diagnoseLog, "www.apple.com");
            }

            validate = generatePingIp.connected ? 3 : 4;
            emitter.onNext(validate);
        } else {
            // 1.检测ping 苹果

            diagnoseLog = generatePingIp.check(diagnoseLog, "www.apple.com", 80);

            diagnoseLog = generatePingDomainProtocol.ping(diagnoseLog, "www.apple.com");
            if (generatePingDomainProtocol.shouldTrace) {
                diagnoseLog = tracerouteIp.trace(diagnoseLog, "www.apple.com");
            }

            int validate = generatePingIp.connected ? 3 : 4;
            emitter.onNext(validate);

            // 2.检测ping 谷歌

            diagnoseLog = generatePingIp.check(diagnoseLog, "www.google.com", 80);

            diagnoseLog = generatePingDomainProtocol.ping(diagnoseLog, "www.google.com");
            if (generatePingDomainProtocol.shouldTrace) {
                diagnoseLog = tracerouteIp.trace(diagnoseLog, "www.google.com");
            }

            validate = generatePingIp.connected ? 5 : 6;
            emitter.onNext(validate);
        }

        // 3.检测ping API服务器
        String apiAdd = ServerUrls.apiBaseUrl.split("/")[2];

        diagnoseLog = generatePingIp.check(diagnoseLog, apiAdd, 80);

        diagnoseLog = generatePingDomainProtocol.ping(diagnoseLog, apiAdd);
        if (generatePingDomainProtocol.shouldTrace) {
            diagnoseLog = tracerouteIp.trace(diagnoseLog, apiAdd);
        }

        int validate = generatePingIp.connected ? 7 : 8;
        emitter.onNext(validate);

        // 4.检测ping 设备服务器
        String[] gateway = deviceServer.split(",");
        // Field 1 is the port and field 2 is the host, so "a,8000,h" yields port 8000 and host
        // "h". Fewer than three fields or a non-numeric port throws here, ending the run through
        // the error handler with row six still pending.
        int gatewayPort = Integer.valueOf(gateway[1]);
        String gatewayIp = gateway[2];

        diagnoseLog = generatePingIp.check(diagnoseLog, gatewayIp, gatewayPort);

        diagnoseLog = generatePingDomainProtocol.ping(diagnoseLog, gatewayIp);
        // Unlike the public hosts, the device server is traced only if its port also accepted a
        // connection.
        if (generatePingDomainProtocol.shouldTrace && generatePingIp.connected) {
            diagnoseLog = tracerouteIp.trace(diagnoseLog, gatewayIp);
        }

        validate = generatePingIp.connected ? 9 : 10;

        // The end marker is appended before the final code is emitted, so the log already holds it
        // when the send button appears.
        diagnoseLog.append("\n\nNetwork Diagnose end");
        emitter.onNext(validate);
        // Only a run that reaches this point sets diagnoseDone; a run ended by an exception leaves
        // it unchanged.
        diagnoseDone = true;

        emitter.onComplete();
    }

    // 0: device info read; odd steps: check passed; even steps: check failed
    private void showDiagnoseStep(String language, Object o) {
        // Each code hides the spinner of the row just finished, shows R.drawable.checked or
        // delete1 on it, and starts the next row's spinner. After codes 0 and 3, the next row
        // depends on the language, matching the branch runDiagnose took. Codes 9 and 10 end the
        // run: they show the send button, hide the return button and the top bar, and re-enable
        // back. Any other code changes nothing.
        int checkStep = (int) o;
        if (checkStep == 0) {
            progressBar1.setVisibility(View.GONE);
            ivStatus1.setVisibility(View.VISIBLE);
            ivStatus1.setImageResource(R.drawable.checked);
            if (language.equals("CN")) progressBar2.setVisibility(View.VISIBLE);
            else progressBar3.setVisibility(View.VISIBLE);
        } else if (checkStep == 1) {
            progressBar2.setVisibility(View.GONE);
            ivStatus2.setVisibility(View.VISIBLE);
            ivStatus2.setImageResource(R.drawable.checked);
            progressBar3.setVisibility(View.VISIBLE);
        } else if (checkStep == 2) {
            progressBar2.setVisibility(View.GONE);
            ivStatus2.setVisibility(View.VISIBLE);
            ivStatus2.setImageResource(R.drawable.delete1);
            progressBar3.setVisibility(View.VISIBLE);
        } else if (checkStep == 3) {
            progressBar3.setVisibility(View.GONE);
            ivStatus3.setVisibility(View.VISIBLE);
            ivStatus3.setImageResource(R.drawable.checked);
            if (language.equals("CN")) progressBar5.setVisibility(View.VISIBLE);
            else progressBar4.setVisibility(View.VISIBLE);
        } else if (checkStep == 4) {
            progressBar3.setVisibility(View.GONE);
            ivStatus3.setVisibility(View.VISIBLE);
            ivStatus3.setImageResource(R.drawable.delete1);
            progressBar4.setVisibility(View.VISIBLE);
            if (language.equals("CN")) progressBar5.setVisibility(View.VISIBLE);
            else progressBar4.setVisibility(View.VISIBLE);
        } else if (checkStep == 5) {
            progressBar4.setVisibility(View.GONE);
            ivStatus4.setVisibility(View.VISIBLE);
            ivStatus4.setImageResource(R.drawable.checked);
            progressBar5.setVisibility(View.VISIBLE);
        } else if (checkStep == 6) {
            progressBar4.setVisibility(View.GONE);
            ivStatus4.setVisibility(View.VISIBLE);
            ivStatus4.setImageResource(R.drawable.delete1);
            progressBar5.setVisibility(View.VISIBLE);
        } else if (checkStep == 7) {
            progressBar5.setVisibility(View.GONE);
            ivStatus5.setVisibility(View.VISIBLE);
            ivStatus5.setImageResource(R.drawable.checked);
            progressBar6.setVisibility(View.VISIBLE);
        } else if (checkStep == 8) {
            progressBar5.setVisibility(View.GONE);
            ivStatus5.setVisibility(View.VISIBLE);
            ivStatus5.setImageResource(R.drawable.delete1);
            progressBar6.setVisibility(View.VISIBLE);
        } else if (checkStep == 9) {
            progressBar6.setVisibility(View.GONE);
            ivStatus6.setVisibility(View.VISIBLE);
            ivStatus6.setImageResource(R.drawable.checked);
            btnSendLog.setVisibility(View.VISIBLE);
            btnReturn.setVisibility(View.GONE);
            pbProcessing.setVisibility(View.INVISIBLE);
            tvError.setText(Extras.diagnose_finished);
            setBackEnabled(true);
        } else if (checkStep == 10) {
            progressBar6.setVisibility(View.GONE);
            ivStatus6.setVisibility(View.VISIBLE);
            ivStatus6.setImageResource(R.drawable.delete1);
            btnSendLog.setVisibility(View.VISIBLE);
            btnReturn.setVisibility(View.GONE);
            pbProcessing.setVisibility(View.INVISIBLE);
            tvError.setText(Extras.diagnose_finished);
            setBackEnabled(true);
        }
    }

    /**
     * Finishes this screen before opening the feedback screen with the log, so pressing back there
     * does not return here.
     */
    private void onSendLogConfirmed(Intent intent, boolean yes) {
        if (yes) {
            finish();
            startActivity(intent);
        }
    }

    /**
     * Controls both the up arrow and, through canGoBack, the hardware back key. The navigation
     * listener is installed only when enabling and stays installed while the arrow is hidden.
     */
    private void setBackEnabled(Boolean show) {
        if (show) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
            canGoBack = true;
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            canGoBack = false;
        }
    }

    /**
     * Reads the language once and passes it to both runDiagnose and showDiagnoseStep, so emitted
     * codes and row updates follow the same branch even if the locale changes mid-run.
     */
    void startDiagnose() {
        String language = LocaleUtils.getLanguage();
        setBackEnabled(false);
        btnStart.setVisibility(View.GONE);
        llProcessing.setVisibility(View.VISIBLE);
        pbProcessing.setIndeterminate(true);
        // Shows the row for the host that only this language checks and hides the other
        // language-specific row.
        if (language.equals("CN")) {
            line2goaway.setVisibility(View.VISIBLE);
            line6goaway.setVisibility(View.GONE);
        } else {
            line2goaway.setVisibility(View.GONE);
            line6goaway.setVisibility(View.VISIBLE);
        }
        // Hides the spinners for rows two to six; showDiagnoseStep reveals each in turn as codes
        // arrive.
        progressBar2.setVisibility(View.GONE);
        progressBar3.setVisibility(View.GONE);
        progressBar4.setVisibility(View.GONE);
        progressBar5.setVisibility(View.GONE);
        progressBar6.setVisibility(View.GONE);

        diagnoseDisposable = RxHelper.applySchedulers(Observable.create(emitter -> {
            try {
                runDiagnose(language, emitter);
            } catch (Exception e) {
                // Once the run is disposed nobody receives the error, so it is dropped.
                if (!emitter.isDisposed()) throw e;
            }
        })).subscribe(o -> showDiagnoseStep(language, o), e -> {
            // On error, the rows stay as they were and btnStart stays hidden; only the top bar
            // stops and back is allowed again.
            pbProcessing.setVisibility(View.INVISIBLE);
            setBackEnabled(true);
        });
    }

    void returnToStart() {
        // Cancels the run so that no later step codes update the views, then discards the log so
        // the next run starts empty.
        if (diagnoseDisposable != null && !diagnoseDisposable.isDisposed()) diagnoseDisposable.dispose();
        diagnoseLog = new StringBuilder(256);
        setBackEnabled(true);
        showStartView();
    }

    void sendLog() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        // The log text is copied into the Intent now; the dialog only decides whether it is sent.
        intent.putExtra("log", diagnoseLog.toString());
        showCustomConfirmDialog("", getString(Extras.send_log_tip), getString(Extras.dialog_confirm), getString(Extras.dialog_cancel), res -> onSendLogConfirmed(intent, res));
    }
}
