/*
 * Edits a time-of-day timer with an optional weekly repeat and an action type: On, Off, their hold
 * variants, or Custom. onCreate wires the controls in initViews, then loadItem takes the item from
 * the intent's list or makes a new one and shows it with showItem. Each control writes to editItem
 * as soon as it changes: the time picker, the type picker through applyState, the repeat box and
 * the week picker. saveItem sends the whole timer list to local and remote devices and returns it
 * to the caller under "TimerItems".
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.picker.TimePickerPopup;
import app.picker.ValuePickerPopup;

import com.welrerio.wifi.COMM.Protocol.CommandPackageByDeviceType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.WeekPickView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import util.TimeFormatter;

public class ActivityCMDTimerEditorDigitalLights extends ActivityCMDBase implements CompoundButton.OnCheckedChangeListener {
    private WeekPickView weekPicker;
    private TextView typeText;
    private TextView timeText;
    private TextView secondaryText;

    private BorderTextView borderText;
    private View anchorView;
    private CheckBox repeatCheckBox;

    /**
     * Either an element of timerItems itself, so changes apply to that entry in place, or a new
     * item that saveItem appends.
     */
    private TimerDetailItem editItem;
    private ArrayList<TimerDetailItem> timerItems = new ArrayList<>();
    private boolean isNewItem = false;

    /**
     * No selected weekday means a one-off timer, shown with the week picker hidden and repeat
     * unchecked.
     */
    private void showItem(TimerDetailItem item) {
        DecimalFormat decimalFormat = new DecimalFormat("00");

        timeText.setText(TimeFormatter.formatTime(context, item.hour, item.minute));

        boolean[] days = item.getWeekDays();
        if (TimerDetailItem.isNoDays(days)) {
            weekPicker.setVisibility(View.GONE);
            repeatCheckBox.setChecked(false);
        } else {
            weekPicker.setVisibility(View.VISIBLE);
            weekPicker.setWeekSelect(days);

            repeatCheckBox.setChecked(true);
        }

        // param1 1 picks the hold variant of the type and 0 the plain one; applyState also writes
        // duration and param1 back, so e.g. duration 2 with param1 0 loads as Custom with param1
        // 1.
        if (item.param1 == 1) {
            applyState(item.duration, true);
        } else {
            applyState(item.duration, false);
        }
    }

    /**
     * A null uuid returns null; matching ignores case and returns the first hit.
     */
    private TimerDetailItem findItem(ArrayList<TimerDetailItem> timers, String uuid) {
        if (uuid == null) return null;
        for (TimerDetailItem item : timers) {
            if (item.uuid.equalsIgnoreCase(uuid)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            // Writes the same flag applyState uses to pick the hold variant, without changing the
            // type label.
            editItem.param1 = 1;
        } else {
            editItem.param1 = 0;
        }
    }

    /**
     * showTypePicker matches these numeric ids to choose the state; the order here is the order
     * shown in the picker.
     */
    private ArrayList buildTypeItems() {
        ArrayList items = new ArrayList();
        ListValueItem valueItem = new ListValueItem(1104, getString(ResourceIds4.timerTypeOffHold));
        items.add(valueItem);

        ListValueItem valueItem1 = new ListValueItem(1105, getString(ResourceIds4.timerTypeOnHold));
        items.add(valueItem1);

        ListValueItem valueItem2 = new ListValueItem(1101, getString(ResourceIds4.timerTypeOff));
        items.add(valueItem2);

        ListValueItem valueItem3 = new ListValueItem(1102, getString(ResourceIds4.timerTypeOn));
        items.add(valueItem3);

        ListValueItem valueItem4 = new ListValueItem(1103, getString(ResourceIds4.timerTypeCustom));
        items.add(valueItem4);
        return items;
    }

    /**
     * @param newItem 为 true 时 param1 置为 1，否则置为 0（state 为 2 时总为 1）
     * @param state   状态值（0、1 或 2），写入 duration
     */
    private void applyState(int state, boolean newItem) {
        // Both views are hidden for every type; nothing in this class shows them again.
        borderText.setVisibility(View.GONE);
        secondaryText.setVisibility(View.GONE);
        // The newItem flag picks the hold labels and param1 1, while plain On and Off get param1
        // 0; Custom always gets param1 1 and leaves the active flag as it was.
        if (newItem) {
            if (state == 1) {
                typeText.setText(getString(ResourceIds4.timerTypeOnHold));
                editItem.setActive(true);
                editItem.duration = 1;
                editItem.param1 = 1;
            } else if (state == 0) {
                typeText.setText(getString(ResourceIds4.timerTypeOffHold));
                editItem.duration = 0;
                editItem.setActive(false);
                editItem.param1 = 1;
            } else {
                typeText.setText(getString(ResourceIds4.timerTypeCustom));
                editItem.duration = 2;
                editItem.param1 = 1;
            }
        } else if (state == 1) {
            typeText.setText(getString(ResourceIds4.timerTypeOn));
            editItem.setActive(true);
            editItem.duration = 1;
            editItem.param1 = 0;
        } else if (state == 0) {
            typeText.setText(getString(ResourceIds4.timerTypeOff));
            editItem.duration = 0;
            editItem.setActive(false);
            editItem.param1 = 0;
        } else {
            typeText.setText(getString(ResourceIds4.timerTypeCustom));
            editItem.duration = 2;
            editItem.param1 = 1;
        }
    }

    private void applyWeekdays() {
        if (repeatCheckBox.isChecked()) {
            weekPicker.setVisibility(View.VISIBLE);
            // setSchedule keeps the current hour and minute and replaces only the weekdays.
            editItem.setSchedule(editItem.hour, editItem.minute, weekPicker.getWeekSelect());
        } else {
            weekPicker.setVisibility(View.GONE);

            // Unchecking stores seven false days, which showItem reads back as a non-repeating
            // timer.
            editItem.setSchedule(editItem.hour, editItem.minute, new boolean[]{false, false, false, false, false, false, false});
        }

    }

    private void initViews() {
        anchorView = findViewById(ViewIds.timerPopupAnchor);
        timeText = (TextView) findViewById(ViewIds.timerTimeText);
        secondaryText = (TextView) findViewById(ViewIds.timerSecondaryText);
        borderText = (BorderTextView) findViewById(ViewIds.timerBorderText);
        typeText = (TextView) findViewById(ViewIds.timerTypeText);

        repeatCheckBox = (CheckBox) findViewById(ViewIds.timerRepeatCheck);
        weekPicker = (WeekPickView) findViewById(ViewIds.timerWeekPicker);

        findViewById(ViewIds.timerCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(ViewIds.timerSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveItem();
            }
        });

        findViewById(ViewIds.timerTypeRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypePicker();
            }
        });

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        // A CheckBox toggles before its click listener runs, so applyWeekdays sees the new check
        // state.
        repeatCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyWeekdays();
            }
        });

        weekPicker.setOnWeekSelectListener(new WeekPickView.WeekSelectListener() {
            @Override
            public void onWeekSelect(boolean[] days) {
                // Every weekday change goes straight into the item and keeps its time.
                editItem.setSchedule(editItem.hour, editItem.minute, days);
            }
        });
    }

    private void showTimePicker() {
        TimePickerPopup popup = new TimePickerPopup(this) {
            @Override
            public void onTimeSet(int hour, int minute) {
                // Updates the item and the label together; otherwise only showItem sets the label.
                editItem.setTimeOfDay(hour, minute);
                timeText.setText(TimeFormatter.formatTime(ActivityCMDTimerEditorDigitalLights.this.context, hour, minute));
            }
        };
        // Opens at the item's current time.
        popup.setTime(editItem.hour, editItem.minute);
        popup.showPopup(anchorView);
    }

    private void showTypePicker() {
        // 构建类型选择器 Picker
        ArrayList items = buildTypeItems();
        ValuePickerPopup pickerView = new ValuePickerPopup(context) {
            @Override
            public void onItemSelected(int index, ListValueItem item) {
                // 根据选择的值设置状态
                int value = item.value;
                // The hex values are the ids from buildTypeItems: 0x44d is 1101 (Off), 0x44e 1102
                // (On), 0x44f 1103 (Custom), 0x450 1104 (Off hold) and 0x451 1105 (On hold); any
                // other id changes nothing.
                if (value == 0x44d) {
                    applyState(0, false);
                } else if (value == 0x44e) {
                    applyState(1, false);
                } else if (value == 0x450) {
                    applyState(0, true);
                } else if (value == 0x451) {
                    applyState(1, true);
                } else if (value == 0x44f) {
                    applyState(2, true);
                }

            }
        };
        pickerView.setItems(items);
        pickerView.showPopup(anchorView);
    }

    /*
    此方法将编辑的定时器项发送到设备，并显示提示信息。具体步骤如下：

    1. 如果 isNewItem 为 true，将编辑的定时器项添加到 timerItems 列表中。
    2. 创建一个新的 ArrayList，并将 timerItems 中的定时器项添加到新列表中。
    3. 获取本地和远程设备信息的列表。
    4. 使用 CommandPackageByDeviceType 创建用于设置定时器的命令包，分别为本地和远程设备。
    5. 更新加载对话框并发送异步命令。
    6. 在完成异步命令的回调中，关闭加载对话框，显示提示信息，并将定时器列表返回给原 Activity。然后关闭当前 Activity。
     */
    private void saveItem() {
        // New items join the list only on save, so cancelling leaves the list as received.
        if (isNewItem) {
            timerItems.add(editItem);
        }

        // Both payloads share one copy of the list, paired with the local or the remote device
        // infos.
        ArrayList list = new ArrayList(timerItems);

        ArrayList localInfos = getLocalDeviceInfos();
        ArrayList remoteInfos = getRemoteDeviceInfos();

        CommandPackageByDeviceType cmdLocal = new CommandPackageByDeviceType(localInfos, list);
        CommandPackageByDeviceType cmdRemote = new CommandPackageByDeviceType(remoteInfos, list);

        updateLoadingDialog(getString(ResourceIds4.saving));

        sendCommandsAsync(cmdLocal, cmdRemote, new ActivityBase.DoneCallback() {
            @Override
            public void onDone() {
                dismissLoadingDialog();
                Toast.makeText(ActivityCMDTimerEditorDigitalLights.this.context, getString(ResourceIds4.saveSuccess), Toast.LENGTH_LONG).show();
                Intent resultIntent = new Intent();
                // Uses the key loadItem reads, so the caller gets back the full list with the new
                // or edited item.
                resultIntent.putExtra("TimerItems", timerItems);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityCmdTimerEditorDigitalLights);
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);

        setSupportActionBar(toolbar);

        // initViews runs before loadItem, because showItem writes to the views it looks up.
        setTitle(ResourceIds4.timerEditTitle);

        // 初始化视图
        initViews();
        // 加载 Item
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items; the home button is
        // handled in onOptionsItemSelected.
        return true;
    }

    /*
    此方法用于从 Intent 中获取传递的 TimerDetailItem 对象列表（timerItems）以及一个要编辑的定时器项 UUID（uuid）。

    1. 从 Intent 中获取交由 ActivityCMDTimerEditorDigitalLights 处理的定时器项列表（listItems）。
    2. 将获取的定时器项列表添加到本地 timerItems 列表中。
    3. 根据给定的 uuid 查找相应的定时器项（editItem）。如果找不到，则创建一个新的定时器项。
    4. 设置编辑项的启用状态为 true。
    5. 显示编辑项的内容。
     */
    private void loadItem() {
        Intent intent = getIntent();
        ArrayList<TimerDetailItem> listItems = intent.getParcelableArrayListExtra("TimerItems");
        String uuid = intent.getStringExtra("EditUniID");
        if (listItems != null) {
            timerItems.addAll(listItems);
        }
        // A null uuid or no match yields a new item.
        editItem = findItem(timerItems, uuid);

        if (editItem == null) {
            // A new item gets no preset type here; showItem then maps its duration and param1
            // through applyState.
            editItem = TimerDetailItem.createAfterMinutes(2);
            isNewItem = true;
        }

        // An edited timer is re-enabled even if it was off in the list.
        editItem.enabled = true;
        showItem(editItem);
    }
}
