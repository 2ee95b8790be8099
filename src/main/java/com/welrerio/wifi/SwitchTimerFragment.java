/*
 * Shows a switch device's timers as one ViewPager page per channel, lets the user edit them
 * through popups, and sends them back to the device. Two lists are shared: timers holds the items
 * the pages edit, and savedTimers holds clones of the last loaded or saved state. The order is
 * fixed: onViewCreated binds the views, the first visible hint schedules a load, and the load
 * picks a local or server path by connection status. The load fills both lists and refreshes the
 * adapter. Edits enable the save button, and saving validates the list before sending it to local
 * and remote devices.
 */
package com.welrerio.wifi;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.picker.DatePickerPopup;
import app.picker.TimePickerPopup;
import app.picker.ValuePickerPopup;

import com.all.view.SwitchButton;
import com.welrerio.wifi.COMM.Protocol.ListCommandBuilder;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerItem;
import com.welrerio.wifi.UserControl.ucPopupSymphonySetting;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.view.Indicator.TabPageIndicator;

import remote.ErrorConsumer;

import java.util.ArrayList;
import java.util.Calendar;

import util.HexUtils;
import util.TimeFormatter;

public class SwitchTimerFragment extends BaseFragment {
    private TabPageIndicator pageIndicator;
    private ViewPager viewPager;
    private LinearLayout contentLayout;
    private Button saveButton;
    private BaseDeviceInfo device;
    /**
     * Read from the device in onViewCreated; a value of 1 or 2 limits how many loaded timers are
     * kept and whether the tab indicator shows.
     */
    private int channelCount;
    private ActivityTabForSwitch tabActivity = null;
    /**
     * Live items bound to the pages; popups and switches change these objects in place.
     */
    private ArrayList timers = new ArrayList();
    /**
     * Clones taken when timers are loaded or saved, kept index-aligned with timers so resetTimer
     * and onSwitchChanged can use the same position in both.
     */
    private ArrayList savedTimers = new ArrayList();
    private TimerPagerAdapter pagerAdapter;
    private String[] tabTitles;
    /**
     * Cleared once the delayed load has run, so later visibility changes do not schedule another
     * load.
     */
    private boolean loadPending = true;

    /**
     * Adapter that builds one page per timer, binds its views and routes every edit back into that
     * page's TimerItem.
     */
    class TimerPagerAdapter extends PagerAdapter {
        /**
         * These fields point at the views of the page that was bound last. Each bindView call
         * replaces them, and bindTimer points them at the page of the timer it binds.
         */
        private LinearLayout dateRow;
        private LinearLayout timeRow;
        private LinearLayout startRow;
        private LinearLayout endRow;
        private LinearLayout actionRow;
        private LinearLayout secondActionRow;
        private LinearLayout detailsRow;
        private LinearLayout enabledRow;
        private LinearLayout secondaryRow;
        private CheckBox secondaryCheck;
        private SwitchButton enableSwitch;
        private TextView enableLabel;
        private TextView dateText;
        private TextView timeText;
        private TextView startText;
        private TextView endText;
        private TextView actionText;
        private TextView secondActionText;
        private TextView summaryText;
        private ImageView previewImage;
        /**
         * Picker entries for hours 0 to 23 and, below, minutes 0 to 59, each holding the number as
         * both value and label.
         */
        ArrayList hourItems = new ArrayList();
        ArrayList minuteItems;

        TimerPagerAdapter() {
            for (int i = 0; i < 24; i++) {
                ucPopupSymphonySetting.ListItemValue item = new ucPopupSymphonySetting.ListItemValue(i, String.valueOf(i));
                hourItems.add(item);
            }
            minuteItems = new ArrayList();
            for (int i = 0; i < 60; i++) {
                ucPopupSymphonySetting.ListItemValue item = new ucPopupSymphonySetting.ListItemValue(i, String.valueOf(i));
                minuteItems.add(item);
            }
        }

        /**
         * Writes every field of the item into the page views, then redraws the preview; all edit
         * handlers call this after changing the item.
         */
        private void bindTimer(TimerItem item) {
            // The page was tagged with its item in bindView, so this finds the right page even
            // when another page was bound more recently; if none is found the fields keep their
            // last targets.
            View page = SwitchTimerFragment.this.viewPager.findViewWithTag(item);
            if (page != null) {
                findViews(page);
            }
            enableSwitch.setChecked(item.enabled);
            enableLabel.setText(getTabActivity().getString(
                    item.enabled ? StringIds.ra : StringIds.qa));

            // The detail rows, preview and summary are shown only while the timer is enabled.
            detailsRow.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
            previewImage.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
            summaryText.setVisibility(item.enabled ? View.VISIBLE : View.GONE);

            // The item stores the year as an offset from 2000 and a 1-based month, while the
            // formatter is given the full year and a 0-based month, so a stored month of 3 is
            // passed as 2.
            String dateStr = TimeFormatter.formatDate(
                    2000 + item.yearOffset,
                    item.month - 1,
                    item.day);
            dateText.setText(dateStr);

            String timeStr = TimeFormatter.formatTime(getTabActivity(),
                    item.hour,
                    item.minute);
            timeText.setText(timeStr);

            String startStr = TimeFormatter.formatHourMinute(item.startHour, item.startMinute);
            startText.setText(startStr);

            String endStr = TimeFormatter.formatHourMinute(item.endHour, item.endMinute);
            endText.setText(endStr);

            // Action codes 35 and 36 each have their own label; any other code is shown with the
            // second label and rewritten to 36 on the page's item.
            if (item.action == 35) {
                actionText.setText(SwitchTimerFragment.this.getActivity().getString(StringIds.i8));
            } else if (item.action == 36) {
                actionText.setText(SwitchTimerFragment.this.getActivity().getString(StringIds.h8));
            } else {
                actionText.setText(SwitchTimerFragment.this.getActivity().getString(StringIds.h8));
                // This rewrite touches only the live item; the clone in savedTimers keeps the
                // loaded code, which is what onSwitchChanged checks for 255.
                item.action = 36;
            }

            // A second action of 0 means none: the checkbox is cleared and its row hidden; any
            // nonzero code shows the row, with 35 getting its own label and every other code the
            // second label.
            if (item.secondAction == 0) {
                secondaryCheck.setChecked(false);
                secondaryRow.setVisibility(View.GONE);
            } else {
                secondaryCheck.setChecked(true);
                secondaryRow.setVisibility(View.VISIBLE);
                if (item.secondAction == 35) {
                    secondActionText.setText(SwitchTimerFragment.this.getActivity().getString(StringIds.i8));
                } else {
                    secondActionText.setText(SwitchTimerFragment.this.getActivity().getString(StringIds.h8));
                }
            }

            updatePreview(item);
        }

        /**
         * Tags the page before looking up its views so bindTimer's tag search finds it, then wires
         * each control to a handler that captures this page's item and position.
         */
        private void bindView(View view, final TimerItem item, final int index) {
            view.setTag(item);
            findViews(view);

            bindTimer(item);

            // The checkbox turns the second action on or off; the switch enables the timer and
            // saves at once.
            secondaryCheck.setOnCheckedChangeListener(
                    (btn, isChecked) -> TimerPagerAdapter.this.onEnabledChanged(item, btn, isChecked));

            enableSwitch.setOnCheckedChangeListener(
                    (btn, isChecked) -> TimerPagerAdapter.this.onSwitchChanged(index, item, btn, isChecked));

            dateRow.setOnClickListener(
                    (v) -> TimerPagerAdapter.this.onDateClick(item, v));

            timeRow.setOnClickListener(
                    (v) -> TimerPagerAdapter.this.onTimeClick(item, v));

            startRow.setOnClickListener(
                    (v) -> TimerPagerAdapter.this.onStartClick(item, v));

            endRow.setOnClickListener(
                    (v) -> TimerPagerAdapter.this.onEndClick(item, v));

            actionRow.setOnClickListener(
                    (v) -> TimerPagerAdapter.this.onActionClick(item, v));

            secondActionRow.setOnClickListener(
                    (v) -> TimerPagerAdapter.this.onSecondActionClick(item, v));
        }

        /**
         * Points the shared view fields at the views inside the given page.
         */
        private void findViews(View view) {
            enabledRow = (LinearLayout) view.findViewById(ViewIds.D9);
            secondaryRow = (LinearLayout) view.findViewById(ViewIds.e9);
            secondaryCheck = (CheckBox) view.findViewById(ViewIds.f3);
            detailsRow = (LinearLayout) view.findViewById(ViewIds.H9);
            dateRow = (LinearLayout) view.findViewById(ViewIds.E9);
            timeRow = (LinearLayout) view.findViewById(ViewIds.K9);
            enableSwitch = (SwitchButton) view.findViewById(ViewIds.q4);
            enableLabel = (TextView) view.findViewById(ViewIds.r4);
            dateText = (TextView) view.findViewById(ViewIds.Og);
            timeText = (TextView) view.findViewById(ViewIds.Th);
            startRow = (LinearLayout) view.findViewById(ViewIds.I9);
            actionRow = (LinearLayout) view.findViewById(ViewIds.F9);
            endRow = (LinearLayout) view.findViewById(ViewIds.J9);
            secondActionRow = (LinearLayout) view.findViewById(ViewIds.G9);
            startText = (TextView) view.findViewById(ViewIds.Mg);
            actionText = (TextView) view.findViewById(ViewIds.qg);
            endText = (TextView) view.findViewById(ViewIds.Ng);
            secondActionText = (TextView) view.findViewById(ViewIds.rg);
            summaryText = (TextView) view.findViewById(ViewIds.Ih);
            previewImage = (ImageView) view.findViewById(ViewIds.N6);
        }

        /**
         * Turning the second action on gives it code 35 with an end offset of 0:01; turning it off
         * clears both to 0 and 0:00.
         */
        private void onEnabledChanged(TimerItem item, CompoundButton OnCheckedChangeListener, boolean isChecked) {
            SwitchTimerFragment.this.setSaveEnabled(true);

            if (isChecked) {
                item.secondAction = 35;
                item.endHour = 0;
                item.endMinute = 1;
            } else {
                item.secondAction = 0;
                item.endHour = 0;
                item.endMinute = 0;
            }

            bindTimer(item);
        }

        /**
         * The enabled flag is set on both the saved clone and the live item so the two lists
         * agree.
         */
        private void onSwitchChanged(int position, TimerItem item, CompoundButton btn, boolean isChecked) {
            TimerItem cachedItem = (TimerItem) SwitchTimerFragment.this.savedTimers.get(position);
            cachedItem.enabled = isChecked;
            item.enabled = isChecked;

            // A saved action of 255 causes the timer to be reset to defaults before saving.
            if (cachedItem.action == 255) {
                SwitchTimerFragment.this.resetTimer(position);
            }
            // Sends the saved list rather than the live one, so other unsaved edits on the pages
            // are not sent; updateOriginal is false because savedTimers is already the list being
            // sent.
            SwitchTimerFragment.this.saveTimers(SwitchTimerFragment.this.savedTimers,
                    false);
            bindTimer(item);
        }

        private void onDateClick(TimerItem item, View v) {
            new DatePickerPopup(SwitchTimerFragment.this.getTabActivity()) {
                @Override
                public void onDateSelected(int year, int month, int day) {
                    SwitchTimerFragment.this.setSaveEnabled(true);
                    // Converts the picker's full year and 0-based month back to the stored offset
                    // and 1-based month, the reverse of bindTimer.
                    item.yearOffset = year - 2000;
                    item.month = month + 1;
                    item.day = day;
                    TimerPagerAdapter.this.bindTimer(item);
                }
            }.showPopup(SwitchTimerFragment.this.contentLayout);
        }

        private void onTimeClick(TimerItem item, View v) {
            Calendar calendar = Calendar.getInstance();
            // The picker opens at the current time plus two minutes, not at the item's stored
            // time.
            calendar.add(Calendar.MINUTE, 2);

            TimePickerPopup picker = new TimePickerPopup(SwitchTimerFragment.this.getTabActivity()) {
                @Override
                public void onTimeSet(int hour, int minute) {
                    SwitchTimerFragment.this.setSaveEnabled(true);
                    item.hour = hour;
                    item.minute = minute;
                    TimerPagerAdapter.this.bindTimer(item);
                }
            };
            picker.setTime(calendar.get(Calendar.HOUR_OF_DAY),
                           calendar.get(Calendar.MINUTE));
            picker.showPopup(SwitchTimerFragment.this.contentLayout);
        }

        /**
         * Start and end pickers open at the item's current values; the chosen hour and minute
         * replace them and enable saving.
         */
        private void onStartClick(TimerItem item, View v) {
            com.welrerio.wifi.UserControl.TimePickerPopup picker = new com.welrerio.wifi.UserControl.TimePickerPopup(SwitchTimerFragment.this.getActivity()) {
                @Override
                public void onTimeSelected(int hour, int minute) {
                    SwitchTimerFragment.this.setSaveEnabled(true);
                    item.startHour = hour;
                    item.startMinute = minute;
                    TimerPagerAdapter.this.bindTimer(item);
                }
            };
            picker.setSelection(item.startHour, item.startMinute);
            picker.showPopup(SwitchTimerFragment.this.getView());
        }

        private void onEndClick(TimerItem item, View v) {
            com.welrerio.wifi.UserControl.TimePickerPopup picker = new com.welrerio.wifi.UserControl.TimePickerPopup(SwitchTimerFragment.this.getActivity()) {
                @Override
                public void onTimeSelected(int hour, int minute) {
                    SwitchTimerFragment.this.setSaveEnabled(true);
                    item.endHour = hour;
                    item.endMinute = minute;
                    TimerPagerAdapter.this.bindTimer(item);
                }
            };
            picker.setSelection(item.endHour, item.endMinute);
            picker.showPopup(SwitchTimerFragment.this.getView());
        }

        private void onActionClick(TimerItem item, View v) {
            ArrayList actionItems = new ArrayList();
            ListValueItem firstOption = new ListValueItem(35, SwitchTimerFragment.this.getActivity().getString(StringIds.i8));
            actionItems.add(firstOption);
            ListValueItem secondOption = new ListValueItem(36, SwitchTimerFragment.this.getActivity().getString(StringIds.h8));
            actionItems.add(secondOption);

            // The two choices carry codes 35 and 36, and the chosen code is stored directly as the
            // action.
            ValuePickerPopup picker = new ValuePickerPopup(SwitchTimerFragment.this.getActivity()) {
                @Override
                public void onItemSelected(int index, ListValueItem selected) {
                    SwitchTimerFragment.this.setSaveEnabled(true);
                    item.action = selected.value;
                    TimerPagerAdapter.this.bindTimer(item);
                }
            };
            picker.setItems(actionItems);
            picker.showPopup(SwitchTimerFragment.this.getView());
        }

        private void onSecondActionClick(TimerItem item, View v) {
            ArrayList actionItems = new ArrayList();
            ListValueItem firstOption = new ListValueItem(35, SwitchTimerFragment.this.getActivity().getString(StringIds.i8));
            actionItems.add(firstOption);
            ListValueItem secondOption = new ListValueItem(36, SwitchTimerFragment.this.getActivity().getString(StringIds.h8));
            actionItems.add(secondOption);
            ValuePickerPopup picker = new ValuePickerPopup(SwitchTimerFragment.this.getActivity()) {
                @Override
                public void onItemSelected(int index, ListValueItem selected) {
                    SwitchTimerFragment.this.setSaveEnabled(true);
                    item.secondAction = selected.value;
                    TimerPagerAdapter.this.bindTimer(item);
                }
            };
            picker.setItems(actionItems);
            picker.showPopup(SwitchTimerFragment.this.getView());
        }

        /**
         * Fills the summary text and draws a preview image: one template when there is no second
         * action, another showing both actions and the end offset.
         */
        private void updatePreview(TimerItem item) {
            String dateStr = TimeFormatter.formatDate(
                    2000 + item.yearOffset,
                    item.month - 1,
                    item.day);
            String timeStr = TimeFormatter.formatTime(SwitchTimerFragment.this.getTabActivity(),
                    item.hour,
                    item.minute);
            // The placeholder "{%@}" in the summary string is replaced by the date and time joined
            // with a space.
            String summary = SwitchTimerFragment.this.getActivity().getString(StringIds.j8).replace("{%@}",
                    dateStr + " " + timeStr);
            summaryText.setText(summary);
            if (item.secondAction == 0) {
                String startTimeStr = TimeFormatter.formatHourMinute(item.startHour, item.startMinute);
                Resources res = SwitchTimerFragment.this.getActivity().getResources();
                // The decoded resource is copied to a mutable ARGB_8888 bitmap because a Canvas
                // can only draw into a mutable bitmap.
                Bitmap bitmap = BitmapFactory.decodeResource(res, DrawableIds.i0).copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dpToPx(24.0f));
                // Text positions are given in dp and converted per screen density, so they land at
                // the same relative spots on the template.
                canvas.drawText(startTimeStr, dpToPx(400.0f), dpToPx(155.0f), paint);
                String actionLabel;
                if (item.action == 35) {
                    actionLabel = SwitchTimerFragment.this.getActivity().getString(StringIds.i8);
                } else {
                    actionLabel = SwitchTimerFragment.this.getActivity().getString(StringIds.h8);
                }
                canvas.drawText(actionLabel, dpToPx(122.0f), dpToPx(95.0f), paint);
                canvas.save();
                previewImage.setImageBitmap(bitmap);
            } else {

                // Difference between start and end offsets in minutes: start 1:30 and end 0:20
                // give 90 - 20 = 70.
                int totalMinutes = item.startHour * 60 + item.startMinute - item.endHour * 60 - item.endMinute;

                // Splits the difference into hours and minutes, so 70 becomes 1 and 10.
                String durationStr = TimeFormatter.formatHourMinute(totalMinutes / 60, totalMinutes % 60);
                String endTimeStr = TimeFormatter.formatHourMinute(item.endHour, item.endMinute);
                Resources res = SwitchTimerFragment.this.getActivity().getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(res, DrawableIds.j0).copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dpToPx(24.0f));
                canvas.drawText(durationStr, dpToPx(400.0f), dpToPx(95.0f), paint);
                canvas.drawText(endTimeStr, dpToPx(120.0f), dpToPx(158.0f), paint);

                String label1;
                if (item.action == 35) {
                    label1 = SwitchTimerFragment.this.getActivity().getString(StringIds.i8);
                } else {
                    label1 = SwitchTimerFragment.this.getActivity().getString(StringIds.h8);
                }
                canvas.drawText(label1, dpToPx(122.0f), dpToPx(95.0f), paint);
                String label2;
                if (item.secondAction == 35) {
                    label2 = SwitchTimerFragment.this.getActivity().getString(StringIds.i8);
                } else {
                    label2 = SwitchTimerFragment.this.getActivity().getString(StringIds.h8);
                }
                canvas.drawText(label2, dpToPx(265.0f), dpToPx(216.0f), paint);
                canvas.save();
                previewImage.setImageBitmap(bitmap);
            }
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object object) {
            viewGroup.removeView((View) object);
        }

        @Override
        public int getCount() {
            return SwitchTimerFragment.this.timers.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only four titles exist, so positions wrap around: position 5 uses title 1.
            return SwitchTimerFragment.this.tabTitles[position % SwitchTimerFragment.this.tabTitles.length];
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            // Each page is a newly inflated layout bound to the timer at that position, and the
            // view itself is returned as the page key.
            View view = View.inflate(SwitchTimerFragment.this.getTabActivity(), LayoutIds.x2, null);
            TimerItem item = (TimerItem) SwitchTimerFragment.this.timers.get(position);
            bindView(view, item, position);
            viewGroup.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches the key returned by instantiateItem, which is the page view itself.
            return view == object;
        }
    }

    /**
     * Scales by screen density and adds 0.5 before truncating to round: at density 1.5, 155 dp
     * gives 232.5 + 0.5 = 233 px.
     */
    private int dpToPx(float f) {
        return (int) ((getActivity().getResources().getDisplayMetrics().density * f) + 0.5f);
    }

    // A timer with a second action is only valid when its second offset is shorter than the first.
    private boolean validateTimers(ArrayList timers) {
        // Stops at the first invalid timer; an empty list passes. Start 0:05 with end 0:01 passes
        // (1 < 5), while equal offsets fail.
        for (TimerItem timer : (ArrayList<TimerItem>) timers) {
            if (timer.secondAction == 35 || timer.secondAction == 36) {
                int start = timer.startHour * 60 + timer.startMinute;
                int end = timer.endHour * 60 + timer.endMinute;
                if (end >= start) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Queries the timers directly from a locally reachable device while a loading dialog shows.
     */
    private void loadFromDevice(final BaseDeviceInfo device) {
        getTabActivity().updateLoadingDialog(getString(StringIds.pa));

        (new ActivityTabForSwitch.QueryListTask(device, new ActivityTabForSwitch.ListCallback() {
            @Override
            public void onError() {
                SwitchTimerFragment.this.getTabActivity().dismissLoadingDialog();
                // Passing false makes a confirmed retry repeat this local query.
                SwitchTimerFragment.this.showRetryDialog(device, false);
            }

            @Override
            public void onSuccess(ArrayList timers) {
                // A null list closes the activity; otherwise the lists are filled before the
                // adapter is told to rebuild its pages.
                if (timers == null) {
                    SwitchTimerFragment.this.getTabActivity().finish();
                } else {
                    SwitchTimerFragment.this.setTimers(timers);
                    SwitchTimerFragment.this.pagerAdapter.notifyDataSetChanged();
                    SwitchTimerFragment.this.getTabActivity().dismissLoadingDialog();
                }
            }
        })).execute(new Void[0]);
    }

    /**
     * Requests the timers through the web service for a device reachable only remotely, addressed
     * by its MAC.
     */
    private void loadFromServer(final BaseDeviceInfo device) {
        getTabActivity().updateLoadingDialog(getString(StringIds.pa));
        byte[] request = ProtocolCommands.buildPowerAltCommand(true);

        WelrerioService.sendRequestCommand2(device.getMacAddress(), request, 56).subscribe(
                (response) -> onServerTimers(device, response),
                new ErrorConsumer() {
                    @Override
                    public void accept(RequestErrorException error) {
                        SwitchTimerFragment.this.getTabActivity().dismissLoadingDialog();
                        // Passing true makes a confirmed retry repeat the server request.
                        SwitchTimerFragment.this.showRetryDialog(device, true);
                    }
                });
    }

    /**
     * Sets the timer to fire five minutes from now, with action 35, start offset 0:05, no second
     * action and end offset 0:01.
     */
    private void resetTimer(int index) {
        TimerItem timer = (TimerItem) this.timers.get(index);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 5);

        timer.yearOffset = calendar.get(Calendar.YEAR) - 2000;
        timer.month = calendar.get(Calendar.MONTH) + 1;
        timer.day = calendar.get(Calendar.DAY_OF_MONTH);
        timer.hour = calendar.get(Calendar.HOUR_OF_DAY);
        timer.minute = calendar.get(Calendar.MINUTE);
        timer.reserved = 0;
        timer.action = 35;
        timer.startHour = 0;
        timer.startMinute = 5;
        timer.secondAction = 0;
        timer.endHour = 0;
        timer.endMinute = 1;

        // The page shows the reset values of its timer, and the saved list takes a copy of it.
        this.savedTimers.set(index, timer.clone());
    }

    /**
     * Must run after channelCount is set, since a single channel hides the tab indicator.
     */
    private void bindViews(View view) {
        this.pageIndicator = (TabPageIndicator) view.findViewById(ViewIds.lj);
        this.viewPager = view.findViewById(ViewIds.mj);
        this.contentLayout = view.findViewById(ViewIds.oa);
        this.saveButton = view.findViewById(ViewIds.H2);
        if (this.channelCount == 1) {
            this.pageIndicator.setVisibility(View.GONE);
        } else {
            this.pageIndicator.setVisibility(View.VISIBLE);
        }

        // Four tab titles; getPageTitle wraps positions onto these.
        this.tabTitles = new String[]{getString(StringIds.N3), getString(StringIds.O3), getString(StringIds.P3), getString(StringIds.Q3)};
        TimerPagerAdapter pagerAdapter = new TimerPagerAdapter();
        this.pagerAdapter = pagerAdapter;
        // The adapter is created empty here; pages appear only after setTimers fills the list and
        // notifyDataSetChanged runs.
        this.viewPager.setAdapter(pagerAdapter);
        this.pageIndicator.setViewPager(this.viewPager);
        this.pageIndicator.setCurrentItem(0);
        this.saveButton.setOnClickListener(
                (v) -> SwitchTimerFragment.this.onSaveClick(v));
    }

    private void onServerTimers(BaseDeviceInfo device, String response) {
        getTabActivity().dismissLoadingDialog();
        // The response arrives as a hex string and is decoded to bytes before parsing; a null
        // parse result offers a retry through the server.
        ArrayList timers = ProtocolCommands.ResponseParser.parseTimerGroup(HexUtils.hexToBytes(response));
        if (timers != null) {
            setTimers(timers);
            this.pagerAdapter.notifyDataSetChanged();
        } else {
            showRetryDialog(device, true);
        }
    }

    /**
     * The save button sends the live page timers and, on completion, copies them into savedTimers.
     */
    private void onSaveClick(View v) {
        saveTimers(this.timers, true);
    }

    /**
     * Runs on the main handler after the visible hint; the flag is cleared after the attempt so no
     * further loads are scheduled.
     */
    private void loadOnVisible() {
        loadIfPending();
        this.loadPending = false;
    }

    /**
     * Does nothing when timers are already loaded or there is no device.
     */
    private void loadIfPending() {
        if (this.timers.size() != 0) return;
        BaseDeviceInfo device = this.device;
        if (device == null) return;

        // Wi-Fi or BLE local connections read from the device, remote-only uses the server, and
        // any other status closes the activity.
        if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi ||
                device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            loadFromDevice(device);
        } else if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            loadFromServer(device);
        } else {
            getTabActivity().finish();
        }
    }

    /**
     * Validates first; on failure it dismisses the loading dialog and shows a toast without
     * sending anything.
     */
    private void saveTimers(ArrayList timers, final boolean updateOriginal) {
        getTabActivity().updateLoadingDialog(getString(StringIds.pa));
        if (validateTimers(timers)) {
            ArrayList localDevices = getTabActivity().getLocalDeviceInfos();
            ArrayList remoteDevices = getTabActivity().getRemoteDeviceInfos();

            // The same timer list is packed into one command for local devices and one for remote
            // devices, and both are sent together.
            ListCommandBuilder localCommand = new ListCommandBuilder(localDevices, timers);
            ListCommandBuilder remoteCommand = new ListCommandBuilder(remoteDevices, timers);

            getTabActivity().sendCommandsAsync(
                    localCommand,
                    remoteCommand,
                    new ActivityBase.DoneCallback() {
                        @Override
                        public void onDone() {
                            // Only saves from the save button copy the sent list into savedTimers;
                            // after any save the button is disabled until the next edit.
                            if (updateOriginal) {
                                SwitchTimerFragment.this.copyTimersToSaved();
                            }

                            SwitchTimerFragment.this.setSaveEnabled(false);
                            SwitchTimerFragment.this.getTabActivity().dismissLoadingDialog();
                        }
                    });
        } else {
            getTabActivity().dismissLoadingDialog();
            Toast.makeText(getTabActivity(),
                    getTabActivity().getString(StringIds.a1),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For one or two channels, only the first one or two entries are kept, so the list must hold
     * at least that many. Any other channel count keeps every entry. The saved list holds copies,
     * so edits on the pages stay out of it until they are saved.
     */
    private void setTimers(ArrayList timers) {
        this.timers.clear();
        if (this.channelCount == 1) {
            this.timers.add(timers.get(0));
        } else if (this.channelCount == 2) {
            this.timers.add(timers.get(0));
            this.timers.add(timers.get(1));
        } else {
            this.timers.addAll(timers);
        }
        copyTimersToSaved();
    }

    /** The saved list takes copies of the pages' timers. */
    private void copyTimersToSaved() {
        this.savedTimers.clear();
        for (Object timer : this.timers) {
            this.savedTimers.add(((TimerItem) timer).clone());
        }
    }


    /**
     * Sets both clickable and enabled so the button neither responds nor looks active.
     */
    private void setSaveEnabled(boolean enabled) {
        this.saveButton.setClickable(enabled);
        this.saveButton.setEnabled(enabled);
    }

    /**
     * The retry flag chooses the path to repeat: false for the local query, true for the server
     * request; declining closes the activity.
     */
    private void showRetryDialog(final BaseDeviceInfo device, final boolean retry) {
        getTabActivity().showConfirmDialog(
                getString(StringIds.w0),
                getString(StringIds.z0),
                new ActivityBase.BooleanCallback() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            if (!retry) {
                                loadFromDevice(device);
                            } else {
                                loadFromServer(device);
                            }
                        } else {
                            getTabActivity().finish();
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        return inflater.inflate(LayoutIds.T0, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActivityTabForSwitch activity = (ActivityTabForSwitch) getActivity();
        this.tabActivity = activity;
        this.device = activity.getCurrentDevice();
        // Without a device the activity closes and the views are never bound.
        if (this.device == null) {
            getTabActivity().finish();
            return;
        }

        // The device is cast to SwitchDeviceInfo, so this screen expects a switch-type device.
        this.channelCount = ((SwitchDeviceInfo) this.device).getChannelCount2();
        bindViews(view);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Loading is deferred by 100 ms on the main handler, and only while a load is still
        // pending.
        if (visible && this.loadPending) {
            App.getMainHandler()
                    .postDelayed(SwitchTimerFragment.this::loadOnVisible, 100);
        }
    }
}
