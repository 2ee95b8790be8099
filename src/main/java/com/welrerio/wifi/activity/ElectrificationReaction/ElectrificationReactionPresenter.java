/*
 * Presenter that holds the mode and switch values for ElectrificationReactionActivity and reads or
 * writes them on the device. The transport is chosen from the connection status. A local Wi-Fi or
 * BLE status uses TimerCommands on an AsyncTask. A remote-only status uses a WelrerioService
 * request addressed by MAC. Any other status, or a null device, reports the device as offline.
 * Reads take byte 2 as the mode and byte 3 as the switch, where 1 means on. Writes encode the
 * current fields with BasicCommands.buildToggle.
 */
package com.welrerio.wifi.activity.ElectrificationReaction;

import android.os.AsyncTask;

import com.welrerio.wifi.COMM.Protocol.BasicCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.ResourceIds4;

import remote.ErrorConsumer;

import command.BasePresenter;

import util.HexUtils;

import common.ApiResult;

public class ElectrificationReactionPresenter extends BasePresenter {
    private final BaseDeviceInfo device;
    /**
     * Mirror of the activity's switch, kept current through setEnabled and sent by saveSettings.
     */
    private boolean enabled;
    /**
     * Mirror of the activity's mode, kept current through setMode and sent by saveSettings.
     */
    private int mode;

    public ElectrificationReactionPresenter(BaseDeviceInfo device2, ElectrificationReactionActivity activity) {
        super(activity);
        device = device2;
    }

    protected void setMode(int mode2) {
        mode = mode2;
    }

    protected void setEnabled(boolean enabled2) {
        enabled = enabled2;
    }

    // reads the current mode and switch state from the device, locally or through the server
    protected void loadSettings() {
        ((ElectrificationReactionActivity) activity).showDefaultProgress();
        if (device == null) {
            ((ElectrificationReactionActivity) activity).showError("Device is null");
        }
        // The same read command is used by the local and remote branches, and both pass 11 as the
        // third argument.
        byte[] cmd = HexUtils.hexToBytes("E00C");
        // Only the two local statuses take the AsyncTask path; the status is read once per branch
        // test at call time.
        if (device != null && (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE)) {
            new AsyncTask<BaseDeviceInfo, Void, ApiResult<byte[]>>() {
                protected ApiResult<byte[]> runRequest(BaseDeviceInfo... params) {
                    // Runs on the AsyncTask's background thread through doInBackground.
                    return TimerCommands.sendExpectLength(device, cmd, 11);
                }

                protected void handleResult(ApiResult<byte[]> result) {
                    ((ElectrificationReactionActivity) activity).dismissProgress();
                    // Code 0 is the only success. Data {a, b, 2, 1} gives mode 2 with the switch
                    // on, and four bytes are the minimum; a shorter reply shows "response data is
                    // null".
                    if (result.getCode() == 0) {
                        byte[] data = (byte[]) result.getData();
                        if (data.length > 3) {
                            // The byte is widened with its sign, so values above 127 become
                            // negative modes, which the activity treats like any mode other than
                            // 2.
                            mode = data[2];
                            enabled = data[3] == 1;
                            ((ElectrificationReactionActivity) activity).setMode(mode);
                            ((ElectrificationReactionActivity) activity).setSwitch(enabled);
                            return;
                        }
                        ((ElectrificationReactionActivity) activity).showError("response data is null");
                        return;
                    }
                    ((ElectrificationReactionActivity) activity).showError(result.getMessage());
                }

                @Override
                protected ApiResult<byte[]> doInBackground(BaseDeviceInfo... baseDeviceInfos) {
                    return runRequest(baseDeviceInfos);
                }

                @Override
                protected void onCancelled() {
                    ((ElectrificationReactionActivity) activity).dismissProgress();
                }

                @Override
                protected void onPostExecute(ApiResult<byte[]> result) {
                    handleResult(result);
                }
            }.execute(new BaseDeviceInfo[]{device});
        } else if (device == null || device.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            ((ElectrificationReactionActivity) activity).dismissProgress();
            ((ElectrificationReactionActivity) activity).showError(App.getInstance().getString(ResourceIds4.device_offline));
        } else {
            // The remote reply arrives as a hex string and is decoded in handleModeResponse.
            WelrerioService.sendRequestCommand2(device.getMacAddress(), cmd, 11).subscribe(s -> handleModeResponse(s), new ErrorConsumer() {
                @Override
                public void onError(RequestErrorException requestErrorException) {
                    ((ElectrificationReactionActivity) activity).dismissProgress();
                    ((ElectrificationReactionActivity) activity).showError(requestErrorException.getMessage());
                }
            });
        }
    }

    private void handleModeResponse(String responseData) {
        byte[] data = HexUtils.hexToBytes(responseData);
        ((ElectrificationReactionActivity) activity).dismissProgress();
        // A remote reply shorter than four bytes leaves the current values unchanged without an
        // error, unlike the local path.
        if (data.length > 3) {
            mode = data[2];
            enabled = data[3] == 1;
            ((ElectrificationReactionActivity) activity).setMode(mode);
            ((ElectrificationReactionActivity) activity).setSwitch(enabled);
        }
    }

    /**
     * Sends the fields as they stand when save is pressed, over the same transport choice used by
     * loadSettings.
     */
    protected void saveSettings() {
        ((ElectrificationReactionActivity) activity).showDefaultProgress();
        if (device != null && (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE)) {
            new AsyncTask<Void, Void, ApiResult<Void>>() {
                protected ApiResult<Void> runRequest(Void... voidArr) {
                    // The command is built on the background thread from the fields at the moment
                    // the task runs.
                    return TimerCommands.writeCommand(device, BasicCommands.buildToggle(mode, enabled));
                }

                protected void handleResult(ApiResult<Void> result) {
                    super.onPostExecute(result);
                    ((ElectrificationReactionActivity) ElectrificationReactionPresenter.this.activity).dismissProgress();
                }

                @Override
                protected ApiResult<Void> doInBackground(Void... voidArr) {
                    return runRequest(voidArr);
                }

                @Override
                protected void onPostExecute(ApiResult<Void> result) {
                    handleResult(result);
                }
            }.execute(new Void[0]);
        } else if (device == null || device.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            ((ElectrificationReactionActivity) activity).dismissProgress();
            ((ElectrificationReactionActivity) activity).showError(App.getInstance().getString(ResourceIds4.device_offline));
        } else {
            byte[] data = BasicCommands.buildToggle(mode, enabled);
            // The remote write passes 0 as the third argument, where the read passed 11.
            WelrerioService.sendRequestCommand2(device.getMacAddress(), data, 0).subscribe(s -> handleSwitchResponse(s), new ErrorConsumer() {
                @Override
                public void onError(RequestErrorException requestErrorException) {
                    ((ElectrificationReactionActivity) activity).dismissProgress();
                    ((ElectrificationReactionActivity) activity).showError(requestErrorException.getMessage());
                }
            });
        }
    }

    /**
     * The reply content is not parsed; receiving any reply just closes the progress indicator.
     */
    private void handleSwitchResponse(String responseData) {
        ((ElectrificationReactionActivity) activity).dismissProgress();
    }
}
