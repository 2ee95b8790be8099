/*
 * Lists one device's timers, lets the user add, edit or delete them, and shows the device clock in
 * a status line. On creation one connected device is picked. For a local Wi-Fi or BLE link, a
 * worker thread reads the timers and the time together and posts them to the main thread. For a
 * remote-only link, the service reply is parsed here and the clock is requested afterwards. The
 * field timerItems is the one list shared by the adapter, the editor intent and the save path, and
 * showTimers refills it in place.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.adapter.TimerDetailAdapter;
import app.picker.ValuePickerPopup;

import com.welrerio.wifi.COMM.Protocol.CommandPackageByDeviceType;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.ScheduleEntry;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;

import util.HexUtils;
import util.TimeFormatter;

import java.util.ArrayList;
import java.util.Calendar;

import common.ApiResult;

/**
 * Timer list screen. Loads timers from one connected device, either locally over Wi-Fi/BLE or
 * through WelrerioService, and sends every change to the screen's local and remote device lists.
 */
public class ActivityCMDTimerList extends ActivityCMDBase {
    /**
     * Self-reference used by the anonymous classes and lambdas below; it is package-private, so
     * RetryOrFinishCallback can reach it to finish the screen.
     */
    ActivityCMDTimerList activity = this;
    /**
     * Anchor view for both value picker popups on this screen.
     */
    private View anchorView;
    private TextView emptyView;
    private TextView statusText;
    private Button addButton;
    private ListView listView;
    private TimerDetailAdapter adapter;
    /**
     * The adapter gets this same list object in initViews. It must be cleared and refilled in
     * place, never reassigned, for notifyDataSetChanged to show changes. It is also the list
     * handed to the editor screens and copied by saveTimers.
     */
    ArrayList timerItems = new ArrayList();

    /**
     * Confirm dialog for remote load failures: confirming reruns loadRemoteTimers on the same
     * device, declining closes the screen (see onRetryChoice).
     */
    private void showRetryDialog(String message, BaseDeviceInfo baseDeviceInfo) {
        ActivityCMDTimerList activity2 = activity;
        ActivityBase base = activity;
        base.showCustomConfirmDialog(activity2.getString(ResourceIds4.y0), message, activity2.getString(ResourceIds4.K4), activity2.getString(ResourceIds4.s6), boolVal -> activity.onRetryChoice(baseDeviceInfo, boolVal));
    }

    /**
     * The index is the tapped ListView position, which lines up with timerItems because the
     * adapter is built on that list. The popup offers value 1 for edit and value 2 for delete.
     */
    private void showItemMenu(int index) {
        TimerDetailItem timerItem = (TimerDetailItem) timerItems.get(index);
        ArrayList menuItems = new ArrayList();
        menuItems.add(new ListValueItem(1, getString(ResourceIds4.v0)));
        menuItems.add(new ListValueItem(2, getString(ResourceIds4.u0)));
        ValuePickerPopup valuePickerPopup = new ValuePickerPopup(context) {
            @Override
            public void onItemSelected(int position, ListValueItem listValueItem) {
                int value = listValueItem.value;
                if (value == 1) {
                    int funcType = timerItem.duration;
                    // Four duration values send the edit to the sun editor; -95 and 161 differ by
                    // exactly 256, as do -94 and 162. Any other value opens the plain editor.
                    if (funcType == -95 || funcType == -94 || funcType == 161 || funcType == 162) {
                        activity.openEditor(timerItem, true);
                        return;
                    } else {
                        activity.openEditor(timerItem, false);
                        return;
                    }
                }
                if (value == 2) {
                    // The item is removed by equals, then the shortened list is resent to all
                    // devices. The row only disappears from the screen when saveTimers finishes
                    // and calls showTimers.
                    activity.timerItems.remove(timerItem);
                    activity.saveTimers();
                }
            }
        };
        valuePickerPopup.setItems(menuItems);
        valuePickerPopup.showPopup(anchorView);
    }

    /**
     * A null item opens the editor for a new timer, since no EditUniID extra is set; otherwise the
     * item's uuid is passed as EditUniID. The whole current list travels with the intent either
     * way.
     */
    private void openEditor(TimerDetailItem timerDetailItem, boolean is24) {
        Intent intent = new Intent();
        intent.putExtra("DEVICE_TITLE", getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getGroupDeviceMacs());
        intent.putExtra("WIRING_TYPE", getWiringType());
        intent.putExtra("TimerItems", timerItems);
        if (timerDetailItem != null) {
            intent.putExtra("EditUniID", timerDetailItem.uuid);
        }
        if (is24) {
            intent.setClass(context, ActivityCMDTimerEditorSun.class);
        } else {
            intent.setClass(context, ActivityCMDTimerEditor.class);
        }
        // Request code 1 must match the check in onActivityResult, where the edited list comes
        // back.
        startActivityForResult(intent, 1);
    }

    /**
     * Refreshes only the clock line over a local link. The status shows the loading text, getClock
     * runs on an AsyncTask worker, and on the main thread a code of 0 replaces that text with the
     * formatted time; any other code leaves the loading text.
     */
    private void loadLocal(final BaseDeviceInfo deviceInfo) {
        statusText.setText(getString(ResourceIds4.pa));
        new AsyncTask() {
            protected ApiResult doBackgroundTask(BaseDeviceInfo... deviceInfoArr) {
                return TimerCommands.getClock(deviceInfoArr[0]);
            }

            protected void applyBackgroundTaskResult(ApiResult apiResult) {
                if (apiResult.getCode() == 0) {
                    String formatTime = TimeFormatter.format(activity.context, ((Calendar) apiResult.getData()).getTime());
                    activity.statusText.setText(formatTime);
                }
            }

            // The raw AsyncTask overrides delegate to the typed helpers above, casting the varargs
            // array and the result back to their real types.
            @Override
            protected Object doInBackground(Object[] objects) {
                return doBackgroundTask((BaseDeviceInfo[]) objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyBackgroundTaskResult((ApiResult) result);
            }
        }.execute(new BaseDeviceInfo[]{deviceInfo});
    }

    /**
     * Remote counterpart of loadLocal. It sends a service command with argument 12 to the device's
     * MAC, and the hex reply goes to onLocalTimeResult for clock parsing. On error the status line
     * shows the error message instead.
     */
    private void loadRemote(BaseDeviceInfo deviceInfo) {
        statusText.setText(getString(ResourceIds4.pa));
        WelrerioService.sendRequestCommand2(deviceInfo.getMacAddress(), ProtocolCommands.buildLightCommand(true), 12).subscribe(reply -> {
            activity.onLocalTimeResult(reply);
        }, new ErrorConsumer() {
            @Override
            public void onError(RequestErrorException err) {
                activity.statusText.setText(err.getLocalizedMessage());
            }

        });
    }

    /**
     * Local Wi-Fi or BLE is tried first, and remote-only uses WelrerioService. No device, or any
     * other status, shows a notice and closes the screen once it is dismissed.
     */
    private void loadDevice() {
        BaseDeviceInfo deviceInfo = BaseDeviceInfo.pickConnected(getDeviceInfos());
        if (deviceInfo != null && (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE)) {
            startLocalLoad(deviceInfo);
        } else if (deviceInfo == null || deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            // The notice's callback finishes the screen whatever boolean it receives.
            showNotice("", getString(ResourceIds4.S), new BooleanCallback() {
                @Override
                public void onResult(boolean result) {
                    activity.finish();
                }
            });
        } else {
            loadRemoteTimers(deviceInfo);
        }
    }

    /**
     * Package-private so RetryOrFinishCallback can restart it. The loading dialog is shown first
     * because queryTimers blocks on the device. It runs on a new thread and posts back to the main
     * thread, where onLoadResult closes the dialog.
     */
    void startLocalLoad(BaseDeviceInfo deviceInfo) {
        updateLoadingDialog(getString(ResourceIds4.pa));
        new Thread(() -> {
            activity.queryTimers(deviceInfo);
        }).start();
    }

    private void initViews() {
        anchorView = findViewById(ResIds.of);
        // The view found with ResIds.b1 triggers onSyncClick, which refreshes only the clock line.
        View addButton2 = findViewById(ResIds.b1);
        listView = (ListView) findViewById(ResIds.c1);
        addButton = (Button) findViewById(ResIds.a1);
        emptyView = (TextView) findViewById(ResIds.d1);
        statusText = (TextView) findViewById(ResIds.e1);
        adapter = new TimerDetailAdapter(context, timerItems, getDeviceType(), getWiringType(), getGroupDeviceMacs());
        // Any change the adapter reports resends the whole list through onItemChanged and
        // saveTimers.
        adapter.setListener(timerDetailItem -> {
            activity.onItemChanged(timerDetailItem);
        });
        listView.setAdapter(adapter);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showAddMenu();
            }

        });
        addButton2.setOnClickListener(v -> {
            activity.onSyncClick(v);
        });
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            activity.onItemClick(adapterView, view, position, id);
        });
    }

    /**
     * Remote load path. The third argument to sendRequestCommand2 is 94 for ceiling types and for
     * types 37, 16 and 26, otherwise 88; for example, type 16 sends 94 and type 24 sends 88. A
     * reply goes to parseTimers with the same type. An error closes the loading dialog and offers
     * a retry.
     */
    private void loadRemoteTimers(BaseDeviceInfo deviceInfo) {
        int min;
        final int deviceType = deviceInfo.getDeviceType();
        updateLoadingDialog(getString(ResourceIds4.pa));
        byte[] buildPowerAltCommand = ProtocolCommands.buildPowerAltCommand(true);
        if (BaseDeviceInfo.isCeilingType(deviceType) || deviceType == 37 || deviceType == 16 || deviceType == 26) {
            min = 94;
        } else {
            min = 88;
        }
        WelrerioService.sendRequestCommand2(deviceInfo.getMacAddress(), buildPowerAltCommand, min).subscribe(reply -> {
            activity.parseTimers(deviceType, deviceInfo, reply);
        }, new ErrorConsumer() {
            @Override
            public void onError(RequestErrorException err) {
                activity.dismissLoadingDialog();
                activity.showRetryDialog(err.getLocalizedMessage(), deviceInfo);
            }

        });
    }

    /**
     * Without sun timer support the plain editor opens at once for a new timer. Otherwise a popup
     * offers value 0 for the plain editor and value 1 for the sun editor.
     */
    private void showAddMenu() {
        if (!supportsSunTimer()) {
            openEditor(null, false);
            return;
        }
        ArrayList menuItems = new ArrayList();
        menuItems.add(new ListValueItem(0, getString(ResourceIds4.D0)));
        menuItems.add(new ListValueItem(1, getString(ResourceIds4.E0)));
        ValuePickerPopup valuePickerPopup = new ValuePickerPopup(activity) {
            @Override
            public void onItemSelected(int position, ListValueItem listValueItem) {
                int value = listValueItem.value;
                if (value == 0) {
                    activity.openEditor(null, false);
                } else if (value == 1) {
                    activity.openEditor(null, true);
                }
            }

        };
        valuePickerPopup.setItems(menuItems);
        valuePickerPopup.showPopup(anchorView);
    }

    // Whether the device type and firmware version allow the sun timer editor
    private boolean supportsSunTimer() {
        // Bulb and strip types and types 9 and 28 pass at any version, as do 14 and 30. Type 68
        // needs getMinVersion() of at least 7, types 53 and 41 need at least 4, and every other
        // type fails. For example, type 53 at version 3 returns false and at version 4 returns
        // true.
        if (!BaseDeviceInfo.isBulbType(getDeviceType()) && !BaseDeviceInfo.isStripType(getDeviceType()) && getDeviceType() != 9 && getDeviceType() != 28) {
            if (getDeviceType() != 68 && getDeviceType() != 53 && getDeviceType() != 14 && getDeviceType() != 30 && getDeviceType() != 41) {
                return false;
            }
            if (getDeviceType() == 68) {
                if (getMinVersion() < 7) {
                    return false;
                }
            } else if ((getDeviceType() == 53 || getDeviceType() == 41) && getMinVersion() < 4) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty-view visibility and the add button follow the size of the argument before the
     * future-only filter. Six entries with two in the future show two rows and hide the add
     * button, which stays visible only up to five entries. A null argument only shows the empty
     * view and leaves the list, button and adapter untouched.
     */
    private void showTimers(ArrayList timers) {
        if (timers == null || timers.size() < 1) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        if (timers != null) {
            // Clearing happens before iterating, so the argument must not be timerItems itself, or
            // it would be emptied first; saveTimers passes a copy.
            timerItems.clear();
            for (TimerDetailItem timerDetailItem : (ArrayList<TimerDetailItem>) timers) {
                if (timerDetailItem.isInFuture()) {
                    timerItems.add(timerDetailItem);
                }
            }
            if (timers.size() > 5) {
                addButton.setVisibility(View.GONE);
            } else {
                addButton.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes the loading dialog, then decodes the hex reply to bytes and parses it as a clock. A
     * null parse leaves the status line as it was.
     */
    private void onLocalTimeResult(String reply) {
        activity.dismissLoadingDialog();
        Calendar parseClock = ProtocolCommands.ResponseParser.parseClock(HexUtils.hexToBytes(reply));
        if (parseClock != null) {
            String formatTime = TimeFormatter.format(activity.context, parseClock.getTime());
            activity.statusText.setText(formatTime);
        }
    }

    /**
     * Runs on the main thread after queryTimers. A null result or a nonzero code shows a confirm
     * dialog whose RetryOrFinishCallback reruns the local load or closes the screen. On success
     * the ScheduleEntry carries both the timer list and the device time, so one local query fills
     * the list and the status line.
     */
    private void onLoadResult(ApiResult apiResult, BaseDeviceInfo deviceInfo) {
        activity.dismissLoadingDialog();
        if (apiResult == null || apiResult.getCode() != 0) {
            ActivityBase base = activity;
            base.showConfirmDialog(activity.getString(ResourceIds4.y0), activity.getString(ResourceIds4.z0), new RetryOrFinishCallback(activity, deviceInfo));
            return;
        }
        ScheduleEntry clockSchedule = (ScheduleEntry) apiResult.getData();
        showTimers(clockSchedule.items);
        String formatTime = TimeFormatter.format(activity.context, clockSchedule.time.getTime());
        activity.statusText.setText(formatTime);
    }

    /**
     * Runs on the worker thread and blocks on the device call. Ceiling types and types 37, 16, 26
     * and 29 use the V94 reader, 161 the V88 one, 24 the V106 one, and every other type uses
     * getTimers. The result is posted to the main handler because onLoadResult touches views.
     */
    private void queryTimers(BaseDeviceInfo deviceInfo) {
        final int deviceType = deviceInfo.getDeviceType();
        ApiResult timerList;
        if (BaseDeviceInfo.isCeilingType(deviceType) || deviceType == 37 || deviceType == 16 || deviceType == 26 || deviceType == 29) {
            timerList = TimerCommands.getTimerListV94(deviceInfo);
        } else if (deviceType == 161) {
            timerList = TimerCommands.getTimerListV88(deviceInfo);
        } else if (deviceType == 24) {
            timerList = TimerCommands.getTimerListV106(deviceInfo);
        } else {
            timerList = TimerCommands.getTimers(deviceInfo);
        }
        ApiResult finalResult = timerList;
        App.getMainHandler().post(() -> {
            activity.onLoadResult(finalResult, deviceInfo);
        });
    }

    /**
     * Picks the parser by type: ceiling types and types 37, 16 and 26 use parseTimerDetailsD, 161
     * parseTimerDetailsAlt, 24 parseTimerDetailsC, and the rest parseTimerDetails. Past entries
     * are dropped before showTimers, and the clock is then requested separately through
     * loadRemote. A null parse offers the retry dialog instead.
     */
    private void parseTimers(int deviceType, BaseDeviceInfo deviceInfo, String hexData) {
        ArrayList parsedTimers;
        activity.dismissLoadingDialog();
        byte[] data = HexUtils.hexToBytes(hexData);
        if (BaseDeviceInfo.isCeilingType(deviceType) || deviceType == 37 || deviceType == 16 || deviceType == 26) {
            parsedTimers = ProtocolCommands.ResponseParser.parseTimerDetailsD(data);
        } else if (deviceType == 161) {
            parsedTimers = ProtocolCommands.ResponseParser.parseTimerDetailsAlt(data);
        } else if (deviceType == 24) {
            parsedTimers = ProtocolCommands.ResponseParser.parseTimerDetailsC(data);
        } else {
            parsedTimers = ProtocolCommands.ResponseParser.parseTimerDetails(data);
        }
        if (parsedTimers != null) {
            ArrayList futureTimers = new ArrayList();
            for (TimerDetailItem timerDetailItem : (ArrayList<TimerDetailItem>) parsedTimers) {
                if (timerDetailItem.isInFuture()) {
                    futureTimers.add(timerDetailItem);
                }
            }
            showTimers(futureTimers);
            loadRemote(deviceInfo);
            return;
        }
        showRetryDialog("Return data error", deviceInfo);
    }

    /**
     * The changed item itself is not used; the entire current list is resent.
     */
    private void onItemChanged(TimerDetailItem timerDetailItem) {
        saveTimers();
    }

    /**
     * Chooses the link as loadDevice does, but refreshes only the clock; with no device or any
     * other status the click does nothing.
     */
    private void onSyncClick(View view) {
        BaseDeviceInfo deviceInfo = BaseDeviceInfo.pickConnected(getDeviceInfos());
        if (deviceInfo != null && (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE)) {
            loadLocal(deviceInfo);
        } else if (deviceInfo != null && deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            loadRemote(deviceInfo);
        }
    }

    private void onItemClick(AdapterView adapterView, View view, int position, long id) {
        showItemMenu(position);
    }

    /**
     * Retry always takes the remote path, as this choice comes only from showRetryDialog.
     */
    private void onRetryChoice(BaseDeviceInfo deviceInfo, boolean retry) {
        if (retry) {
            loadRemoteTimers(deviceInfo);
        } else {
            activity.finish();
        }
    }

    /**
     * Builds two command packages from the same copy, one for the local devices and one for the
     * remote devices. The copy lets showTimers clear timerItems and refill it from items once
     * sending is done. The loading dialog closes in that same callback.
     */
    private void saveTimers() {
        final ArrayList items = new ArrayList(timerItems);
        ArrayList localDeviceInfos = getLocalDeviceInfos();
        ArrayList remoteDeviceInfos = getRemoteDeviceInfos();
        CommandPackageByDeviceType commandPackageByDeviceType = new CommandPackageByDeviceType(localDeviceInfos, items);
        CommandPackageByDeviceType commandPackageByDeviceType2 = new CommandPackageByDeviceType(remoteDeviceInfos, items);
        updateLoadingDialog(getString(ResourceIds4.e6));
        sendCommandsAsync(commandPackageByDeviceType, commandPackageByDeviceType2, new DoneCallback() {
            @Override
            public void onDone() {
                activity.showTimers(items);
                activity.dismissLoadingDialog();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The editor returns the whole list, which replaces what is shown;
        // nothing is resent from here.
        if (requestCode == 1 && resultCode == RESULT_OK && intent != null) {
            // A missing extra keeps the current list as it is.
            ArrayList parcelableArrayListExtra = intent.getParcelableArrayListExtra("TimerItems");
            if (parcelableArrayListExtra != null) {
                showTimers(parcelableArrayListExtra);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.h0);
        Toolbar toolbar = (Toolbar) findViewById(ResIds.ig);
        setSupportActionBar(toolbar);
        setTitle(ResourceIds4.ba);
        // Views are bound before loadDevice because every load path writes statusText or the
        // adapter's list.
        initViews();
        loadDevice();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items; the home
        // button is handled in onOptionsItemSelected.
        return true;
    }

}
