/*
 * Answers the remote state-failure dialog: confirming reruns fetchRemoteDeviceState with the
 * stored device and flag, and declining closes the activity.
 */
package com.welrerio.wifi;

class RetryTimerRequestCallback implements ActivityBase.BooleanCallback {

  final TimerRequestErrorHandler task;
  
  RetryTimerRequestCallback(TimerRequestErrorHandler task) {
    this.task = task;
  }
  
  @Override
  public void onResult(boolean tryAgain) {
    if (tryAgain) {
      task.fragment.fetchRemoteDeviceState(task.info, task.loadTimers);
    } else {
      task.fragment.activity.finish();
    }
  }
}
