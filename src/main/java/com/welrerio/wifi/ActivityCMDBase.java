/*
 * Base Android activity that resolves a group of devices from the launching intent, splits them
 * into locally reachable (Wi-Fi or BLE) and remote-only devices, and turns each user action into
 * protocol command packages. Each setter builds one package for the local list and, usually only
 * when a sync flag is set and remote devices exist, a second one for the remote list. It hands
 * both to sendCommand or a variant, then updates the cached state on the devices it addressed.
 * Local packages are either written straight through ConnectionManager or queued on a QuerySender
 * that lives between onStart and onStop, while remote packages go through the base class's
 * callback senders, usually behind a loading dialog. requestDeviceData is the separate
 * request/response path, which delivers a byte reply through ResultCallback.
 */
package com.welrerio.wifi;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.BrightnessTempItems;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.Protocol.CommandPackage.CommandItem;
import com.welrerio.wifi.COMM.Protocol.CommandPackagePowerOverDuraion;
import com.welrerio.wifi.COMM.Protocol.CommandPackageSegments;
import com.welrerio.wifi.COMM.Protocol.CommandPackageBrightness;
import com.welrerio.wifi.COMM.Protocol.LevelItems;
import com.welrerio.wifi.COMM.Protocol.CommandPackageStaticColorful;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.COMM.Protocol.CustomFrameItems;
import com.welrerio.wifi.COMM.Protocol.RawArrayItems;
import com.welrerio.wifi.COMM.Protocol.RawBytesItems;
import com.welrerio.wifi.COMM.Protocol.ColorItems;
import com.welrerio.wifi.COMM.Protocol.RawArrayTimingItems;
import com.welrerio.wifi.COMM.Protocol.IndexItems;
import com.welrerio.wifi.COMM.Protocol.PowerItems;
import com.welrerio.wifi.COMM.Protocol.ColorDeviceItems;
import com.welrerio.wifi.COMM.Protocol.RgbCommandBuilder;
import com.welrerio.wifi.COMM.Protocol.WhiteCommandBuilder;
import com.welrerio.wifi.COMM.Protocol.BrightnessItems;
import com.welrerio.wifi.COMM.QuerySender;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo.ConnectionStatus;
import com.welrerio.wifi.Device.Type.Ctrl_RGBW_UFO_0x04;
import com.welrerio.wifi.Model.colorful.StaticColorful;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import remote.ErrorConsumer;
import common.ApiResult;
import util.HexUtils;
import app.model2.SceneGroup;
import app.model2.SceneItem2;
import app.model2.DeviceGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivityCMDBase extends ActivityBase {
    /**
     * Taken from the DEVICE_TYPE intent extra in onCreate, 0 when the extra is absent.
     */
    private int deviceType;
    /**
     * The active QuerySender. It is null before onStart and after stopQuery, and while it is null
     * sendCommand and sendCommandQuietly drop every package.
     */
    protected QuerySender sendQuery;
    /**
     * Outer-instance reference used from anonymous callbacks, such as the done handler in
     * setSegmentsByGroup.
     */
    ActivityCMDBase self = this;
    /**
     * Every device resolved in onCreate from the intent's MAC list, in list order; MACs that
     * cannot be resolved are left out.
     */
    private ArrayList<BaseDeviceInfo> deviceInfos = new ArrayList();
    /**
     * Lowest LED version across the group. It starts at 255 so the first device lowers it, and it
     * stays 255 when the group is empty.
     */
    private int minVersion = 255;
    private ArrayList groupDeviceMacs;
    /**
     * Default used when the intent carries no WIRING_TYPE extra.
     */
    private int wiringType = 5;
    /**
     * True only if every device in the group passes isVersionAtLeast5; computed once in onCreate.
     */
    private boolean allSupportE = false;
    /**
     * True only if every device in the group passes isVersionAtLeast11; computed once in onCreate.
     */
    private boolean allSupportF = false;
    private String deviceTitle = "";
    /**
     * Starts empty and is filled in onCreate with the devices whose status is OnLineLocal_Wifi or
     * OnlineLocal_BLE. These devices receive packages directly or through the query.
     */
    protected ArrayList<BaseDeviceInfo> localDeviceInfos = new ArrayList();
    /**
     * Devices whose status is OnLineRemoteOnly. A device in any other status is in deviceInfos but
     * in neither list, so the setters send it nothing.
     */
    protected ArrayList<BaseDeviceInfo> remoteDeviceInfos = new ArrayList();
    /**
     * When false, onStop leaves the query sender running.
     */
    private boolean stopQueryOnStop = true;

    /**
     * Receives the outcome of requestDeviceData. onSuccess gets a byte[] on both the local and the
     * remote path, and onFailure gets a message and a numeric code.
     */
    public interface ResultCallback<T> {
        void onFailure(String message, int errorCode);

        void onSuccess(T data);
    }

    /**
     * Done handler for remote sends made by sendCommand; it only closes the loading dialog opened
     * there.
     */
    private void reload() {
        dismissLoadingDialog();
    }

    /**
     * The remote path returns its reply as hex text. It is decoded here so callers get the same
     * byte[] type as the local path delivers.
     */
    private static void notifySuccess(ResultCallback resultCallback, String json) {
        resultCallback.onSuccess(HexUtils.hexToBytes(json));
    }

    /**
     * Sends a LevelItems package at once and stores the channel, cast to a byte, as each addressed
     * device's state byte. Values above 127 wrap, so channel 200 is stored as -56.
     */
    public void setChannelLevel(int channel, float value, boolean isSyncDevice) {
        ArrayList<BaseDeviceInfo> devicesLocalWifi = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> devicesGlobalWifi = getRemoteDeviceInfos();
        sendCommand(new LevelItems(devicesLocalWifi, channel, value), (!isSyncDevice || devicesGlobalWifi.size() <= 0) ? null : new LevelItems(devicesGlobalWifi, channel, value), false);
        // State is recorded right after the send call is issued, without waiting for any reply
        // from the devices.
        Iterator it = devicesLocalWifi.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setStateByte((byte) channel);
        }
        // The remote cache is updated under the same condition that built the remote package, so
        // remote devices that were not sent to keep their old state.
        if (isSyncDevice && devicesGlobalWifi.size() > 0) {
            Iterator it2 = devicesGlobalWifi.iterator();
            while (it2.hasNext()) {
                ((BaseDeviceInfo) it2.next()).setStateByte((byte) channel);
            }
        }
    }

    /**
     * Queues a timer package for local devices only; remote devices never receive it.
     */
    public void setTimerPackage(int timerIndex, int hour, int minute) {
        sendCommand(new RgbCommandBuilder(getLocalDeviceInfos(), false, 0, timerIndex, hour, minute), (CommandPackage) null, true);
    }

    /**
     * Uses the same builder as setTimerPackage, but with its boolean set to true. The package is
     * queued and goes to local devices only.
     */
    public void sendSchedule(int index, int level) {
        ArrayList<BaseDeviceInfo> local = getLocalDeviceInfos();
        sendCommand(new RgbCommandBuilder(local, true, index, 0, 0, level), (CommandPackage) null, true);
    }

    /**
     * Sends an IndexItems package at once. Unlike the power and level setters, it updates no
     * cached device state.
     */
    public void setMode(int mode, boolean applyToRemote) {
        ArrayList<BaseDeviceInfo> local = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> globals = getRemoteDeviceInfos();
        sendCommand(new IndexItems(local, mode), (!applyToRemote || globals.size() <= 0) ? null : new IndexItems(globals, mode), false);
    }

    /**
     * After sending, records the new power state on each device that was actually addressed.
     */
    public void setPower(boolean on, boolean applyToRemote) {
        ArrayList<BaseDeviceInfo> local = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> globals = getRemoteDeviceInfos();
        sendCommand(new PowerItems(local, on), (!applyToRemote || globals.size() <= 0) ? null : new PowerItems(globals, on), false);
        Iterator it = local.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setPowerState(on);
        }
        if (applyToRemote && globals.size() > 0) {
            Iterator it2 = globals.iterator();
            while (it2.hasNext()) {
                ((BaseDeviceInfo) it2.next()).setPowerState(on);
            }
        }
    }

    /**
     * Sent at once to local devices, and to remote ones only when applyToRemote is set and any
     * exist. No cached state is changed.
     */
    public void setPowerOverDuration(CommandPackagePowerOverDuraion.PowerType type, int hour, int minute, boolean applyToRemote) {
        ArrayList<BaseDeviceInfo> local = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> globals = getRemoteDeviceInfos();
        sendCommand(new CommandPackagePowerOverDuraion(local, type, hour, minute), (!applyToRemote || globals.size() <= 0) ? null : new CommandPackagePowerOverDuraion(globals, type, hour, minute), false);
    }

    /**
     * Queues a scene package for local devices only.
     */
    public void setScene(int sceneId) {
        sendCommand(new RgbCommandBuilder(getLocalDeviceInfos(), sceneId), (CommandPackage) null, true);
    }

    /**
     * The remote package is built whenever remote devices exist, whatever includeRemote says. The
     * flag only chooses between sendCommand, which shows a loading dialog, and sendCommandQuietly,
     * which does not.
     */
    public void setStaticColor(StaticColorful staticColorful, boolean includeRemote) {
        CommandPackageStaticColorful commandPackage;
        ArrayList<BaseDeviceInfo> local = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> remoteDeviceInfos = getRemoteDeviceInfos();
        CommandPackageStaticColorful commandPackage2 = new CommandPackageStaticColorful(local, staticColorful);
        if (!remoteDeviceInfos.isEmpty()) {
            commandPackage = new CommandPackageStaticColorful(remoteDeviceInfos, staticColorful);
        } else {
            commandPackage = null;
        }
        if (includeRemote) {
            sendCommand(commandPackage2, commandPackage, false);
        } else {
            sendCommandQuietly(commandPackage2, commandPackage, false);
        }
        // Marks every device in the group as powered on, including devices that were in neither
        // list and so received nothing.
        Iterator it = deviceInfos.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setPowerState(true);
        }
    }

    /**
     * Only brightness is cached, cast to a byte as the state byte; value and temperature go into
     * the package alone.
     */
    public void setCctBrightness(int brightness, float value, int temperature, boolean applyToRemote) {
        ArrayList<BaseDeviceInfo> local = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> globals = getRemoteDeviceInfos();
        sendCommand(new CommandPackageBrightness(local, brightness, value, temperature), (!applyToRemote || globals.size() <= 0) ? null : new CommandPackageBrightness(globals, brightness, value, temperature), false);
        Iterator it = local.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setStateByte((byte) brightness);
        }
        if (applyToRemote && globals.size() > 0) {
            Iterator it2 = globals.iterator();
            while (it2.hasNext()) {
                ((BaseDeviceInfo) it2.next()).setStateByte((byte) brightness);
            }
        }
    }

    /**
     * The package is queued on the query sender, and the temperature and brightness pair is cached
     * on each addressed device.
     */
    public void sendCct(int temperature, int brightness, boolean applyToRemote) {
        ArrayList<BaseDeviceInfo> local = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> globals = getRemoteDeviceInfos();
        sendCommand(new BrightnessTempItems(local, brightness, temperature), (!applyToRemote || globals.size() <= 0) ? null : new BrightnessTempItems(globals, brightness, temperature), true);
        Iterator it = local.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setColorTemperature(temperature, brightness);
        }
        if (applyToRemote && globals.size() > 0) {
            Iterator it2 = globals.iterator();
            while (it2.hasNext()) {
                ((BaseDeviceInfo) it2.next()).setColorTemperature(temperature, brightness);
            }
        }
    }

    /**
     * Queues a BrightnessItems package carrying the level, then caches that level as each
     * addressed device's white value.
     */
    public void setEffect(int level, boolean applyToRemote) {
        ArrayList<BaseDeviceInfo> local = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> globals = getRemoteDeviceInfos();
        sendCommand(new BrightnessItems(local, level), (!applyToRemote || globals.size() <= 0) ? null : new BrightnessItems(globals, level), true);
        Iterator it = local.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setWhiteValue(level);
        }
        if (applyToRemote && globals.size() > 0) {
            Iterator it2 = globals.iterator();
            while (it2.hasNext()) {
                ((BaseDeviceInfo) it2.next()).setWhiteValue(level);
            }
        }
    }

    /**
     * Writes the raw bytes to local devices at once, without the isFinishing and sendQuery checks
     * that sendCommand makes, so it still works while the query is stopped. Remote devices get the
     * same bytes whenever any exist, with no flag and no loading dialog.
     */
    public void sendRawCommand(byte[] data) {
        ArrayList<BaseDeviceInfo> local = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> global = getRemoteDeviceInfos();
        RawBytesItems cp = new RawBytesItems(local, data);
        RawBytesItems cpGlobal = null;
        if (global.size() > 0) {
            cpGlobal = new RawBytesItems(global, data);
        }
        Iterator it = cp.getDeviceCommandItems().iterator();
        while (it.hasNext()) {
            CommandItem item = (CommandItem) it.next();
            // Items whose data is null are skipped, so a package can leave out devices it has no
            // bytes for.
            if (item.data != null) {
                ConnectionManager.getCurrent().sendDataByDevice(item.device, item.data);
            }
        }
        if (cpGlobal != null) {
            sendCommandsWithCallback(cpGlobal, (DoneCallback) null);
        }
    }

    // Local devices get the package directly or through the query; remote ones through the server with a loading dialog.
    public void sendCommand(CommandPackage cp, CommandPackage cpGlobal, boolean isReloadSequence) {
        // A finishing activity, or one whose query has not started or was stopped, drops both
        // packages, local and remote, and opens no dialog.
        if (isFinishing() || this.sendQuery == null) {
            return;
        }
        // Queued packages are sent later by the QuerySender through sendDirect. Otherwise each
        // item is written to its device right now.
        if (isReloadSequence) {
            this.sendQuery.addCommandPackageToQuery(cp);
        } else {
            Iterator it = cp.getDeviceCommandItems().iterator();
            while (it.hasNext()) {
                CommandItem item = (CommandItem) it.next();
                if (item.data != null) {
                    ConnectionManager.getCurrent().sendDataByDevice(item.device, item.data);
                }
            }
        }
        // The loading dialog opened here is closed by reload once the remote send reports done.
        if (cpGlobal != null) {
            updateLoadingDialog("Loading");
            final ActivityCMDBase cmdActivity = this;
            sendCommandsWithCallback(cpGlobal, new DoneCallback() {
                @Override
                public void onDone() {
                    cmdActivity.reload();
                }
            });
        }
    }

    /**
     * Immediate write of each item with non-null data, with no lifecycle checks. The QuerySender
     * created in restartQuery sends its due packages through this method.
     */
    public void sendDirect(CommandPackage cp) {
        Iterator it = cp.getDeviceCommandItems().iterator();
        while (it.hasNext()) {
            CommandItem item = (CommandItem) it.next();
            if (item.data != null) {
                ConnectionManager.getCurrent().sendDataByDevice(item.device, item.data);
            }
        }
    }

    /**
     * Same dispatch as sendCommand, except that the remote package is sent with no dialog and no
     * done handler.
     */
    public void sendCommandQuietly(CommandPackage cp, CommandPackage cpGlobal, boolean isReloadSequence) {
        if (isFinishing() || this.sendQuery == null) {
            return;
        }
        if (isReloadSequence) {
            this.sendQuery.addCommandPackageToQuery(cp);
        } else {
            Iterator it = cp.getDeviceCommandItems().iterator();
            while (it.hasNext()) {
                CommandItem item = (CommandItem) it.next();
                if (item.data != null) {
                    ConnectionManager.getCurrent().sendDataByDevice(item.device, item.data);
                }
            }
        }
        if (cpGlobal != null) {
            sendCommandsWithCallback(cpGlobal, (DoneCallback) null);
        }
    }

    /**
     * Sends bytes to one device and reports its reply through callback. Local Wi-Fi or BLE devices
     * go through a background AsyncTask, and remote-only devices go through the web service. For
     * any other status the method returns without ever invoking the callback.
     */
    public void requestDeviceData(Context context, BaseDeviceInfo deviceInfo, final byte[] sendBytes, int timeout, final ResultCallback callback) {
        if (deviceInfo.getConnectionStatus() == ConnectionStatus.OnLineLocal_Wifi || deviceInfo.getConnectionStatus() == ConnectionStatus.OnlineLocal_BLE) {
            // doInBackground runs on a worker thread and onPostExecute on the main thread, so on
            // the local path the callback is invoked on the main thread.
            AsyncTask<BaseDeviceInfo, Void, ApiResult> task = new AsyncTask<BaseDeviceInfo, Void, ApiResult>() {
                protected ApiResult sendInBackground(BaseDeviceInfo... params) {
                    // The caller's timeout is passed on, together with a fixed 5000 as the last
                    // argument of sendPayload.
                    return TimerCommands.sendPayload(params[0], sendBytes, timeout, 5000);
                }

                protected void deliverResult(ApiResult result) {
                    // Code 0 counts as success, and the result data is cast to byte[]. Any other
                    // code goes to onFailure with the result's message.
                    if (result.getCode() == 0) {
                        callback.onSuccess((byte[]) result.getData());
                    } else {
                        callback.onFailure(result.getMessage(), result.getCode());
                    }
                    super.onPostExecute(result);
                }

                @Override
                protected ApiResult doInBackground(BaseDeviceInfo... params) {
                    return sendInBackground(params);
                }

                @Override
                protected void onPostExecute(ApiResult result) {
                    deliverResult(result);
                }
            };
            task.execute(new BaseDeviceInfo[]{deviceInfo});
        } else if (deviceInfo.getConnectionStatus() == ConnectionStatus.OnLineRemoteOnly) {
            // A successful reply arrives as a hex string and is decoded by notifySuccess. Errors
            // pass on the exception's message and error code.
            WelrerioService.sendRequestCommand2(deviceInfo.getDeviceId(), sendBytes, timeout).subscribe(json -> notifySuccess(callback, json), new ErrorConsumer() {
                @Override
                public void onError(RequestErrorException e) {
                    callback.onFailure(e.getMessage(), e.getErrorCode());
                }
            });
        }
    }

    /**
     * Only takes effect for an onStop that happens after this call.
     */
    public void setStopQueryOnStop(boolean stopQueryOnStop) {
        this.stopQueryOnStop = stopQueryOnStop;
    }

    /**
     * Starts a fresh sender with a fixed period of 100 and a delay of 1.
     */
    public void startQuery() {
        restartQuery(100, 1);
    }

    /**
     * Stops and drops any running sender first, so only one sender drains packages at a time. The
     * new sender hands each due package to sendDirect.
     */
    public void restartQuery(int period, int delay) {
        if (this.sendQuery != null) {
            this.sendQuery.stop();
            this.sendQuery = null;
        }
        this.sendQuery = new QuerySender() {
            @Override
            public void TimeToSendCommandPackageBase(CommandPackage cp) {
                sendDirect(cp);
            }
        };
        this.sendQuery.StartSendQuery(period, delay);
    }

    /**
     * After this call, sendCommand and sendCommandQuietly drop packages until startQuery or
     * restartQuery runs again.
     */
    public void stopQuery() {
        if (this.sendQuery != null) {
            this.sendQuery.stop();
            this.sendQuery = null;
        }
    }

    public boolean isAllSupportE() {
        return this.allSupportE;
    }

    public ArrayList getGroupDeviceMacs() {
        return this.groupDeviceMacs;
    }

    /**
     * Returns the DEVICE_TITLE extra, which is null when the intent did not carry one.
     */
    public String getDeviceTitle() {
        getTitle();
        return this.deviceTitle;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public ArrayList<BaseDeviceInfo> getDeviceInfos() {
        return this.deviceInfos;
    }

    /**
     * Returns the cached list. It filters deviceInfos by local status only when the field is null.
     */
    public ArrayList<BaseDeviceInfo> getLocalDeviceInfos() {
        if (this.localDeviceInfos != null) {
            return this.localDeviceInfos;
        }
        this.localDeviceInfos = new ArrayList<>();
        Iterator it = this.deviceInfos.iterator();
        while (it.hasNext()) {
            BaseDeviceInfo baseDeviceInfo = (BaseDeviceInfo) it.next();
            if (baseDeviceInfo.getConnectionStatus() == ConnectionStatus.OnLineLocal_Wifi || baseDeviceInfo.getConnectionStatus() == ConnectionStatus.OnlineLocal_BLE) {
                this.localDeviceInfos.add(baseDeviceInfo);
            }
        }
        return this.localDeviceInfos;
    }

    public int getMinVersion() {
        return this.minVersion;
    }

    /**
     * Returns the cached list. It filters deviceInfos for OnLineRemoteOnly only when the field is
     * null.
     */
    public ArrayList<BaseDeviceInfo> getRemoteDeviceInfos() {
        if (this.remoteDeviceInfos != null) {
            return this.remoteDeviceInfos;
        }
        this.remoteDeviceInfos = new ArrayList<>();
        Iterator it = this.deviceInfos.iterator();
        while (it.hasNext()) {
            BaseDeviceInfo baseDeviceInfo = (BaseDeviceInfo) it.next();
            if (baseDeviceInfo.getConnectionStatus() == ConnectionStatus.OnLineRemoteOnly) {
                this.remoteDeviceInfos.add(baseDeviceInfo);
            }
        }
        return this.remoteDeviceInfos;
    }

    /**
     * Resolves the group, reads the configuration extras, and derives the version summary and the
     * local/remote split that every setter relies on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Each MAC in GROUP_DEVICE_MAC is looked up in the current ConnectionManager. Unknown MACs
        // are skipped, every MAC is skipped when there is no ConnectionManager, and a duplicate
        // MAC adds its device twice.
        this.groupDeviceMacs = intent.getStringArrayListExtra("GROUP_DEVICE_MAC");
        if (this.groupDeviceMacs != null) {
            Iterator it = this.groupDeviceMacs.iterator();
            while (it.hasNext()) {
                String mac = (String) it.next();
                if (ConnectionManager.getCurrent() != null) {
                    BaseDeviceInfo info = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac);
                    if (info != null) {
                        this.deviceInfos.add(info);
                    }
                }
            }
        }
        this.deviceType = intent.getIntExtra("DEVICE_TYPE", 0);
        this.wiringType = intent.getIntExtra("WIRING_TYPE", 5);
        this.deviceTitle = intent.getStringExtra("DEVICE_TITLE");
        // Both flags start true and any device lacking the version clears them, so an empty group
        // keeps both true.
        this.allSupportF = true;
        this.allSupportE = true;
        Iterator it2 = this.deviceInfos.iterator();
        while (it2.hasNext()) {
            BaseDeviceInfo device = (BaseDeviceInfo) it2.next();
            if (device.getLedVersion() < this.minVersion) {
                this.minVersion = device.getLedVersion();
            }
            // The local and remote partition is built here, which is why the getters later find
            // non-null lists and return them unchanged.
            if (device.getConnectionStatus() == ConnectionStatus.OnLineLocal_Wifi || device.getConnectionStatus() == ConnectionStatus.OnlineLocal_BLE) {
                this.localDeviceInfos.add(device);
            }
            if (device.getConnectionStatus() == ConnectionStatus.OnLineRemoteOnly) {
                this.remoteDeviceInfos.add(device);
            }
            if (!device.isVersionAtLeast5()) {
                this.allSupportE = false;
            }
            if (!device.isVersionAtLeast11()) {
                this.allSupportF = false;
            }
        }
        // With no resolved devices a toast is shown and finish() is called. onCreate still
        // completes, and the finishing state makes sendCommand ignore any later calls.
        if (this.deviceInfos.size() == 0) {
            Context context = App.getInstance();
            Toast.makeText(context, getString(R.string.no_devices_found), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Creates a new query sender each time the activity starts, replacing any sender that was left
     * running.
     */
    @Override
    public void onStart() {
        startQuery();
        super.onStart();
    }

    /**
     * Tears the sender down unless setStopQueryOnStop(false) was called, in which case queued
     * packages keep being sent after the activity stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.stopQueryOnStop) {
            stopQuery();
        }
    }

    public int getWiringType() {
        return this.wiringType;
    }

    /**
     * The boolean only decides whether a remote RawArrayItems package is built. The local package
     * is always written at once, and no state is cached.
     */
    public void setPixelColors(int[] cols, boolean isReloadSequence) {
        ArrayList<BaseDeviceInfo> localDeviceInfos2 = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> remoteDeviceInfos2 = getRemoteDeviceInfos();
        sendCommand(new RawArrayItems(localDeviceInfos2, cols), (!isReloadSequence || remoteDeviceInfos2.size() <= 0) ? null : new RawArrayItems(remoteDeviceInfos2, cols), false);
    }

    /**
     * isReloadSequence goes into CustomFrameItems itself and does not queue anything; the local
     * package is written at once. isSyncDevice gates the remote package, and addressed devices get
     * state byte 95 afterwards.
     */
    public void setSegmentPattern(boolean isReloadSequence, int patternId, int segment, int backGroundBrightness, int segmentBrightness, int mask, int time, boolean isSyncDevice) {
        ArrayList<BaseDeviceInfo> localDeviceInfos2 = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> remoteDeviceInfos2 = getRemoteDeviceInfos();
        sendCommand(new CustomFrameItems(localDeviceInfos2, isReloadSequence, patternId, segment, backGroundBrightness, segmentBrightness, mask, time), (!isSyncDevice || remoteDeviceInfos2.size() <= 0) ? null : new CustomFrameItems(remoteDeviceInfos2, isReloadSequence, patternId, segment, backGroundBrightness, segmentBrightness, mask, time), false);
        Iterator it = localDeviceInfos2.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setStateByte((byte) 95);
        }
        if (isSyncDevice && remoteDeviceInfos2.size() > 0) {
            Iterator it2 = remoteDeviceInfos2.iterator();
            while (it2.hasNext()) {
                ((BaseDeviceInfo) it2.next()).setStateByte((byte) 95);
            }
        }
    }

    /**
     * Queues a ColorDeviceItems package built from speed, and caches speed through setColor on
     * each addressed device.
     */
    public void sendColor(int speed, boolean isSyncDevice) {
        ArrayList<BaseDeviceInfo> localDeviceInfos2 = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> remoteDeviceInfos2 = getRemoteDeviceInfos();
        sendCommand(new ColorDeviceItems(localDeviceInfos2, speed), (!isSyncDevice || remoteDeviceInfos2.size() <= 0) ? null : new ColorDeviceItems(remoteDeviceInfos2, speed), true);
        Iterator it = localDeviceInfos2.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setColor(speed);
        }
        if (isSyncDevice && remoteDeviceInfos2.size() > 0) {
            Iterator it2 = remoteDeviceInfos2.iterator();
            while (it2.hasNext()) {
                ((BaseDeviceInfo) it2.next()).setColor(speed);
            }
        }
    }

    /**
     * Sent at once rather than queued. How the cache is updated depends on the device type.
     */
    public void sendColor(int pattern, int brightness, boolean isSyncDevice) {
        ArrayList<BaseDeviceInfo> localDeviceInfos2 = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> remoteDeviceInfos2 = getRemoteDeviceInfos();
        sendCommand(new WhiteCommandBuilder(localDeviceInfos2, pattern, brightness), (!isSyncDevice || remoteDeviceInfos2.size() <= 0) ? null : new WhiteCommandBuilder(remoteDeviceInfos2, pattern, brightness), false);
        Iterator it = localDeviceInfos2.iterator();
        while (it.hasNext()) {
            BaseDeviceInfo device = (BaseDeviceInfo) it.next();
            // Ctrl_RGBW_UFO_0x04 devices store both values through setRgbwValues. Every other type
            // keeps only pattern through setColor, and brightness is not cached for them.
            if (device instanceof Ctrl_RGBW_UFO_0x04) {
                ((Ctrl_RGBW_UFO_0x04) device).setRgbwValues(pattern, brightness);
            } else {
                device.setColor(pattern);
            }
        }
        if (isSyncDevice && remoteDeviceInfos2.size() > 0) {
            Iterator it2 = remoteDeviceInfos2.iterator();
            while (it2.hasNext()) {
                BaseDeviceInfo device2 = (BaseDeviceInfo) it2.next();
                if (device2 instanceof Ctrl_RGBW_UFO_0x04) {
                    ((Ctrl_RGBW_UFO_0x04) device2).setRgbwValues(pattern, brightness);
                } else {
                    device2.setColor(pattern);
                }
            }
        }
    }

    /**
     * Queues a ColorItems package and caches the level through setBrightness on each addressed
     * device.
     */
    public void setBrightnessLevel(int brightnessLevel, boolean isSyncDevice) {
        ArrayList<BaseDeviceInfo> localDeviceInfos2 = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> remoteDeviceInfos2 = getRemoteDeviceInfos();
        sendCommand(new ColorItems(localDeviceInfos2, brightnessLevel), (!isSyncDevice || remoteDeviceInfos2.size() <= 0) ? null : new ColorItems(remoteDeviceInfos2, brightnessLevel), true);
        Iterator it = localDeviceInfos2.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setBrightness(brightnessLevel);
        }
        if (isSyncDevice && remoteDeviceInfos2.size() > 0) {
            Iterator it2 = remoteDeviceInfos2.iterator();
            while (it2.hasNext()) {
                ((BaseDeviceInfo) it2.next()).setBrightness(brightnessLevel);
            }
        }
    }

    /**
     * Flattens a scene group into a fixed 16-entry color array and sends it as timed segments.
     */
    public void setPaletteColors(SceneGroup group, boolean isSyncDevice) {
        int[] colors = new int[16];
        // Items are looked up by 1-based position.
        for (int i = 0; i < 16; i++) {
            // Positions without an item keep the default 0. For example, a group with items only
            // at positions 1 and 3 sets colors[0] and colors[2] and leaves fourteen zeros.
            SceneItem2 item = group.findItem(i + 1);
            if (item != null) {
                colors[i] = item.getItemType();
            }
        }
        // The group's count becomes sendCount and its index becomes effectTime.
        setColorSegments(colors, group.getCount(), group.getIndex(), isSyncDevice);
    }

    /**
     * Sends at once to local devices and, when synced, to remote ones; addressed devices get state
     * byte 96 afterwards.
     */
    public void setColorSegments(int[] colors, int sendCount, int effectTime, boolean isSyncDevice) {
        RawArrayTimingItems commandPackage2;
        ArrayList<BaseDeviceInfo> localDeviceInfos2 = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> remoteDeviceInfos2 = getRemoteDeviceInfos();
        RawArrayTimingItems localPackage = new RawArrayTimingItems(localDeviceInfos2, colors, sendCount, effectTime);
        if (isSyncDevice && remoteDeviceInfos2.size() > 0) {
            commandPackage2 = new RawArrayTimingItems(remoteDeviceInfos2, colors, sendCount, effectTime);
        } else {
            commandPackage2 = null;
        }
        sendCommand(localPackage, commandPackage2, false);
        Iterator it = localDeviceInfos2.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setStateByte((byte) 96);
        }
        if (isSyncDevice && remoteDeviceInfos2.size() > 0) {
            Iterator it2 = remoteDeviceInfos2.iterator();
            while (it2.hasNext()) {
                ((BaseDeviceInfo) it2.next()).setStateByte((byte) 96);
            }
        }
    }

    /**
     * Builds a remote package even when there are no remote devices and wraps each package in a
     * one-element list for sendCommandListsAsync. Unlike sendCommand, this path does not check
     * isFinishing or sendQuery.
     */
    public void setSegmentsByGroup(DeviceGroup deviceGroup) {
        ArrayList<BaseDeviceInfo> local = getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> globals = getRemoteDeviceInfos();
        CommandPackageSegments ret = new CommandPackageSegments(local, deviceGroup);
        CommandPackageSegments retGlobal = new CommandPackageSegments(globals, deviceGroup);
        ArrayList buf1 = new ArrayList();
        buf1.add(ret);
        ArrayList buf2 = new ArrayList();
        buf2.add(retGlobal);
        updateLoadingDialog(getString(R.string.loading_message));
        sendCommandListsAsync(buf1, buf2, new DoneCallback() {
            @Override
            public void onDone() {
                // The loading dialog closes only when the async list send reports done.
                self.dismissLoadingDialog();
            }
        });
        // State bytes are set to 96 right away, before the async send has finished.
        Iterator it = local.iterator();
        while (it.hasNext()) {
            ((BaseDeviceInfo) it.next()).setStateByte((byte) 96);
        }
        if (globals.size() > 0) {
            Iterator it2 = globals.iterator();
            while (it2.hasNext()) {
                ((BaseDeviceInfo) it2.next()).setStateByte((byte) 96);
            }
        }
    }
}
