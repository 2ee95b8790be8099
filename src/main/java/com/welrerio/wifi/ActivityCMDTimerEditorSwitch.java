/*
 * Edits one switch timer: its time of day, an optional weekly repeat, an on/off mode and, for
 * devices with two or four channels, which channels the timer acts on, then sends the whole timer
 * list to local and remote devices. onCreate binds the views, then loadTimerItems takes the list
 * and the edit id from the intent and picks the matching item or builds a new one. refreshView
 * maps that item's duration and param1 to param3 codes onto the mode label and the slot views'
 * selected flags. Taps change the shared timerItem and mode fields directly. saveTimer turns mode
 * and slot selection back into codes and finishes with RESULT_OK once sending is done.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import util.TimeFormatter;
import app.picker.TimePickerPopup;
import app.picker.ValuePickerPopup;

import com.welrerio.wifi.COMM.Protocol.CommandPackageByDeviceType;
import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.WeekPickView;

import java.util.ArrayList;

public class ActivityCMDTimerEditorSwitch extends ActivityCMDBase {

    /**
     * The item being edited. It is either an element of timerItems, so edits reach the list by
     * reference, or a fresh item that saveTimer appends.
     */
    private TimerDetailItem timerItem;

    /**
     * Anchor view that both the time popup and the mode popup are shown from.
     */
    private View anchorView;
    private TextView timeText;
    private TextView titleText;
    private BorderTextView borderText;
    private TextView modeText;
    private CheckBox repeatCheckBox;
    private WeekPickView weekPicker;
    private LinearLayout modeLayout;
    /**
     * Slots 1 to 4 stand for duration, param1, param2 and param3 in that order; their selected
     * flags are the channel selection that saveTimer reads.
     */
    private TextView slot1Text;
    private TextView slot2Text;
    private TextView slot3Text;
    private TextView slot4Text;
    private LinearLayout footerLayout;
    /**
     * 1 means on (code 35) and 2 means off (code 36). It is set by refreshView and the mode picker
     * and read by saveTimer.
     */
    private int mode;
    private Context activityContext;

    /**
     * Derives the mode from the item: it is on when any channel field in use holds 35, otherwise
     * off. Slots are then selected only where the field equals the mode's code.
     */
    private void refreshView(TimerDetailItem timerDetailItem)
    {
        this.timeText.setText(TimeFormatter.formatTime(this.activityContext, timerDetailItem.hour, timerDetailItem.minute));
        boolean[] weekDays = timerDetailItem.getWeekDays();
        // A timer with no weekday set is shown as non-repeating, so the repeat box and the week
        // picker follow the stored days.
        if (TimerDetailItem.isNoDays(weekDays))
        {
            this.weekPicker.setVisibility(View.GONE);
            this.repeatCheckBox.setChecked(false);
        }
        else
        {
            this.weekPicker.setVisibility(View.VISIBLE);
            this.weekPicker.setWeekSelect(weekDays);
            this.repeatCheckBox.setChecked(true);
        }
        // The device object is built only to read its channel count. The same lookup is repeated
        // in saveTimer, so both methods branch on the same count.
        SwitchDeviceInfo switchDeviceInfo = (SwitchDeviceInfo) DeviceFactory.createDevice(this.getDeviceType(), null);
        // With one channel there is no slot choice: duration 35 gives on, and any other value,
        // including 0, gives off.
        if (switchDeviceInfo.getChannelCount2() == 1)
        {
            this.modeLayout.setVisibility(View.GONE);
            switch (this.timerItem.duration)
            {
                case 35:
                    this.modeText.setText(getString(StringIds.switchOn));
                    this.mode = 1;
                    break;
                default:
                    this.modeText.setText(getString(StringIds.switchOff));
                    this.mode = 2;
                    break;
            }
            this.modeText.setText(getString(this.timerItem.duration == 35 ? StringIds.switchOn : StringIds.switchOff));
        }
        else
        {
            this.modeLayout.setVisibility(View.VISIBLE);
            int r;
            // Two channels: the mode is on if duration or param1 is 35. Example: duration 36 and
            // param1 35 give r = 1, mode 1 and code 35, so slot1 shows unselected and slot2
            // selected.
            if (switchDeviceInfo.getChannelCount2() == 2)
            {
                if (this.timerItem.duration == 35)
                {
                    r = 1;
                }
                else
                {
                    r = this.timerItem.param1 == 35 ? 1 :0;
                }

                if (r != 0)
                {
                    this.modeText.setText(getString( StringIds.switchOn));
                    this.mode = 1;
                }
                else
                {
                    this.modeText.setText(getString(StringIds.switchOff));
                    this.mode = 2;
                }
                this.modeLayout.setVisibility(View.VISIBLE);
                // A slot's selected flag doubles as "this channel is part of the timer". Channels
                // holding the mode's value (35 on, 36 off) start selected.
                int code = this.mode == 1 ? 35 : 36;
                this.slot1Text.setSelected(this.timerItem.duration == code);
                TextView textView = this.slot2Text;
                if (this.timerItem.param1 == code)
                {
                    r = 1;
                }
                else
                {
                    r = 0;
                }
                textView.setSelected(r != 0 ? true :false);
                // Slots 3 and 4 have no field to map to on a two-channel device, so they are
                // hidden.
                this.slot3Text.setVisibility(View.GONE);
                this.slot4Text.setVisibility(View.GONE);
            }
            else if (switchDeviceInfo.getChannelCount2() == 4) {
                if (this.timerItem.duration == 35) {
                    r = 1;
                } else if (this.timerItem.param1 == 35) {
                    r = 1;
                } else if (this.timerItem.param2 == 35) {
                    r = 1;
                } else {
                    r = this.timerItem.param3 == 35 ? 1 : 0;
                }

                if (r == 1)
                {
                    this.modeText.setText(getString(StringIds.switchOn));
                    this.mode = 1;
                }
                else
                {
                    this.modeText.setText(getString(StringIds.switchOff));
                    this.mode = 2;
                }
                this.modeLayout.setVisibility(View.VISIBLE);
                this.slot3Text.setVisibility(View.VISIBLE);
                this.slot4Text.setVisibility(View.VISIBLE);
                int code = this.mode == 1 ? 35 : 36;
                this.slot1Text.setSelected(this.timerItem.duration == code);
                this.slot2Text.setSelected(this.timerItem.param1 == code);
                this.slot3Text.setSelected(this.timerItem.param2 == code);
                this.slot4Text.setSelected(this.timerItem.param3 == code);
            }
        }
    }
    /**
     * Copy of the list passed in the intent. The whole list, not just the edited item, is packaged
     * on save.
     */
    private ArrayList timerItems = new ArrayList();
    /**
     * Set when no item matched the edit id, so that saveTimer appends timerItem instead of relying
     * on a reference already in the list.
     */
    private boolean isNewItem = false;

    /**
     * Linear search by uuid, ignoring case, that returns the first match. A null id or no match
     * returns null, which loadTimerItems treats as a request for a new timer.
     */
    private TimerDetailItem findItemById(ArrayList timerItems, String string)
    {
        if (string == null)
        {
            return null;
        }
        for (TimerDetailItem timerItem : (ArrayList<TimerDetailItem>) timerItems)
        {
            if (timerItem.uuid.equalsIgnoreCase(string))
            {
                return timerItem;
            }
        }
        return null;
    }

    private void loadTimerItems()
    {
        // If the list extra is missing, timerItems stays empty, no id can match, and a new item is
        // created.
        ArrayList timerItems = this.getIntent().getParcelableArrayListExtra("TimerItems");
        String string = this.getIntent().getStringExtra("EditUniID");
        if (timerItems != null)
        {
            this.timerItems.addAll(timerItems);
        }
        this.timerItem = this.findItemById(this.timerItems, string);
        if (this.timerItem == null)
        {
            // Default codes set the first channel to 35 and the rest to 36, so refreshView opens a
            // new timer in on mode with only slot1 selected.
            this.timerItem = TimerDetailItem.createAfterMinutes(2);
            this.timerItem.duration = 35;
            this.timerItem.param1 = 36;
            this.timerItem.param2 = 36;
            this.timerItem.param3 = 36;
            this.isNewItem = true;
        }
        // Forced for edited items as well as new ones, so saving a timer that was disabled sends
        // it enabled.
        this.timerItem.enabled = true;
        this.refreshView(this.timerItem);
    }

    private void onNavigationClick(View view)
    {
        this.finish();
    }

    /**
     * Reverses refreshView's mapping, then sends one command package per device group built from
     * the same list. Example: two channels, mode 2, slot1 selected and slot2 not give duration 36,
     * param1 0, param2 0 and param3 0.
     */
    private void saveTimer()
    {
        SwitchDeviceInfo switchDeviceInfo = (SwitchDeviceInfo) DeviceFactory.createDevice(this.getDeviceType(), null);
        // A single-channel device carries its code in duration alone; the three params are
        // cleared.
        if (switchDeviceInfo.getChannelCount2() == 1)
        {
            this.timerItem.duration = this.mode == 1 ? 35 : 36;
            this.timerItem.param3 = 0;
            this.timerItem.param2 = 0;
            this.timerItem.param1 = 0;
        }
        // Unselected channels get 0 rather than the opposite code. Because 0 matches neither 35
        // nor 36, reopening the timer shows those slots unselected.
        if (switchDeviceInfo.getChannelCount2() == 2)
        {
            if (this.mode == 1)
            {
                this.timerItem.duration = this.slot1Text.isSelected() ? 35 : 0;
                this.timerItem.param1 = (byte) (this.slot2Text.isSelected() ? 35 : 0);
            }
            else
            {
                this.timerItem.duration = this.slot1Text.isSelected() ? 36 : 0;
                this.timerItem.param1 = (byte) (this.slot2Text.isSelected() ? 36 : 0);
            }
            this.timerItem.param3 = 0;
            this.timerItem.param2 = 0;
        }
        if (switchDeviceInfo.getChannelCount2() == 4)
        {
            if (this.mode == 1)
            {
                this.timerItem.duration = this.slot1Text.isSelected() ? 35 : 0;
                this.timerItem.param1 = (byte) (this.slot2Text.isSelected() ? 35 : 0);
                this.timerItem.param2 = (byte) (this.slot3Text.isSelected() ? 35 : 0);
                this.timerItem.param3 = (byte) (this.slot4Text.isSelected() ? 35 : 0);
            }
            else
            {
                this.timerItem.duration = this.slot1Text.isSelected() ? 36 : 0;
                this.timerItem.param1 = (byte) (this.slot2Text.isSelected() ? 36 : 0);
                this.timerItem.param2 = (byte) (this.slot3Text.isSelected() ? 36 : 0);
                this.timerItem.param3 = (byte) (this.slot4Text.isSelected() ? 36 : 0);
            }
        }
        // Edited items are already in the list by reference, so only a new item needs adding here.
        if (this.isNewItem)
        {
            this.timerItems.add(this.timerItem);
        }
        // One snapshot of the list is shared by the local and the remote package, so both receive
        // the same timers.
        ArrayList localDevices = new ArrayList(this.timerItems);
        ArrayList localDeviceInfos = this.getLocalDeviceInfos();
        ArrayList remoteDeviceInfos = this.getRemoteDeviceInfos();
        CommandPackageByDeviceType localCMD = new CommandPackageByDeviceType(localDeviceInfos, localDevices);
        CommandPackageByDeviceType remoteCMD = new CommandPackageByDeviceType(remoteDeviceInfos, localDevices);
        // The loading dialog shown here stays up until onDone dismisses it.
        this.updateLoadingDialog(this.getString(StringIds.savingMessage));
        this.sendCommandsAsync(localCMD, remoteCMD, new ActivityBase.DoneCallback()
        {
            @Override
            public void onDone()
            {
                // onDone takes no result, so the success toast, RESULT_OK and finish run whenever
                // the callback fires.
                ActivityCMDTimerEditorSwitch.this.dismissLoadingDialog();
                Toast.makeText(ActivityCMDTimerEditorSwitch.this.context, ActivityCMDTimerEditorSwitch.this.getString(StringIds.saveSuccess), Toast.LENGTH_LONG).show();
                ActivityCMDTimerEditorSwitch.this.setResult(Activity.RESULT_OK);
                ActivityCMDTimerEditorSwitch.this.finish();
            }
        });
    }

    /**
     * Must run after setContentView and before loadTimerItems, because refreshView writes into the
     * fields set here.
     */
    private void bindViews()
    {
        anchorView = findViewById(ResIds.popupAnchor);
        this.timeText = (TextView) this.findViewById(ResIds.timeText);
        this.titleText = (TextView) this.findViewById(ResIds.titleText);
        this.borderText = (BorderTextView) this.findViewById(ResIds.borderText);
        this.modeText = (TextView) this.findViewById(ResIds.modeText);
        this.repeatCheckBox = (CheckBox) this.findViewById(ResIds.repeatCheckBox);
        this.weekPicker = (WeekPickView) this.findViewById(ResIds.weekPicker);
        this.modeLayout = (LinearLayout) this.findViewById(ResIds.modeLayout);
        this.slot1Text = (TextView) this.findViewById(ResIds.slot1Text);
        this.slot2Text = (TextView) this.findViewById(ResIds.slot2Text);
        this.slot3Text = (TextView) this.findViewById(ResIds.slot3Text);
        this.slot4Text = (TextView) this.findViewById(ResIds.slot4Text);
        this.footerLayout = (LinearLayout) this.findViewById(ResIds.footerLayout);
        // Each tap flips the slot's selected flag, which saveTimer reads as the channel selection.
        this.slot1Text.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected;
                if (!slot1Text.isSelected()) {
                    selected = true;
                } else {
                    selected = false;
                }
                slot1Text.setSelected(selected);
            }
        });
        this.slot2Text.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected;
                if (!slot2Text.isSelected()) {
                    selected = true;
                } else {
                    selected = false;
                }
                slot2Text.setSelected(selected);
            }
        });
        this.slot3Text.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected;
                if (!slot3Text.isSelected()) {
                    selected = true;
                } else {
                    selected = false;
                }
                slot3Text.setSelected(selected);
            }
        });
        this.slot4Text.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected;
                if (!slot4Text.isSelected()) {
                    selected = true;
                } else {
                    selected = false;
                }
                slot4Text.setSelected(selected);
            }
        });
        findViewById(ResIds.cancelButton).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(ResIds.saveButton).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTimer();
            }
        });
        findViewById(ResIds.modeButton).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showModePicker();
            }
        });
        // Tapping the time label opens the time picker.
        this.timeText.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });
        // A click listener is used rather than a checked-change listener, so refreshView's
        // setChecked calls do not run applyWeekSelection.
        this.repeatCheckBox.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyWeekSelection();
            }
        });
        // Each change in the week picker rewrites the item's schedule, keeping its current hour
        // and minute.
        this.weekPicker.setOnWeekSelectListener(new WeekPickView.WeekSelectListener() {
            @Override
            public void onWeekSelect(boolean[] weeks) {
                timerItem.setSchedule(timerItem.hour, timerItem.minute, weeks);
            }
        });
    }

    /**
     * The picker is preset to the item's time. On confirm, the item and the label are updated
     * together, so the label never lags the stored time.
     */
    private void showTimePicker()
    {
        TimePickerPopup timePickerPopup = new TimePickerPopup(this) {
            @Override
            public void onTimeSet(int hour, int minute) {
                timerItem.setTimeOfDay(hour, minute);
                timeText.setText(TimeFormatter.formatTime(activityContext, hour, minute));
            }
        };
        timePickerPopup.setTime(this.timerItem.hour, this.timerItem.minute);
        timePickerPopup.showPopup(this.anchorView);
    }

    /**
     * Off is listed first with value 2 and on second with value 1, matching the mode field.
     * Changing the mode leaves the slot selection alone; saveTimer applies the new code to
     * whichever slots are selected.
     */
    private void showModePicker()
    {
        ArrayList listValueItems = new ArrayList();
        listValueItems.add(new ListValueItem(2, this.getString(StringIds.switchOff)));
        listValueItems.add(new ListValueItem(1, this.getString(StringIds.switchOn)));
        ValuePickerPopup valuePickerPopup = new ValuePickerPopup(this.context) {
            @Override
            public void onItemSelected(int index, ListValueItem item) {
                if (item.value == 2) {
                    modeText.setText(getString(StringIds.switchOff));
                    mode = 2;
                } else if (item.value == 1) {
                    modeText.setText(getString(StringIds.switchOn));
                    mode = 1;
                }
            }
        };
        valuePickerPopup.setItems(listValueItems);
        valuePickerPopup.showPopup(this.anchorView);
    }

    /**
     * Turning repeat on restores whatever days the week picker currently holds. Turning it off
     * stores seven false days, which refreshView's isNoDays check reads as a non-repeating timer.
     */
    private void applyWeekSelection()
    {
        if (this.repeatCheckBox.isChecked())
        {
            this.weekPicker.setVisibility(View.VISIBLE);
            this.timerItem.setSchedule(this.timerItem.hour, this.timerItem.minute, this.weekPicker.getWeekSelect());
        }
        else
        {
            this.weekPicker.setVisibility(View.GONE);
            this.timerItem.setSchedule(this.timerItem.hour, this.timerItem.minute, new boolean[]{
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false
            });
        }
    }

    /**
     * Sets the layout and toolbar first, then binds the views, then loads the item, because
     * loading calls refreshView on the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.activityTimerEditorSwitch);
        // Kept for TimeFormatter in refreshView and in the time picker callback, where this would
        // name the anonymous class instead.
        this.activityContext = this;
        final Toolbar toolbar = (Toolbar) this.findViewById(ResIds.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow closes the editor without saving, the same as the cancel button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ActivityCMDTimerEditorSwitch.this.onNavigationClick(view);
            }
        });
        this.setTitle(StringIds.timerEditorTitle);
        this.bindViews();
        this.loadTimerItems();
    }
}
