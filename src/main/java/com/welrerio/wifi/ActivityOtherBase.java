/*
 * Gives screens a device-polling lifecycle and helpers for sending raw bytes. The querySender
 * field holds at most one QuerySender: startQuery stops any existing one before creating a new
 * one, onStart always starts the default query, and onStop stops it. Each CommandPackage the
 * sender emits goes through sendCommandPackage, which writes every item with non-null data through
 * ConnectionManager. sendCommandToDevices and sendCommandToDevice split targets by connection
 * status, so local Wi-Fi or BLE devices are written directly while remote-only devices go through
 * the web service.
 */
package com.welrerio.wifi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.Protocol.RawBytesItems;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.COMM.QuerySender;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import java.util.ArrayList;

import remote.ErrorConsumer;
import util.HexUtils;
import common.ApiResult;

/**
 * Polls devices between onStart and onStop. It also sends raw bytes either over local links or
 * through WelrerioService, depending on each device's connection status.
 */
public class ActivityOtherBase extends ActivityWithLocationPermissionForBleBase {
    /**
     * Null whenever no polling is running; only startQuery assigns it, and stopQuery sets it back
     * to null after stopping it.
     */
    protected QuerySender querySender;

    public void startDefaultQuery() {

        // Passes 100 and 2 as StartSendQuery's dueTime and count.
        startQuery(100, 2);
    }

    public void startQuery(int dueTime, int count) {
        if (querySender != null) {
            querySender.stop();
            querySender = null;
        }

        querySender = new QuerySender() {
            @Override
            public void TimeToSendCommandPackageBase(CommandPackage commandPackage) {
                sendCommandPackage(commandPackage);
            }
        };
        querySender.StartSendQuery(dueTime, count);
    }

    public void stopQuery() {
        if (querySender != null) {
            querySender.stop();
            querySender = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * Starts true, so onStop stops polling; onStart restarts it on the next return to the screen.
     */
    private boolean stopQueryOnStop = true;

    @Override
    protected void onStart() {
        super.onStart();

        startDefaultQuery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (stopQueryOnStop)
            stopQuery();

    }

    /**
     * A device whose status is none of OnLineLocal_Wifi, OnlineLocal_BLE or OnLineRemoteOnly falls
     * into neither filter, so the bulk send skips it.
     */
    public ArrayList filterLocalOnlineDevices(ArrayList<BaseDeviceInfo> devices) {
        ArrayList localdevices = new ArrayList();
        for (BaseDeviceInfo dev : devices) {
            if ((dev.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) || (dev.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE))
                localdevices.add(dev);
        }
        return localdevices;
    }

    public ArrayList filterRemoteOnlineDevices(ArrayList<BaseDeviceInfo> devices) {
        ArrayList localdevices = new ArrayList();
        for (BaseDeviceInfo dev : devices) {
            if (dev.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)
                localdevices.add(dev);
        }
        return localdevices;
    }

    public void sendCommandToDevices(byte[] data, ArrayList<BaseDeviceInfo> devices) {
        ArrayList localdevices = filterLocalOnlineDevices(devices);
        ArrayList remotedevices = filterRemoteOnlineDevices(devices);

        // The local package is always built, even from an empty list, while the remote one is
        // built only when remote devices exist. Items whose data is null are skipped.
        RawBytesItems localPkg = new RawBytesItems(localdevices, data);
        RawBytesItems remotePkg = null;
        if (remotedevices.size() > 0)
            remotePkg = new RawBytesItems(remotedevices, data);

        for (CommandPackage.CommandItem item : localPkg.getDeviceCommandItems()) {
            if (item.data != null) {
                ConnectionManager.getCurrent().sendDataByDevice(item.device, item.data);
            }

        }
        if (remotePkg != null) {
            // Remote-only devices are sent through the inherited sendCommandsWithCallback with a
            // null callback, so no result is reported to the caller.
            sendCommandsWithCallback(remotePkg, null);
        }


    }

    public void sendCommandPackage(CommandPackage cmdPkg) {


        for (CommandPackage.CommandItem item : cmdPkg.getDeviceCommandItems()) {
            if (item.data != null) {
                ConnectionManager.getCurrent().sendDataByDevice(item.device, item.data);
            }
        }

    }

    public interface ResultCallback {
        void onSuccess(Object r);

        void onError(String mac, int errorCode);
    }

    public void sendCommandToDevice(Context context, BaseDeviceInfo deviceInfo, byte[] data, final int dueTime, final ResultCallback callback) {

        // Local devices are handled on a background AsyncTask through TimerCommands.sendPayload,
        // and the outcome is delivered on the UI thread. A result code of 0 goes to onSuccess with
        // the payload; any other code goes to onError with the result's message and code.
        if ((deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) || (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE)) {


            final byte[] buf = data;
            final int tt = dueTime;


            AsyncTask task = new AsyncTask<BaseDeviceInfo, Integer, ApiResult<byte[]>>() {
                @Override
                protected ApiResult<byte[]> doInBackground(BaseDeviceInfo... params) {

                    final BaseDeviceInfo dev = params[0];

                    return TimerCommands.sendPayload(dev, buf, tt, 5 * 1000);
                }

                @Override
                protected void onPostExecute(ApiResult<byte[]> result) {

                    if (result.getCode() == 0) {
                        callback.onSuccess(result.getData());
                    } else {
                        callback.onError(result.getMessage(), result.getCode());
                    }


                    super.onPostExecute(result);
                }
            };

            task.execute(new BaseDeviceInfo[]{deviceInfo});
        } else if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            final int tt = dueTime;

            WelrerioService.sendRequestCommand2(deviceInfo.getMacAddress(), data, tt)

                    .subscribe(response -> callback.onSuccess(HexUtils.hexToBytes(response)), new ErrorConsumer() {
                        @Override
                        public void onError(RequestErrorException e) {
                            callback.onError(e.getMessage(), e.getErrorCode());
                        }
                    });
        }


    }
}
