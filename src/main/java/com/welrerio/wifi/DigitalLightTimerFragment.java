/*
 * Shows a digital light's state and its upcoming timers, and lets the user add, edit or delete
 * timers and change mode, brightness and saturation. After the views are bound, it picks a
 * connected device and fetches its state, either over local Wi-Fi through StateFetchTask or
 * through the remote web service. It then chains into loading timers over the same route. Every
 * timer list passes through replaceTimers, which keeps only future entries in the list the adapter
 * shows. Edits hand the whole list to the tab activity. While the fragment is started, a
 * java.util.Timer ticks each second into clockHandler, which rewrites the time view on the UI
 * thread, and onStop cancels it.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import app.adapter.TimerDetailAdapter;
import popup.DualValuePickerPopup;
import app.picker.ValuePickerPopup;

import com.welrerio.wifi.COMM.Protocol.CommandPackageByDeviceType;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.Type.Digital_Light_0xd1;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.ScheduleEntry;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import util.HexUtils;
import common.ApiResult;

public class DigitalLightTimerFragment extends BaseFragment
  implements View.OnClickListener
{
  private TextView saturationView;
  private TextView timeView;
  private TextView countView;
  private TextView delayView;
  private TextView brightnessView;
  private TextView modeView;
  /**
   * Null while stopped; stopRefreshTimer nulls it because a cancelled Timer cannot take new tasks,
   * so the next start builds a fresh one.
   */
  private Timer refreshTimer;
  /**
   * Null until initDeviceState finds a connected device; updateDisplay, openSettings and the
   * brightness picker read it, so they assume that step has succeeded.
   */
  Digital_Light_0xd1 lightDevice = null;
  private LinearLayout buttonContainer;
  /**
   * The rows on screen; replaceTimers and the delete action change this list in place, and
   * saveTimers sends a snapshot of it.
   */
  private ArrayList<TimerDetailItem> timerItems = new ArrayList();
  private ListView timerListView;
  private TimerDetailAdapter timerAdapter;
  
  /**
   * Loads timers over the local connection on a background thread. On failure it asks whether to
   * retry through loadDeviceTimers, which picks the device again, or to close the activity.
   */
  private void fetchLocalTimers(final BaseDeviceInfo device) {    
    activity.updateLoadingDialog(getString(StringIds.loading));
    new AsyncTask<String, Void, ApiResult>(){
              
      @Override
      protected ApiResult doInBackground(String... params) 
      {
        device.getAlias(); 
        return TimerCommands.getTimerListV58(device);
      }
  
      @Override
      protected void onPostExecute(ApiResult result) {
        activity.dismissLoadingDialog();
        // Code 0 is the only success value; the data is then cast to ScheduleEntry.
        if(result.getCode() == 0) {
          ScheduleEntry schedule = (ScheduleEntry)result.getData();  
          replaceTimers(schedule.items);
        } else {
          activity.showConfirmDialog("", getString(StringIds.timerLoadFailed), new  ActivityBase.BooleanCallback(){
              
            @Override
            public void onResult(boolean okPressed) {
              if (okPressed) {
                loadDeviceTimers();
              } else {
                activity.finish();
              }
            }
            
          });
        }
        // Runs on success and on failure alike, after the outcome has been shown, unless the user
        // left the screen meanwhile: onStop has already stopped the clock.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
          startRefreshTimer(30);
        }
      }
        
    }.execute();
  }
    
  /**
   * Remote counterpart of fetchLocalTimers: the command goes through the web service to the
   * device's MAC address, and the hex reply lands in onTimersReceived. The error path dismisses
   * the loading dialog itself and starts no refresh timer.
   */
  private void fetchRemoteTimers(BaseDeviceInfo device) {
    activity.updateLoadingDialog(getString(StringIds.loading));
    byte[] command = ProtocolCommands.buildPowerAltCommand(true);
    
    String address = device.getMacAddress(); 
    WelrerioService.sendRequestCommand2(address, command, 0x3A).subscribe(response -> onTimersReceived(response), new ErrorConsumer() {
      @Override
      public void onError(RequestErrorException error) {
        DigitalLightTimerFragment.this.activity.dismissLoadingDialog();
        DigitalLightTimerFragment.this.activity.showConfirmDialog("", DigitalLightTimerFragment.this.getString(StringIds.timerLoadFailed), new ActivityBase.BooleanCallback() {
          @Override
          public void onResult(boolean okPressed) {
            if (okPressed) {
              loadDeviceTimers();
            } else {
              DigitalLightTimerFragment.this.activity.finish();
            }
          }
        });
      }
    });    
    
  }
    
  /**
   * Does nothing when no timer exists, so onStop may call it repeatedly.
   */
  private void stopRefreshTimer() {
    if (this.refreshTimer != null) {
      this.refreshTimer.cancel();
      this.refreshTimer = null;
    }
  }
     
  /**
   * Opens settings with request code 2; onActivityResult reloads state on RESULT_OK and otherwise
   * only restarts the refresh timer.
   */
  public void openSettings() {
    Intent intent = new Intent(this.activity, ActivitySettingDigitalLights.class);
    intent.putExtra("DEVICE_TITLE", this.getTabActivity().getDeviceTitle());
    intent.putExtra("DEVICE_TYPE", this.getTabActivity().getDeviceType());
    intent.putExtra("GROUP_DEVICE_MAC", this.getTabActivity().getGroupDeviceMacs());
    intent.putExtra("Device_State", this.lightDevice.getDeviceState());
    startActivityForResult(intent, 2);
  }
  
  /**
   * With no connected device, the notice closes the activity whatever the answer. A device whose
   * status is neither local Wi-Fi nor remote-only is stored, but nothing is fetched, so the timer
   * list stays empty.
   */
  private void initDeviceState() {
    
    BaseDeviceInfo device = BaseDeviceInfo.pickConnected(this.getTabActivity().getDeviceInfos());
    if(device == null) {      
      this.activity.showNotice("", getString(StringIds.deviceNotConnected), new ActivityBase.BooleanCallback(){
        @Override
        public void onResult(boolean okPressed) {
          finishOnConfirm(okPressed);
        }    
      });
    } else {
      // The cast assumes the picked device is a Digital_Light_0xd1; any other subtype throws
      // ClassCastException.
      this.lightDevice = (Digital_Light_0xd1) device;
      if(device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
        fetchLocalDeviceState(device, true);           
      } else if(device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
        fetchRemoteDeviceState(device, true);
      }       
    }
    
  } 
 
  /**
   * Request 1 is the timer editor and request 2 is settings. The refresh timer is restarted here
   * because onStop cancels it whenever this screen stops.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent dataIn) {
    super.onActivityResult(requestCode, resultCode, dataIn);

    if (requestCode == 1) {
      // A cancelled editor leaves the list unchanged.
      if ((dataIn != null) && (resultCode == Activity.RESULT_OK)) {
        ArrayList<TimerDetailItem> items = dataIn.getParcelableArrayListExtra("TimerItems");
        if (items != null) {
          replaceTimers(items);
        }
      }
      startRefreshTimer(3);
    } else if (requestCode == 2) {
      if (resultCode == Activity.RESULT_OK) {
        // Settings confirmed: state is fetched again after a delay, without reloading timers and
        // without restarting the refresh timer on this path.
        reloadDeviceInfo();
      } else {
      startRefreshTimer(3);
      }
    }
  }
  
  /**
   * Skips work once the activity is finishing, since fetch callbacks can arrive late. The time
   * uses today's date with the device's hour and minute, e.g. hour 7 and minute 5 show 07:05.
   * Ratios become truncated percentages, so 0.456 shows 45%.
   */
  void updateDisplay() {
    if(this.activity.isFinishing())
      return;
    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    Date date = new Date();
    date.setHours(this.lightDevice.getHour());
    date.setMinutes(this.lightDevice.getMinute());
    this.timeView.setText(format.format(date));
    this.countView.setText(String.valueOf(this.lightDevice.getCount()));
    this.delayView.setText(String.valueOf(this.lightDevice.getDelay()));
    this.brightnessView.setText(String.valueOf((int)(100.0F * this.lightDevice.getChannel1Ratio())) + "%");
    this.saturationView.setText(String.valueOf((int)(100.0F * this.lightDevice.getSaturation())) + "%");
    this.modeView.setText(this.lightDevice.getModeName());
  }
  
  /**
   * The alias is the task's only parameter; the task keeps the device and flag so a retry can
   * repeat the same call.
   */
  void fetchLocalDeviceState(BaseDeviceInfo device, boolean thenLoadTimers) {    
      new StateFetchTask(this, thenLoadTimers, device).execute(device.getAlias());
  }
    
  /**
   * Errors go to TimerRequestErrorHandler, which carries the same device and flag, so its retry
   * repeats exactly this call.
   */
  void fetchRemoteDeviceState(BaseDeviceInfo device, boolean loadTimers) {
    byte[] command = ProtocolCommands.buildPingCommand();
    String address = device.getMacAddress(); 
    WelrerioService.sendRequestCommand2(address, command, 14).subscribe(response -> onDeviceStateReceived(loadTimers, response), new TimerRequestErrorHandler(this, device, loadTimers));    
  }    
  
  /**
   * Must run before any fetch, because replaceTimers and updateDisplay use the adapter and views
   * set here.
   */
  private void bindViews(View content) {            
    buttonContainer = (LinearLayout) content.findViewById(ViewIds.buttonContainer);    
    Button addTimerButton = (Button)content.findViewById(ViewIds.addTimerButton);
    TextView brightnessPickerView = (TextView)content.findViewById(ViewIds.brightnessPicker);
    timerListView = (ListView)content.findViewById(ViewIds.timerList);
    
    brightnessView = (TextView)content.findViewById(ViewIds.brightnessText);
    delayView = (TextView)content.findViewById(ViewIds.delayText);
    countView = (TextView)content.findViewById(ViewIds.countText);
    modeView = (TextView)content.findViewById(ViewIds.modeText);
    timeView = (TextView)content.findViewById(ViewIds.timeText);
    saturationView = (TextView)content.findViewById(ViewIds.saturationText);
   
    brightnessPickerView.setOnClickListener(this);
    addTimerButton.setOnClickListener(this);    
              
    timerAdapter = new TimerDetailAdapter(this.activity, timerItems, getTabActivity().getDeviceType(), 0, getTabActivity().getGroupDeviceMacs());
    // A change reported for one row saves the whole list, not just that item.
    timerAdapter.setListener(new TimerDetailAdapter.OnTimerChangeListener(){
      public void onItemChanged(TimerDetailItem item) {
        saveTimers();
      }        
    });
    timerListView.setAdapter(timerAdapter);            
    // showItemMenu treats the clicked position as an index into timerItems.
    timerListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){      
      @Override
      public void onItemClick(AdapterView<?> parentView, View itemView, int position,
          long id) {          
        showItemMenu(position);
      }        
    });

  }
  
  /**
   * okPressed is ignored, so the activity closes on any answer.
   */
  private void finishOnConfirm(boolean okPressed) {  
    this.activity.finish();
  }
  
  /**
   * Keeps only future timers. If parsing returns null, the list stays as it was and no refresh
   * timer is started; nor is one once the fragment has stopped.
   */
  private void onTimersReceived(String response) {
    this.activity.dismissLoadingDialog();
    byte[] responseData = HexUtils.hexToBytes(response);
    ArrayList<TimerDetailItem> items = ProtocolCommands.ResponseParser.parseTimerDetailsB(responseData);
    if (items != null) {
      ArrayList<TimerDetailItem> list = new ArrayList();
      for (TimerDetailItem item : items) {
        if (item.isInFuture()) {
          list.add(item);
        }
      }
      replaceTimers(list);
      if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
        startRefreshTimer(30);
      }
    }    
  }
    
  /**
   * Clears and refills in place, dropping entries whose isInFuture is false, then notifies the
   * adapter. Passing timerItems itself would empty it before the loop reads it, so callers pass a
   * separate list.
   */
  private void replaceTimers(ArrayList<TimerDetailItem> items) {
    timerItems.clear();
    for(TimerDetailItem item : items) {
      if(item.isInFuture()) {
        timerItems.add(item);
      }
    }   
    timerAdapter.notifyDataSetChanged();
  }
  
  /**
   * Remote counterpart of StateFetchTask.onStateResult: the same steps, but the reply arrives as a
   * hex string and there is no result code to check.
   */
  private void onDeviceStateReceived(boolean loadTimers, String response) {
    byte[] responseData = HexUtils.hexToBytes(response);
    DeviceState state = ProtocolCommands.ResponseParser.parseState(responseData, true);
  	this.lightDevice.setDeviceState(state);
    updateDisplay();
  	if(loadTimers) {
      loadDeviceTimers();
    }
  }
  
  /**
   * Copies the list first, so the done callback refreshes from a snapshot taken at save time, and
   * replaceTimers gets a list distinct from timerItems. The same snapshot goes into both the local
   * and the remote package.
   */
  private void saveTimers() {
    final ArrayList<TimerDetailItem> updatedItems = new ArrayList(this.timerItems);
    ArrayList<BaseDeviceInfo> localDevices = getTabActivity().getLocalDeviceInfos();
    ArrayList<BaseDeviceInfo> remoteDevices = getTabActivity().getRemoteDeviceInfos();        
    CommandPackageByDeviceType localPackage = new CommandPackageByDeviceType(localDevices, updatedItems);
    CommandPackageByDeviceType remotePackage = new CommandPackageByDeviceType(remoteDevices, updatedItems);
    
    activity.updateLoadingDialog(getString(StringIds.loading));
    getTabActivity().sendCommandsAsync(localPackage, remotePackage,new ActivityBase.DoneCallback(){
      @Override
      public void onDone() {
        replaceTimers(updatedItems);
        activity.dismissLoadingDialog();
      }      
    });
  }
  
  /**
   * Popup value 1 opens the editor for the row, and 2 removes it and saves. The row object is
   * captured when the menu opens, so removal targets that object rather than a position.
   */
  private void showItemMenu(final int index) {
    final TimerDetailItem selected = timerItems.get(index);
    ArrayList<ListValueItem> items = new ArrayList();
    items.add(new ListValueItem(1, getString(StringIds.edit)));
    items.add(new ListValueItem(2, getString(StringIds.delete)));
    ValuePickerPopup popup = new ValuePickerPopup(this.activity){

          @Override
          public void onItemSelected(int selectedIndex, ListValueItem item) {
            if(item.value != 1) {
              if(item.value == 2) {
                timerItems.remove(selected);
                saveTimers();
              }
            } else {
              openTimerEditor(selected);
            }
          }            
    };
    popup.setItems(items);
    popup.showPopup(buttonContainer);
  }
    
  /**
   * Every call schedules another task on the shared Timer that fires at once and then every 1000
   * ms; stopRefreshTimer cancels them all together.
   */
  private void startRefreshTimer(int seconds) {
    if(refreshTimer == null) {
      refreshTimer = new Timer();
    }
    refreshTimer.schedule(new TimerTask(){
      @Override
      public void run() {
        // The Timer thread must not touch views, so it only posts message 1 to clockHandler.
        clockHandler.sendEmptyMessage(1);
      }
    }, 0, 1000);
  }
      
  /**
   * Picker values are 0–255 scales of the stored ratios, e.g. a ratio of 0.5 starts at 127.
   * Changes go out through the host activity, which must be an ActivityTabForDigitalLights or the
   * casts throw.
   */
  private void showBrightnessPicker() {
    DualValuePickerPopup picker = new DualValuePickerPopup(this.activity) {
    @Override
      public void onPrimaryChanged(int mode, boolean fromUser) {
        lightDevice.setMode(mode);
        ((ActivityTabForDigitalLights)DigitalLightTimerFragment.this.getActivity()).sendPowerCommand(mode, fromUser);
      }

      @Override
      public void onSecondaryChanged(int brightness, int saturation) {
        // Only saturation is written to lightDevice before redrawing; brightness goes to the
        // device command alone.
        lightDevice.setSaturation(saturation);
        updateDisplay();
        ((ActivityTabForDigitalLights)DigitalLightTimerFragment.this.getActivity()).sendBrightnessCommand(brightness, saturation, true);
      }
    };

    picker.setValues((int)(255.0F * lightDevice.getChannel1Ratio()), (int)(255.0F * lightDevice.getSaturation()));
    picker.showPopup(buttonContainer);
  }
  
  /**
   * Waits three seconds off the UI thread, then fetches state again without loading timers. An
   * interrupted sleep is logged and the fetch still runs, and everything is skipped if the tab
   * activity is gone by then.
   */
  private void reloadDeviceInfo() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... args) {
	    try {
	      Thread.sleep(3000L);
	    } catch (InterruptedException e) {
	      e.printStackTrace();
	    }
	    return null;
      }
  
      @Override
      protected void onPostExecute(Void result) {              
        if (getTabActivity() != null) {
          ArrayList<BaseDeviceInfo> devices = getTabActivity().getDeviceInfos();  
          if ((devices != null) && (devices.size() > 0)) {
 			BaseDeviceInfo device = BaseDeviceInfo.pickConnected(devices);
			if(device != null && device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
              fetchLocalDeviceState(device, false);
			} else if(device != null && device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
              fetchRemoteDeviceState(device, false);
            }
          }
        }
      }       
    }.execute();
  }
  
  
  /**
   * Picks the connected device anew on each call, so retries follow whichever route is available
   * now; with none, the notice closes the activity.
   */
  void loadDeviceTimers() {
    BaseDeviceInfo device = BaseDeviceInfo.pickConnected(this.getTabActivity().getDeviceInfos());  
    if (device != null && device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
      fetchLocalTimers(device);
    } else if (device != null && device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
      fetchRemoteTimers(device);
	} else {
      this.activity.showNotice("", getString(StringIds.deviceNotConnected), new ActivityBase.BooleanCallback(){
					
        @Override
        public void onResult(boolean okPressed) {
		  activity.finish();
        }    	
      });
	}
  } 
  
  /**
   * A null selection opens the editor for a new timer; otherwise the item's uuid tells the editor
   * which entry to change. The whole list is sent either way, and the answer returns to
   * onActivityResult with request code 1.
   */
  private void openTimerEditor(TimerDetailItem selected) {
    Intent intent = new Intent(this.activity, ActivityCMDTimerEditorDigitalLights.class);
    intent.putExtra("DEVICE_TITLE", this.getTabActivity().getDeviceTitle());
    intent.putExtra("DEVICE_TYPE", this.getTabActivity().getDeviceType());
    intent.putExtra("GROUP_DEVICE_MAC", this.getTabActivity().getGroupDeviceMacs());
    intent.putExtra("TimerItems", this.timerItems);
    if(selected != null) {
      intent.putExtra("EditUniID", selected.uuid);
    }    
    
    startActivityForResult(intent, 1);
  } 
  
  /**
   * Shows the phone's current time, not the device's, on every message, whatever its code. Built
   * with the no-argument constructor, it is bound to the looper of the thread that creates the
   * fragment.
   */
  Handler clockHandler = new Handler() {
    public void handleMessage(Message message) {
      super.handleMessage(message);
  	  SimpleDateFormat format = new SimpleDateFormat("HH:mm");
  	  Date date = new Date(System.currentTimeMillis());
  	  timeView.setText(format.format(date));
    }
  };
    
  public void onClick(View v) {
    if (v.getId() == ViewIds.brightnessPicker) {
      showBrightnessPicker();
    } else if (v.getId() == ViewIds.addTimerButton) {
      openTimerEditor(null);      
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
  	return inflater.inflate(LayoutIds.fragmentDigitalLightTimer, null);
  }  

  /**
   * Stops the per-second ticks; the fetch callbacks check for STARTED, so a late reply does not
   * restart them after this.
   */
  public void onStop() {
    this.stopRefreshTimer();
    super.onStop();   
  }
    
  /**
   * Binding must come before initDeviceState, whose callbacks fill these views and the adapter.
   */
  public void onViewCreated(View view, Bundle savedInstanceState) { 
    super.onViewCreated(view, savedInstanceState);     
    this.bindViews(view);
    this.initDeviceState();     
  }
}
