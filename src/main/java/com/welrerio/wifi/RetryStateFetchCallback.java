/*
 * Answers the local state-failure dialog: yes reruns the fetch with the failed task's device and
 * flag, and no closes the activity.
 */
package com.welrerio.wifi;

class RetryStateFetchCallback implements ActivityBase.BooleanCallback{
  
  final StateFetchTask task;
  
  RetryStateFetchCallback(StateFetchTask task) {
    this.task = task;
  }
  @Override
  public void onResult(boolean tryAgain) {
    if (tryAgain) {
      task.fragment.fetchLocalDeviceState(task.info, task.loadTimers);
    } else {
      task.fragment.activity.finish();
    }
  }
}
