/*
 * Fetches a light's state off the UI thread using the alias given to execute. On the UI thread it
 * then stores the state in the fragment's lightDevice, redraws and, when asked, loads timers. A
 * non-zero result code shows a dialog whose retry reruns fetchLocalDeviceState with this task's
 * device and flag.
 */
package com.welrerio.wifi;

import android.os.AsyncTask;

import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;

import common.ApiResult;

class StateFetchTask extends AsyncTask<String, Void, ApiResult>{
        
  final DigitalLightTimerFragment fragment;
  final boolean loadTimers;
  final BaseDeviceInfo info;
    
  StateFetchTask(DigitalLightTimerFragment fragment, boolean loadTimers, BaseDeviceInfo info) {
    this.fragment = fragment;
    this.loadTimers = loadTimers;
    this.info = info;
  }
    
  /**
   * Expects at least one parameter; fetchLocalDeviceState passes exactly the alias.
   */
  protected ApiResult requestDeviceState(String... params) {        
    String alias =  params[0]; 
    ApiResult result = TimerCommands.getDeviceState(alias, 2500);
    return result;
  }
  
  protected void onStateResult(ApiResult result) {   
    if(result.getCode() == 0) {
      DeviceState deviceState = (DeviceState)result.getData();         
      fragment.lightDevice.setDeviceState(deviceState);
      fragment.updateDisplay();
      if(loadTimers) {
        fragment.loadDeviceTimers();
      }
    } else {
      fragment.activity.showConfirmDialog("", fragment.getString(StringIds.stateLoadFailed), new  RetryStateFetchCallback(StateFetchTask.this));
    }
  }
  
  @Override
  protected ApiResult doInBackground(String... params) {
    return requestDeviceState(params);
  }

  @Override
  protected void onPostExecute(ApiResult result) {
    onStateResult(result);
  }  

}
