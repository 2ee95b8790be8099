/*
 * Base presenter for sending device commands over local connections or through the web service.
 * The constructor resolves the given MAC addresses to known devices and splits them into local and
 * remote-only lists. It takes the protocol type and wiring type from the first match, and finishes
 * the activity when nothing matches. sendCommands sends nothing unless querySender is set, which
 * startQueryTimer does. When it is set, sendCommands queues or directly sends the local package,
 * and may send the second package through WelrerioService while a progress indicator is shown.
 */
package command;

import android.util.Log;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.QuerySender;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.BaseActivity;
import com.welrerio.wifi.ResourceIds4;

import remote.ErrorConsumer;
import util.HexUtils;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseCommandPresenter extends BasePresenter {
    protected QuerySender querySender;

    /**
     * Replaced by the list passed to the constructor; its entries are read as MAC address strings.
     */
    protected ArrayList macAddresses = new ArrayList();
    protected ArrayList devices = new ArrayList();
    protected ArrayList localDevices = new ArrayList();
    protected ArrayList remoteDevices = new ArrayList();
    protected int deviceType;
    protected int deviceSeries;

    public BaseCommandPresenter(BaseActivity context, ArrayList macAddresses) {
        super(context);
        this.macAddresses = macAddresses;
        Iterator it = macAddresses.iterator();
        while (it.hasNext()) {
            BaseDeviceInfo finddeviceinfobymacaddress = ConnectionManager.getCurrent().findDeviceInfoByMacAddress((String) it.next());
            if (finddeviceinfobymacaddress != null) {
                this.devices.add(finddeviceinfobymacaddress);
                // Wi-Fi and BLE local devices both go to localDevices and remote-only ones to
                // remoteDevices; any other status leaves the device only in devices.
                if (finddeviceinfobymacaddress.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
                    this.localDevices.add(finddeviceinfobymacaddress);
                } else if (finddeviceinfobymacaddress.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
                    this.localDevices.add(finddeviceinfobymacaddress);
                } else if (finddeviceinfobymacaddress.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                    this.remoteDevices.add(finddeviceinfobymacaddress);
                }
            }
        }
        if (this.devices.size() > 0) {
            // Type and series come from the first resolved device only; the other devices are not
            // checked against it.
            BaseDeviceInfo baseDeviceInfo = (BaseDeviceInfo) this.devices.get(0);
            this.deviceType = baseDeviceInfo.getProtocolType();
            this.deviceSeries = baseDeviceInfo.getMappedWiringType();
            return;
        }
        // No address matched a known device, so the screen is closed, and deviceType and
        // deviceSeries stay 0.
        context.finish();
    }
    private ArrayList buildCommandItems(CommandPackage commandPackage) {
        ArrayList commandItems = new ArrayList();
        Iterator<CommandPackage.CommandItem> it = commandPackage.getDeviceCommandItems().iterator();
        while (it.hasNext()) {
            CommandPackage.CommandItem next2 = it.next();
            byte[] data = next2.data;
            // Items without data are skipped; the rest become a MAC address plus a hex-encoded
            // payload for the web request.
            if (data != null) {
                SODataCommandItem sODataCommandItem = new SODataCommandItem();
                sODataCommandItem.macAddress = next2.device.getMacAddress();
                sODataCommandItem.hexData = HexUtils.toHexString(data);
                commandItems.add(sODataCommandItem);
            }
        }
        return commandItems;
    }

    private void refresh() {
        activity.dismissProgress();
    }

    private static void invokeCallback(DoneCallback doneCallback, Object result) {
        if (doneCallback != null) {
            doneCallback.onDone();
        }
    }

    public void sendCommands(CommandPackage commandPackage, CommandPackage commandPackage2, boolean sendByQuery) {
        if (activity.isFinishing()) {
            return;
        }
        // Without a QuerySender nothing is sent, not even the remote package.
        if (this.querySender != null) {
            if (sendByQuery) {
                Log.i("BaseCommandPresenter", "needSendByQuery");
                this.querySender.addCommandPackageToQuery(commandPackage);
            } else {
                Log.i("BaseCommandPresenter", "NoNeedSendByQuery");
                for (CommandPackage.CommandItem next : commandPackage.getDeviceCommandItems()) {
                    if (next.data != null) {
                        ConnectionManager.getCurrent().sendDataByDevice(next.device, next.data);
                    }
                }
            }
            // The remote package goes out only when sendByQuery is true and it holds at least one
            // item. The progress shown here is dismissed by refresh once the request finishes or
            // fails.
            if (commandPackage2 != null && commandPackage2._deviceCommandItems.size() > 0 && sendByQuery) {
                activity.showProgress(ResourceIds4.progressMessage);
                sendWithCallback(commandPackage2, () -> refresh());
            }
        }
    }

    public void sendDirect(CommandPackage commandPackage){
        for (CommandPackage.CommandItem next : commandPackage.getDeviceCommandItems()) {
            if (next.data != null) {
                ConnectionManager.getCurrent().sendDataByDevice(next.device, next.data);
            }
        }
    }

    public void sendWithCallback(CommandPackage commandPackage, final DoneCallback doneCallback) {
        ArrayList buildCommandItems = buildCommandItems(commandPackage);
        // bindToLifecycle ties the subscription to the activity lifecycle. Success and request
        // errors both end in onDone, so the caller's follow-up runs either way.
        WelrerioService.sendCommandBatch2(buildCommandItems).compose(this.activity.bindToLifecycle()).subscribe(result -> invokeCallback(doneCallback, result), new ErrorConsumer(){
            @Override
            public void onRequestError(RequestErrorException throwable) {
                if(doneCallback != null){
                    doneCallback.onDone();
                }
            }
        });
    }

    public void startQuery() {
        // Uses a delay of 100 and a maxCount of 1.
        startQueryTimer(100, 1);
    }

    public void startQueryTimer(int delayTime, int maxCount) {
        // Any running sender is stopped first, so only one QuerySender from this presenter is
        // active.
        QuerySender querySender = this.querySender;
        if (querySender != null) {
            querySender.stop();
            this.querySender = null;
        }
        QuerySender querySender2 = new QuerySender() {
            @Override
            public void TimeToSendCommandPackageBase(final CommandPackage commandPackage) {
                // Packages released by the sender are written straight to the devices with
                // sendDirect.
                BaseCommandPresenter.this.sendDirect(commandPackage);
            }
        };
        this.querySender = querySender2;
        querySender2.StartSendQuery(delayTime, maxCount);
    }

    public void stopQuery() {
        QuerySender querySender = this.querySender;
        if (querySender != null) {
            querySender.stop();
            this.querySender = null;
        }
    }

    public interface DoneCallback {
        void onDone();
    }
}
