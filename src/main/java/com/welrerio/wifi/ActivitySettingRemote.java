/*
 * Lets the user switch a device's remote link on or off and manage the user accounts bound to it,
 * by sending AT commands to the device's address and making server calls through WelrerioService.
 * On start it reads the module's TCP or socket state in a background task, then fetches the bound
 * accounts and redraws the checkbox, status texts and account list. Enabling is a chain: configure
 * the module locally, wait behind a countdown dialog, then register the module with the server,
 * retrying on one error code. Disabling closes the remote on the server, disables the module
 * locally, waits and closes the screen. remoteState, accounts and deviceInfo are shared across
 * these steps, and when the enable path fails the device log is read and reported to the crash
 * reporter before a dialog chosen by a mode number is shown.
 */
package com.welrerio.wifi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.adapter.UserAccountAdapter;
import app.picker.ValuePickerPopup;
import app.user.AppSettings;
import app.user.Logger2;

import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.NetworkDiagnoseForDevice.NetworkDiagnoseActivity;
import com.welrerio.wifi.bug.ConnectRemoteException;

import device.report.ConnectRemoteError;

import remote.ErrorConsumer;
import json.JsonUtil;
import rx.RxHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import timer.CountdownTimer;

import wifi.atcommand.AtCommands;

import common.ApiResult;
import socket.DeviceLogSession;

public class ActivitySettingRemote extends ActivityBase
        implements View.OnClickListener {
    /**
     * Holds SOUserAccount items from the server; onAccountsLoaded clears and refills this same
     * list instead of replacing it, and the adapter is built over it.
     */
    private List accounts;
    private View anchorView;
    private UserAccountAdapter accountAdapter;
    private CheckBox enableCheckBox;
    private Button actionButton;
    private ListView accountList;
    private TextView statusText;
    private TextView accountText;
    private TextView hintText;
    /**
     * Read from the intent in onCreate, which finishes the screen when it is missing, so every
     * other method uses it without a null check.
     */
    private BaseDeviceInfo deviceInfo;
    private String deviceMac;
    /**
     * Taken from the device alias; it is the address for all AT commands and for the log read on
     * port 5577.
     */
    private String deviceIp;
    /**
     * Stays empty when no "AccountUserID" setting exists; it is matched against account userName
     * in updateViews and against bindedUniID in bindAccountRemote.
     */
    private String userId;
    /**
     * Null until loadRemoteState succeeds; updateViews dereferences it, so it must only run after
     * that point.
     */
    private AtCommands.TcpStatus remoteState;

    public ActivitySettingRemote() {
        this.accounts = new ArrayList();
        this.userId = "";
        this.retryCount = 0;
    }

    /**
     * Runs after removeBindUserItem2 succeeds; the Boolean result is ignored and the list is
     * reloaded.
     */
    private void onAccountBound(Boolean bound) {
        this.dismissLoadingDialog();
        this.loadAccounts();
    }

    /**
     * A null list keeps the previous accounts, but the views are redrawn in either case.
     */
    private void onAccountsLoaded(List list) {
        this.dismissLoadingDialog();
        if (list != null) {
            this.accounts.clear();
            this.accounts.addAll(list);
        }

        this.updateViews();
    }

    /**
     * Runs after closeRemoteController2 succeeds for the user's own account; the list is reloaded
     * whatever the result was.
     */
    private void onAccountUnbound(Boolean unbound) {
        this.dismissLoadingDialog();
        this.loadAccounts();
    }

    /**
     * The error itself is dropped, so the user sees the same dialog for this mode as when no log
     * could be read.
     */
    private void onDeviceLogError(Throwable error, int mode) {
        this.dismissLoadingDialog();
        this.showRemoteErrorDialog(mode);
    }

    /**
     * Receives the log text emitted by readDeviceLog, stores it as crash-report user data, posts a
     * ConnectRemoteException carrying a JSON snapshot of deviceInfo, and then shows the dialog for
     * the mode.
     */
    private void onDeviceLogSent(int mode, Object o) {
        String result;
        result = (String) o;
        this.dismissLoadingDialog();
        Log.e("size", "result = " + result);
        CrashReport.setUserSceneTag(this, 108572);
        int size = result.length();
        // Text longer than 150 characters is split across two keys: for 400 characters, deviceLog
        // gets 0–149 and deviceLog2 gets 150–399; exactly 150 stays whole in deviceLog.
        if (size > 150) {
            CrashReport.putUserData(this, "deviceLog", result.substring(0, 150));
            CrashReport.putUserData(this, "deviceLog2", result.substring(150, size));
        } else {
            CrashReport.putUserData(this, "deviceLog", result);
        }

        // Fills the report object from deviceInfo getters, and JsonUtil serializes it into the
        // exception message.
        ConnectRemoteError error = new ConnectRemoteError();
        error.successSsid = this.deviceInfo.getMacAddress();
        error.recentSsid = this.deviceInfo.getModuleType().moduleId;
        error.recentIp = this.deviceInfo.getLedVersion();
        error.toSsid = this.deviceInfo.getProtocolType();
        error.deviceSsid = this.deviceInfo.getAlias();
        error.deviceIp = this.deviceInfo.getLocalStatus().getValue();
        error.moduleId = this.deviceInfo.getRemoteStatus().getValue();
        ConnectRemoteException e = new ConnectRemoteException(JsonUtil.getInstance().toJson(error));
        CrashReport.postCatchedException(e);
        this.showRemoteErrorDialog(mode);
    }

    /**
     * Does not dismiss the loading dialog itself; loadAccounts shows it again and onAccountsLoaded
     * dismisses it.
     */
    private void onRemoteBound(Boolean aBoolean) {
        this.loadAccounts();
        ConnectionManager.getCurrent().reLoadRemoteDeciceList();
    }

    /**
     * Re-reads the module state so the checkbox and account list reflect the now-open remote, and
     * asks ConnectionManager to reload its remote device list.
     */
    private void onRemoteOpened(Boolean result) {
        this.loadRemoteState();
        ConnectionManager.getCurrent().reLoadRemoteDeciceList();

    }

    /**
     * The server side is closed first; only then is the module disabled locally through AT
     * commands.
     */
    private void onRemoteUnbound(Boolean aBoolean) {
        this.dismissLoadingDialog();
        this.unbindRemote();
    }

    /**
     * Called from the account menu with the chosen account's bindedUniID; despite the name it
     * removes a binding.
     */
    private void bindAccountRemote(String uniID, String macID) {
        this.updateLoadingDialog(this.getString(ResourceIds4.pleaseWait));
        // When the chosen account is the current user, the whole remote controller is closed for
        // this MAC; otherwise only that user's binding is removed.
        if (uniID.equals(this.userId)) {
            WelrerioService.closeRemoteController2(macID).subscribe(new Consumer<Boolean>() {
                public void accept(Boolean it) {
                    ActivitySettingRemote.this.onAccountUnbound(it);
                }
            }, new ErrorConsumer() {
                @Override
                public void onRequestError(RequestErrorException it) {
                    ActivitySettingRemote.this.dismissLoadingDialog();
                    ActivitySettingRemote.this.showSimpleDialog("" + it.getErrorCode(), it.getMessage());
                }
            });
        } else {
            WelrerioService.removeBindUserItem2(macID, uniID).subscribe(new Consumer<Boolean>() {
                public void accept(Boolean it) {
                    ActivitySettingRemote.this.onAccountBound(it);
                }
            }, new ErrorConsumer() {
                @Override
                public void onRequestError(RequestErrorException it) {
                    ActivitySettingRemote.this.dismissLoadingDialog();
                    ActivitySettingRemote.this.showRequestError(it);
                }
            });
        }
    }

    /**
     * First step of enabling the remote; it runs the AT configuration off the main thread, and the
     * device address is passed as the task's only parameter.
     */
    private void bindRemote() {
        this.updateLoadingDialog(this.getString(ResourceIds4.pleaseWait));
        new AsyncTask() {
            protected ApiResult request(String... params) {
                String deviceIp = params[0];
                ApiResult result;
                // Modules that are neither legacy nor Ak get the TCP configuration command; the
                // others get the socket command with their module's command variant.
                if (!ActivitySettingRemote.this.deviceInfo.isLegacyModule() && !ActivitySettingRemote.this.deviceInfo.isAkModule()) {
                    result = AtCommands.configureTcpRemote(deviceIp, ActivitySettingRemote.this.deviceInfo.getDeviceIconRes());
                } else {
                    result = AtCommands.setSocketB(deviceIp, ActivitySettingRemote.this.deviceInfo.getDeviceIconRes(), ActivitySettingRemote.this.deviceInfo.getModuleType().getCommandVariant());
                }

                return result;
            }

            protected void handleResult(ApiResult apiResult) {
                ActivitySettingRemote.this.dismissLoadingDialog();
                // Success needs both result code 0 and a true Boolean in the data; anything else
                // counts as failure.
                if (apiResult.getCode() == 0 && ((Boolean) apiResult.getData()).booleanValue()) {
                    ActivitySettingRemote.this.waitForRemoteReset();
                } else {
                    // Mode 1 reports the log and ends in a short failure toast.
                    ActivitySettingRemote.this.sendDeviceLogAndReport(ActivitySettingRemote.this.deviceIp, 1);
                }
                super.onPostExecute(apiResult);
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return request((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object aVoid) {
                handleResult((ApiResult) aVoid);
            }
        }.execute(new String[]{this.deviceIp});
    }

    // Reads the device log over TCP port 5577 and emits it as text
    private static void readDeviceLog(String deviceIp, ObservableEmitter emitter) throws Exception {
        // The session connects, sends the init command, reads one reply and closes; the bytes are
        // decoded with the platform default charset and emitted as a single item, and any
        // exception thrown here reaches the subscriber's error consumer.
        DeviceLogSession session = new DeviceLogSession(deviceIp);
        session.connect(5577);
        byte[] response = session.sendAndReceive(ProtocolCommands.buildInitCommand());
        session.close();
        String result = new String(response);
        emitter.onNext(result);
    }

    /**
     * Fetches the bound users for deviceMac; success goes through onAccountsLoaded, which ends the
     * loading dialog and redraws.
     */
    private void loadAccounts() {
        this.updateLoadingDialog(this.getString(ResourceIds4.pleaseWait));
        WelrerioService.getBindUserListByMacAddress2(this.deviceMac)
                .subscribe(new Consumer<List>() {
                    public void accept(List it) {
                        ActivitySettingRemote.this.onAccountsLoaded(it);
                    }
                }, new ErrorConsumer() {
                    private void finishActivity(boolean confirmed) {
                        ActivitySettingRemote.this.finish();
                    }

                    @Override
                    public void onRequestError(RequestErrorException it) {
                        ActivitySettingRemote.this.dismissLoadingDialog();
                        // A failed load shows the error code and message, and the screen finishes
                        // once the notice is answered, whatever the answer.
                        ActivitySettingRemote.this.showNotice(""
                                + it.getErrorCode(), it.getMessage(), confirmed -> finishActivity(confirmed));
                    }
                });
    }

    /**
     * Reads the module's remote state in a background task; the data of a successful result is
     * cast to TcpStatus and stored in remoteState.
     */
    private void loadRemoteState() {
        this.updateLoadingDialog(this.getString(ResourceIds4.pleaseWait));
        new AsyncTask() {
            protected ApiResult request(String... params) {
                String ip = params[0];
                deviceInfo.getDeviceIconRes();
                deviceInfo.getServerAddress();
                // The module type picks TCP or socket commands, and hasModuleCapability picks the
                // variant that also returns a MAC id.
                if (!deviceInfo.isLegacyModule()
                        && !deviceInfo.isAkModule()) {
                    if (deviceInfo.hasModuleCapability()) {
                        return AtCommands.getTcpStatusWithMac(ip);
                    }

                    return AtCommands.getTcpStatus(ip);
                }

                if (deviceInfo.hasModuleCapability()) {
                    return AtCommands
                            .getSocketInfoWithMac(ip, deviceInfo.getDeviceIconRes(),
                                    deviceInfo.getServerAddress(),
                                    deviceInfo.getModuleType().getCommandVariant());
                }

                return AtCommands
                        .checkSocketConnected(ip, deviceInfo.getDeviceIconRes(),
                                deviceInfo.getServerAddress(),
                                deviceInfo.getModuleType().getCommandVariant());
            }

            protected void handleResult(ApiResult apiResult) {
                dismissLoadingDialog();
                if (apiResult.getCode() == 0) {
                    remoteState = (AtCommands.TcpStatus) apiResult.getData();
                    // With TCP on, the views are redrawn only after the account list arrives; with
                    // it off they are redrawn at once.
                    if (remoteState.tcpEnabled) {
                        loadAccounts();
                        // A TCP link that is not kept alive while the device is not RemoteOnLine
                        // is reported with mode 4, which shows no dialog afterwards.
                        if ((!remoteState.linkKeepAlive) && (deviceInfo.getRemoteStatus() != BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine)) {
                            sendDeviceLogAndReport(deviceIp, 4);
                        }
                    } else {
                        updateViews();
                    }
                } else {
                    // On failure the user chooses between retrying the whole state read and
                    // leaving the screen.
                    showConfirmDialog(getString(ResourceIds4.loadFailedTitle), getString(ResourceIds4.loadFailedMessage), new ActivityBase.BooleanCallback() {
                        @Override
                        public void onResult(boolean retry) {
                            if (retry) {
                                ActivitySettingRemote.this.loadRemoteState();
                            } else {
                                ActivitySettingRemote.this.finish();
                            }
                        }
                    });
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return request((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object aVoid) {
                handleResult((ApiResult) aVoid);
            }
        }.execute(new String[]{this.deviceIp});
    }

    /**
     * Returns the first account whose userName equals the given id, or null when none matches or
     * the list is empty.
     */
    private SOUserAccount findAccountByName(String uniId) {
        Iterator iterator = this.accounts.iterator();
        SOUserAccount account;
        do {
            if (iterator.hasNext()) {
                account = (SOUserAccount) iterator.next();
            } else {
                return null;
            }
        }
        while (!account.userName.equals(uniId));
        return account;
    }

    /**
     * A retry restarts the server step with retryCount reset to zero; declining does nothing.
     */
    private void onRetryOpenRemote(boolean retry) {
        if (retry) {
            this.openRemoteStep(false);
        }
    }

    /**
     * Passes the device server, address and MAC to NetworkDiagnoseActivity.
     */
    private void openNetworkDiagnose(View v) {
        Intent intent = new Intent(this, NetworkDiagnoseActivity.class);
        intent.putExtra("deviceServer", this.deviceInfo.getDeviceIconRes());
        intent.putExtra("deviceIp", this.deviceIp);
        intent.putExtra("deviceMac", this.deviceMac);
        this.startActivity(intent);
    }

    /**
     * Handles the bind-account button: it sends the same module registration as openRemoteStep,
     * but on success it only reloads accounts and has no retry path.
     */
    private void openRemote() {
        SOModuleItem item = new SOModuleItem();
        item.deviceType = this.deviceInfo.getProtocolType();
        item.ledVersionNum = this.deviceInfo.getLedVersion();
        item.moduleID = this.deviceInfo.getModuleType().moduleId;
        item.macAddress = this.deviceInfo.getMacAddress();
        item.deviceName = this.deviceInfo.getCustomName();
        TimeZone timeZone = TimeZone.getDefault();
        item.timeZoneID = timeZone.getID();
        // TimeZone offsets are in milliseconds, so a raw offset of 3600000 is sent as 3600
        // seconds.
        item.dstOffset = timeZone.getDSTSavings() / 1000;
        item.rawOffset = timeZone.getRawOffset() / 1000;
        this.updateLoadingDialog(this.getString(ResourceIds4.pleaseWait));
        // The MAC id comes from the last state read and falls back to an empty string before one
        // exists.
        String macID = this.remoteState != null ? this.remoteState.macId : "";
        WelrerioService.bindModule(item, macID, "OpenRemote").subscribe(new Consumer<Boolean>() {
            public void accept(Boolean it) {
                ActivitySettingRemote.this.onRemoteBound(it);
            }
        }, new ErrorConsumer() {
            @Override
            public void onRequestError(RequestErrorException it) {
                ActivitySettingRemote.this.dismissLoadingDialog();
                ActivitySettingRemote.this.showSimpleDialog("" + it.getErrorCode(), it.getMessage());
            }
        });
    }

    /**
     * Counts server retries after the first attempt of openRemoteStep; it is reset when the step
     * starts anew.
     */
    int retryCount;

    /**
     * Registers the module with the server after the local reset wait; retry=true marks an
     * automatic repeat and leaves the loading dialog text as it was.
     */
    private void openRemoteStep(boolean retry) {
        if (retry) {
            ++this.retryCount;
        } else {
            this.updateLoadingDialog(this.getString(ResourceIds4.openingRemote));
            this.retryCount = 0;
        }

        SOModuleItem item = new SOModuleItem();
        item.deviceType = this.deviceInfo.getProtocolType();
        item.ledVersionNum = this.deviceInfo.getLedVersion();
        item.moduleID = this.deviceInfo.getModuleType().moduleId;
        item.macAddress = this.deviceInfo.getMacAddress();
        item.deviceName = this.deviceInfo.getCustomName();
        TimeZone timeZone = TimeZone.getDefault();
        item.timeZoneID = timeZone.getID();
        // Offsets are converted from milliseconds to seconds through long arithmetic, so a DST
        // saving of 3600000 becomes 3600.
        item.dstOffset = (int) (((long) timeZone.getDSTSavings()) / 1000L);
        item.rawOffset = (int) (((long) timeZone.getRawOffset()) / 1000L);
        String macId = this.remoteState != null ? this.remoteState.macId : "";
        WelrerioService.bindModule(item, macId, "OpenRemote").subscribe(new Consumer<Boolean>() {
            public void accept(Boolean it) {
                ActivitySettingRemote.this.onRemoteOpened(it);
            }
        }, new ErrorConsumer() {
            @Override
            public void onRequestError(RequestErrorException it) {
                if (it.getErrorCode() == 40001) {
                    // Error 40001 is retried: attempt one fails at count 0, attempt two at 1,
                    // attempt three at 2, and 2 < 2 is false, so after three attempts mode 2 is
                    // reported.
                    if (retryCount < 2) {
                        openRemoteStep(true);
                    } else {
                        dismissLoadingDialog();
                        sendDeviceLogAndReport(deviceIp, 2);
                    }
                } else {
                    dismissLoadingDialog();
                    // lastError must be stored before mode 3 is reported, because
                    // showRemoteErrorDialog reads its code and message.
                    lastError = it;
                    sendDeviceLogAndReport(deviceIp, 3);
                }
            }
        });
    }

    /**
     * First step of disabling: it closes the remote controller on the server for this MAC, and
     * onRemoteUnbound then disables the module locally.
     */
    private void unbindDevice(String macAddress) {
        this.updateLoadingDialog(this.getString(ResourceIds4.pleaseWait));
        WelrerioService.closeRemoteController2(macAddress).subscribe(new Consumer<Boolean>() {
            public void accept(Boolean unbound) {
                ActivitySettingRemote.this.onRemoteUnbound(unbound);
            }
        }, new ErrorConsumer() {
            @Override
            public void onRequestError(RequestErrorException it) {
                ActivitySettingRemote.this.dismissLoadingDialog();
                ActivitySettingRemote.this.showSimpleDialog("" + it.getErrorCode(), it.getMessage());
            }
        });
    }

    /**
     * Set only in openRemoteStep for errors other than 40001, and read only for mode 3.
     */
    private RequestErrorException lastError;
    /**
     * The confirmation value is ignored; the state is always read again.
     */
    private void reloadAfterError(boolean confirmed) {
        this.loadRemoteState();
    }

    /**
     * Sends the disable command matching the module type, TCP for modules that are neither legacy
     * nor Ak, socket for the rest; success starts the wait before the screen closes.
     */
    private void unbindRemote() {
        this.updateLoadingDialog(this.getString(ResourceIds4.pleaseWait));
        new AsyncTask() {
            protected ApiResult request(String... params) {
                String deviceIp = params[0];
                ApiResult result;
                if (!ActivitySettingRemote.this.deviceInfo.isLegacyModule() && !ActivitySettingRemote.this.deviceInfo.isAkModule()) {
                    result = AtCommands.disableTcp(deviceIp);
                } else {
                    result = AtCommands.disableSocket(deviceIp);
                }
                return result;
            }

            protected void handleResult(ApiResult apiResult) {
                ActivitySettingRemote.this.dismissLoadingDialog();
                if (apiResult.getCode() == 0 && ((Boolean) apiResult.getData()).booleanValue()) {
                    ActivitySettingRemote.this.waitForDeviceReset();
                } else {
                    // On failure the server side stays closed while the module reports no change,
                    // and only a toast is shown.
                    Toast.makeText(ActivitySettingRemote.this.context, ResourceIds4.operationFailed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return request((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object aVoid) {
                handleResult((ApiResult) aVoid);
            }
        }.execute(new String[]{this.deviceIp});
    }

    @Override
    public void onClick(View v) {
        // A CheckBox has already toggled by the time its click listener runs, so isChecked gives
        // the state the user asked for.
        if (v.getId() == ResIds.remoteEnableCheckBox) {
            if (this.enableCheckBox.isChecked()) {
                this.bindRemote();
            } else {
                this.unbindDevice(this.deviceInfo.getMacAddress());
            }
        } else if (v.getId() == ResIds.bindAccountButton) {
            this.openRemote();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceIds.activitySettingRemote);
        Toolbar toolbar = (Toolbar)findViewById(ResIds.toolbar);
        this.setTitle(this.getString(ResourceIds4.remoteSettingTitle));
        this.setSupportActionBar(toolbar);
        this.deviceInfo = (BaseDeviceInfo)this.getIntent().getSerializableExtra("BaseDeviceInfo");
        if (this.deviceInfo == null) {
            this.finish();
            return;
        }

        this.deviceMac = this.deviceInfo.getMacAddress();
        // The device address used for AT commands comes from the alias, not from a separate IP
        // field.
        this.deviceIp = this.deviceInfo.getAlias();
        this.userId = AppSettings.getInstance().getString("AccountUserID", "");
        this.initViews();
        this.loadRemoteState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // A fixed item id closes the screen; every other item goes to the base class.
        if (menuItem.getItemId() == 16908332) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * Binds the views, shares the accounts list with the adapter, and attaches the click handlers;
     * the state shown is filled in later by updateViews.
     */
    private void initViews() {
        this.anchorView = this.findViewById(ResIds.popupAnchor);
        TextView deviceNameView = (TextView)this.findViewById(ResIds.deviceNameText);
        this.statusText = (TextView)this.findViewById(ResIds.remoteStatusText);
        this.accountText = (TextView)this.findViewById(ResIds.accountStatusText);
        this.hintText = (TextView)this.findViewById(ResIds.accountHintText);
        TextView uid = (TextView)this.findViewById(ResIds.userIdText);
        this.enableCheckBox = (CheckBox)this.findViewById(ResIds.remoteEnableCheckBox);
        this.actionButton = (Button)this.findViewById(ResIds.bindAccountButton);
        this.accountList = (ListView)this.findViewById(ResIds.accountListView);
        Button diagnoseButton = (Button)this.findViewById(ResIds.networkDiagnoseButton);
        // The diagnose button is hidden, although its listener is still attached.
        diagnoseButton.setVisibility(View.GONE);
        deviceNameView.setText(this.deviceInfo.getName());
        uid.setText(this.userId);
        this.accountAdapter = new UserAccountAdapter(this, this.accounts);
        this.accountList.setAdapter(this.accountAdapter);
        this.enableCheckBox.setOnClickListener(this);
        this.actionButton.setOnClickListener(this);
        this.accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id){
                // The clicked row is looked up by position in the same list the adapter displays.
                SOUserAccount account = (SOUserAccount)ActivitySettingRemote.this.accounts.get(position);
                ActivitySettingRemote.this.showAccountMenu(account);
            }
        });
        diagnoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivitySettingRemote.this.openNetworkDiagnose(view);
            }
        });
    }

    /**
     * Offers a single unbind entry for the tapped account; the popup appears at anchorView.
     */
    private void showAccountMenu(final SOUserAccount account) {
        ArrayList<ListValueItem> itemList = new ArrayList();
        itemList.add(new ListValueItem(RemoteAccountUnbind, this.getString(ResourceIds4.unbindAccount)));

        ValuePickerPopup picker = new ValuePickerPopup(this.context) {
            @Override
            public void onItemSelected(int itemId, ListValueItem item) {
                // The item id is not checked, so any selection unbinds the account captured from
                // the tap.
                ActivitySettingRemote.this.bindAccountRemote(account.bindedUniID, ActivitySettingRemote.this.deviceMac);
            }
        };
        picker.setItems(itemList);
        picker.showPopup(this.anchorView);
    }

    /**
     * Unchecks the checkbox in every mode, then reads and reports the device log when the module
     * supports it; otherwise it goes straight to the dialog for the mode.
     */
    private void sendDeviceLogAndReport(String deviceIp, int mode) {
        this.enableCheckBox.setChecked(false);
        this.showLoadingDialog();
        if (deviceInfo.getModuleType().supportsDeviceLog()) {
            // readDeviceLog runs inside Observable.create, so one emitted string reaches
            // onDeviceLogSent and any exception reaches onDeviceLogError.
            RxHelper.applySchedulers((Observable) Observable.create(new ObservableOnSubscribe() {
                @Override
                public void subscribe(ObservableEmitter emitter) throws Exception {
                    ActivitySettingRemote.readDeviceLog(deviceIp, emitter);
                }
            }))
                    .subscribe(new Consumer<Object>() {
                public void accept(Object it) {
                    ActivitySettingRemote.this.onDeviceLogSent(mode, it);
                }
            }, new Consumer<Throwable>() {
                public void accept(Throwable throwable) {
                    ActivitySettingRemote.this.onDeviceLogError(throwable, mode);
                }
            });
        } else {
            this.dismissLoadingDialog();
            this.showRemoteErrorDialog(mode);
        }
    }

    /**
     * Mode 1 shows a toast, 2 offers to retry the server step, and 3 shows lastError and then
     * reloads the state; mode 4 matches no branch, so nothing is shown.
     */
    private void showRemoteErrorDialog(int mode) {
        if (mode == 1) {
            Toast.makeText(this.context, ResourceIds4.operationFailed, Toast.LENGTH_SHORT).show();
        } else if (mode == 3) {
            this.showNotice("" + this.lastError.getErrorCode(), this.lastError.getMessage(),
                    confirmed -> ActivitySettingRemote.this.reloadAfterError(confirmed));
        } else {
            if (mode == 2) {
                this.showCustomConfirmDialog(this.getString(ResourceIds4.openRemoteFailedTitle), this.getString(ResourceIds4.openRemoteFailedMessage),
                        this.getString(ResourceIds4.openRemoteFailedPositive), this.getString(ResourceIds4.openRemoteFailedNegative),
                        retry -> ActivitySettingRemote.this.onRetryOpenRemote(retry));
            }
        }
    }

    /**
     * Sets the checkbox and status text from remoteState, then shows the bind button only while
     * TCP is enabled and the current user is not among the bound accounts.
     */
    private void updateViews() {
        this.enableCheckBox.setChecked(this.remoteState.tcpEnabled);
        if (this.remoteState.tcpEnabled) {
            this.hintText.setVisibility(View.VISIBLE);
            this.accountList.setVisibility(View.VISIBLE);
            this.actionButton.setVisibility(View.VISIBLE);
            // With TCP on, the status text tells whether the link is kept alive.
            if (this.remoteState.linkKeepAlive) {
                this.statusText.setText(this.getString(ResourceIds4.remoteKeepAlive));
            } else {
                this.statusText.setText(this.getString(ResourceIds4.remoteNotKeepAlive));
            }
        } else {
            this.hintText.setVisibility(View.GONE);
            this.accountList.setVisibility(View.INVISIBLE);
            this.actionButton.setVisibility(View.GONE);
            this.statusText.setText(this.getString(ResourceIds4.remoteDisabled));
        }

        // An empty userId matches only an account whose userName is also empty, so it normally
        // counts as not bound.
        if (this.findAccountByName(this.userId) == null) {
            this.accountText.setText(this.getString(ResourceIds4.accountNotBound));
            if (this.remoteState.tcpEnabled) {
                this.actionButton.setVisibility(View.VISIBLE);
            }
        } else {
            this.accountText.setText(this.getString(ResourceIds4.accountBound));
            this.actionButton.setVisibility(View.GONE);
        }

        // Refreshes the list rows after accounts has been refilled in place.
        this.accountAdapter.notifyDataSetChanged();
    }

    /**
     * Final step of disabling: marks the device RemoteNotFound in ConnectionManager, shows a
     * progress dialog that cannot be cancelled, and closes the screen when the countdown ends.
     */
    private void waitForDeviceReset() {
        ConnectionManager.getCurrent().findDeviceInfoByMacAddress(this.deviceInfo.getMacAddress())
                .setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote.RemoteNotFound);
        ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(1);
        pd.setMessage(this.getString(ResourceIds4.waitingCloseRemote));
        pd.setIndeterminate(false);
        pd.setMax(100);
        pd.setCancelable(false);
        pd.show();
        CountdownTimer waitStateCountdownTimer = new CountdownTimer();
        waitStateCountdownTimer.setCallback(new CountdownTimer.DelayTaskCallback() {
            @Override
            public void onFinished(CountdownTimer timer) {
                pd.dismiss();
                ActivitySettingRemote.this.finish();
            }

            @Override
            public void onProgress(CountdownTimer timer, double progress) {
                // Progress from the timer is a fraction; 0.375 becomes Math.round(37.5) = 38 on
                // the 0–100 bar.
                pd.setProgress((int) Math.round(progress * 100.0));
            }
        });
        // The screen closes only when this countdown reports it has finished.
        waitStateCountdownTimer.start(20000);
    }

    /**
     * Second step of enabling, between the local configuration and the server registration; it
     * shows a progress dialog that cannot be cancelled while the countdown runs.
     */
    private void waitForRemoteReset() {
        Logger2.log("openRemoteStep2WaitingToReset");
        ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(1);
        pd.setMessage(this.getString(ResourceIds4.waitingOpenRemote));
        pd.setIndeterminate(false);
        pd.setMax(100);
        pd.setCancelable(false);
        pd.show();
        CountdownTimer waitStateCountdownTimer = new CountdownTimer();
        waitStateCountdownTimer.setCallback(new CountdownTimer.DelayTaskCallback() {
            @Override
            public void onFinished(CountdownTimer timer) {
                // Skips the server step when the user has already left the screen during the wait.
                if (ActivitySettingRemote.this.isFinishing()) {
                    return;
                }
                pd.dismiss();
                ActivitySettingRemote.this.openRemoteStep(false);
            }

            @Override
            public void onProgress(CountdownTimer timer, double progress) {
                pd.setProgress((int) Math.round(progress * 100.0));
            }
        });
        waitStateCountdownTimer.start(20000);
    }

    /**
     * Id of the single unbind entry in the account menu.
     */
    private static final int RemoteAccountUnbind = 1;
}
