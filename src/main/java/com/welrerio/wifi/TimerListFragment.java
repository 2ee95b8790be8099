/*
 * Shows one device's pending timers, with at most 8 allowed. Loading depends on the connection
 * status. Local devices are queried with QueryScheduleTask. Remote devices get a service command
 * whose hex reply is parsed, keeping only timers still in the future. Both paths end in
 * setTimerList, which refills the list the countdown adapter shares and updates the empty view and
 * the add button. Deleting or tapping a timer sends the whole list to the local and remote
 * devices. Adding or editing goes through an editor activity with request code 2 and then reloads.
 * Failures ask whether to reconnect, and declining finishes the activity.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.picker.ValuePickerPopup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrerio.wifi.COMM.Protocol.ListPayloadItems;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import app.adapter.CountdownTimerAdapter;

import java.util.ArrayList;

import util.HexUtils;

import remote.ErrorConsumer;

public class TimerListFragment extends BaseFragment {

    private SwipeRefreshLayout refreshView;
    private ListView timerList;
    private CountdownTimerAdapter timerAdapter;
    private FloatingActionButton addButton;
    private TextView emptyView;
    private BaseDeviceInfo device;
    private ActivityTabForSwitch parentActivity;
    /**
     * True until the first load caused by the fragment becoming visible.
     */
    private boolean needsRefresh = true;

    /**
     * Shared by reference with the adapter, so it is always refilled in place.
     */
    private ArrayList<TimerDetailItem> timers = new ArrayList();

    private void initViews(View root){
        this.refreshView = root.findViewById(R.id.timer_refresh_swipe);
        this.refreshView.setDistanceToTriggerSync(200);
        this.refreshView.setSize(SwipeRefreshLayout.LARGE);
        // Pull-to-refresh runs the same connection-based load as every other reload.
        this.refreshView.setOnRefreshListener(() -> refreshTimers());

        this.timerList = root.findViewById(R.id.timer_listview);
        this.addButton = root.findViewById(R.id.btn_add);
        this.emptyView = root.findViewById(R.id.text_empty_view);

        this.timerAdapter = new CountdownTimerAdapter(getTabActivity(), this.timers, this.device, item -> onTimerItemClicked(item));
        this.timerList.setAdapter(this.timerAdapter);
        this.addButton.setOnClickListener(btn->onAddClicked(btn));
        this.timerList.setOnItemLongClickListener((AdapterView<?> parent, View view1, int position, long id) -> onTimerLongClicked(parent, view1, position, id));
    }

    /**
     * Decodes the hex reply into bytes and parses timer items. A null result counts as a failure
     * and offers a remote reconnect. Otherwise only timers still in the future are kept.
     */
    private void parseTimers(BaseDeviceInfo deviceInfo,String hexStatus){
        byte[] statusData =  HexUtils.hexToBytes(hexStatus);
        ArrayList<TimerDetailItem> timerLists = ProtocolCommands.ResponseParser.parseTimerItems(statusData);
        if(timerLists!=null){
            ArrayList<TimerDetailItem> _timers =  new ArrayList<TimerDetailItem>();
            for(TimerDetailItem timer: timerLists){
                if(timer.isInFuture()) _timers.add(timer);
            }
            setTimerList(_timers);
            this.getTabActivity().dismissLoadingDialog();
        }else{
            this.getTabActivity().dismissLoadingDialog();
            askReconnect(deviceInfo,true);
        }
    }

    /**
     * The spinner stops at once; progress is shown by the loading dialog that loadTimers opens.
     */
    private void refreshTimers(){
        loadTimers(this.device);
        this.refreshView.setRefreshing(false);
    }

    /**
     * Any tap re-sends the whole current list; the tapped item itself is not used.
     */
    private void onTimerItemClicked(TimerDetailItem item){
        confirmTimerSync();
    }

    /**
     * An empty edit id opens the editor for a new timer. Adding is ignored once 8 timers exist.
     */
    private void onAddClicked(View btn){
        if(this.timers.size()<8){
            openTimerEditor(this.timers, "");
        }
    }

    private boolean onTimerLongClicked(AdapterView<?> parent, View view, int pos, long id){
        showTimerMenu(pos);
        return false;
    }

    /**
     * Runs when the send finishes. It hides the add button at 8 or more timers and closes the
     * loading dialog.
     */
    private void updateAddButton(){
        if (this.timers.size() >= 8) {
            this.addButton.setVisibility(View.GONE);
        } else {
            this.addButton.setVisibility(View.VISIBLE);
        }
        this.getTabActivity().dismissLoadingDialog();
    }

    @Override
    public void setUserVisibleHint(boolean visible){
        super.setUserVisibleHint(visible);
        // The load is posted 100 ms later on the main handler. needsRefresh is cleared only in
        // refreshOnVisible after the device check, so with no device the load is tried again on
        // the next visibility.
        if (visible && this.needsRefresh) {

            App.getMainHandler().postDelayed(() -> refreshOnVisible(), 100);

        }
    }

    private void refreshOnVisible(){
        if (this.device == null) return;
        loadTimers(this.device);
        this.needsRefresh = false;
    }

    /**
     * A confirmed reconnect retries the same path that failed, local or remote. A declined one
     * finishes the activity.
     */
    private void onConnectionResult(boolean isRemote, BaseDeviceInfo deviceInfo,boolean success){
        if(success){
            if(!isRemote){
                loadLocalTimers(deviceInfo);
            }else{
                loadRemoteTimers(deviceInfo);
            }
        }else{
            getTabActivity().finish();
        }
    }
    /**
     * Wi-Fi or BLE local connections query the device directly, a remote-only connection goes
     * through the service, and any other status finishes the activity.
     */
    private void loadTimers(BaseDeviceInfo deviceInfo){
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi
            || deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            loadLocalTimers(deviceInfo);
        } else if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            loadRemoteTimers(deviceInfo);
        }else{
            getTabActivity().finish();
        }
    }

    /**
     * The same copy of the current list is packed for both the local and the remote device sets,
     * and updateAddButton runs when sending completes.
     */
    private void confirmTimerSync(){
        //下达命令
        ArrayList items = new ArrayList(this.timers);

        ArrayList<BaseDeviceInfo> local_devices = this.getTabActivity().getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> remote_devices = this.getTabActivity().getRemoteDeviceInfos();

        ListPayloadItems localPayloads = new ListPayloadItems(local_devices,items);
        ListPayloadItems remotePayloads = new ListPayloadItems(remote_devices,items);

        getTabActivity().updateLoadingDialog(getString(R.string.verifying_schedules));
        getTabActivity().sendCommandsAsync(localPayloads, remotePayloads, () -> updateAddButton());
    }

    private void askReconnect(BaseDeviceInfo deviceInfo,boolean isRemote){
        getTabActivity().showConfirmDialog(
                getString(R.string.cannot_connect_device),
                getString(R.string.ask_reconnect_device),
                success -> onConnectionResult(isRemote,deviceInfo,success));
    }

    private void showTimerMenu(int pos){
        // The item is captured before the popup opens, so the later choice acts on the timer that
        // was long-pressed even if positions shift.
        TimerDetailItem timerItem = timers.get(pos);
        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(1, getString(R.string.action_edit_timer)));
        items.add(new ListValueItem(2, getString(R.string.action_delete_timer)));
        ValuePickerPopup popup = new ValuePickerPopup(this.getTabActivity()) {
            @Override
            public void onItemSelected(int pos, ListValueItem item) {
                if(item.value==1){
                    openTimerEditor(timers, timerItem.uuid);
                }else if(item.value==2){
                    // The timer is removed before syncing so that the list sent to the devices no
                    // longer contains it. Its countdown is then cancelled and the list redrawn.
                    timers.remove(timerItem);
                    confirmTimerSync();
                    timerAdapter.cancelCountdown(timerItem);
                    timerAdapter.notifyDataSetChanged();
                }
            }
        };
        popup.setItems(items);
        popup.showPopup(this.getView());
    }

    private void setTimerList(ArrayList<TimerDetailItem> timerItems){
        this.timers.clear();
        this.timers.addAll(timerItems);

        // An empty list hides the list view and shows the empty text; the add button disappears at
        // 8 timers, the same limit onAddClicked enforces.
        if (this.timers.size() == 0) {
            this.timerList.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.timerList.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
        }

        if (this.timers.size() >= 8) {
            this.addButton.setVisibility(View.GONE);
        } else {
            this.addButton.setVisibility(View.VISIBLE);
        }
        this.timerAdapter.notifyDataSetChanged();
    }

    private void loadLocalTimers(BaseDeviceInfo deviceInfo){
        this.getTabActivity().updateLoadingDialog(getString(R.string.query_state));
        // The task reports back through onError or onSuccess, and both close the loading dialog.
        // An error offers a local reconnect.
        new ActivityTabForSwitch.QueryScheduleTask(deviceInfo, new ActivityTabForSwitch.ScheduleCallback() {
            @Override
            public void onError() {
                TimerListFragment.this.getTabActivity().dismissLoadingDialog();
                askReconnect(deviceInfo,false);
            }

            @Override
            public void onSuccess(ArrayList timerItems) {
                setTimerList(timerItems);
                TimerListFragment.this.getTabActivity().dismissLoadingDialog();
            }
        }).execute(new Void[0]);
    }

    private void loadRemoteTimers(BaseDeviceInfo deviceInfo){
        this.getTabActivity().updateLoadingDialog(getString(R.string.query_state));
        // The reply to this command arrives as a hex string and is handed to parseTimers. A
        // request error closes the dialog and offers a remote reconnect.
        byte[] commandData = ProtocolCommands.buildAltOnOffCommand(true);
        WelrerioService.sendRequestCommand2(deviceInfo.getMacAddress(), commandData, 100).subscribe(
                v -> parseTimers(deviceInfo,v),
                new ErrorConsumer() {
                    @Override
                    public void onError(RequestErrorException e) {
                        TimerListFragment.this.getTabActivity().dismissLoadingDialog();
                        askReconnect(deviceInfo,true);
                    }
                });
    }

    /**
     * The full timer list goes to the editor along with the id of the timer being edited, empty
     * for a new one. Request code 2 makes onActivityResult reload.
     */
    public void openTimerEditor(ArrayList<TimerDetailItem> timerItems, String EditUniID) {
        Intent intent = new Intent(getActivity(), ActivityCMDTimerEditorDelay.class);
        intent.putExtra("DEVICE_TITLE", getTabActivity().getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getTabActivity().getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", this.getTabActivity().getGroupDeviceMacs());
        intent.putExtra("WIRING_TYPE", getTabActivity().getWiringType());
        intent.putExtra("TimerItems", timerItems);
        intent.putExtra("EditUniID", EditUniID);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful edit the list is fetched again from the device rather than patched
        // locally.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            loadTimers(this.device);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View localView = inflater.inflate(R.layout.timerlistfragment2, null);
        return localView;
    }

    @Override
    public void onViewCreated(View paramView, Bundle paramBundle) {
        super.onViewCreated(paramView, paramBundle);

        // With no current device the activity is finished and the views are never bound, so later
        // methods run only when a device exists.
        this.device = this.getTabActivity().getCurrentDevice();
        if (this.device == null) {
            this.getTabActivity().finish();
            return;
        }
        this.parentActivity = (ActivityTabForSwitch) this.getActivity();
        initViews(paramView);
    }
}
