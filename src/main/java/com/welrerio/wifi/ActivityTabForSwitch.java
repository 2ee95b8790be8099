/*
 * Presents a switch device through four tabs and opens ActivitySettingSwitch from the options
 * menu. The nested AsyncTask classes query the device off the main thread, and each wraps its
 * outcome in an ApiResult. Back on the main thread, each calls onSuccess with the cast data when
 * the code is 0, or onError otherwise, and then drops its callback reference. QueryClockTask talks
 * to the device directly through LedCommandClient. The other three delegate to TimerCommands and
 * differ only in the call they make and the data type they return.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import common.ApiResult;

import com.welrerio.wifi.COMM.LedCommandClient;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ScheduleEntry;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityTabForSwitch extends ActivityTabBase {
    public BaseDeviceInfo device;
    private ArrayList fragments4;
    public String pendingText = "";

    private void openSettings() {
        // Passes the group MACs, type and title so the settings screen targets the same devices.
        Intent intent = new Intent(this, ActivitySettingSwitch.class);
        intent.putExtra("GROUP_DEVICE_MAC", this.getGroupDeviceMacs());
        intent.putExtra("DEVICE_TYPE", this.getDeviceType());
        intent.putExtra("DEVICE_TITLE", this.getDeviceTitle());
        startActivity(intent);
    }

    @Override
    protected void initDevicePage(Bundle paramBundle) {
        // All four fragments are added before any addTab call, so every tab receives the tab count, 4.
        fragments4 = new ArrayList();
        SwitchControlFragment switchControl = new SwitchControlFragment();
        this.fragments4.add(switchControl);
        ClockTimerFragment clockTimer = new ClockTimerFragment();
        this.fragments4.add(clockTimer);
        TimerListFragment timerList = new TimerListFragment();
        this.fragments4.add(timerList);
        SwitchTimerFragment switchTimer = new SwitchTimerFragment();
        this.fragments4.add(switchTimer);
        this.addTab(this.fragments4.size(), StringIds.switchControlTab, ResourceIds.switchControlTabIcon, switchControl);
        this.addTab(this.fragments4.size(), StringIds.clockTimerTab, ResourceIds.clockTimerTabIcon, clockTimer);
        this.addTab(this.fragments4.size(), StringIds.timerListTab, ResourceIds.timerListTabIcon, timerList);
        this.addTab(this.fragments4.size(), StringIds.switchTimerTab, ResourceIds.switchTimerTabIcon, switchTimer);
    }

    @Override
    protected void onPowerStateChanged(boolean paramBoolean) {
    }

    @Override
    protected void onCreate(Bundle extras) {
        super.onCreate(extras);
        device = getCurrentDevice();
        // Without a current device, the activity closes itself right after creation.
        if (device == null) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(CandleResourceIds.switchMenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the settings item is handled here; home and all other items go to super.
        if (id == ViewIds.menuSwitchSettings){
            openSettings();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onTabChanged() {
    }

    /**
     * Reads the device clock. Build one task per query, since it keeps a single callback and
     * clears it after delivery.
     */
    public static class QueryClockTask extends AsyncTask {
        private BaseDeviceInfo device;
        private ClockCallback callback;

        public QueryClockTask(BaseDeviceInfo device, ClockCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        protected ApiResult queryInBackground(Void... voids) {
            ApiResult result = new ApiResult();
            // The client is addressed by the device alias and is released in the finally block on
            // every path, including exceptions.
            LedCommandClient client = new LedCommandClient(this.device.getAlias());
            try {
                // If the device is unreachable on port 5577, the result is an error and nothing is
                // sent.
                if (!client.isAvailable(5577)) {
                    result.setError("Connection failed!");
                } else {
                    byte[] command = ProtocolCommands.buildLightCommand(false);
                    byte[] response = client.sendChunk(command, 3000, 12);
                    Calendar clock = ProtocolCommands.ResponseParser.parseClock(response);
                    // A null parse result is recorded as an error instead of being stored as data.
                    if (clock == null) {
                        result.setError("Response empty");
                    } else {
                        result.setData(clock);
                    }
                }
            } catch (Exception e) {
                // Any exception becomes an error result carrying its message.
                result.setError(e.getMessage());
            } finally {
                client.release();
            }

            return result;
        }

        protected void deliverResult(ApiResult result) {
            // Code 0 is the only success value; the data is then cast to Calendar.
            if (result.getCode() == 0) {
                callback.onSuccess((Calendar)result.getData());
            } else {
                callback.onError();
            }

            // The callback reference is dropped after delivery, so the finished task no longer
            // holds the caller.
            callback = null;
        }

        /**
         * The raw AsyncTask entry points only cast and delegate to the typed methods above.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return queryInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((ApiResult) result);
        }
    }

    public static class QueryStateTask extends AsyncTask {
        private BaseDeviceInfo device;
        private StateCallback callback;

        public QueryStateTask(BaseDeviceInfo device, StateCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        protected ApiResult queryInBackground(Void... voids) {
            // The value 100 is passed to getTimersWithClock unchanged. On success, the result data
            // is read as a ScheduleEntry.
            return TimerCommands.getTimersWithClock(this.device, 100);
        }

        /**
         * Runs on the main thread. A non-zero code calls onError, and the result's data is
         * ignored.
         */
        protected void deliverResult(ApiResult result) {
            if (result.getCode() == 0) {
                callback.onSuccess((ScheduleEntry)result.getData());
            } else {
                callback.onError();
            }

            callback = null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return queryInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((ApiResult) result);
        }
    }

    public static class QueryScheduleTask extends AsyncTask {
        private BaseDeviceInfo device;
        private ScheduleCallback callback;

        public QueryScheduleTask(BaseDeviceInfo device, ScheduleCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        protected ApiResult queryInBackground(Void... voids) {
            // Returns only what getEnabledTimers reports, delivered as an ArrayList to
            // ScheduleCallback.
            return TimerCommands.getEnabledTimers(this.device);
        }

        protected void deliverResult(ApiResult result) {
            if (result.getCode() == 0) {
                callback.onSuccess((ArrayList)result.getData());
            } else {
                callback.onError();
            }

            callback = null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return queryInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((ApiResult) result);
        }
    }

    /**
     * Receives the Calendar parsed by QueryClockTask. onError carries no detail, so the ApiResult
     * message is not passed on.
     */
    public interface ClockCallback {
        void onSuccess(Calendar clock);
        void onError();
    }

    /**
     * Same shape as ScheduleCallback; QueryListTask uses this one and QueryScheduleTask the other.
     */
    public interface ListCallback {
        void onSuccess(ArrayList timers);
        void onError();
    }

    public static class QueryListTask extends AsyncTask {
        private BaseDeviceInfo device;
        private ListCallback callback;

        public QueryListTask(BaseDeviceInfo device, ListCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        protected ApiResult queryInBackground(Void... voids) {
            // Unlike QueryScheduleTask, this uses getUnfilteredTimers and reports through
            // ListCallback.
            return TimerCommands.getUnfilteredTimers(this.device);
        }

        protected void deliverResult(ApiResult result) {
            if (result.getCode() == 0) {
                callback.onSuccess((ArrayList)result.getData());
            } else {
                callback.onError();
            }

            callback = null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return queryInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((ApiResult) result);
        }
    }

    public interface ScheduleCallback {
        void onSuccess(ArrayList timers);
        void onError();
    }

    /**
     * Receives the single ScheduleEntry produced by QueryStateTask.
     */
    public interface StateCallback {
        void onSuccess(ScheduleEntry schedule);
        void onError();
    }
}
