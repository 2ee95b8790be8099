/*
 * Runs a lighting-mode screen with three panels (built-in modes, saved custom modes and a candle
 * effect), one of which is visible at a time through the segmented tab bar. Tapping a built-in
 * mode, or releasing the speed or brightness bar, goes through applyModeSettings to the tab
 * activity. Custom modes are loaded from SceneUtils into customModes, which the list adapter also
 * holds, and an editor activity started with request code 10 causes a reload when it returns. The
 * candle panel keeps its bars and amplitude in AppSettings and sends them only when Apply is
 * pressed. onViewCreated runs initViews, which ends with initCandleViews, so every view is bound
 * before the first listener can fire.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.adapter.Color16ListAdapter;
import app.adapter.ThemeOptionAdapter;
import app.dao.SceneUtils;
import app.model2.SceneGroup;
import app.picker.ValuePickerPopup;
import app.user.AppSettings;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.view.SegmentedGroup;

import java.util.ArrayList;

/**
 * The fragment is the seek-bar listener only for the four candle bars; the built-in speed and
 * brightness bars get their own anonymous listeners in initViews.
 */
public class CandleModeFragment2 extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    private SeekBar candleBrightnessBar;
    private SeekBar candleSpeedBar;
    private SeekBar candleRgbBar;
    private SeekBar candleCctBar;
    private RadioButton candleRgbRadio;
    /**
     * Holds 1 (low), 2 (medium) or 3 (high) once an amplitude button is checked; stays 0 if the
     * stored setting matches none of them.
     */
    private int candleAmplitude;

    /**
     * Shows the hue bar or the colour-temperature bar, never both; any other checked id leaves
     * both as they are.
     */
    private void onColorTypeChanged(RadioGroup radioGroup, int i) {
        if (i == R.id.rb_candle_rgb) {
            this.candleRgbBar.setVisibility(View.VISIBLE);
            this.candleCctBar.setVisibility(View.GONE);
        } else if (i == R.id.rb_candle_cct) {
            this.candleRgbBar.setVisibility(View.GONE);
            this.candleCctBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the checked button to 1, 2 or 3. For any other id the previous amplitude is kept, but
     * it is still written back to settings.
     */
    private void onAmplitudeChanged(RadioGroup radioGroup, int checkedId) {
        int amplitude;
        if (checkedId == R.id.rb_amplitude_low) {
            amplitude = 1;
        } else if (checkedId == R.id.rb_amplitude_medium) {
            amplitude = 2;
        } else {
            if (checkedId != R.id.rb_amplitude_high) {
                AppSettings.getInstance().putInt("SAVE_CANDLE_MODE_AMPLITUDE", this.candleAmplitude);
                return;
            }
            amplitude = 3;
        }
        this.candleAmplitude = amplitude;
        AppSettings.getInstance().putInt("SAVE_CANDLE_MODE_AMPLITUDE", this.candleAmplitude);
    }

    /**
     * Reads every candle bar at click time. In RGB mode the hue is inverted, so progress 0 becomes
     * hue 359 and the default 180 becomes hue 179, with full saturation and value. The red, green
     * and blue parts of that colour are then sent. In CCT mode the CCT progress goes in the first
     * colour slot, followed by fixed 100 and 0. Speed is inverted in both modes: the default
     * progress 15 is sent as 31 - 15 = 16.
     */
    private void onApplyCandleClicked(View v) {
        if (this.candleRgbRadio.isChecked()) {
            float[] hsv = {(float) (359 - this.candleRgbBar.getProgress()), 1f, 1f};
            int color = Color.HSVToColor(hsv);
            getTabActivity().setSegmentPattern(true, Color.red(color), Color.green(color), Color.blue(color),
                    31 - this.candleSpeedBar.getProgress(), this.candleBrightnessBar.getProgress(), this.candleAmplitude, true);
        } else {
            getTabActivity().setSegmentPattern(false,
                    this.candleCctBar.getProgress(), 100, 0,
                    31 - this.candleSpeedBar.getProgress(), this.candleBrightnessBar.getProgress(), this.candleAmplitude, true);
        }
    }

    /**
     * Each known tab shows exactly one of the three panels and hides the other two.
     */
    private void onModeTabChanged(RadioGroup radioGroup, int i) {
        if (i == R.id.rb_tab_custom) {
            this.customLayout.setVisibility(View.VISIBLE);
            this.builtinLayout.setVisibility(View.GONE);
            this.candleLayout.setVisibility(View.GONE);
        } else if (i == R.id.rb_tab_builtin) {
            this.builtinLayout.setVisibility(View.VISIBLE);
            this.customLayout.setVisibility(View.GONE);
            this.candleLayout.setVisibility(View.GONE);
        } else if (i == R.id.rb_tab_candle) {
            this.builtinLayout.setVisibility(View.GONE);
            this.customLayout.setVisibility(View.GONE);
            this.candleLayout.setVisibility(View.VISIBLE);
        }
    }

    private SeekBar speedSeekBar;
    private SeekBar brightnessSeekBar;
    private LinearLayout customLayout;
    private LinearLayout builtinLayout;
    private LinearLayout candleLayout;
    private ThemeOptionAdapter sceneTypeAdapter;
    /**
     * Entries are ListValueItem objects whose value is the mode number; index 0 is the fallback
     * when a bar is released with nothing selected.
     */
    private ArrayList sceneTypeItems;
    private SegmentedGroup modeTabs;

    /**
     * f is the speed as a fraction; progress 75 arrives as 0.75. When not every device supports E,
     * only the mode and speed go to setChannelLevel. Otherwise setCctBrightness also gets the
     * brightness bar's progress, which is why that bar is shown only in that case.
     */
    private void applyModeSettings(int mode, float f, boolean paramBoolean) {
        if (!getTabActivity().isAllSupportE()) {
            getTabActivity().setChannelLevel(mode, f, paramBoolean);
        } else {
            this.getTabActivity().setCctBrightness(mode, f, this.brightnessSeekBar.getProgress(), paramBoolean);
        }
    }

    /**
     * Long-press menu for one saved mode: value 0 deletes and value 1 edits.
     */
    private void showCustomModeMenu(SceneGroup gradient) {
        ArrayList localArrayList = new ArrayList(2);
        localArrayList.add(new ListValueItem(0, getString(R.string.action_delete_mode)));
        localArrayList.add(new ListValueItem(1, getString(R.string.action_edit_mode)));
        ValuePickerPopup localPopup = new ValuePickerPopup(this.activity) {
            @Override
            public void onItemSelected(int pos, ListValueItem item) {
                if (item.value == 0) {
                    // Deletion goes to storage by unique id first, then the same object is removed
                    // from the shared list and the adapter is told, so the list shown matches
                    // storage.
                    SceneUtils.deleteGradient(CandleModeFragment2.this.activity, gradient.getUniId());
                    customModes.remove(gradient);
                    CandleModeFragment2.this.customModeAdapter.notifyDataSetChanged();
                } else if (item.value == 1) {
                    CandleModeFragment2.this.openCustomModeEditor(gradient);
                }
            }
        };
        localPopup.setItems(localArrayList);
        localPopup.showPopup(this.rootLayout);
    }

    private void initCandleViews(View root) {
        RadioGroup radioGroup = (RadioGroup) root.findViewById(R.id.rg_candle_amplitude);
        this.candleBrightnessBar = (SeekBar) root.findViewById(R.id.sb_candle_brightness);
        this.candleSpeedBar = (SeekBar) root.findViewById(R.id.sb_candle_speed);
        this.candleRgbBar = (SeekBar) root.findViewById(R.id.sb_candle_rgb);
        this.candleCctBar = (SeekBar) root.findViewById(R.id.sb_candle_cct);
        RadioGroup radioGroup2 = root.findViewById(R.id.rg_candle_color_type);
        this.candleRgbRadio = root.findViewById(R.id.rb_candle_rgb);
        // The listener is attached before the RGB radio is checked below, so that check can run
        // onColorTypeChanged and show the hue bar.
        radioGroup2.setOnCheckedChangeListener((group, checkedId) -> onColorTypeChanged(group,checkedId));

        // Counts devices whose supported type is anything other than RGB_CCT. If even one exists,
        // the colour-type choice is hidden and the panel stays in RGB mode.
        ArrayList<BaseDeviceInfo> localArrayList = getTabActivity().getDeviceInfos();
        int count =0;
        for (int i=0;i<localArrayList.size();i++) {
            BaseDeviceInfo localDeviceInfo = localArrayList.get(i);
            if(localDeviceInfo.getSupportedType() != CandleSupportedType.CANDLE_SUPPORTED_TYPE_RGB_CCT){
                count++;
            }
        }
        if(count>0){
            radioGroup2.setVisibility(View.GONE);
        }
        this.candleRgbRadio.setChecked(true);
        // The amplitude listener is attached before the saved value is restored, so checking the
        // restored button sets candleAmplitude and writes it back.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onAmplitudeChanged(group,checkedId));

        // Defaults to 2 (medium). A stored value outside 1 to 3 checks nothing.
        switch (AppSettings.getInstance().getInt("SAVE_CANDLE_MODE_AMPLITUDE", 2)) {
            case 1: {
                RadioButton localRadioButton = root.findViewById(R.id.rb_amplitude_low);
                localRadioButton.setChecked(true);
                break;
            }
            case 2: {
                RadioButton radioButton2 = (RadioButton) root.findViewById(R.id.rb_amplitude_medium);
                radioButton2.setChecked(true);
                break;
            }
            case 3: {
                RadioButton localRadioButton2 = (RadioButton) root.findViewById(R.id.rb_amplitude_high);
                localRadioButton2.setChecked(true);
                break;
            }
        }
        // Listeners are set before progress is restored. This does not rewrite settings, because
        // onProgressChanged does nothing and saving happens only when the user releases a bar.
        this.candleBrightnessBar.setOnSeekBarChangeListener(this);
        this.candleSpeedBar.setOnSeekBarChangeListener(this);
        this.candleRgbBar.setOnSeekBarChangeListener(this);
        this.candleCctBar.setOnSeekBarChangeListener(this);
        // Stored values are raw bar progress; the inversions for hue and speed are applied only in
        // onApplyCandleClicked. Defaults: brightness 50, speed 15, hue 180, CCT 50.
        this.candleBrightnessBar.setProgress(AppSettings.getInstance().getInt("SAVE_CANDLE_MODE_BRIGHTNESS", 50));
        this.candleSpeedBar.setProgress(AppSettings.getInstance().getInt("SAVE_CANDLE_MODE_SPEED", 15));
        this.candleRgbBar.setProgress(AppSettings.getInstance().getInt("SAVE_CANDLE_MODE_RGB", 180));
        this.candleCctBar.setProgress(AppSettings.getInstance().getInt("SAVE_CANDLE_MODE_CCT", 50));
        Button btnSetting = (Button) root.findViewById(R.id.btn_candle_apply);
        btnSetting.setOnClickListener(v -> onApplyCandleClicked(v));
    }

    /**
     * A null gradient opens the editor for a new mode with no modeUniID extra. Request code 10 is
     * the one onActivityResult checks before reloading.
     */
    private void openCustomModeEditor(SceneGroup gradient) {
        Intent intent = new Intent(this.activity, ActivityCustomMode.class);
        if (gradient != null) {
            intent.putExtra("modeUniID", gradient.getUniId());
        }
        intent.putExtra("DEVICE_TITLE", getTabActivity().getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getTabActivity().getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getTabActivity().getGroupDeviceMacs());
        startActivityForResult(intent, 10);
    }

    /**
     * The adapter is built on this same list object, so it is always refilled in place with clear
     * and addAll rather than replaced.
     */
    private ArrayList customModes = new ArrayList<>();
    private Color16ListAdapter customModeAdapter;
    private TextView speedText;
    private TextView brightnessText;
    private LinearLayout rootLayout;

    private void initViews(View root) {
        this.rootLayout = (LinearLayout) root.findViewById(R.id.layout_mode_root);
        this.speedText = root.findViewById(R.id.tv_mode_speed);
        this.brightnessText = root.findViewById(R.id.tv_mode_brightness);
        final TextView emptyView = root.findViewById(R.id.tv_custom_empty);
        this.modeTabs = root.findViewById(R.id.seg_mode_tabs);
        this.builtinLayout = (LinearLayout) root.findViewById(R.id.layout_builtin_modes);
        this.customLayout = (LinearLayout) root.findViewById(R.id.layout_custom_modes);
        this.candleLayout = (LinearLayout) root.findViewById(R.id.layout_candle_mode);
        ListView listView = root.findViewById(R.id.lv_builtin_modes);
        ListView customModeList = root.findViewById(R.id.lv_custom_modes);
        this.speedSeekBar = root.findViewById(R.id.sb_mode_speed);
        this.brightnessSeekBar = root.findViewById(R.id.sb_mode_brightness);

        // The brightness bar and its label are shown only when every device supports E, matching
        // the branch of applyModeSettings that reads brightness.
        if (getTabActivity().isAllSupportE()) {
            this.brightnessSeekBar.setVisibility(View.VISIBLE);
            root.findViewById(R.id.tv_mode_brightness_label).setVisibility(View.VISIBLE);
        } else {
            this.brightnessSeekBar.setVisibility(View.GONE);
            root.findViewById(R.id.tv_mode_brightness_label).setVisibility(View.GONE);
        }
        customModeList.setEmptyView(emptyView);

        root.findViewById(R.id.btn_add_custom_mode) .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CandleModeFragment2.this.openCustomModeEditor(null);
            }
        });

        // The listener is attached before the built-in tab is checked, so the built-in panel is
        // the first one shown.
        this.modeTabs.setOnCheckedChangeListener((group, checkedId) -> onModeTabChanged(group, checkedId));
        RadioButton radioButton = root.findViewById(R.id.rb_tab_builtin);
        radioButton.setChecked(true);

        this.sceneTypeItems = SceneUtils.buildSceneTypeItems(activity);
        this.sceneTypeAdapter = new ThemeOptionAdapter(this.activity, this.sceneTypeItems);
        listView.setAdapter(sceneTypeAdapter);
        // Clearing first keeps a recreated view from showing duplicate modes.
        this.customModes.clear();
        this.customModes.addAll(SceneUtils.loadAllGradients(this.activity));
        this.customModeAdapter = new Color16ListAdapter(this.activity, this.customModes);
        customModeList.setAdapter(this.customModeAdapter);
        listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view,
                            int position, long paramLong) {
                        // Marks the tapped mode as selected, so a later bar release re-sends it,
                        // then applies it with the current speed fraction.
                        CandleModeFragment2.this.sceneTypeAdapter.selectItem((ListValueItem) sceneTypeItems.get(position));
                        applyModeSettings(((ListValueItem) sceneTypeItems.get(position)).value,
                                ((float) CandleModeFragment2.this.speedSeekBar.getProgress()) / 100.0F, true);
                    }
                });
        customModeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView paramAdapterView, View paramView, int position, long paramLong) {
                // Sends the custom palette and clears the built-in selection, so a later release
                // of the speed or brightness bar falls back to the first built-in mode.
                CandleModeFragment2.this.getTabActivity().setPaletteColors((SceneGroup) CandleModeFragment2.this.customModes.get(position), true);
                CandleModeFragment2.this.sceneTypeAdapter.selectItem(null);
            }
        });
        customModeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView paramAdapterView, View paramView, int position, long paramLong) {
                CandleModeFragment2.this.showCustomModeMenu((SceneGroup) customModes.get(position));
                // Returning true consumes the long press, so it does not also count as a normal
                // item click.
                return true;
            }
        });
        this.speedSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // The label shows the raw progress, for example "40%", while the bar is
                        // moving; nothing is sent until release.
                        speedText.setText(String.valueOf(seekBar.getProgress()) + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // On release the selected built-in mode is re-sent with the new speed. If
                        // nothing is selected, the first mode is selected and sent.
                        if (sceneTypeAdapter.getSelectedItem() != null) {
                            applyModeSettings(sceneTypeAdapter.getSelectedItem().value,
                                    ((float) speedSeekBar.getProgress()) / 100.0F, true);
                        } else {
                            sceneTypeAdapter.selectItem((ListValueItem) sceneTypeItems.get(0));
                            applyModeSettings(((ListValueItem) sceneTypeItems.get(0)).value,
                                    ((float) speedSeekBar.getProgress()) / 100.0F, true);
                        }
                    }
                });
        this.brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                brightnessText.setText(seekBar.getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Follows the same path as the speed bar. The new brightness is not passed here;
                // applyModeSettings reads it from the bar.
                if (sceneTypeAdapter.getSelectedItem() != null) {
                    applyModeSettings(sceneTypeAdapter.getSelectedItem().value,
                            ((float) speedSeekBar.getProgress()) / 100.0F, true);
                } else {
                    sceneTypeAdapter.selectItem((ListValueItem) sceneTypeItems.get(0));
                    applyModeSettings(((ListValueItem) sceneTypeItems.get(0)).value,
                            ((float) speedSeekBar.getProgress()) / 100.0F, true);
                }
            }
        });
        // The candle tab is only ever made visible here, when every device supports E; otherwise
        // it keeps the visibility set in the layout.
        if(getTabActivity().isAllSupportE()){
            root.findViewById(R.id.rb_tab_candle).setVisibility(View.VISIBLE);
        }

        initCandleViews(root);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The custom list is reloaded from storage and the built-in
        // selection is cleared.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            this.customModes.clear();
            this.customModes.addAll(SceneUtils.loadAllGradients(this.activity));
            this.customModeAdapter.notifyDataSetChanged();
            this.sceneTypeAdapter.selectItem(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // The view is inflated without a parent; the returned view reaches onViewCreated, where
        // all binding happens.
        View localView = paramLayoutInflater.inflate(R.layout.fragment_candle_mode, null);
        return localView;
    }

    /**
     * Left empty on purpose, because candle values are saved only on release.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Stores the released candle bar under its own key. The built-in bars never reach this method
     * because they have their own listeners.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == candleBrightnessBar) {
            AppSettings.getInstance().putInt("SAVE_CANDLE_MODE_BRIGHTNESS", candleBrightnessBar.getProgress());
        } else if (seekBar == candleSpeedBar) {
            AppSettings.getInstance().putInt("SAVE_CANDLE_MODE_SPEED", candleSpeedBar.getProgress());
        } else if (seekBar == candleRgbBar) {
            AppSettings.getInstance().putInt("SAVE_CANDLE_MODE_RGB", candleRgbBar.getProgress());
        } else if (seekBar == candleCctBar) {
            AppSettings.getInstance().putInt("SAVE_CANDLE_MODE_CCT", candleCctBar.getProgress());
        }
    }

    @Override
    public void onViewCreated(View paramView, Bundle paramBundle) {
        super.onViewCreated(paramView, paramBundle);
        initViews(paramView);
    }
}
