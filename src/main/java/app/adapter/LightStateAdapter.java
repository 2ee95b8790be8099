/*
 * Renders scene actions as rows that show the target device, the action's description and a status
 * line built from modeType and the action's value1 to value5 fields. getView first resolves the
 * device, either live from ConnectionManager or rebuilt from its stored DeviceInfo record. It then
 * resets the two panels and fills the row in a switch; most branches turn 0–255 channel values
 * into percentages. Custom modes read either a JSON SoCustomMode, whose cmdHex bytes are decoded
 * per type, or an id that is looked up in a DAO. ViewHolder caches the child views in the row's
 * tag, so recycled rows skip the findViewById calls.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.WebService.Models.SoCustomMode;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResId;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.Color16View;

import app.dao.CustomModeDao;
import app.dao.CustomSymphonyModeDao;
import app.dao.DeviceInfoDao;
import app.dao.SceneUtils;
import app.dao.SymphonyUtils;

import app.device.ExtendedDevice;

import app.model2.DeviceGroup;
import app.model2.SceneAction;
import app.model2.SceneGroup;

import json.JsonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.user.AppSettings;

import app.util.ColorUtils;
import util.HexUtils;

/**
 * Shows each SceneAction as a row with the device name, the description and a status line whose
 * format depends on modeType. Every item must be a SceneAction, or the cast in getView throws
 * ClassCastException.
 */
public class LightStateAdapter extends BaseAdapter {
    private Context context;
    /**
     * Replaced by the constructor and by setItems. Every element must be a SceneAction.
     */
    private List items = new ArrayList();

    public LightStateAdapter(Context context, ArrayList tItems) {
        this.items = tItems;
        this.context = context;
    }

    /**
     * Swaps in the new list and notifies observers so the list view rebinds visible rows from it.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is reused as is. Every branch below must therefore set the visibility of
        // whatever it depends on, because the previous item may have changed it.
        if (view == null)
            view = View.inflate(context, LayoutIds.item_light_state,null);
        SceneAction item = (SceneAction) items.get(i);
        ViewHolder viewHolder ;
        // The first call on a new view builds and tags a holder. Later calls on the same recycled
        // view return that cached holder.
        viewHolder = ViewHolder.from(view);
        // A device currently known to ConnectionManager is preferred. Otherwise one is built from
        // the persisted record using the action's deviceType, and its MAC is set to targetUniId so
        // it matches the action.
        BaseDeviceInfo deviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(item.targetUniId);
        if (deviceInfo==null) {
            DeviceInfo deviceInfo1 = DeviceInfoDao.getInstance().findByUniId(item.targetUniId);
            deviceInfo = DeviceFactory.createDevice(item.deviceType,deviceInfo1);
            deviceInfo.setMacAddress(item.targetUniId);
        }
        viewHolder.title.setText(deviceInfo.getName());
        viewHolder.subtitle.setText(item.getDescription());
        // The color panel is only shown by custom mode type 1, which also hides the mode panel.
        // Resetting both here keeps a recycled row from keeping that layout.
        viewHolder.colorPanel.setVisibility(View.GONE);
        viewHolder.modePanel.setVisibility(View.VISIBLE);
        // modeType selects how value1..value5 are read; each case below documents its own scaling.
        switch (item.modeType) {
            case 2: {
                viewHolder.colorBlock.setVisibility(View.VISIBLE);
                // Case 2 is an RGB color from value1..value3, and value4 is shown directly as a
                // percent, with no scaling.
                int rgb = Color.rgb(item.value1, item.value2, item.value3);
                viewHolder.colorBlock.setBackgroundColor(ColorUtils.applyBrightness(rgb, 1));
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.statusText.setText(item.value4 + "%");
                break;
            }
            case 4: {
                viewHolder.colorBlock.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                // value1 and value2 are 0–255 warm and cool levels scaled to whole percents; 128
                // gives 128*100/255 = 50.19, truncated to 50%.
                float warm = item.value1;
                float cool = item.value2;
                String text = context.getString(StringIds.ww_cw_format).replace("{WW}", ((int) ((warm * 100) / 255)) + "%").replace("{CW}", ((int) ((cool * 100) / 255)) + "%");
                viewHolder.statusText.setText(text);
                break;
            }
            case 9: {
                viewHolder.colorBlock.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                float warm = item.value1;
                float cool = item.value2;
                float aw = item.value3;
                // The AW part is shown only when the MAC is listed in AppSettings and the device
                // reports AW support. Otherwise the plain warm/cool format is used and value3 is
                // ignored.
                boolean withAw = AppSettings.getInstance().containsMac(item.targetUniId) && deviceInfo.supportsAw();
                String format = App.getStringRes(
                        withAw ? StringIds.ww_cw_aw_format : StringIds.ww_cw_format).replace("{WW}",
                        ((int) ((warm * 100) / 255)) + "%").replace("{CW}",
                        ((int) ((cool * 100) / 255)) + "%");
                // With AW, value1 255, value2 0 and value3 51 give WW 100%, CW 0% and AW 20%.
                String text = withAw ? format.replace("{AW}",
                        ((int) ((aw * 100) / 255)) + "%") : format;
                viewHolder.statusText.setText(text);
                break;
            }
            case 5: {
                // Extended devices show speed value2% and brightness value3%, and the subtitle
                // becomes the mode number value1 instead of the description.
                if (deviceInfo instanceof ExtendedDevice) {
                    viewHolder.colorBlock.setVisibility(View.GONE);
                    viewHolder.statusText.setVisibility(View.VISIBLE);
                    viewHolder.statusText.setText(App.getStringRes(StringIds.speed_label) + item.value2 + "% , " + App.getStringRes(StringIds.brightness_label) + item.value3 + "%");
                    viewHolder.subtitle.setText(App.getStringRes(StringIds.mode_number_label) + item.value1);
                } else {
                    viewHolder.colorBlock.setVisibility(View.GONE);
                    viewHolder.statusText.setVisibility(View.VISIBLE);
                    viewHolder.statusText.setText(App.getStringRes(StringIds.speed_label) + item.value2 + "%");
                    // Other devices take the subtitle from the symphony or scene list entry whose
                    // value equals value1. If no entry matches, the description set earlier stays.
                    Iterator it = (deviceInfo.isSymphonyDevice() ? SymphonyUtils.buildSymphonyBuildItems(App.getInstance()) : SceneUtils.buildSceneTypeItems(App.getInstance())).iterator();
                    while (it.hasNext()) {
                        ListValueItem next = (ListValueItem) it.next();
                        if (next.value == item.value1) {
                            viewHolder.subtitle.setText(next.label);
                            break;
                        }
                    }
                }

                // This branch sets the icon itself and returns, which has the same result as the
                // shared ending below.
                viewHolder.icon.setImageResource(deviceInfo.getIconResId());
                return view;
            }
            case 3:
            case 7: {
                viewHolder.colorBlock.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                // value1 is a 0–255 level shown as a whole percent: 255 gives 100%, 128 gives 50%.
                viewHolder.statusText.setText((((item.value1 * 100) / 255)) + "%");
                break;
            }
            case 6: {
                // A value5 containing "{" is parsed as a JSON SoCustomMode. Anything else is
                // treated as an id for a DAO lookup.
                if (item.value5.contains("{")) {
                    // A value5 that contains "{" but is not valid JSON fails in the parser; a
                    // customMode that parses to null fails on the type check below.
                    SoCustomMode customMode = (SoCustomMode) JsonUtil.getInstance().fromJson(item.value5, SoCustomMode.class);
                    if (customMode.type == 1) {
                        viewHolder.colorPanel.setVisibility(View.VISIBLE);
                        viewHolder.modePanel.setVisibility(View.GONE);
                        // cmdHex must decode to at least 67 bytes here. A shorter array throws
                        // ArrayIndexOutOfBoundsException in the loop or in the speed and
                        // transition reads.
                        byte[] cmdBytes = HexUtils.hexToBytes(customMode.cmdHex);

                        // Byte 0 is skipped. Sixteen 4-byte color slots follow from offset 1, so
                        // offset ends at 65.
                        int offset = 1;
                        for (int index = 0; index < 16; index++) {
                            int red = (cmdBytes[offset] & 255);
                            int green = (cmdBytes[offset + 1] & 255);
                            int blue = (cmdBytes[offset + 2] & 255);
                            int reserved = (cmdBytes[offset + 3] & 255);
                            offset += 4;
                            // 01 02 03 00 marks an unused color slot
                            if (red == 1 && green == 2 && blue == 3 && reserved == 0) {
                                // Color 0 has zero alpha, so the slot is drawn as transparent.
                                viewHolder.colorPicker.setColor(index, 0);
                            } else {
                                viewHolder.colorPicker.setColor(index, Color.argb(255, red, green, blue));
                            }
                        }
                        viewHolder.modeName.setText(customMode.name);
                        String transitionText = context.getString(StringIds.transition_default);
                        // The byte after the speed byte, at index 66, selects the transition
                        // label: 59 and 60 each pick their own string, and any other value keeps
                        // the default.
                        if (cmdBytes[offset + 1] == 59) {
                            transitionText = context.getString(StringIds.transition_3b);
                        } else if (cmdBytes[offset + 1] == 60) {
                            transitionText = context.getString(StringIds.transition_3c);
                        }
                        // The speed is 32 minus the byte at index 65. Byte 1 shows 31 and byte 31
                        // shows 1; the byte is signed, so values above 127 give results above 32.
                        String description = transitionText + " , " + context.getString(StringIds.speed_label) + (32 - cmdBytes[offset]);
                        viewHolder.modeDesc.setText(description);
                        break;
                    } else if (customMode.type == 6) {
                        viewHolder.colorBlock.setVisibility(View.GONE);
                        viewHolder.statusText.setVisibility(View.GONE);

                        byte[] cmdBytes = HexUtils.hexToBytes(customMode.cmdHex);

                        // Bytes 2..9 are four red/blue pairs, A to D, each scaled from 0–255 to a
                        // percent. cmdHex must therefore decode to at least 10 bytes.
                        int redA = (cmdBytes[2] & 255);
                        int blueA = (cmdBytes[3] & 255);
                        int redB = (cmdBytes[4] & 255);
                        int blueB = (cmdBytes[5] & 255);
                        int redC = (cmdBytes[6] & 255);
                        int blueC = (cmdBytes[7] & 255);
                        int redD = (cmdBytes[8] & 255);
                        int blueD = (cmdBytes[9] & 255);
                        String value = App.getStringRes(StringIds.red_blue_lights_format).replace("{redLightA}", ((redA * 100) / 255) + "%").replace("{blueLightA}", ((blueA * 100) / 255) + "%").replace("{redLightB}", ((redB * 100) / 255) + "%").replace("{blueLightB}", ((blueB * 100) / 255) + "%").replace("{redLightC}", ((redC * 100) / 255) + "%").replace("{blueLightC}", ((blueC * 100) / 255) + "%").replace("{redLightD}", ((redD * 100) / 255) + "%").replace("{blueLightD}", ((blueD * 100) / 255) + "%");
                        viewHolder.subtitle.setText(value);
                        break;
                    } else if (customMode.type == 7 || customMode.type == 8 || customMode.type == 9) {
                        byte[] cmdBytes = HexUtils.hexToBytes(customMode.cmdHex);
                        String stringValue = App.getStringRes(StringIds.mode_speed_label);
                        String stringValueRed = App.getStringRes(StringIds.brightness_label);
                        String v = App.getStringRes(StringIds.effect_option_label);
                        // Byte 7 values 1, 2 or 3 append the matching effect option. Any other
                        // value leaves only the label.
                        switch (cmdBytes[7]) {
                            case 1:
                                v = v + App.getStringRes(StringIds.effect_option_1);
                                break;
                            case 2:
                                v = v + App.getStringRes(StringIds.effect_option_2);
                                break;
                            case 3:
                                v = v + App.getStringRes(StringIds.effect_option_3);
                                break;
                        }
                        // Byte 5 maps speed inversely onto 0–100%: 1 gives 100%, 16 gives 50%, 31
                        // gives 0%. A byte above 31 gives a negative percent.
                        int speedPercent = (31 - (cmdBytes[5] & 0xFF)) * 100 / 30;
                        viewHolder.subtitle.setText(customMode.name);
                        if (customMode.type == 7) {
                            viewHolder.colorBlock.setVisibility(View.VISIBLE);
                            viewHolder.statusText.setVisibility(View.VISIBLE);
                            // Type 7 shows bytes 2..4 as the RGB color block. Byte 6 is shown
                            // directly as the brightness percent in all three types.
                            viewHolder.colorBlock.setBackgroundColor(Color.rgb((cmdBytes[2] & 0xFF), (cmdBytes[3] & 0xFF), (cmdBytes[4] & 0xFF)));
                            viewHolder.statusText.setText(stringValue + speedPercent + "% " + stringValueRed + (cmdBytes[6] & 0xFF) + "% " + v);
                            break;
                        } else if (customMode.type == 8) {
                            viewHolder.colorBlock.setVisibility(View.GONE);
                            viewHolder.statusText.setVisibility(View.VISIBLE);
                            // Type 8 reads byte 2 as the cool percent, without masking, and the
                            // warm percent as its complement; byte 30 gives WW 70% and CW 30%.
                            String warmCoolText = context.getString(StringIds.ww_cw_format).replace("{WW}", (100 - cmdBytes[2]) + "%").replace("{CW}", cmdBytes[2] + "%");
                            viewHolder.statusText.setText(warmCoolText + "\n" + stringValue + speedPercent + "% " + stringValueRed + (cmdBytes[6] & 0xFF) + "% " + v);
                            break;
                        } else {
                            viewHolder.colorBlock.setVisibility(View.GONE);
                            viewHolder.statusText.setVisibility(View.VISIBLE);
                            viewHolder.statusText.setText(stringValue + speedPercent + "% " + stringValueRed + (cmdBytes[6] & 0xFF) + "% " + v);
                            break;
                        }

                    } else {
                        // Any other custom type shows only its name and hides both the color block
                        // and the status text.
                        viewHolder.colorBlock.setVisibility(View.GONE);
                        viewHolder.statusText.setVisibility(View.GONE);
                        viewHolder.subtitle.setText(customMode.name);
                        break;
                    }
                } else {
                    viewHolder.colorBlock.setVisibility(View.GONE);
                    viewHolder.statusText.setVisibility(View.GONE);
                    // Without JSON, value5 is an id. value1 equal to 1 looks it up as a custom
                    // scene mode; any other value looks it up as a custom symphony mode. An
                    // unknown id shows the mode_not_found text.
                    if (item.value1 == 1) {
                        SceneGroup sceneGroup = CustomModeDao.getInstance().getById(item.value5);
                        if (sceneGroup != null) {
                            viewHolder.subtitle.setText(sceneGroup.getName());
                            break;
                        } else {
                            viewHolder.subtitle.setText(App.getStringRes(StringIds.mode_not_found));
                            break;
                        }
                    } else {
                        DeviceGroup deviceGroup = CustomSymphonyModeDao.getInstance().getById(item.value5);
                        if (deviceGroup != null) {
                            viewHolder.subtitle.setText(deviceGroup.getName());
                            break;
                        } else {
                            viewHolder.subtitle.setText(App.getStringRes(StringIds.mode_not_found));
                            break;
                        }
                    }
                }
            }
            case 8: {
                viewHolder.colorBlock.setVisibility(View.VISIBLE);
                // Case 8 shows the RGB block plus its brightness from ColorUtils.getBrightness
                // times 100, truncated, and value4 as a 0–255 warm level turned into a percent.
                int rgb = Color.rgb(item.value1, item.value2, item.value3);
                int brightness = (int) (ColorUtils.getBrightness(rgb) * 100);
                int g =  ColorUtils.applyBrightness(rgb, 1);
                viewHolder.colorBlock.setBackgroundColor(g);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                String wwText = App.getStringRes(StringIds.ww_format).replace("{WW}", ((item.value4 * 100) / 255) + "%");
                viewHolder.statusText.setText(brightness + "%" + ", " + wwText);
                break;
            }
            case 10: {
                viewHolder.colorBlock.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                // Case 10 treats value1 as a percent already: value1 30 gives CW 30% and WW 70%.
                viewHolder.statusText.setText(context.getString(StringIds.ww_cw_format).replace("{WW}", ((int) (100 - item.value1)) + "%").replace("{CW}", ((int) (item.value1)) + "%"));
                break;
            }
            case 1:
            case 0: {
                viewHolder.colorBlock.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the status line's space in the layout, so
                // on/off rows keep the same height.
                viewHolder.statusText.setVisibility(View.INVISIBLE);
                break;
            }
            default: {
                viewHolder.colorBlock.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                // Unknown mode types still produce a row, showing the unsupported_status text.
                viewHolder.statusText.setText(App.getStringRes(StringIds.unsupported_status));
                break;
            }
        }
        // Every branch that breaks out of the switch reaches this line, so the icon always
        // reflects the resolved device.
        viewHolder.icon.setImageResource(deviceInfo.getIconResId());
        return view;
    }

    /**
     * Holds the child views found once per inflated row. It is stored in the row's tag so that
     * getView can skip repeated lookups.
     */
    static class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView statusText;
        BorderTextView colorBlock;
        ImageView icon;
        LinearLayout modePanel;
        LinearLayout colorPanel;
        Color16View colorPicker;
        TextView modeName;
        TextView modeDesc;

        private ViewHolder(View view) {
            title = (TextView) view.findViewById(ResId.title);
            subtitle = (TextView) view.findViewById(ResId.subtitle);
            statusText = (TextView) view.findViewById(ResId.status_text);
            colorBlock = (BorderTextView) view.findViewById(ResId.color_block);
            icon = (ImageView) view.findViewById(ResId.icon);
            modePanel = (LinearLayout) view.findViewById(ResId.mode_panel);
            colorPanel = (LinearLayout) view.findViewById(ResId.color_panel);
            colorPicker = (Color16View) view.findViewById(ResId.color_picker);
            modeName = (TextView) view.findViewById(ResId.mode_name);
            modeDesc = (TextView) view.findViewById(ResId.mode_desc);
        }

        static ViewHolder from(View view) {
            return getOrCreate(view);
        }

        private static ViewHolder getOrCreate(View view) {
            // The tag must be free for this holder; a view whose tag holds another type would fail
            // this cast.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            }
            return viewHolder;
        }
    }
}
