/*
 * Handles a failed remote state request from fetchRemoteDeviceState by showing the state-failure
 * dialog. The stored device and flag let RetryTimerRequestCallback repeat the identical request;
 * otherwise the activity closes.
 */
package com.welrerio.wifi;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import remote.ErrorConsumer;

class TimerRequestErrorHandler extends ErrorConsumer 
{
  final DigitalLightTimerFragment fragment;
  final BaseDeviceInfo info;
  final boolean loadTimers;

  TimerRequestErrorHandler(DigitalLightTimerFragment fragment, BaseDeviceInfo info, boolean loadTimers) {
    this.fragment = fragment;
    this.info = info;
    this.loadTimers = loadTimers;
  }
  
  @Override
  public void onError(RequestErrorException error) 
  {
    fragment.activity.showConfirmDialog("", fragment.getString(StringIds.stateLoadFailed), new RetryTimerRequestCallback(TimerRequestErrorHandler.this));
  }
}
