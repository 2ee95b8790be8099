/*
 * Edits one timer entry from a device's timer list, then sends the whole list to the local and the
 * remote devices. onCreate binds the views and then loads the list and the entry to edit from the
 * launching Intent. If no uuid matches, it creates a new entry two minutes ahead. The seek bars,
 * time picker, repeat box, week picker and mode menu all write straight into the shared timerItem.
 * Saving appends a new entry, sends commands for both device groups, and returns the updated list
 * as the activity result.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.picker.TimePickerPopup;
import app.picker.ValuePickerPopup;

import com.all.view.TimeLineChangeView;
import com.welrerio.wifi.COMM.Protocol.CommandPackageByDeviceType;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.view.WeekPickView;
import util.TimeFormatter;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivityCMDTimerEditorSun extends ActivityCMDBase implements View.OnClickListener {
    private WeekPickView weekPicker;
    private CheckBox repeatCheckBox;
    private TextView timeText;
    private TextView warmValueText;
    private SeekBar warmSeekBar;
    private TextView coolValueText;
    private SeekBar coolSeekBar;
    private TextView brightnessValueText;
    private SeekBar brightnessSeekBar;
    private RadioButton modeFirstRadio;
    private RadioButton modeSecondRadio;
    private TimeLineChangeView timeLineView;
    private TimerDetailItem timerItem;
    /**
     * Every timer received from the Intent. An existing entry being edited is an element of this
     * list by reference, so changes to timerItem already appear here. Only a new entry needs
     * adding, and that happens in saveTimer.
     */
    private ArrayList timerItems = new ArrayList();
    /**
     * True only when no existing entry matched the uuid, so saveTimer knows to append timerItem.
     */
    private boolean isNewItem = false;
    private View anchorView;
    private void applyTimerItem(TimerDetailItem t) {
        int duration = t.duration;
        // -95 and 161 share the same low byte, as do -94 and 162, so the signed and unsigned byte
        // forms pick the same radio button. Any other value leaves both buttons as they were.
        if(duration == -95 || duration == 161) {
            modeFirstRadio.setChecked(true);
        } else if(duration == -94 || duration == 162) {
            modeSecondRadio.setChecked(true);
        }

        timeText.setText(TimeFormatter.formatTime(context, t.hour, t.minute));

        boolean[] selectedDays = t.getWeekDays();
        if (TimerDetailItem.isNoDays(selectedDays)) {
            weekPicker.setVisibility(View.GONE);
            repeatCheckBox.setChecked(false);
        } else {
            weekPicker.setVisibility(View.VISIBLE);
            weekPicker.setWeekSelect(selectedDays);
            repeatCheckBox.setChecked(true);
        }

        timeLineView.updateTimeLine(warmSeekBar.getProgress() / 255.0F,
                coolSeekBar.getProgress() / 255.0F, brightnessSeekBar.getProgress() + 1, timerItem.hour, timerItem.minute);
        // Masking with 255 turns a signed byte back into 0..255; for example, param3 = -1 becomes
        // 255. Each setProgress fires seekBarListener, which refreshes the label and time line and
        // writes the value back into the param as a byte.
        brightnessSeekBar.setProgress(t.param1 & 255);
        warmSeekBar.setProgress(t.param2 & 255);
        coolSeekBar.setProgress(t.param3 & 255);
    }

    /**
     * Linear, case-insensitive search by uuid. It returns null when uuid is null or nothing
     * matches, and the first match wins if there are duplicates.
     */
    private TimerDetailItem findTimerItem(ArrayList items, String uuid) {
        TimerDetailItem item = null;
        if (uuid == null) {
            return item;
        } else {
            Iterator iterator = items.iterator();

            TimerDetailItem i;
            do {
                if (!iterator.hasNext()) {
                    return item;
                }

                i = (TimerDetailItem)iterator.next();
            } while(!i.uuid.equalsIgnoreCase(uuid));

            item = i;
            return item;
        }
    }

    private void loadTimerFromIntent() {
        ArrayList timerItems = this.getIntent().getParcelableArrayListExtra("TimerItems");
        String editUniID = this.getIntent().getStringExtra("EditUniID");
        // With no "TimerItems" extra the list stays empty, so any EditUniID finds nothing and a
        // new entry is created.
        if (timerItems != null) {
            this.timerItems.addAll(timerItems);
        }

        this.timerItem = this.findTimerItem(this.timerItems, editUniID);
        if (this.timerItem == null) {
            this.timerItem = TimerDetailItem.createAfterMinutes(2);
            this.isNewItem = true;
            // Defaults for a new entry: duration -95 selects the first mode radio, warm 0, cool
            // 255 after masking -1, brightness 30, and param4 2, the third menu mode.
            this.timerItem.duration = -95;
            this.timerItem.param2 = 0;
            this.timerItem.param3 = -1;
            this.timerItem.param1 = 30;
            this.timerItem.param4 = 2;
            this.timerItem.setActive(true);
        }

        // Forced on for both new and existing entries, so a saved entry is always enabled.
        this.timerItem.enabled = true;
        this.applyTimerItem(this.timerItem);
    }
    /**
     * A new entry reaches the list only here, so leaving by the home button discards it. Both
     * command packages are built from one snapshot of the list taken before sending.
     */
    private void saveTimer() {
        if (this.isNewItem) {
            this.timerItems.add(this.timerItem);
        }

        ArrayList timerItemsCopy = new ArrayList(this.timerItems);
        ArrayList localDevices = getLocalDeviceInfos();
        ArrayList remoteDevices = getRemoteDeviceInfos();
        CommandPackageByDeviceType commandLocal = new CommandPackageByDeviceType(localDevices, timerItemsCopy);
        CommandPackageByDeviceType commandRemote = new CommandPackageByDeviceType(remoteDevices, timerItemsCopy);
        this.updateLoadingDialog(this.getString(StringIds.saving));
        // Runs once both sends finish. It closes the dialog, shows a toast, returns the full list
        // under the same "TimerItems" key it was read from, and closes the editor.
        this.sendCommandsAsync(commandLocal, commandRemote, new ActivityBase.DoneCallback() {
            @Override
            public void onDone() {
                ActivityCMDTimerEditorSun.this.dismissLoadingDialog();
                Toast.makeText(ActivityCMDTimerEditorSun.this.context, ActivityCMDTimerEditorSun.this.getString(StringIds.save_success), Toast.LENGTH_SHORT).show();
                Intent result = new Intent();
                result.putExtra("TimerItems", ActivityCMDTimerEditorSun.this.timerItems);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }
    /**
     * The popup opens at the entry's current time. A chosen time updates the entry and the label
     * together, and the week days are left alone.
     */
    private void showTimePicker() {
        TimePickerPopup timePicker = new TimePickerPopup(this) {
            @Override
            public void onTimeSet(int hour, int minute) {
                timerItem.setTimeOfDay(hour, minute);
                timeText.setText(TimeFormatter.formatTime(ActivityCMDTimerEditorSun.this.context, hour, minute));
            }
        };
        timePicker.setTime(this.timerItem.hour, this.timerItem.minute);
        timePicker.showPopup(this.anchorView);
    }

    /**
     * Called from onClick after the check box has toggled. When checked, the week picker's current
     * selection becomes the schedule. When unchecked, all seven days are cleared, which
     * applyTimerItem reads as no repetition.
     */
    private void onRepeatChanged() {
        if (this.repeatCheckBox.isChecked()) {
            this.weekPicker.setVisibility(View.VISIBLE);
            this.timerItem.setSchedule(this.timerItem.hour, this.timerItem.minute, this.weekPicker.getWeekSelect());
        } else {
            this.weekPicker.setVisibility(View.GONE);
            this.timerItem.setSchedule(this.timerItem.hour, this.timerItem.minute, new boolean[]{false, false, false, false, false, false, false});
        }
    }

    /**
     * One listener serves all three bars and tells them apart by view id. Brightness goes to
     * param1, warm to param2 and cool to param3. The percent labels scale 0..255 to 0..100; for
     * example, progress 128 gives 128*100/255 = 50.2, shown as 50%.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar.getId() == ViewIds.sb_warm) {
                timeLineView.updateTimeLine(progress / 255.0F, coolSeekBar.getProgress() / 255.0F
                        , brightnessSeekBar.getProgress() , timerItem.hour, timerItem.minute);
                warmValueText.setText(Math.round((float)progress * 100.0F / 255.0F) + "%");
                // The byte cast wraps values above 127; for example, 200 is stored as -56, and the
                // mask in applyTimerItem restores 200.
                timerItem.param2 = (byte)seekBar.getProgress();
            } else if (seekBar.getId() == ViewIds.sb_cool) {
                timeLineView.updateTimeLine(warmSeekBar.getProgress() / 255.0F, progress / 255.0F
                        , brightnessSeekBar.getProgress(), timerItem.hour, timerItem.minute);
                coolValueText.setText(Math.round((float)progress * 100.0F / 255.0F) + "%");
                timerItem.param3 = (byte)seekBar.getProgress();
            } else if (seekBar.getId() == ViewIds.sb_brightness) {
                timeLineView.updateTimeLine(warmSeekBar.getProgress() / 255.0F, coolSeekBar.getProgress() / 255.0F
                        , progress, timerItem.hour, timerItem.minute);
                brightnessValueText.setText(progress + "(" + getString(StringIds.brightness_unit) + ")");
                timerItem.param1 = (byte)seekBar.getProgress();
            }

        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        // Fires when any bar is released, brightness included, so duration is recomputed from the
        // warm and cool bars each time. Equal values, for example 100 and 100, give -94.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // 冷色值高于暖色值时用 -95，否则用 -94
            if(coolSeekBar.getProgress() > warmSeekBar.getProgress()) {
                timerItem.duration = -95;
            } else {
                timerItem.duration = -94;
            }
        }
    };

    /**
     * Offers three modes with values 0..2 that map directly onto param4. The chosen label replaces
     * the menu item's title so the toolbar shows the current mode.
     */
    private void showModeMenu(final MenuItem menuItem) {
        ArrayList list = new ArrayList();
        list.add(new ListValueItem(0, this.getString(StringIds.timer_mode_first)));
        list.add(new ListValueItem(1, this.getString(StringIds.timer_mode_second)));
        list.add(new ListValueItem(2, this.getString(StringIds.timer_mode_third)));
        ValuePickerPopup modePicker = new ValuePickerPopup(this) {
            @Override
            public void onItemSelected(int mode, ListValueItem item) {
                menuItem.setTitle(item.label);
                if(item.value == 0) {
                    timerItem.param4 = 0;
                } else if(item.value == 1) {
                    timerItem.param4 = 1;
                } else if(item.value == 2) {
                    timerItem.param4 = 2;
                }
            }
        };
        modePicker.setItems(list);
        modePicker.showPopup(this.anchorView);
    }

    /**
     * Must run before loadTimerFromIntent, because applyTimerItem uses these views. The listeners
     * attached here write into timerItem, which is assigned before applyTimerItem moves any bar.
     */
    private void bindViews() {
        this.anchorView = this.findViewById(ViewIds.popup_anchor);
        this.timeText = (TextView)this.findViewById(ViewIds.tv_time);
        this.repeatCheckBox = (CheckBox)this.findViewById(ViewIds.cb_repeat);
        this.weekPicker = (WeekPickView)this.findViewById(ViewIds.week_pick_view);
        this.warmValueText = (TextView)this.findViewById(ViewIds.tv_warm_value);
        this.warmSeekBar = (SeekBar)this.findViewById(ViewIds.sb_warm);
        this.coolValueText = (TextView)this.findViewById(ViewIds.tv_cool_value);
        this.coolSeekBar = (SeekBar)this.findViewById(ViewIds.sb_cool);
        this.brightnessValueText = (TextView)this.findViewById(ViewIds.tv_brightness_value);
        this.brightnessSeekBar = (SeekBar)this.findViewById(ViewIds.sb_brightness);
        this.modeFirstRadio = (RadioButton)this.findViewById(ViewIds.rb_mode_first);
        this.modeSecondRadio = (RadioButton)this.findViewById(ViewIds.rb_mode_second);
        this.timeLineView = (TimeLineChangeView)this.findViewById(ViewIds.time_line_view);
        RadioGroup modeRadioGroup = (RadioGroup)this.findViewById(ViewIds.rg_mode);
        this.warmSeekBar.setOnSeekBarChangeListener(this.seekBarListener);
        this.coolSeekBar.setOnSeekBarChangeListener(this.seekBarListener);
        this.brightnessSeekBar.setOnSeekBarChangeListener(this.seekBarListener);
        this.findViewById(ViewIds.btn_save).setOnClickListener(this);
        this.timeText.setOnClickListener(this);
        this.repeatCheckBox.setOnClickListener(this);
        // The week selection is written whether or not the repeat box is checked. Unchecking
        // repeat later overwrites it with no days.
        this.weekPicker.setOnWeekSelectListener(new WeekPickView.WeekSelectListener() {
            @Override
            public void onWeekSelect(boolean[] weekDays) {
                timerItem.setSchedule(timerItem.hour, timerItem.minute, weekDays);
            }
        });
    }

    /**
     * Save, the time label and the repeat box share this handler; each click is routed by view id.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.btn_save) {
            this.saveTimer();
        } else if (view.getId() == ViewIds.tv_time) {
            this.showTimePicker();
        } else if(view.getId() == ViewIds.cb_repeat) {
            this.onRepeatChanged();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.activity_timer_editor_sun);
        Toolbar toolbar = (Toolbar)this.findViewById(ViewIds.toolbar);
        this.setSupportActionBar(toolbar);
        this.setTitle(StringIds.timer_editor_sun_title);
        this.bindViews();
        this.loadTimerFromIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the first device decides whether the mode menu appears, and the device list must
        // not be empty. The title is read from timerItem, which onCreate has already loaded. A
        // param4 outside 0..2 keeps the menu resource's own title.
        BaseDeviceInfo deviceInfo = (BaseDeviceInfo)this.getDeviceInfos().get(0);
        if (deviceInfo.isSubtypeB()) {
            this.getMenuInflater().inflate(CandleResourceIds.menu_timer_mode, menu);
            MenuItem menuItemMode = menu.findItem(ViewIds.menu_mode);
            if (menuItemMode != null) {
                switch(this.timerItem.param4) {
                    case 0:
                        menuItemMode.setTitle(StringIds.timer_mode_first);
                        break;
                    case 1:
                        menuItemMode.setTitle(StringIds.timer_mode_second);
                        break;
                    case 2:
                        menuItemMode.setTitle(StringIds.timer_mode_third);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes the editor without sending anything or setting a result.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        } else {
            // The mode item opens the picker and still falls through to the superclass handler.
            if (id == ViewIds.menu_mode) {
                this.showModeMenu(item);
            }

            return super.onOptionsItemSelected(item);
        }
    }
}
