/*
 * Shows a full-screen popup listing devices as checkboxes, pre-checks those already in a
 * LocalGroup, and hands back the checked set on confirm. setDevices builds the adapter, which
 * copies the given list and the group's devices into its own lists; checkbox clicks then edit the
 * adapter's selection list. Confirm closes the window and passes that list to onConfirm. Cancel,
 * or a click on the root view, only closes it.
 */
package app.picker;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.model2.LocalGroup;
import app.user.AppSettings;

import com.welrerio.wifi.ColorRes;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * 设备选择弹窗 — 多选对话框，勾选设备并预选分组中已有的设备。
 */
abstract public class DevicePickerPopup extends BasePopup {

    /**
     * Raw ArrayList whose items getView casts to BaseDeviceInfo, so it must hold only those.
     */
    ArrayList devices;
    LocalGroup deviceGroup;

    PopupWindow popupWindow2;
    ListView deviceList;
    TextView confirmView;
    TextView cancelView;

    /**
     * Null until setDevices runs. Confirm reads it, so setDevices must be called before the
     * confirm button can be pressed.
     */
    DeviceListAdapter adapter;

    public DevicePickerPopup(Context context) {
        super(context);
        inflateContent(LayoutIds.popupDevicePicker);
        bindViews();
    }

    private void bindViews() {
        cancelView = getContentView().findViewById(ViewIds.devicePickerCancel);
        confirmView = getContentView().findViewById(ViewIds.devicePickerConfirm);
        deviceList = getContentView().findViewById(ViewIds.devicePickerList);

        // Clicks that land on the root view, outside the inner controls, close the popup the same
        // way cancel does.
        getContentView().setOnClickListener(v -> dismissPopup());
        cancelView.setOnClickListener(v -> dismissPopup());
        // Closes first, then hands over the adapter's own selection list itself, not a copy.
        confirmView.setOnClickListener(v -> {
            dismissPopup();
            onConfirm(adapter.getSelected());
        });
    }

    @Override
    public void dismissPopup() {
        if (popupWindow2 != null) {
            popupWindow2.dismiss();
        }
    }

    @Override
    public void showPopup(View anchor) {
        // Each show builds a new window and overwrites popupWindow2, so dismissPopup only closes
        // the most recent one. MATCH_PARENT for both sides, so the content fills the screen.
        popupWindow2 = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow2.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow2.setOutsideTouchable(true);
        popupWindow2.setFocusable(true);
        popupWindow2.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE);
        popupWindow2.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /**
     * Each call replaces the adapter, so checks made against an earlier list are dropped. group
     * must not be null, since the adapter reads its devices.
     */
    public void setDevices(ArrayList items, LocalGroup group) {
        devices = items;
        deviceGroup = group;
        adapter = new DeviceListAdapter(getContext(), devices, deviceGroup);
        deviceList.setAdapter(adapter);
    }

    abstract public void onConfirm(ArrayList selected);

    /**
     * 设备列表适配器 — 带复选框的多选列表。
     */
    static class DeviceListAdapter extends BaseAdapter {

        /**
         * Both lists are filled by copying in the constructor, so later changes to the caller's
         * list do not change the rows. selected starts as the group's devices.
         */
        ArrayList devices = new ArrayList();
        ArrayList selected = new ArrayList();

        private Context context;
        LayoutInflater inflater;

        public DeviceListAdapter(Context context, ArrayList items, LocalGroup group) {
            this.context = context;
            selected.addAll(group.getDevices());
            devices.addAll(items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Picks the text color from the AppTheme setting, which defaults to 1. Values 2 and 3
         * select their own colors; any other value gives the default text color.
         */
        private void applyTextColor(CheckBox... boxes) {
            int theme = AppSettings.getInstance().getInt("AppTheme", 1);
            if (2 == theme) {
                for (CheckBox cb : boxes) {
                    cb.setTextColor(context.getResources().getColor(
                            ColorRes.themeSecondText));
                }
            } else if (3 == theme) {
                for (CheckBox cb : boxes) {
                    cb.setTextColor(context.getResources().getColor(
                            ColorRes.themeThirdText));
                }
            } else {
                for (CheckBox cb : boxes) {
                    cb.setTextColor(context.getResources().getColor(
                            ColorRes.defaultText));
                }
            }
        }

        public ArrayList getSelected() {
            return selected;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(LayoutIds.itemDeviceCheck, null);
            }

            // Rows are recycled, so every bind resets the text, color, checked state and listener
            // to this position's device.
            final CheckBox checkBox = convertView.findViewById(ViewIds.deviceCheckBox);
            final BaseDeviceInfo deviceInfo = (BaseDeviceInfo) devices.get(position);

            // applyTextColor runs after setTextColorsByTheme, so its color is the one left on the
            // checkbox.
            setTextColorsByTheme(context, new TextView[]{checkBox});
            checkBox.setText(deviceInfo.getName());
            applyTextColor(checkBox);

            // contains uses equals, so a group device that equals a list item shows as checked
            // even when it is a different object.
            if (selected.contains(deviceInfo)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            // Each bind creates a new listener that captures this row's device. The contains
            // checks keep selected free of duplicates.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    if (cb.isChecked()) {
                        if (!selected.contains(deviceInfo)) {
                            selected.add(deviceInfo);
                        }
                    } else {
                        if (selected.contains(deviceInfo)) {
                            selected.remove(deviceInfo);
                        }
                    }
                }
            });

            return convertView;
        }
    }
}
