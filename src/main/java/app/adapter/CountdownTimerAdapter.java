/*
 * Binds timer entries to list rows and, for each enabled entry, runs a one-second CountDownTimer
 * that rewrites the row's remaining time until the target moment passes. getView builds every row
 * fresh and formats the trigger time, the date or weekday set, and the per-channel action. It also
 * wires the enable switch back to the SwitchListener. Running timers live in the countdowns map
 * keyed by item, so each rebind cancels the item's old timer before starting a new one. Disabling
 * an entry or reaching the target also stops its timer.
 */
package app.adapter;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.all.view.SwitchButton;
import com.welrerio.wifi.ActivityCMDTimerEditorDelay;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.ViewIds;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import util.TimeFormatter;

import app.user.AppSettings;

public class CountdownTimerAdapter extends BaseAdapter {
	private Context context;
	private ArrayList items;
	private BaseDeviceInfo deviceInfo;
	private SwitchListener listener;

	/**
	 * Holds the running timer for each bound item; getView adds entries and a finishing timer
	 * removes its own.
	 */
	private HashMap countdowns = new HashMap();

	public CountdownTimerAdapter(Context context, ArrayList items, BaseDeviceInfo deviceInfo,
								 SwitchListener listener) {
		this.context = context;
		this.items = items;
		this.deviceInfo = deviceInfo;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call instead of reusing convertView, so the views
		// captured by a timer belong to exactly one row instance.
		View view = View.inflate(context, LayoutIds.item_countdown_timer, null);
		final TimerDetailItem item = (TimerDetailItem)items.get(position);
		final TextView tvTime = (TextView)view.findViewById(ViewIds.tv_timer_time);
		final TextView tvDate = (TextView)view.findViewById(ViewIds.tv_timer_date);
		final TextView tvRepeat = (TextView)view.findViewById(ViewIds.tv_timer_repeat);
		final TextView tvDetailRepeat = (TextView)view.findViewById(ViewIds.tv_timer_repeat_detail);
		final TextView tvCountdown = (TextView)view.findViewById(ViewIds.tv_countdown);
		SwitchButton btnSwitchEnabled = (SwitchButton)view.findViewById(ViewIds.switch_timer_enabled);
		
		if (!item.enabled) {
			tvTime.setAlpha(0.5f);
			tvDate.setAlpha(0.5f);
			tvRepeat.setAlpha(0.5f);
			tvDetailRepeat.setAlpha(0.5f);
			tvCountdown.setAlpha(0.5f);
			tvCountdown.setText(context.getString(StringIds.countdown_disabled));
			// A disabled entry gets no countdown, and any timer still ticking for it is cancelled
			// so it stops overwriting the label.
			cancelCountdown(item);
		} else {
			tvTime.setAlpha(1f);
			tvDate.setAlpha(1f);
			tvRepeat.setAlpha(1f);
			tvDetailRepeat.setAlpha(1f);
			tvCountdown.setAlpha(1f);

			// The stored year is an offset that gets 2000 added, and the one-based month is
			// shifted to Calendar's zero-based months, so a stored month of 1 becomes 0.
			Calendar calendar = Calendar.getInstance();
			calendar.set(item.year + 2000,
					item.month - 1,
					item.day,
					item.hour,
					item.minute,
					item.second);
			ActivityCMDTimerEditorDelay.DelayDuration interval =
					ActivityCMDTimerEditorDelay.splitTimeUntil(calendar.getTimeInMillis());

			tvCountdown.setText(
					String.format(
							App.getInstance().getString(StringIds.countdown_format),
							interval.days,
							interval.hours,
							interval.minutes,
							interval.seconds
					));

			// Ticks every 1000 ms over the whole remaining span; each tick splits the millis left
			// into days, hours, minutes and seconds for the same format string as the initial
			// label.
			CountDownTimer countDownTimer = new CountDownTimer(interval.totalMillis, 1000) {
				public void onTick(long millisUntilFinished) {
					ActivityCMDTimerEditorDelay.DelayDuration
							interval = ActivityCMDTimerEditorDelay.splitDuration(millisUntilFinished);
					String textCountdown =
							String.format(
									App.getInstance().getString(StringIds.countdown_format),
									interval.days,
									interval.hours,
									interval.minutes,
									interval.seconds
							);
					tvCountdown.setText(textCountdown);
				}

				// When the span elapses the row is dimmed like a disabled entry and the map entry
				// is dropped, so a later cancelCountdown finds nothing for it.
				public void onFinish() {
					tvTime.setAlpha(0.5f);
					tvDate.setAlpha(0.5f);
					tvRepeat.setAlpha(0.5f);
					tvDetailRepeat.setAlpha(0.5f);
					tvCountdown.setAlpha(0.5f);
					tvCountdown.setText(context.getString(StringIds.countdown_finished));
					countdowns.remove(item);
				}
			};
			// getView runs again on each list refresh, so the earlier timer for this item must be
			// cancelled before the new one replaces it in the map; otherwise both would keep
			// updating labels.
			cancelCountdown(item);
			countDownTimer.start();
			countdowns.put(item, countDownTimer);
		}

		// The checked state is set before the change listener is attached, so restoring the stored
		// value does not trigger onItemChanged.
		btnSwitchEnabled.setChecked(item.enabled);

		tvTime.setText(TimeFormatter.formatTime(context, item.hour, item.minute));
		showTimerText(tvDate, item);
		showWeekRepeat(tvRepeat, tvDetailRepeat, item);
		
		btnSwitchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.enabled = isChecked;
				listener.onItemChanged(item);
			}
		});
		return view;
	}

	// Flags the channels whose value is 35; null when none is.
	private boolean[] repeatFlags(TimerDetailItem item) {
		boolean[] values = new boolean[]{ item.duration == 35,
                item.param1 == 35,
                item.param2 == 35,
                item.param3 == 35 };

		boolean matched = false;
		// For example, duration 35 with the other three at 0 returns {true, false, false, false};
		// with no value of 35 the method returns null.
		for (int i = 0; i < values.length; i++) {
			if (values[i]) {
				matched = true;
				break;
			}
		}
		return matched ? values : null;
	}

	/**
	 * Theme 3 gets a lighter grey, and every other value, including the default 1 when unset, gets
	 * a dark grey; the grey dims unselected weekdays.
	 */
	private String themeColorHtml(String text) {
		int theme = AppSettings.getInstance().getInt("AppTheme", 1);
		if (theme == 3) {
			return "<font color=\"#a0a0a0\">" + text + "</font>";
		}
		return "<font color=\"#202020\">" + text + "</font>";
	}

	/**
	 * With no weekday selected the entry is a one-off and shows its date; with all seven it shows
	 * one label; otherwise it lists all seven day names with the unselected ones greyed through
	 * HTML.
	 */
	private void showTimerText(TextView tv, TimerDetailItem item) {
		String temp = "";
		// Pads to two digits, so month 3 prints as "03".
		NumberFormat nf = new DecimalFormat("00");
		boolean[] days = item.getWeekDays();
		if (TimerDetailItem.isNoDays(days)) {
			tv.setText(nf.format(item.year + 2000) + "-" + nf.format(item.month) + "-" + nf.format(item.day));
		} else if (TimerDetailItem.isAllDays(days)) {
			tv.setText(context.getString(StringIds.timer_all_days));
		} else {
			for (int i = 0; i < days.length; i++) {
				boolean flag = days[i];
				String day = "";
				if (i == 0) {
					day = context.getString(StringIds.weekday_0) + " ";
				} else if (i == 1) {
					day = context.getString(StringIds.weekday_1) + " ";
				} else if (i == 2) {
					day = context.getString(StringIds.weekday_2) + " ";
				} else if (i == 3) {
					day = context.getString(StringIds.weekday_3) + " ";
				} else if (i == 4) {
					day = context.getString(StringIds.weekday_4) + " ";
				} else if (i == 5) {
					day = context.getString(StringIds.weekday_5) + " ";
				} else if (i == 6) {
					day = context.getString(StringIds.weekday_6) + " ";
				}

				// Selected days stay unwrapped so they keep the view's own text color and stand
				// out from the greyed ones.
				if (flag) {
					temp += day;
				} else {
					temp += themeColorHtml(day);
				}
			}
			tv.setText(Html.fromHtml(temp));
		}
	}
	
	/**
	 * Single-channel devices show on or off from duration alone. Two- and four-channel devices
	 * list each channel's state in the detail line. An entry with no channel flagged shows the
	 * all-off label.
	 */
	private void showWeekRepeat(TextView tvRepeatType, TextView tvRepeatDetail, TimerDetailItem item) {
		// A device object is built on every bind only to read the channel count for this protocol
		// type.
		SwitchDeviceInfo device = (SwitchDeviceInfo) DeviceFactory.createDevice(deviceInfo.getProtocolType(), null);
		if (device.getChannelCount2() == 1) {
			tvRepeatDetail.setVisibility(View.GONE);
			tvRepeatType.setText(context.getString(item.duration == 35 ? StringIds.switch_on : StringIds.switch_off));
			return;
		}
		
		// Flag order is duration, param1, param2, param3, matching channels 1 to 4.
		boolean[] flag = this.repeatFlags(item);
		if (flag != null) {
			String repeatTip = "";
			if (device.getChannelCount2() == 2) {
				tvRepeatDetail.setVisibility(View.VISIBLE);
				repeatTip += App.getInstance().getString(StringIds.switch_channel_1);
				repeatTip += App.getInstance().getString(flag[0] ? StringIds.channel_on : StringIds.channel_off);
				repeatTip += " ";
				repeatTip += App.getInstance().getString(StringIds.switch_channel_2);
				repeatTip += App.getInstance().getString(flag[1] ? StringIds.channel_on : StringIds.channel_off);
			}
			
			// Counts other than 1, 2 or 4, such as 3, pass both branches and leave the detail text
			// empty.
			if (device.getChannelCount2() == 4) {
				tvRepeatDetail.setVisibility(View.VISIBLE);
				repeatTip += App.getInstance().getString(StringIds.switch_channel_1);
				repeatTip += App.getInstance().getString(flag[0] ? StringIds.channel_on : StringIds.channel_off);
				repeatTip += " ";
				repeatTip += App.getInstance().getString(StringIds.switch_channel_2);
				repeatTip += App.getInstance().getString(flag[1] ? StringIds.channel_on : StringIds.channel_off);
				repeatTip += " ";
				
				repeatTip += App.getInstance().getString(StringIds.switch_channel_3);
				repeatTip += App.getInstance().getString(flag[2] ? StringIds.channel_on : StringIds.channel_off);
				repeatTip += " ";
				repeatTip += App.getInstance().getString(StringIds.switch_channel_4);
				repeatTip += App.getInstance().getString(flag[3] ? StringIds.channel_on : StringIds.channel_off);
			} 
			tvRepeatDetail.setText(repeatTip);
		} else {
			tvRepeatDetail.setVisibility(View.GONE);
			tvRepeatType.setText(StringIds.all_off);
		}
	}
	
	public interface SwitchListener {
		public void onItemChanged(TimerDetailItem item);
	}

	/**
	 * Stops the item's timer if one is stored; the map entry itself is left in place.
	 */
	public void cancelCountdown(TimerDetailItem item) {
		CountDownTimer cdt = (CountDownTimer) countdowns.get(item);
		if (cdt != null)
			cdt.cancel();
	}

}
