/*
 * Lists scheduled timer entries; each row shows the time, the repeat days or one-off date, a text
 * summary of what the timer does, and an on/off switch. The summary is chosen in two steps: the
 * adapter-wide mode and subMode pick a device-specific branch, and the entry's duration field
 * picks the action. One of several bind helpers then fills the value text, the color preview and
 * the extra text. Calling notifyDataSetChanged sorts the backing list by time of day before
 * refreshing. Flipping a switch writes enabled back to the entry and reports it through
 * OnTimerChangeListener.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.all.view.SwitchButton;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.view.BorderTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.ColorUtils;
import util.TimeFormatter;

import app.user.AppSettings;
import app.user.DurationFormatter;

import app.dao.ModeCatalog;
import app.dao.SceneUtils;
import app.dao.SymphonyUtils;

public class TimerDetailAdapter extends BaseAdapter {
    /**
     * Adapter-wide code compared against fixed values in bindMainText, bindLightValue and
     * bindListValue; it applies to every row.
     */
    private int mode = 0;
    /**
     * Read only for mode 37 and for modes 6 and 72, where it selects which channels are shown.
     */
    private int subMode = 5;
    private Context context;
    private List items;
    /**
     * Its first element is used as an AppSettings key in bindWhiteTemps, so it must hold at least
     * one entry whenever that method runs.
     */
    private ArrayList keys = new ArrayList();
    private final LayoutInflater inflater;
    private OnTimerChangeListener listener;

    public TimerDetailAdapter(Context context, List items, int mode, int subMode, ArrayList keys) {
        this.context = context;
        this.items = items;
        this.mode = mode;
        this.subMode = subMode;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.keys = keys;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        TextView tvWeekDays;
        TextView tvTime;
        TextView tvValue;
        TextView tvAddition;
        View cPreview;
        SwitchButton hyOnOff;
        if (convertView == null) {
            convertView = this.inflater.inflate(ResourceIds.O1, null);
        }
        hyOnOff = convertView.findViewById(ResIds.R8);
        tvTime = convertView.findViewById(ResIds.W8);
        tvWeekDays = convertView.findViewById(ResIds.U8);
        tvValue = convertView.findViewById(ResIds.V8);
        tvAddition = convertView.findViewById(ResIds.S8);
        cPreview = (BorderTextView) convertView.findViewById(ResIds.X8);
        // Clears the previous binding's listener before setChecked below, so reusing a row does
        // not report this entry's state to the old entry.
        hyOnOff.setOnCheckedChangeListener(null);
        TimerDetailItem timerDetailItem = (TimerDetailItem) this.items.get(position);
        // Pads to at least two digits, so month 3 becomes 03; only the one-off date uses it.
        DecimalFormat lessThanTenFormat = new DecimalFormat("00");
        tvTime.setText(TimeFormatter.formatTime(context, timerDetailItem.hour, timerDetailItem.minute));
        bindSchedule(tvWeekDays, timerDetailItem, lessThanTenFormat);

        bindMainText(timerDetailItem, tvValue, cPreview, tvAddition);

        // Both branches set every alpha because a reused row may still carry another entry's
        // dimmed state.
        if (!timerDetailItem.enabled) {
            tvTime.setAlpha(0.5F);
            tvValue.setAlpha(0.5F);
            tvWeekDays.setAlpha(0.5F);
            cPreview.setAlpha(0.5F);
            tvAddition.setAlpha(0.5F);
        } else {
            tvTime.setAlpha(1.0F);
            tvValue.setAlpha(1.0F);
            tvWeekDays.setAlpha(1.0F);
            cPreview.setAlpha(1.0F);
            tvAddition.setAlpha(1.0F);
        }
        hyOnOff.setChecked(timerDetailItem.enabled);
        hyOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Without a listener the switch still moves, but the entry's enabled flag is left
                // unchanged.
                if (listener != null) {
                    timerDetailItem.enabled = checked;
                    listener.onItemChanged(timerDetailItem);
                }
            }
        });
        return convertView;
    }

    private String wrapColor(String text) {
        // Greys out an unselected day label: AppTheme 3 uses #a0a0a0, and every other value,
        // including the default 1, uses #202020.
        return AppSettings.getInstance().getInt("AppTheme", 1) == 3 ?
                "<font color=\"#a0a0a0\">" + text + "</font>"
                : "<font color=\"#202020\">" + text + "</font>";
    }

    private void bindMainText(TimerDetailItem timerDetailItem, TextView tvValue, View cPreview, TextView tvAddition) {
        // Resets both text views to visible because several helpers hide them and rows are reused;
        // the preview needs no reset because every path below sets its visibility.
        tvValue.setVisibility(View.VISIBLE);
        tvAddition.setVisibility(View.VISIBLE);
        // For mode 209 the text comes from a three-by-two choice: duration 0, 1 or anything else,
        // crossed with param1 equal to 1 or not.
        if (this.mode == 209) {
            cPreview.setVisibility(View.INVISIBLE);
            tvAddition.setText("");
            if (timerDetailItem.duration == 0) {
                if (timerDetailItem.param1 == 1) {
                    tvValue.setText(this.context.getString(ResourceIds4.k0));
                } else {
                    tvValue.setText(this.context.getString(ResourceIds4.j0));
                }
            } else if (timerDetailItem.duration == 1) {
                if (timerDetailItem.param1 == 1) {
                    tvValue.setText(this.context.getString(ResourceIds4.m0));
                } else {
                    tvValue.setText(this.context.getString(ResourceIds4.l0));
                }
            } else {
                if (timerDetailItem.param1 == 1) {
                    tvValue.setText(this.context.getString(ResourceIds4.g0));
                } else {
                    tvValue.setText(this.context.getString(ResourceIds4.Y5));
                }
            }
        } else {
            if (this.mode == 24) {
                cPreview.setVisibility(View.INVISIBLE);
                tvAddition.setText("");
                if (timerDetailItem.duration == 0) {
                    // Each channel is masked to 0-255 and scaled to a whole percent by integer
                    // division: 128 gives 12800/255 = 50, and 255 gives 100.
                    tvValue.setText(App.getStringRes(ResourceIds4.P0)
                            .replace("{redLightA}", (timerDetailItem.param1 & 255) * 100 / 255 + "%")
                            .replace("{blueLightA}", (timerDetailItem.param2 & 255) * 100 / 255 + "%")
                            .replace("{redLightB}", (timerDetailItem.param3 & 255) * 100 / 255 + "%")
                            .replace("{blueLightB}", (timerDetailItem.param4 & 255) * 100 / 255 + "%")
                            .replace("{redLightC}", (timerDetailItem.param5 & 255) * 100 / 255 + "%")
                            .replace("{blueLightC}", (timerDetailItem.param6 & 255) * 100 / 255 + "%")
                            .replace("{redLightD}", (timerDetailItem.param7 & 255) * 100 / 255 + "%")
                            .replace("{blueLightD}", (timerDetailItem.param8 & 255) * 100 / 255 + "%")
                    );
                } else if (timerDetailItem.duration == 240) {
                    tvValue.setText(this.context.getString(ResourceIds4.l0));
                } else {
                    tvValue.setText(this.context.getString(ResourceIds4.j0));
                }
            } else if (!timerDetailItem.active) {
                tvValue.setText(this.context.getString(ResourceIds4.j0));
                cPreview.setVisibility(View.INVISIBLE);
                tvAddition.setText("");
            } else if (timerDetailItem.duration == 0) {
                tvValue.setText(this.context.getString(ResourceIds4.l0));
                cPreview.setVisibility(View.INVISIBLE);
                tvAddition.setText("");
            } else {
                if (timerDetailItem.duration == 97 || timerDetailItem.duration == 65 || timerDetailItem.duration == 97 || timerDetailItem.duration == 65) {
                    bindLightValue(timerDetailItem, tvValue, cPreview, tvAddition);
                } else if (timerDetailItem.duration == -94 || timerDetailItem.duration == -95 || timerDetailItem.duration == 162 || timerDetailItem.duration == 161) {
                    bindFade(timerDetailItem, tvValue, cPreview, tvAddition);
                } else {
                    // Any other duration is shown as the label of a looked-up list entry.
                    bindListValue(timerDetailItem, tvValue, cPreview, tvAddition);
                }
            }
        }
    }

    private void bindSchedule(TextView tvValue, TimerDetailItem timerDetailItem, DecimalFormat lessThanTenFormat) {
        boolean[] week = timerDetailItem.getWeekDays();
        // A timer with no selected weekday is a one-off, shown as year-month-day, with the year
        // stored as an offset from 2000.
        if (TimerDetailItem.isNoDays(week)) {
            String year = lessThanTenFormat.format((long) (2000 + timerDetailItem.year));
            String month = lessThanTenFormat.format((long) timerDetailItem.month);
            String day = lessThanTenFormat.format((long) timerDetailItem.day);
            tvValue.setText(year + "-" + month + "-" + day);
        } else if (TimerDetailItem.isAllDays(week)) {
            tvValue.setText(this.context.getString(ResourceIds4.s0));
        } else {
            // Indexes 0 to 6 each get a fixed label with a trailing space; unselected days are
            // wrapped in a font tag so Html.fromHtml renders them in grey, while selected days
            // keep the default color.
            String daysText = "";
            for (int i = 0; i < week.length; i++) {
                boolean selected = week[i];
                String label = "";
                if (i == 0) {
                    label = this.context.getString(ResourceIds4.I0) + " ";
                } else if (i == 1) {
                    label = this.context.getString(ResourceIds4.A0) + " ";
                } else if (i == 2) {
                    label = this.context.getString(ResourceIds4.K0) + " ";
                } else if (i == 3) {
                    label = this.context.getString(ResourceIds4.L0) + " ";
                } else if (i == 4) {
                    label = this.context.getString(ResourceIds4.J0) + " ";
                } else if (i == 5) {
                    label = this.context.getString(ResourceIds4.t0) + " ";
                } else if (i == 6) {
                    label = this.context.getString(ResourceIds4.H0) + " ";
                }
                if (selected) {
                    daysText = daysText + label;
                } else {
                    daysText = daysText + wrapColor(label);
                }
            }
            tvValue.setText(Html.fromHtml(daysText));
        }
    }

    /**
     * Orders by hour, then minute, using plain differences: 8:30 against 9:05 returns -1, and 9:05
     * against 9:20 returns -15, so earlier times sort first.
     */
    private static int compareItems(TimerDetailItem timerDetailItem, TimerDetailItem timerDetailItem2) {
        int firstHour = timerDetailItem.hour;
        int secondHour = timerDetailItem2.hour;
        if (firstHour != secondHour) {
            return firstHour - secondHour;
        }
        return timerDetailItem.minute - timerDetailItem2.minute;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorts the caller's list in place before the base notification, so getView binds
        // positions in time order; entries also move within the caller's own list.
        Collections.sort(this.items, (timerDetailItem, timerDetailItem2) -> compareItems((TimerDetailItem) timerDetailItem, (TimerDetailItem) timerDetailItem2));
        super.notifyDataSetChanged();
    }

    private void bindLightValue(TimerDetailItem timerDetailItem, TextView tvValue, View cPreview, TextView tvAddition) {
        // Strip, bulb and ceiling types are tested before the explicit mode numbers, so a mode
        // matching one of those checks never reaches the branches below.
        if (BaseDeviceInfo.isStripType(this.mode)) {
            bindWhite(timerDetailItem.param1 & 255, tvValue, cPreview, tvAddition);
        } else if (BaseDeviceInfo.isBulbType(this.mode)) {
            bindWarmCold(timerDetailItem.param1 & 255, timerDetailItem.param2 & 255, tvValue, cPreview, tvAddition);
        } else if (BaseDeviceInfo.isCeilingType(this.mode)) {
            int uR = timerDetailItem.param1 & 255;
            int uG = timerDetailItem.param2 & 255;
            int uB = timerDetailItem.param3 & 255;
            int uWW = timerDetailItem.param4 & 255;
            int uW = timerDetailItem.param5 & 255;
            // Any nonzero color channel shows the entry as RGB; only an all-zero color falls back
            // to the two white channels in param4 and param5.
            if (uR > 0 || uG > 0 || uB > 0) {
                bindRgb(uR, uG, uB, tvValue, cPreview, tvAddition);
            } else {
                bindWarmCold(uWW, uW, tvValue, cPreview, tvAddition);
            }
        } else {
            int mIndex;
            if (this.mode == 51 || this.mode == 8) {
                bindRgb(timerDetailItem.param1 & 255, timerDetailItem.param2 & 255, timerDetailItem.param3 & 255, tvValue, cPreview, tvAddition);
            } else if (this.mode == 37) {
                int uR = timerDetailItem.param1 & 255;
                int uG = timerDetailItem.param2 & 255;
                int uB = timerDetailItem.param3 & 255;
                int uW = timerDetailItem.param4 & 255;
                int uWW = timerDetailItem.param5 & 255;
                mIndex = this.subMode;
                // For mode 37, subMode values 6, 7, 1, 2 and 3 force a layout; any other subMode
                // decides by whether a color channel is nonzero.
                if (mIndex == 6) {
                    bindWhite(timerDetailItem.param4 & 255, tvValue, cPreview, tvAddition);
                } else if (mIndex == 7) {
                    bindWarmCold(uW, uWW, tvValue, cPreview, tvAddition);
                } else if (mIndex == 1) {
                    bindRgb(uR, uG, uB, tvValue, cPreview, tvAddition);
                } else if (mIndex == 3 || mIndex == 2) {
                    bindRgbWhite(uR, uG, uB, uW, tvValue, cPreview, tvAddition);
                } else if (uR > 0 || uG > 0 || uB > 0) {
                    bindRgb(uR, uG, uB, tvValue, cPreview, tvAddition);
                } else {
                    bindWarmCold(uW, uWW, tvValue, cPreview, tvAddition);
                }
            } else if (this.mode == 4) {
                bindRgbWhite(timerDetailItem.param1 & 255, timerDetailItem.param2 & 255, timerDetailItem.param3 & 255, timerDetailItem.param4 & 255, tvValue, cPreview, tvAddition);
            } else if (this.mode == 226 || this.mode == 225) {
                // Each param is masked and divided by 255.0 to give a fraction, e.g. 51 gives 0.2,
                // which bindWhiteTemps shows as 20%.
                bindWhiteTemps((timerDetailItem.param1 & 255) / 255.0f, (timerDetailItem.param2 & 255) / 255.0f, (timerDetailItem.param3 & 255) / 255.0f, tvValue, cPreview, tvAddition);
            } else if (this.mode == 9 || this.mode == 28) {
                // param3 is the overall level, param2 the cold share in percent
                int aww = (int) (255.0f * (timerDetailItem.param3));
                // Example: param3 50 and param2 40 give aww 12750 and f 0.4, so warm is
                // 0.6*12750/100 = 76 and cold is 5100/100 = 51, which bindWarmCold shows as 30%
                // and 20%.
                mIndex = (int) (timerDetailItem.param2);
                float f = mIndex / 100.0f;
                bindWarmCold((int) (((1 - f) * aww) / 100), (int) ((aww * f) / 100), tvValue, cPreview, tvAddition);
            } else if (this.mode == 6 || this.mode == 72) {
                int uR = timerDetailItem.param1 & 255;
                int uG = timerDetailItem.param2 & 255;
                int uB = timerDetailItem.param3 & 255;
                int uW = timerDetailItem.param4 & 255;
                // Modes 6 and 72 show white next to the color only when subMode is 3; otherwise a
                // nonzero color hides the white value.
                if (this.subMode == 3) {
                    bindRgbWhite(uR, uG, uB, uW, tvValue, cPreview, tvAddition);
                } else if (uR > 0 || uG > 0 || uB > 0) {
                    bindRgb(uR, uG, uB, tvValue, cPreview, tvAddition);
                } else {
                    bindWhiteLevel(uW / 255f, tvValue, cPreview, tvAddition);
                }
            } else {
                // Every other mode uses the same color-or-white rule, with no subMode check.
                int uR = timerDetailItem.param1 & 255;
                int uG = timerDetailItem.param2 & 255;
                int uB = timerDetailItem.param3 & 255;
                int uW = timerDetailItem.param4 & 255;
                if (uR > 0 || uG > 0 || uB > 0) {
                    bindRgb(uR, uG, uB, tvValue, cPreview, tvAddition);
                } else {
                    bindWhiteLevel(uW / 255f, tvValue, cPreview, tvAddition);
                }
            }
        }
    }

    private void bindWhiteTemps(float ww, float cw, float aw, TextView tvValue, View cPreview, TextView tvAddition) {
        cPreview.setVisibility(View.INVISIBLE);
        tvAddition.setText("");
        // The settings lookup runs before the mode test, so keys.get(0) is read for mode 225 too;
        // the three-value template is used only when that setting is true and mode is 226.
        boolean isLayeredMusicMode = AppSettings.getInstance().getBoolean((String) this.keys.get(0)) && this.mode == 226;
        String tempString = isLayeredMusicMode ? App.getStringRes(ResourceIds4.O0) : App.getStringRes(ResourceIds4.N0);
        // Fractions are rounded to whole percents: 0.5 gives 50% and 0.333 gives 33%.
        tempString = tempString.replace("{WW}", String.valueOf(Math.round(ww * 100.0F)) + "%");
        tempString = tempString.replace("{CW}", String.valueOf(Math.round(cw * 100.0F)) + "%");
        if (isLayeredMusicMode) {
            tempString = tempString.replace("{AW}", String.valueOf(Math.round(aw * 100.0F)) + "%");
        }
        tvValue.setText(tempString);
    }

    private void bindFade(TimerDetailItem timerDetailItem, TextView tvValue, View cPreview, TextView tvAddition) {
        cPreview.setVisibility(View.INVISIBLE);
        // The whole summary goes into tvValue here, so the extra text is hidden.
        tvAddition.setVisibility(View.INVISIBLE);
        tvValue.setVisibility(View.VISIBLE);
        String fadeHint = "";
        // Codes 161 and -95 choose one hint, and 162 and -94 the other; the duration filter in
        // bindMainText lets only these four reach this method.
        if (timerDetailItem.duration == 161 || timerDetailItem.duration == -95) {
            fadeHint = this.context.getString(ResourceIds4.B0);
        } else if (timerDetailItem.duration == 162 || timerDetailItem.duration == -94) {
            fadeHint = this.context.getString(ResourceIds4.C0);
        }
        int start = timerDetailItem.param2 & 255;
        int finish = timerDetailItem.param3 & 255;
        // param1 is multiplied by 60 before formatting, so 15 is passed as 900; with start 128 and
        // finish 255 the text reads hint, 50% → 100%, then the formatted duration.
        int minutes = timerDetailItem.param1;
        fadeHint = fadeHint + ", "
                + Math.round(start * 100 / 255.0F) + "%"
                + " → "
                + Math.round(finish * 100 / 255.0F) + "%"
                + ", "
                + DurationFormatter.formatDuration(this.context, minutes * 60);
        tvValue.setText(fadeHint);
    }

    private void bindWhiteLevel(float brightness, TextView tvValue, View cPreview, TextView tvAddition) {
        // GONE rather than INVISIBLE lets the extra text take the space of the value and preview;
        // brightness 0.5 shows as 50%.
        tvValue.setVisibility(View.GONE);
        cPreview.setVisibility(View.GONE);
        String tempString = this.context.getString(ResourceIds4.M0);
        tempString = tempString.replace("{WW}", String.valueOf(Math.round(brightness * 100.0f)) + "%");
        tvAddition.setText(tempString);
    }

    private void bindRgb(int uR, int uG, int uB, TextView tvValue, View cPreview, TextView tvAddition) {
        tvValue.setText("RGB:");
        tvValue.setVisibility(View.VISIBLE);
        cPreview.setVisibility(View.VISIBLE);
        int argb = ColorUtils.rgbToColor(uR, uG, uB);
        // The brightness times 100 is truncated by the int cast, not rounded.
        int brightness = (int) (ColorUtils.getBrightness(uR, uG, uB) * 100.0f);
        cPreview.setBackgroundColor(argb);
        tvAddition.setText(brightness + "%");
    }

    private void bindRgbWhite(int uR, int uG, int uB, int uW, TextView tvValue, View cPreview, TextView tvAddition) {
        tvValue.setText("RGB:");
        tvValue.setVisibility(View.VISIBLE);
        cPreview.setVisibility(View.VISIBLE);
        int argb = ColorUtils.rgbToColor(uR, uG, uB);
        int brightness = (int) (ColorUtils.getBrightness(uR, uG, uB) * 100.0f);
        cPreview.setBackgroundColor(argb);
        // White is rounded separately: uW 128 gives 50.2 and shows W: 50%.
        tvAddition.setText(brightness + "%, W: " + Math.round((uW / 255.0F) * 100.0F) + "%");
    }

    private void bindWarmCold(int ww, int cw, TextView tvValue, View cPreview, TextView tvAddition) {
        cPreview.setVisibility(View.INVISIBLE);
        tvAddition.setText("");
        String tempString = this.context.getString(ResourceIds4.N0);
        // Raw 0-255 channels become rounded percents: 128 becomes 50% and 255 becomes 100%.
        tempString = tempString.replace("{WW}", String.valueOf(Math.round((ww / 255.0F) * 100.0F)) + "%");
        tempString = tempString.replace("{CW}", String.valueOf(Math.round((cw / 255.0F) * 100.0F)) + "%");

        tvValue.setText(tempString);
    }

    private void bindWhite(int value, TextView tvValue, View cPreview, TextView tvAddition) {
        tvValue.setVisibility(View.GONE);
        cPreview.setVisibility(View.GONE);
        // A value of 64 gives round(6400/255 = 25.1), shown as 25%.
        tvAddition.setText(this.context.getString(ResourceIds4.q0) + ":" + String.valueOf(Math.round((value * 100.0F) / 255.0F)) + "%");
    }


    private void bindListValue(TimerDetailItem timerDetailItem, TextView tvValue, View cPreview, TextView tvAddition) {
        cPreview.setVisibility(View.INVISIBLE);
        tvAddition.setVisibility(View.INVISIBLE);
        tvAddition.setText("");

        ListValueItem found;
        // The lookup depends on mode: 161 uses the effect list keyed by duration, 162-164, 166,
        // 167 and 169 build a label from param2, 16 and 26 look up param1, and all other modes use
        // the scene list keyed by duration.
        if (this.mode == 161) {
            found = SymphonyUtils.findEffectListItem(timerDetailItem.duration, this.context);
        } else if (this.mode == 162 || this.mode == 163 || this.mode == 164 || this.mode == 166 || this.mode == 167 || this.mode == 169) {
            found = new ListValueItem(timerDetailItem.duration, this.context.getString(ResourceIds4.k7) + String.valueOf((int) timerDetailItem.param2));
        } else if (this.mode == 16 || this.mode == 26) {
            found = ModeCatalog.findItemById(timerDetailItem.param1, this.context);
        } else {
            found = SceneUtils.findListValueItem(timerDetailItem.duration, this.context);
        }

        // A failed lookup sets empty text instead of keeping a reused row's text.
        if (found != null) {
            tvValue.setText(found.label);
        } else {
            tvValue.setText("");
        }
    }

    public void setListener(OnTimerChangeListener onTimerChangeListener) {
        this.listener = onTimerChangeListener;
    }

    public interface OnTimerChangeListener {
        void onItemChanged(TimerDetailItem timerDetailItem);
    }
}
