/*
 * Binds timer entries to list rows showing the trigger time, either the one-off date or the
 * weekday set, and what the timer switches on each channel. Each row also has a switch that
 * toggles the entry. getView inflates a new row on every call and dims all text to half opacity
 * for disabled entries. Toggling changes the item's enabled flag in place and hands it to the
 * OnToggleListener given at construction. The layout of the channel detail depends on the channel
 * count of a device object built from the bound device's protocol type.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.all.view.SwitchButton;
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

import util.TimeFormatter;

import app.user.AppSettings;

public class TimerListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList items;
	private BaseDeviceInfo deviceInfo;
	private OnToggleListener listener;

	public TimerListAdapter(Context context, ArrayList items, BaseDeviceInfo deviceInfo,
			OnToggleListener listener) {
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
		// Each row is inflated anew instead of reusing convertView, so no view state carries over
		// between items.
		View view = View.inflate(context, LayoutIds.item_timer, null);
		final TimerDetailItem item = (TimerDetailItem)items.get(position);
		final TextView tvTime = (TextView)view.findViewById(ViewIds.tv_timer_time);
		final TextView tvDate = (TextView)view.findViewById(ViewIds.tv_timer_date);
		final TextView tvRepeat = (TextView)view.findViewById(ViewIds.tv_timer_repeat);
		final TextView tvDetailRepeat = (TextView)view.findViewById(ViewIds.tv_timer_repeat_detail);
		SwitchButton btnSwitchEnabled = (SwitchButton)view.findViewById(ViewIds.switch_timer_enabled);
		
		if (!item.enabled) {
			tvTime.setAlpha(0.5f);
			tvDate.setAlpha(0.5f);
			tvRepeat.setAlpha(0.5f);
			tvDetailRepeat.setAlpha(0.5f);
		} else {
			tvTime.setAlpha(1f);
			tvDate.setAlpha(1f);
			tvRepeat.setAlpha(1f);
			tvDetailRepeat.setAlpha(1f);
		}
		// Set before the change listener is attached, so restoring the stored state does not call
		// onToggle.
		btnSwitchEnabled.setChecked(item.enabled);

		tvTime.setText(TimeFormatter.formatTime(context, item.hour, item.minute));
		showTimerText(tvDate, item);
		showWeekRepeat(tvRepeat, tvDetailRepeat, item);
		
		btnSwitchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.enabled = isChecked;
				// The listener is called without a null check, so the constructor must receive
				// one.
				listener.onToggle(item);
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

		// Any single 35 keeps the whole array; for example, only param2 at 35 gives {false, false,
		// true, false}, and none gives null.
		boolean matched = false;
		for (int i = 0; i < values.length; i++) {
			if (values[i]) {
				matched = true;
				break;
			}
		}
		return matched ? values : null;
	}

	/**
	 * Wraps text in a font tag whose grey depends on the stored theme: 3 gives the lighter shade,
	 * and anything else, including the default 1, gives the darker one.
	 */
	private String themeColorHtml(String text) {
		int theme = AppSettings.getInstance().getInt("AppTheme", 1);
		if (theme == 3) {
			return "<font color=\"#a0a0a0\">" + text + "</font>";
		}
		return "<font color=\"#202020\">" + text + "</font>";
	}

	/**
	 * Chooses between the one-off date, a single all-days label, or all seven weekday names with
	 * the unselected ones greyed and rendered through Html.fromHtml.
	 */
	private void showTimerText(TextView tv, TimerDetailItem item) {
		String temp = "";
		NumberFormat nf = new DecimalFormat("00");
		boolean[] days = item.getWeekDays();
		if (TimerDetailItem.isNoDays(days)) {
			// Each part is padded to two digits, so day 7 prints as "07", while the stored year is
			// an offset that gets 2000 added.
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

				// Selected days stay unwrapped so they keep the view's own color and stand out
				// from the greyed ones.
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
	 * On a single-channel device only duration decides between the on and off labels, and the
	 * detail line is hidden. For 2 or 4 channels the detail lists channels 1 to 2 or 1 to 4, each
	 * marked on or off.
	 */
	private void showWeekRepeat(TextView tvRepeatType, TextView tvRepeatDetail, TimerDetailItem item) {
		SwitchDeviceInfo device = (SwitchDeviceInfo) DeviceFactory.createDevice(deviceInfo.getProtocolType(), null);
		if (device.getChannelCount2() == 1) {
			tvRepeatDetail.setVisibility(View.GONE);
			tvRepeatType.setText(context.getString(item.duration == 35 ? StringIds.switch_on : StringIds.switch_off));
			return;
		}
		
		// Order is duration, param1, param2, param3, matching channels 1 to 4.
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
			
			// Other counts such as 3 fall through both branches and leave the detail text empty.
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
			// With no channel at 35 this adapter shows the switch-off label and hides the detail
			// line.
			tvRepeatType.setText(StringIds.switch_off);
		}
	}
	
	/**
	 * Called after the row's switch has written the new enabled state into the item.
	 */
	public interface OnToggleListener {
		public void onToggle(TimerDetailItem item);
	}
	
}
