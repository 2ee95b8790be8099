/*
 * Screen that edits one timer in the list handed over by the caller and writes the whole list back
 * to the device. loadItem copies the incoming list and picks the item to edit, or makes a new one.
 * The time, action, colour and weekday pickers write straight into that item's fields. saveItem
 * sends the list by both the local and the remote path and hands it back through the result
 * intent. Cancel and the back arrow finish without sending anything or setting a result.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.dao.SceneUtils;
import app.picker.ColorPickerPopup;
import app.picker.TimePickerPopup;
import app.picker.ValuePickerPopup;

import com.welrerio.wifi.COMM.Protocol.CommandPackageByDeviceType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.view.WeekPickView;

import java.util.ArrayList;

import util.TimeFormatter;

/**
 * Edits one plain light timer. The action is kept as TimerDetailAdapter reads it: an inactive
 * timer turns the light off, duration 0 turns it on, 97 sets the colour in param1..param3, and
 * 37 to 56 run that built-in mode.
 */
public class ActivityCMDTimerEditor extends ActivityCMDBase {
    private WeekPickView weekPicker;
    private TextView actionText;
    private TextView timeText;
    private View anchorView;
    private CheckBox repeatCheckBox;

    private TimerDetailItem editItem;
    /**
     * A copy of the caller's list. editItem is either one of its elements, edited in place, or a
     * new item appended on save.
     */
    private ArrayList<TimerDetailItem> timerItems = new ArrayList<>();
    /**
     * True only when loadItem created editItem; saveItem then appends it.
     */
    private boolean isNewItem = false;

    /**
     * Off is -1, the other values are the duration codes they store.
     */
    private ArrayList<ListValueItem> buildActionItems() {
        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(-1, getString(ResourceIds4.timerTypeOff)));
        items.add(new ListValueItem(0, getString(ResourceIds4.timerTypeOn)));
        items.add(new ListValueItem(97, getString(ResourceIds4.color)));
        // Scene entries follow the three fixed entries.
        items.addAll(SceneUtils.buildSceneTypeItems(this));
        return items;
    }

    private void showItem() {
        timeText.setText(TimeFormatter.formatTime(context, editItem.hour, editItem.minute));
        boolean[] days = editItem.getWeekDays();
        // When no day is selected, the picker is hidden and repeat is unchecked.
        if (TimerDetailItem.isNoDays(days)) {
            weekPicker.setVisibility(View.GONE);
            repeatCheckBox.setChecked(false);
        } else {
            weekPicker.setVisibility(View.VISIBLE);
            weekPicker.setWeekSelect(days);
            repeatCheckBox.setChecked(true);
        }
        // An inactive timer shows the Off entry whatever duration it has stored.
        int value = editItem.active ? editItem.duration : -1;
        // If no entry has this value, the label is left as it was; if several entries match, the
        // last match wins.
        for (ListValueItem item : buildActionItems()) {
            if (item.value == value) {
                actionText.setText(item.label);
            }
        }
    }

    private void showActionPicker() {
        ValuePickerPopup popup = new ValuePickerPopup(this) {
            @Override
            public void onItemSelected(int index, ListValueItem item) {
                if (item.value == -1) {
                    // Off only clears active; the old duration stays in the item.
                    editItem.setActive(false);
                } else {
                    editItem.setActive(true);
                    editItem.duration = item.value;
                }
                actionText.setText(item.label);
                // Colour opens its picker right after the pick. Leaving that picker without
                // confirming keeps the old param1..param3.
                if (item.value == 97) {
                    showColorPicker();
                }
            }
        };
        popup.setItems(buildActionItems());
        popup.showPopup(anchorView);
    }

    private void showColorPicker() {
        // Params are signed bytes, so & 255 turns each into 0..255 before the initial colour is
        // built.
        ColorPickerPopup popup = new ColorPickerPopup(this, Color.rgb(editItem.param1 & 255, editItem.param2 & 255, editItem.param3 & 255)) {
            @Override
            public void onConfirm(int r, int g, int b) {
                // Each channel is stored in one byte: 200 is kept as the byte -56 and read back as
                // 200 by the & 255 above.
                editItem.param1 = (byte) r;
                editItem.param2 = (byte) g;
                editItem.param3 = (byte) b;
                // param4 is zeroed with every confirmed colour.
                editItem.param4 = 0;
            }

            @Override
            public void onColorChanged(int r, int g, int b) {
            }
        };
        popup.showPopup(anchorView);
    }

    private void showTimePicker() {
        TimePickerPopup popup = new TimePickerPopup(this) {
            @Override
            public void onTimeSet(int hour, int minute) {
                editItem.setTimeOfDay(hour, minute);
                timeText.setText(TimeFormatter.formatTime(ActivityCMDTimerEditor.this.context, hour, minute));
            }
        };
        popup.setTime(editItem.hour, editItem.minute);
        popup.showPopup(anchorView);
    }

    private void applyWeekdays() {
        if (repeatCheckBox.isChecked()) {
            weekPicker.setVisibility(View.VISIBLE);
            // The current hour and minute are kept; only the days change.
            editItem.setSchedule(editItem.hour, editItem.minute, weekPicker.getWeekSelect());
        } else {
            weekPicker.setVisibility(View.GONE);
            // Turning repeat off clears all seven days instead of keeping the picker's selection.
            editItem.setSchedule(editItem.hour, editItem.minute, new boolean[]{false, false, false, false, false, false, false});
        }
    }

    private void initViews() {
        anchorView = findViewById(ViewIds.timerPopupAnchor);
        timeText = (TextView) findViewById(ViewIds.timerTimeText);
        actionText = (TextView) findViewById(ViewIds.timerTypeText);
        repeatCheckBox = (CheckBox) findViewById(ViewIds.timerRepeatCheck);
        weekPicker = (WeekPickView) findViewById(ViewIds.timerWeekPicker);
        findViewById(ViewIds.timerCancelButton).setOnClickListener(view -> finish());
        findViewById(ViewIds.timerSaveButton).setOnClickListener(view -> saveItem());
        actionText.setOnClickListener(view -> showActionPicker());
        timeText.setOnClickListener(view -> showTimePicker());
        // Runs on every click, so the checkbox's new state decides what happens.
        repeatCheckBox.setOnClickListener(view -> applyWeekdays());
        weekPicker.setOnWeekSelectListener(new WeekPickView.WeekSelectListener() {
            @Override
            public void onWeekSelect(boolean[] days) {
                // Every change in the picker goes straight into editItem; the picker only shows
                // while repeat is checked.
                editItem.setSchedule(editItem.hour, editItem.minute, days);
            }
        });
    }

    /**
     * Sends the whole list, with a new item appended, and returns it to the caller once sent.
     */
    private void saveItem() {
        // New items join the list only here, so cancelling never adds one.
        if (isNewItem) {
            timerItems.add(editItem);
        }
        // The same raw copy of the items goes into both the local and the remote package.
        ArrayList list = new ArrayList(timerItems);
        CommandPackageByDeviceType cmdLocal = new CommandPackageByDeviceType(getLocalDeviceInfos(), list);
        CommandPackageByDeviceType cmdRemote = new CommandPackageByDeviceType(getRemoteDeviceInfos(), list);
        updateLoadingDialog(getString(ResourceIds4.saving));
        // The result and finish happen only in the callback, so the screen stays open behind the
        // loading dialog until sending is done.
        sendCommandsAsync(cmdLocal, cmdRemote, new ActivityBase.DoneCallback() {
            @Override
            public void onDone() {
                dismissLoadingDialog();
                Toast.makeText(ActivityCMDTimerEditor.this.context, getString(ResourceIds4.saveSuccess), Toast.LENGTH_LONG).show();
                Intent resultIntent = new Intent();
                // timerItems already holds the edited item, because editItem is one of its
                // elements or was appended above.
                resultIntent.putExtra("TimerItems", timerItems);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    /**
     * A missing or unknown EditUniID starts a new timer two minutes ahead that turns the light on.
     */
    private void loadItem() {
        ArrayList<TimerDetailItem> listItems = getIntent().getParcelableArrayListExtra("TimerItems");
        String uuid = getIntent().getStringExtra("EditUniID");
        // If no list was passed, timerItems stays empty and the edited item becomes the only one.
        if (listItems != null) {
            timerItems.addAll(listItems);
        }
        for (TimerDetailItem item : timerItems) {
            // uuid is compared ignoring case, and a null uuid matches nothing. If several items
            // match, the last one is edited.
            if (uuid != null && item.uuid.equalsIgnoreCase(uuid)) {
                editItem = item;
            }
        }
        if (editItem == null) {
            editItem = TimerDetailItem.createAfterMinutes(2);
            editItem.setActive(true);
            isNewItem = true;
        }
        // Every item opened here is saved enabled, even one that was disabled before.
        editItem.enabled = true;
        showItem();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityCmdTimerEditor);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        setTitle(ResourceIds4.timerEditTitle);
        // The views must exist before loadItem runs, because its showItem fills them.
        initViews();
        loadItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
