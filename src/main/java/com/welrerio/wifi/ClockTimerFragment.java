/*
 * Drives the timer tab for one device. The first time the page is shown, it loads the timers
 * either locally, through one state query that also returns the clock, or remotely, through two
 * web-service requests with timers first and clock second. Loaded timers fill a list that is
 * shared in place with the adapter. Every toggle or delete saves the whole list to all local and
 * remote devices, and a successful return from the editor reloads from the device. The clock text
 * is mirrored on the host activity so it can be shown again when the view is recreated, and a
 * failed load asks whether to retry the same path or close the activity.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.picker.ValuePickerPopup;

import com.welrerio.wifi.COMM.Protocol.CommandPackageByDeviceType;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.ScheduleEntry;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;

import app.adapter.TimerListAdapter;

import java.util.ArrayList;
import java.util.Calendar;

import util.HexUtils;
import util.TimeFormatter;

/**
 * Lists the current device's timers, shows its clock, and saves changes to local and remote
 * devices. The list holds at most 8 timers, because the add button is hidden at 8.
 */
public class ClockTimerFragment extends BaseFragment {
    private Button addButton;
    private ListView timerList;
    private TextView emptyView;
    private TextView timeText;
    private LinearLayout timePickerRow;

    /**
     * The hosting activity, set in onViewCreated. Its pendingText field holds the last clock text
     * shown here.
     */
    private ActivityTabForSwitch host;
    /**
     * True until loadTimers has run once. setUserVisibleHint checks it to start only the first
     * load.
     */
    private boolean firstLoad = true;

    /**
     * The adapter gets this same list instance, so the list is only ever cleared and refilled,
     * never replaced.
     */
    private ArrayList timers = new ArrayList();
    /**
     * Created in initViews over the timers list and the current device. Every toggle it reports
     * leads to saveTimers.
     */
    private TimerListAdapter timerAdapter;

    /**
     * Taken from the host in onViewCreated and may be null. It is the device whose status picks
     * the load and clock paths.
     */
    private BaseDeviceInfo device;

    /**
     * Must run after initViews, because it uses the list, empty text, add button and adapter. For
     * example, 0 timers shows the empty text, 5 shows the list and the add button, and 8 shows the
     * list without it.
     */
    private void setTimers(ArrayList newTimers) {
        // Clearing and refilling in place keeps the adapter's reference valid.
        this.timers.clear();
        this.timers.addAll(newTimers);
        if (newTimers.size() == 0)
        {
            timerList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            timerList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        // At 8 or more timers, no more can be added.
        if (newTimers.size() >= 8)
            addButton.setVisibility(View.GONE);
        else
            addButton.setVisibility(View.VISIBLE);

        // Needed so the ListView redraws from the refilled list.
        timerAdapter.notifyDataSetChanged();
    }

    /**
     * Used for the local state reply. A null time in it shows "Error!" through updateTimeText.
     */
    private void applyTimerData(ScheduleEntry data){
        updateTimeText(data.time);
        setTimers(data.items);
    }

    /**
     * Runs when the time row is tapped, and chooses the path by the device's current connection
     * status.
     */
    private void syncTimeFromDevice() {
        // Local Wi-Fi and BLE query the clock directly, and remote-only goes through the web
        // service. Any other status leaves the text as it is.
        if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE){

            // Runs asynchronously. The text changes only when one of the callbacks fires.
            new ActivityTabForSwitch.QueryClockTask(device, new ActivityTabForSwitch.ClockCallback() {
                @Override
                public void onError() {
                    timeText.setText(getActivity().getString(StringIds.timeQueryFailed));
                }

                @Override
                public void onSuccess(Calendar data) {
                    updateTimeText(data);
                }
            }).execute(new Void[0]);
        }
        else if(device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            syncTimeRemote(device);
        }
    }
    private void syncTimeRemote(BaseDeviceInfo deviceInfo) {
        // The hex reply is parsed in showTimeFromString. A failed request sets the failure text.
        byte[] command = ProtocolCommands.buildLightCommand(true);
        WelrerioService.sendRequestCommand2(deviceInfo.getMacAddress(), command, 12)
                .subscribe(s -> showTimeFromString(s), new ErrorConsumer(){
                    @Override
                    public void onError(RequestErrorException ex){
                        timeText.setText(getActivity().getString(StringIds.timeQueryFailed));
                    }
                });
    }
    /**
     * Finds the views and wires the handlers. It reads device for the adapter, so onViewCreated
     * sets device before calling it.
     */
    private void initViews(View view)
    {

        timeText = (TextView) view.findViewById(ViewIds.timeText);
        addButton = (Button) view.findViewById(ViewIds.addTimerButton);
        timerList = (ListView) view.findViewById(ViewIds.timerList);
        emptyView = (TextView) view.findViewById(ViewIds.emptyTimerText);
        timePickerRow = (LinearLayout) view.findViewById(ViewIds.timeRow);

        // Tapping the time row queries the clock again, without reloading the timers.
        timePickerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncTimeFromDevice();
            }
        });
        timerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                showTimerItemMenu(position);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
        // Every toggle saves the whole list to all devices at once.
        timerAdapter = new TimerListAdapter(getTabActivity(), timers, device, new TimerListAdapter.OnToggleListener() {
            @Override
            public void onToggle(TimerDetailItem timer) {
                saveTimers();
            }
        });
        timerList.setAdapter(timerAdapter);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes an empty EditUniID here, where the item menu passes the timer's uuid.
                openTimerEditor(timers, "");
            }
        });
    }

    /**
     * Turns the hex reply into bytes, then into a Calendar through the protocol parser.
     */
    private void showTimeFromString(String string) {
        final Calendar timeData = ProtocolCommands.ResponseParser.parseClock(HexUtils.hexToBytes(string));

        // An unparsable reply leaves the current time text.
        if (timeData != null) {
            updateTimeText(timeData);
        }
    }
    /**
     * Called with the raw hex reply from loadTimersRemote. For example, a reply with three timers
     * of which one is in the past shows two timers, closes the loading dialog, and then starts the
     * clock request.
     */
    private void parseTimers(final BaseDeviceInfo deviceInfo, String string) {
        final ArrayList<TimerDetailItem> timerList = ProtocolCommands.ResponseParser.parseTimerItems(HexUtils.hexToBytes(string));

        if (timerList != null) {

            ArrayList<TimerDetailItem> activeTimers = new ArrayList<>();

            for(TimerDetailItem t : timerList) {
                // Only timers still in the future are shown and later saved.
                if(t.isInFuture())
                    activeTimers.add(t);
            }

            setTimers(activeTimers);
            getTabActivity().dismissLoadingDialog();
            // The clock is fetched as a second request, only after the timers have loaded.
            syncTimeRemote(deviceInfo);
        }
        else
        {
            getTabActivity().dismissLoadingDialog();
            // An unparsable reply is treated like a failed request: the retry dialog opens on the
            // remote path.
            confirmRetry(deviceInfo,true);
        }
    }

    /**
     * Runs from the delayed post in setUserVisibleHint.
     */
    private void loadTimers() {
        // No current device means the activity is already finishing.
        if (device == null)
            return;
        loadTimersFor(device);
        // Cleared so that later visibility changes do not reload.
        firstLoad = false;
    }

    /**
     * Chooses the load path by the device's status at call time. It also runs after the editor
     * returns.
     */
    private void loadTimersFor(final BaseDeviceInfo device)
    {

        if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE){
            loadTimersLocal(device);
        }
        else if(device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            loadTimersRemote(device);
        }
        else {
            // Any status other than the three online ones closes the activity.
            getTabActivity().finish();
        }

    }
    /**
     * Shows the loading dialog, then queries the device's state on a background task. On error,
     * the retry dialog is bound to the local path.
     */
    private void loadTimersLocal(final BaseDeviceInfo deviceInfo){
        getTabActivity().updateLoadingDialog(getString(StringIds.loadingTimers));

        new ActivityTabForSwitch.QueryStateTask(deviceInfo, new ActivityTabForSwitch.StateCallback() {
            @Override
            public void onError() {

                getTabActivity().dismissLoadingDialog();
                confirmRetry(deviceInfo, false);
            }

            @Override
            public void onSuccess(ScheduleEntry data) {
                // One state reply carries both the clock and the timers.
                applyTimerData(data);
                getTabActivity().dismissLoadingDialog();
            }
        }).execute(new Void[0]);
    }
    /**
     * Shows the loading dialog and sends the timer request through the web service. On success,
     * parseTimers closes the dialog. On error, it closes here and the retry is bound to the remote
     * path.
     */
    private void loadTimersRemote( final BaseDeviceInfo deviceInfo) {
        getTabActivity().updateLoadingDialog(getString(StringIds.loadingTimers));

        byte[] command = ProtocolCommands.buildPowerAltCommand(true);

        WelrerioService.sendRequestCommand2(deviceInfo.getMacAddress(), command,100)
                .subscribe(s -> parseTimers(deviceInfo,s), new ErrorConsumer(){
                    @Override
                    public void onError(RequestErrorException ex){
                        getTabActivity().dismissLoadingDialog();
                        confirmRetry(deviceInfo,true);
                    }
                });
    }

    /**
     * Sends the whole list rather than a single change, so a delete is saved by sending the list
     * without the removed timer.
     */
    private void saveTimers() {
        // A snapshot of the current list, shared by both packages, so edits made after this call
        // are not sent.
        ArrayList<TimerDetailItem> timers = new ArrayList<>(this.timers);

        // Both device lists come from the host activity, and each package pairs one of them with
        // the same snapshot.
        ArrayList localDevices = getTabActivity().getLocalDeviceInfos();
        ArrayList remoteDevices = getTabActivity().getRemoteDeviceInfos();

        CommandPackageByDeviceType localPackage = new CommandPackageByDeviceType(localDevices, timers);
        CommandPackageByDeviceType remotePackage = new CommandPackageByDeviceType(remoteDevices, timers);

        getTabActivity().updateLoadingDialog(getString(StringIds.savingTimers));

        // The loading dialog stays up until onDone runs.
        getTabActivity().sendCommandsAsync(localPackage, remotePackage, new ActivityBase.DoneCallback() {
            @Override
            public void onDone() {

                // Re-evaluated against the live list, which may have changed since the save
                // started.
                if (ClockTimerFragment.this.timers.size() >= 8)
                    addButton.setVisibility(View.GONE);
                else
                    addButton.setVisibility(View.VISIBLE);
                getTabActivity().dismissLoadingDialog();
            }
        });
    }
    /**
     * Every caller dismisses the loading dialog before this, so a retry opens a fresh one. The
     * remote flag comes from the path that failed.
     */
    private void confirmRetry(final BaseDeviceInfo device, final boolean remote) {
        getTabActivity().showConfirmDialog(getString(StringIds.loadFailedTitle), getString(StringIds.loadFailedMessage), new ActivityBase.BooleanCallback() {
            @Override
            public void onResult(boolean isOk) {
                if (isOk) {
                    // The retry reuses the path that failed, whatever the device's status is now.
                    // Cancelling closes the activity.
                    if (remote == false) {
                        loadTimersLocal(device);
                    } else {
                        loadTimersRemote(device);
                    }
                }
                else
                {
                    getTabActivity().finish();
                }
            }
        });
    }

    /**
     * Opens an Edit/Delete popup for the long-pressed timer. The timer object is captured here, so
     * the delete removes that object and not whatever sits at the position later.
     */
    private void showTimerItemMenu(final int index) {
        // position is used directly as the index, which holds while the list has no header views.
        final TimerDetailItem timer = (TimerDetailItem) timers.get(index);

        ArrayList items = new ArrayList();
        items.add(new ListValueItem(1, getString(StringIds.editTimer)));
        items.add(new ListValueItem(2, getString(StringIds.deleteTimer)));

        ValuePickerPopup vp = new ValuePickerPopup(getTabActivity()) {
            @Override
            public void onItemSelected(int t, ListValueItem value) {
                int mItemIndex = value.value;
                // Value 1 edits and 2 deletes, so the popup values above must match these.
                if (mItemIndex == 1) {
                    // Passes this timer's uuid as EditUniID, along with the whole list.
                    openTimerEditor(timers, timer.uuid);
                } else if (mItemIndex == 2) {
                    // Removed by object, then saved, then redrawn. The add button is updated in
                    // saveTimers' callback.
                    timers.remove(timer);
                    saveTimers();
                    timerAdapter.notifyDataSetChanged();
                }
            }
        };
        vp.setItems(items);
        vp.showPopup(getView());
    }
    private void updateTimeText(Calendar parsedTime) {
        // Kept on the host activity so onStart can show it again when the view comes back. A null
        // time shows "Error!".
        host.pendingText = "Error!";

        if (parsedTime != null) {
            host.pendingText = TimeFormatter.format(getTabActivity(), parsedTime.getTime());
        }

        timeText.setText(host.pendingText);
    }

    /**
     * Public, and takes the list plus a uuid. An empty uuid comes from the add button. The
     * ArrayList is passed as a Serializable extra under "TimerItems".
     */
    public void openTimerEditor(ArrayList items, String uuid)
    {
        Intent intent = new Intent(getActivity(), ActivityCMDTimerEditorSwitch.class);

        // The title, type, group MACs and wiring type all come from the host activity.
        intent.putExtra("DEVICE_TITLE", getTabActivity().getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getTabActivity().getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getTabActivity().getGroupDeviceMacs());
        intent.putExtra("WIRING_TYPE", getTabActivity().getWiringType());
        intent.putExtra("TimerItems", items);
        intent.putExtra("EditUniID", uuid);
        // Request code 1 with RESULT_OK reloads from the device in onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * A cancelled editor or any other request code leaves the list as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 1))
        {
            // Reloads without touching firstLoad.
            loadTimersFor(this.device);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the layout root's XML layout parameters are not applied.
        View v = inflater.inflate(LayoutIds.fragmentTimerList, null);
        return v;
    }

    @Override
    public void onStart(){
        super.onStart();
        // host is set in onViewCreated, which runs before onStart.
        timeText.setText(host.pendingText);
    }
    /**
     * Sets device, then host, then the views, because initViews needs device for the adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        device = getTabActivity().getCurrentDevice();
        // When device is null, the activity is asked to finish, but setup still continues below.
        if (device == null) {
            getTabActivity().finish();
        }

        // The host must be an ActivityTabForSwitch, or this cast throws.
        host = (ActivityTabForSwitch)getActivity();
        initViews(view);
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only the first time the page becomes visible, 100 ms later on the main thread.
        // firstLoad is cleared when the posted call runs.
        if ((isVisibleToUser) && firstLoad)
            App.getMainHandler().postDelayed(() -> loadTimers(), 100);
    }
}
