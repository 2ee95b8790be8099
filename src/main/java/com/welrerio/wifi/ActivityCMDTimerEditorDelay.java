/*
 * Edits a timer that stores one target date, set as a delay of days, hours and minutes from now,
 * and an On or Off state for one, two or four channels. onCreate reads the channel count from the
 * first device info. initViews then builds the wheels and the channel toggles. loadItem takes the
 * item from the intent's list, or makes a new one, and populateFields turns its stored date into
 * the time left, shown on the wheels. saveTimer does the reverse: it adds the wheel values to the
 * current time, writes the date and the channel state codes into editItem, then sends the whole
 * timer list to local and remote devices.
 */
package com.welrerio.wifi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.welrerio.wifi.COMM.Protocol.ListPayloadItems;
import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.UserControl.ucPopupSymphonySetting;
import com.welrerio.wifi.view.WheelView.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityCMDTimerEditorDelay extends ActivityCMDBase {
    private RadioGroup stateGroup;
    private RadioButton onRadio;
    private RadioButton offRadio;
    private LinearLayout channelLayout;
    private TextView channel1Text;
    private TextView channel2Text;
    private TextView channel3Text;
    private TextView channel4Text;
    private WheelView dayWheel, hourWheel, minuteWheel;
    private Button saveButton;

    /**
     * Channel count of the first device; populateFields and saveTimer handle only 1, 2 and 4, and
     * initViews shows the channel row only when it is above 1.
     */
    private int channelCount;
    /**
     * Either an element of timerItems itself, found by uuid, so edits change that list entry in
     * place, or a fresh item that saveTimer appends when isNewItem is set.
     */
    private TimerDetailItem editItem;
    /**
     * Filled from the intent; saveTimer sends this whole list to the devices, not just editItem.
     */
    private ArrayList<TimerDetailItem> timerItems = new ArrayList<>();
    private boolean isNewItem = false;
    private Context activityContext;

    /**
     * Lists of ListItemValue built in initViews; saveTimer reads each wheel's selected index from
     * them to get the value.
     */
    private ArrayList dayItems;
    private ArrayList hourItems;
    private ArrayList minuteItems;

    private void populateFields(TimerDetailItem item) {
        // Channel 1 is held in duration and channels 2–4 in param1–param3. Only 0x23 counts as On
        // here; a channel holding the chosen state's value (0x23 On, 0x24 Off) is selected. Each
        // channel's TextView enabled flag is its selection, and saveTimer reads it back.
        if (channelCount == 1) {
            // With one channel there are no channel toggles, so the radio alone carries the state.
            onRadio.setChecked(item.duration == 0x23);

        } else if (channelCount == 2) {
            // The radio shows On if any channel is On; e.g. duration 0x24 and param1 0x23 gives On
            // and code 0x23, so channel 1 is shown deselected and channel 2 selected.
            onRadio.setChecked(item.duration == 0x23 || item.param1 == 0x23);
            int code = onRadio.isChecked() ? 0x23 : 0x24;
            channel1Text.setEnabled(item.duration == code);
            channel2Text.setEnabled(item.param1 == code);
        } else if (channelCount == 4) {
            onRadio.setChecked(item.duration == 0x23 || item.param1 == 0x23 || item.param2 == 0x23 || item.param3 == 0x23);
            int code = onRadio.isChecked() ? 0x23 : 0x24;
            channel1Text.setEnabled(item.duration == code);
            channel2Text.setEnabled(item.param1 == code);
            channel3Text.setEnabled(item.param2 == code);
            channel4Text.setEnabled(item.param3 == code);
        }

        Calendar calendar = Calendar.getInstance();
        // The year is stored as an offset from 2000 and the month as 1–12, while Calendar months
        // start at 0; the millisecond field keeps the current instant's value.
        calendar.set(item.year + 2000, item.month - 1, item.day, item.hour, item.minute, item.second);

        // The time left is measured from now; a date already past gives a negative totalMillis and
        // parts of zero or below, which go straight to the wheels as indexes.
        DelayDuration ts = splitTimeUntil(calendar.getTimeInMillis());

        dayWheel.setSelectedIndex(ts.days);
        hourWheel.setSelectedIndex(ts.hours);
        minuteWheel.setSelectedIndex(ts.minutes);
    }

    /**
     * Splits a span into whole days, hours, minutes and seconds by successive remainders; e.g.
     * 93,784,000 ms gives 1 day (86,400,000), then 7,384,000 left gives 2 hours, 184,000 left
     * gives 3 minutes, and 4,000 left gives 4 seconds.
     */
    public static DelayDuration splitDuration(long durationInMillis) {
        DelayDuration result = new DelayDuration();
        result.totalMillis = durationInMillis;

        long millisInADay = 24 * 60 * 60 * 1000;
        long millisInAnHour = 60 * 60 * 1000;
        long millisInAMinute = 60 * 1000;
        long millisInASecond = 1000;

        result.days = (int) (durationInMillis / millisInADay);
        result.hours = (int) ((durationInMillis % millisInADay) / millisInAnHour);
        result.minutes = (int) (((durationInMillis % millisInADay) % millisInAnHour) / millisInAMinute);
        // The int cast applies to the remainder before dividing by 1000, which loses nothing
        // because that remainder is below 60,000.
        result.seconds = (int) (((durationInMillis % millisInADay) % millisInAnHour) % millisInAMinute) / (int) millisInASecond;

        return result;
    }

    /**
     * Holds a span split into parts; saveTimer fills only days, hours and minutes, while the split
     * methods also set seconds and totalMillis.
     */
    public static class DelayDuration {
        public int days;
        public int hours;
        public int minutes;
        public int seconds;
        public long totalMillis;


        /**
         * 检查目标日期距当前时间是否不超过59秒
         *
         * @param futureDate 要检查的未来日期
         * @return 如果目标日期距当前时间不超过59秒（或已过去），则返回 true；否则，返回 false
         */
        public boolean isTooSoon(Calendar futureDate) {
            Calendar now = Calendar.getInstance();  // 获取当前时间

            long timeDifference = futureDate.getTimeInMillis() - now.getTimeInMillis();
            long oneMinuteAsMillis = 59 * 1000;

            // E.g. a 1-minute delay from toCalendar lands about 60,000 ms ahead and passes, while
            // 0 days 0 hours 0 minutes lands at about 0 and is too soon.
            return timeDifference <= oneMinuteAsMillis;
        }
    }

    /**
     * Adds the parts to the current time with Calendar.add, so month and year roll over as needed;
     * seconds and milliseconds stay those of now, and any seconds in the duration are ignored.
     */
    public static Calendar toCalendar(DelayDuration duration) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, duration.days);
        calendar.add(Calendar.HOUR_OF_DAY, duration.hours);
        calendar.add(Calendar.MINUTE, duration.minutes);
        return calendar;
    }

    /**
     * Java division truncates toward zero, so a past timestamp yields parts that are all zero or
     * negative; e.g. -90,000 ms gives 0 days, 0 hours, -1 minute and -30 seconds.
     */
    public static DelayDuration splitTimeUntil(long futureTimestamp) {
        DelayDuration result = new DelayDuration();

        long currentTimestamp = Calendar.getInstance().getTimeInMillis();
        long duration = futureTimestamp - currentTimestamp;  // 与上一个函数的主要区别：计算两个时间之间的差异
        result.totalMillis = duration;

        long millisInADay = 24 * 60 * 60 * 1000;
        long millisInAnHour = 60 * 60 * 1000;
        long millisInAMinute = 60 * 1000;
        long millisInASecond = 1000;

        result.days = (int) (duration / millisInADay);
        result.hours = (int) ((duration % millisInADay) / millisInAnHour);
        result.minutes = (int) (((duration % millisInADay) % millisInAnHour) / millisInAMinute);
        result.seconds = (int) (((duration % millisInADay) % millisInAnHour) % millisInAMinute) / (int) millisInASecond;

        return result;
    }

    /*
    这段代码主要关注以下功能：

    - 从 Intent 中获取定时器项的列表（parcelableArrayListExtra）。
    - 获取一个编辑的定时器项的 UUID（stringExtra）。
    - 将获取的定时器项添加到当前 Activity 的定时器项列表（timerItems）中。
    - 根据 UUID 查找并获取要编辑的定时器项（editItem）。如果找不到指定的 UUID，则创建一个新的定时器项。
    - 设置定时器项的启用状态（enabled）为 true。
    - 使用 populateFields 方法填充定时器项的字段。
     */
    private void loadItem() {
        Intent mIntent = getIntent();
        ArrayList<TimerDetailItem> listItems = mIntent.getParcelableArrayListExtra("TimerItems");
        String uuid = mIntent.getStringExtra("EditUniID");

        // A missing list leaves timerItems empty, so editItem will be a new item.
        if (listItems != null) {
            timerItems.addAll(listItems);
        }

        editItem = findItem(timerItems, uuid);

        if (editItem == null) {
            // New items default to channel 1 On and channels 2–4 Off, so populateFields checks On
            // and shows only channel 1 selected.
            editItem = TimerDetailItem.createAfterMinutes(2);
            editItem.duration = 0x23;
            editItem.param1 = 0x24;
            editItem.param2 = 0x24;
            editItem.param3 = 0x24;
            isNewItem = true;
        }

        // An edited timer is re-enabled even if it was off in the list.
        editItem.enabled = true;
        populateFields(editItem);
    }

    private TimerDetailItem findItem(ArrayList<TimerDetailItem> timers, String uuid) {
        // A null uuid yields a new item; matching ignores case and returns the first hit.
        if (uuid == null) return null;
        for (TimerDetailItem item : timers) {
            if (item.uuid.equalsIgnoreCase(uuid)) {
                return item;
            }
        }
        return null;
    }

    private void initViews() {
        stateGroup = (RadioGroup) findViewById(ViewIds.delayStateGroup);
        onRadio = (RadioButton) findViewById(ViewIds.delayStateOn);
        offRadio = (RadioButton) findViewById(ViewIds.delayStateOff);

        channelLayout = (LinearLayout) findViewById(ViewIds.delayChannelLayout);
        channel1Text = (TextView) findViewById(ViewIds.delayChannel1);
        channel2Text = (TextView) findViewById(ViewIds.delayChannel2);
        channel3Text = (TextView) findViewById(ViewIds.delayChannel3);
        channel4Text = (TextView) findViewById(ViewIds.delayChannel4);

        dayWheel = findViewById(ViewIds.delayDayWheel);
        hourWheel = findViewById(ViewIds.delayHourWheel);
        minuteWheel = findViewById(ViewIds.delayMinuteWheel);
        saveButton = (Button) findViewById(ViewIds.delaySaveButton);

        // Single-channel devices hide the channel row, and saveTimer then reads no channel flags.
        if (channelCount > 1) {
            channelLayout.setVisibility(View.VISIBLE);
        } else {
            channelLayout.setVisibility(View.GONE);
        }

        // A disabled view gets no clicks, so the layout handles the touch and toggles the channel
        // under it. The channel views are kept non-clickable so the touch reaches the layout.
        final TextView[] channelTexts = new TextView[]{channel1Text, channel2Text, channel3Text, channel4Text};
        for (TextView channelText : channelTexts) {
            if (channelText != null) {
                channelText.setClickable(false);
            }
        }
        channelLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift toggles, so one tap flips a channel once; x and y are
                // relative to channelLayout, matching getHitRect, which gives a child's bounds in
                // its parent's coordinates.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    Rect rect = new Rect();
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    for (TextView channelText : channelTexts) {
                        if (channelText == null) continue;
                        channelText.getHitRect(rect);
                        if (channelText.getVisibility() == View.VISIBLE && rect.contains(x, y)) {
                            channelText.setEnabled(!channelText.isEnabled());
                        }
                    }
                }
                // Consuming every event, ACTION_DOWN included, is what lets the layout receive the
                // later ACTION_UP.
                return true;
            }
        });

        int textColorCenter = getResources().getColor(ResourceIds.wheelTextColor);
        int dividerColor = getResources().getColor(ResourceIds.wheelHighlightColor);
        WheelView.DividerConfig dc = new WheelView.DividerConfig();
        dc.setColor(dividerColor);

        // Create dayWheel
        dayItems = new ArrayList<>();
        // On every wheel the index equals the value (days 0–366, hours 0–23, minutes 0–59), so
        // populateFields can pass the split parts directly as indexes.
        for (int i = 0; i < 367; i++) {
            dayItems.add(new ucPopupSymphonySetting.ListItemValue(i, String.valueOf(i)));
        }

        dayWheel.setDividerConfig(dc);
        dayWheel.setTextColors(textColorCenter, dividerColor);
        dayWheel.setOffset(2);
        dayWheel.setTextSize(16.0F);
        dayWheel.setCycleDisable(false);
        dayWheel.setItems(dayItems);

        // Create hourWheel
        hourItems = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hourItems.add(new ucPopupSymphonySetting.ListItemValue(i, String.valueOf(i)));
        }

        hourWheel.setDividerConfig(dc);
        hourWheel.setTextColors(textColorCenter, dividerColor);
        hourWheel.setOffset(2);
        hourWheel.setTextSize(16.0F);
        hourWheel.setCycleDisable(false);
        hourWheel.setItems(hourItems);

        // Create minuteWheel
        minuteItems = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            minuteItems.add(new ucPopupSymphonySetting.ListItemValue(i, String.valueOf(i)));
        }

        minuteWheel.setDividerConfig(dc);
        minuteWheel.setTextColors(textColorCenter, dividerColor);
        minuteWheel.setOffset(2);
        minuteWheel.setTextSize(16.0F);
        minuteWheel.setCycleDisable(false);
        minuteWheel.setItems(minuteItems);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTimer();
            }
        });
    }

    private void saveTimer() {
        DelayDuration delayDuration = new DelayDuration();
        // Each value comes from the item under that wheel's selected index; seconds stay 0.
        delayDuration.days = ((ucPopupSymphonySetting.ListItemValue) dayItems.get(dayWheel.getSelectedIndex())).getValue();
        delayDuration.hours = ((ucPopupSymphonySetting.ListItemValue) hourItems.get(hourWheel.getSelectedIndex())).getValue();
        delayDuration.minutes = ((ucPopupSymphonySetting.ListItemValue) minuteItems.get(minuteWheel.getSelectedIndex())).getValue();

        Calendar calendar = toCalendar(delayDuration);

        // Delays under about a minute, such as 0 days 0 hours 0 minutes, are refused with a toast
        // and the item is left unchanged.
        if (delayDuration.isTooSoon(calendar)) {
            Toast.makeText(activityContext, getString(ResourceIds4.delayTooShort), Toast.LENGTH_SHORT).show();
            return;
        }

        editItem.enabled = true;
        // Stored in the encoding populateFields reads back: year minus 2000, month 1–12.
        editItem.year = calendar.get(Calendar.YEAR) - 2000;
        editItem.month = calendar.get(Calendar.MONTH) + 1;
        editItem.day = calendar.get(Calendar.DAY_OF_MONTH);
        editItem.hour = calendar.get(Calendar.HOUR_OF_DAY);
        editItem.minute = calendar.get(Calendar.MINUTE);
        editItem.second = calendar.get(Calendar.SECOND);

        int checkedId = stateGroup.getCheckedRadioButtonId();
        // 0x23 means On and 0x24 Off, the codes populateFields compares against.
        int selectedState = checkedId == ViewIds.delayStateOn ? 0x23 : 0x24;

        // A channel count other than 1, 2 or 4 leaves the state fields as loaded.
        if (channelCount == 1) {
            // Unused channel slots are written as 0, not as the Off code.
            editItem.duration = selectedState;
            editItem.param3 = (byte) 0;
            editItem.param2 = (byte) 0;
            editItem.param1 = (byte) 0;
        } else if (channelCount == 2) {
            // A deselected channel gets 0, which matches neither state code on reload, so it shows
            // deselected again; e.g. Off with only channel 1 selected saves 0x24 and 0, and
            // reloads as Off with channel 1 selected.
            editItem.duration = channel1Text.isEnabled() ? selectedState : 0;
            editItem.param1 = channel2Text.isEnabled() ? (byte) selectedState : (byte) 0;
            editItem.param3 = (byte) 0;
            editItem.param2 = (byte) 0;
        } else if (channelCount == 4) {
            editItem.duration = channel1Text.isEnabled() ? selectedState : 0;
            editItem.param1 = channel2Text.isEnabled() ? (byte) selectedState : (byte) 0;
            editItem.param2 = channel3Text.isEnabled() ? (byte) selectedState : (byte) 0;
            editItem.param3 = channel4Text.isEnabled() ? (byte) selectedState : (byte) 0;
        }

        // The new item is appended only here, after the delay check, so a refused save adds
        // nothing.
        if (isNewItem) {
            timerItems.add(editItem);
        }

        // Both payloads get the same copy of the full list, each paired with its own group of
        // device infos.
        ArrayList list = new ArrayList(timerItems);

        ArrayList localInfos = getLocalDeviceInfos();
        ArrayList remoteInfos = getRemoteDeviceInfos();

        ListPayloadItems cmdLocal = new ListPayloadItems(localInfos, list);
        ListPayloadItems cmdRemote = new ListPayloadItems(remoteInfos, list);

        updateLoadingDialog(getString(ResourceIds4.saving));

        // The caller gets RESULT_OK with no data, and only after sending completes.
        sendCommandsAsync(cmdLocal, cmdRemote, new ActivityBase.DoneCallback() {
            @Override
            public void onDone() {
                dismissLoadingDialog();
                Toast.makeText(ActivityCMDTimerEditorDelay.this.context, getString(ResourceIds4.saveSuccess), Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityCmdTimerEditorDelay);
        activityContext = this;
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(ResourceIds4.delayTimerTitle);

        // Must run before initViews and loadItem, which both branch on channelCount; initViews in
        // turn must precede loadItem, whose populateFields writes to the views it looks up.
        channelCount = ((SwitchDeviceInfo) getDeviceInfos().get(0)).getChannelCount2();
        initViews();
        loadItem();
    }
}
