/*
 * Shows and edits the power-on state of a switch or switch group as a single list row. onCreate
 * sets up the toolbar and list, resolves the devices named in the launch intent, picks one
 * reachable device and loads its per-channel states, through a local background task or through a
 * remote web request. Both paths end by setting the shared ElectrifyState and rebuilding the row,
 * whose text is that state's name. Tapping the row opens a popup once loading has succeeded, or
 * retries a local fetch after a failure; confirmed choices are sent to the group's local and
 * remote devices and then shown.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.picker.ElectrifyPopup;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackageQuad;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;
import com.welrerio.wifi.Model.ParamItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import app.adapter.InfoAdapter;

import remote.ErrorConsumer;

import common.ApiResult;

import util.HexUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivitySettingSwitch extends ActivityBase
{
	private ActivitySettingSwitch activity;
    private Toolbar toolbar;
    private ListView listView;
    private LinearLayout contentLayout;
    private BaseDeviceInfo deviceInfo;
    private InfoAdapter adapter;
    /**
     * Load status behind the row; it starts at loading and becomes success or failed after a
     * fetch, and its name is the text the row shows.
     */
    private ElectrifyState state = ActivitySettingSwitch.ElectrifyState.STATE_LOADING;
    /**
     * Group devices resolved from the intent's MAC list; only non-null lookups are added, and the
     * first entry is the switch whose channel count drives both the summary and the popup.
     */
    private ArrayList devices = new ArrayList();
    private ArrayList items = new ArrayList();
    private ArrayList groupDeviceMacs;//组设备mac地址
    private int deviceType;
    /**
     * Per-channel states from the last fetch or confirmed popup, keyed by channel number from 1;
     * null until the first successful load.
     */
    private SparseArray stateValues;

    /**
     * These static pass-throughs let the anonymous callbacks below reach the activity's private
     * members.
     */
    static void setState(ActivitySettingSwitch activity, ElectrifyState state)
    {
        activity.state = state;
    }

    static void handleItemClick(ActivitySettingSwitch activity, ParamItem item)
    {
        activity.onItemSelected(item);
    }

    static void refreshList(ActivitySettingSwitch activity)
    {
        activity.refreshItems();
    }

    static void applyStateValues(ActivitySettingSwitch activity, SparseArray values)
    {
        activity.showStates(values);
    }

    private void loadIntentData()
    {
        Intent localIntent = getIntent();
        // A missing extra leaves the list null, so no devices are added and the activity finishes
        // below.
        this.groupDeviceMacs = localIntent.getStringArrayListExtra("GROUP_DEVICE_MAC");
        this.deviceType = localIntent.getIntExtra("DEVICE_TYPE", 0);
        if (this.groupDeviceMacs != null)
        {
            for (String mac: (ArrayList<String>)this.groupDeviceMacs)
            {
                BaseDeviceInfo localBaseDeviceInfo = null;
                // A MAC the current connection manager doesn't know is dropped, and so is every
                // MAC when there is no current manager.
                if (ConnectionManager.getCurrent() != null)
                {
                    localBaseDeviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac);
                    if (localBaseDeviceInfo != null)
                        this.devices.add(localBaseDeviceInfo);
                }
            }
        }

        // With no reachable device there is nothing to read, so the activity closes; onCreate
        // checks deviceInfo before connecting for the same reason.
        this.deviceInfo = findConnectedDevice();
        if (this.deviceInfo == null)
        {
            finish();
            return;
        }
        // The single row is built before the adapter is attached, so the list shows the loading
        // text at once.
        addDeviceItem(this.deviceInfo);
        this.adapter = new InfoAdapter(this.activity, this.items);
        this.adapter.setListener(new InfoAdapter.ClickListener()
        {
            @Override
            public void onItemClick(ParamItem paramAnonParamItem)
            {
                ActivitySettingSwitch.handleItemClick(ActivitySettingSwitch.this, paramAnonParamItem);
            }
        });
        this.listView.setAdapter(this.adapter);
    }

    private void addDeviceItem(BaseDeviceInfo info)
    {
        // Row text is the current state's name, so rebuilding this item after a state change or
        // rename updates the display; the first argument is 0, the value onItemSelected looks for.
        this.items.add(new ParamItem(0, getString(R.string.electrify_state_title), this.state.getName(), true, info.isConnected()));
    }

    private void initViews()
    {
        this.toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                activity.finish();
            }
        });
		
        this.listView = (ListView)findViewById(R.id.list_view);
        this.contentLayout = (LinearLayout)findViewById(R.id.content_layout);
    }

    private void parseStateResponse(String hex)
    {
        // The dialog is dismissed before parsing, so a null parse result leaves the state at
        // loading with no refresh; the row then keeps its loading text and taps on it do nothing.
        dismissLoadingDialog();
        SparseArray sparseArray = ProtocolCommands.ResponseParser.parseElectrifyStates(HexUtils.hexToBytes(hex));
        if (sparseArray != null)
        {
            this.state = ElectrifyState.STATE_SUCCESS;
			showStates(sparseArray);
			refreshItems();
        }
    }

    private void connectDevice(BaseDeviceInfo deviceinfo)
    {
        // Local WiFi or BLE devices are read through the background task, remote-only ones through
        // the web service, and any other status closes the screen.
        if((deviceinfo.getConnectionStatus() != com.welrerio.wifi.Device.BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) && (deviceinfo.getConnectionStatus() != com.welrerio.wifi.Device.BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE))
        {
			
			if(deviceinfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)
			{
				this.fetchStateRemote(deviceinfo);
				return;
			}
			
			this.finish();
            return;
        }
        else
        {
            this.fetchStateLocal(deviceinfo);
            return;
        }
    }

    /**
     * The callbacks run on the UI thread through onPostExecute, so they can update the list
     * directly.
     */
    private void fetchStateLocal(BaseDeviceInfo info)
    {
        (new StateFetchTask(info, new StateFetchTask.StateCallback()
        {
            @Override
            public void onFailure()
            {
                ActivitySettingSwitch.setState(activity, ElectrifyState.STATE_FAILED);
                ActivitySettingSwitch.refreshList(activity);
            }

            @Override
            public void onSuccess(SparseArray paramAnonSparseArray)
            {
                ActivitySettingSwitch.setState(activity, ElectrifyState.STATE_SUCCESS);
                ActivitySettingSwitch.applyStateValues(activity, paramAnonSparseArray);
                ActivitySettingSwitch.refreshList(activity);
            }
        })).execute(new Void[0]);
    }
	
	private void fetchStateRemote(BaseDeviceInfo info)
    {
		showLoadingDialog();
		// The reply arrives as a hex string, which parseStateResponse turns into bytes and then
		// into per-channel states.
		byte[] sendData = ProtocolCommands.buildToggleAltCommand(true);
		WelrerioService.sendRequestCommand2(info.getMacAddress(), sendData, 7).subscribe(response ->
		{
			parseStateResponse(response);
		}, new ErrorConsumer()
		{
			@Override
			public void onError(RequestErrorException e)
			{
				// Mirrors the local failure path, so a later tap on the row retries.
				dismissLoadingDialog();
				ActivitySettingSwitch.setState(activity, ElectrifyState.STATE_FAILED);
				ActivitySettingSwitch.refreshList(activity);
			}
		});
    }

    private void onItemSelected(ParamItem param)
    {
        // Taps while still loading fall through both checks and are ignored; a retry after failure
        // goes through the local task whatever the device's connection status.
        if (param.value == 0)
        {
            if (this.state == ElectrifyState.STATE_SUCCESS)
            {
                showStateDialog();
                return;
            }
            if (this.state == ElectrifyState.STATE_FAILED)
            {
                fetchStateLocal(this.deviceInfo);
            }
        }
    }

    private void refreshItems()
    {
        // The list is rebuilt rather than edited in place; adapter must already exist, which
        // loadIntentData ensures before any fetch starts.
        this.items.clear();
        addDeviceItem(this.deviceInfo);
        this.adapter.notifyDataSetChanged();
    }

    // The per-channel summary is stored as the name of the current state
    private void showStates(SparseArray paramSparseArray)
    {
        this.stateValues = paramSparseArray;
        // The channel count comes from the first group device, which must be a SwitchDeviceInfo;
        // counts other than 1, 2 or 4 leave the summary empty. For 2 channels set to always on and
        // keep, the text is ①: followed by the always-on name, then ②: followed by the keep name.
        SwitchDeviceInfo localSwitchDeviceInfo = (SwitchDeviceInfo)this.devices.get(0);
        String summary = "";
        if (localSwitchDeviceInfo.getChannelCount2() == 1)
        {
            summary = ((ElectrifyState)paramSparseArray.get(1)).getName();
        }
        else if (localSwitchDeviceInfo.getChannelCount2() == 2)
        {
            summary = "\u2460:" + ((ElectrifyState)paramSparseArray.get(1)).getName() + ", \u2461:" + ((ElectrifyState)paramSparseArray.get(2)).getName();
        }
        else if (localSwitchDeviceInfo.getChannelCount2() == 4)
        {
            summary = "\u2460:" + ((ElectrifyState)paramSparseArray.get(1)).getName() + ", \u2461:" + ((ElectrifyState)paramSparseArray.get(2)).getName();
            summary = summary + ", \u2462:" + ((ElectrifyState)paramSparseArray.get(3)).getName();
            summary = summary + ", \u2463:" + ((ElectrifyState)paramSparseArray.get(4)).getName();
        }
        // An enum constant is a single instance, so this renames it for the whole process; every
        // caller reaches here with the state at success, so it is success's initially empty name
        // that changes.
        this.state.setName(summary);
    }

    private void showStateDialog()
    {
        SwitchDeviceInfo info = (SwitchDeviceInfo)this.devices.get(0);
        ElectrifyPopup popup = new ElectrifyPopup(this, info.getChannelCount2()){
            @Override
            public void onStatesConfirmed(SparseArray states)
            {
                ActivitySettingSwitch.this.updateLoadingDialog(ActivitySettingSwitch.this.getString(R.string.electrify_saving));
                ArrayList localdevice = ActivitySettingSwitch.this.getLocalDevices();
                ArrayList remotedevice = ActivitySettingSwitch.this.getRemoteDevices();
                // Keys 1 to 4 are read whatever the channel count, so the popup's array must hold
                // a state for all four.
                int v1 = ((ElectrifyState) states.get(1)).getValue();
                int v2 = ((ElectrifyState) states.get(2)).getValue();
                int v3 = ((ElectrifyState) states.get(3)).getValue();
                int v4 = ((ElectrifyState) states.get(4)).getValue();
                // The same four values go to local devices in one package and remote-only devices
                // in another; devices with any other status get nothing.
                CommandPackageQuad pkg1 = new CommandPackageQuad(localdevice, v1, v2, v3, v4);
                CommandPackageQuad pkg2 = new CommandPackageQuad(remotedevice, v1, v2, v3, v4);
                ActivitySettingSwitch.this.sendCommandsAsync(pkg1, pkg2, new ActivityBase.DoneCallback()
                {
                    @Override
                    public void onDone()
                    {
                        // The row changes only once sending is done, reusing showStates to rebuild
                        // the summary from the confirmed values.
                        ActivitySettingSwitch.applyStateValues(ActivitySettingSwitch.this, states);
                        ActivitySettingSwitch.refreshList(ActivitySettingSwitch.this);
                        ActivitySettingSwitch.this.dismissLoadingDialog();
                    }
                });
            }

        };
        // The popup opens preset to the last loaded or confirmed states.
        popup.setElectrifyStates(this.stateValues);
        popup.showPopup(this.contentLayout);
    }

    public BaseDeviceInfo findConnectedDevice()
    {
        // Two passes give local devices priority: a local WiFi or BLE device with a device state
        // wins over a remote-only one even if the remote one is earlier in the list; null when
        // neither exists.
        Iterator localIterator = this.devices.iterator();
		BaseDeviceInfo localBaseDeviceInfo;
        while (localIterator.hasNext())
        {
            localBaseDeviceInfo = (BaseDeviceInfo)localIterator.next();
            if ((localBaseDeviceInfo != null) && (localBaseDeviceInfo.getDeviceState() != null) && ((localBaseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) || (localBaseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE)))
                return localBaseDeviceInfo;
        }

        localIterator = this.devices.iterator();
        while (localIterator.hasNext())
        {
            localBaseDeviceInfo = (BaseDeviceInfo)localIterator.next();
            if ((localBaseDeviceInfo != null) && (localBaseDeviceInfo.getDeviceState() != null) && (localBaseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly))
                return localBaseDeviceInfo;
        }
        return null;
    }

    /**
     * Entries are not null-checked here; loadIntentData only ever adds non-null devices.
     */
    public ArrayList getLocalDevices()
    {
        ArrayList localArrayList = new ArrayList();
        Iterator localIterator = this.devices.iterator();
        while (localIterator.hasNext())
        {
            BaseDeviceInfo localBaseDeviceInfo = (BaseDeviceInfo)localIterator.next();
            if ((localBaseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) || (localBaseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE))
                localArrayList.add(localBaseDeviceInfo);
        }
        return localArrayList;
    }

    public ArrayList getRemoteDevices()
    {
        ArrayList localArrayList = new ArrayList();
        Iterator localIterator = this.devices.iterator();
        while (localIterator.hasNext())
        {
            BaseDeviceInfo localBaseDeviceInfo = (BaseDeviceInfo)localIterator.next();
            if (localBaseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)
                localArrayList.add(localBaseDeviceInfo);
        }
        return localArrayList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_switch);
        // The activity field must be set and the views found before loadIntentData, because it
        // builds the adapter from this field and attaches it to listView.
        this.activity = this;
        initViews();
        loadIntentData();
        // loadIntentData finishes the activity and leaves deviceInfo null when no device is
        // reachable.
        if (this.deviceInfo != null)
            connectDevice(this.deviceInfo);
    }

	/**
	 * Mixes the screen's load statuses (loading, failed, success) with per-channel settings; the
	 * value is what fromValue matches and what confirmed popup choices send to the devices.
	 */
	public static enum ElectrifyState
	{
		/**
		 * Names are read from resources when the enum is first loaded, so the App instance must
		 * exist by then.
		 */
		STATE_LOADING(0, App.getInstance().getString(R.string.electrify_state_loading)),
		STATE_FAILED(-1, App.getInstance().getString(R.string.electrify_state_failed)),
		STATE_SUCCESS(1, ""),
		STATE_AlWAYS_ON(15, App.getInstance().getString(R.string.electrify_state_always_on)),
		STATE_ALWAYS_OFF(255, App.getInstance().getString(R.string.electrify_state_always_off)),
		STATE_KEEP(240, App.getInstance().getString(R.string.electrify_state_keep));

		int value;
		String name;

        ElectrifyState(int value, String name)
        {
            this.name = name;
            this.value = value;
        }

        /**
         * Linear search over the constants in declaration order; an unknown code returns null.
         */
        public static ElectrifyState fromValue(int code)
        {
            ElectrifyState aelectrifystate[] = values();
			for (int state = 0; state < aelectrifystate.length; state++)
            {
                ElectrifyState electrifystate = aelectrifystate[state];
                if (code == electrifystate.getValue())
                {
                    return electrifystate;
                }
            }

            return null;
        }
		
		public int getValue()
        {
            return this.value;
        }

        /**
         * The name is mutable so showStates can store the per-channel summary in it.
         */
        public void setName(String s)
        {
            this.name = s;
        }

        public String getName()
        {
            return this.name;
        }
	}

    /**
     * Reads the states off the UI thread through TimerCommands and reports back on the UI thread.
     */
    public static class StateFetchTask extends AsyncTask
    {
        private BaseDeviceInfo deviceInfo;
        private StateCallback callback;

        public StateFetchTask(BaseDeviceInfo info, StateCallback paramStateCallback)
        {
            deviceInfo = info;
            callback = paramStateCallback;
        }

        protected ApiResult fetchInfo(Void[] voids)
        {
            return TimerCommands.getTimerSettings(deviceInfo);
        }

        protected void dispatchResult(ApiResult result)
        {
            // A code of 0 means success, and the data is then expected to be the per-channel
            // SparseArray.
            if (result.getCode() == 0)
            {
                SparseArray res = (SparseArray)result.getData();
                callback.onSuccess(res);
            }
            else
            {
                callback.onFailure();
            }
            // The callback is cleared after its single call, so the finished task keeps no
            // reference to it.
            callback = null;
        }

        public static interface StateCallback
        {
            public abstract void onFailure();

            public abstract void onSuccess(SparseArray array);
        }

        @Override
        protected Object doInBackground(Object[] args)
        {
            return fetchInfo((Void[])args);
        }

        @Override
        protected void onPostExecute(Object arg)
        {
            dispatchResult((ApiResult)arg);
        }
    }
}
