/*
 * Dialog callback for a failed local timer load: confirming restarts the local load for the same
 * device on the timer list screen, and declining finishes that screen.
 */
package com.welrerio.wifi;

import com.welrerio.wifi.Device.BaseDeviceInfo;

class RetryOrFinishCallback implements ActivityBase.BooleanCallback {
    final ActivityCMDTimerList activity;
    final BaseDeviceInfo info;

    RetryOrFinishCallback(ActivityCMDTimerList _activity, BaseDeviceInfo _info) {
        activity = _activity;
        info = _info;
    }

    @Override
    public void onResult(boolean doRetry) {
        if (doRetry) {
            activity.startLocalLoad(info);
        } else {
            activity.activity.finish();
        }
    }
}
