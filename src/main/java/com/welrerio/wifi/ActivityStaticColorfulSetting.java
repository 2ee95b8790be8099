/*
 * Lets the user edit a StaticColorful value (its colors with positions, mode, speed and gradient
 * flag) and hands it back to the screen that opened it. Callers start it with one of the three
 * static launch methods, which set the action to "create" or "edit", pass extras and use request
 * code 56. onCreate builds the starting value from those extras, then runs bindViews, creates the
 * view model through its factory, and runs bindViewModel, in that order, because observers and
 * listeners touch both the views and the view model. Edits go through the view model's LiveData,
 * and the confirm view returns the current value with result code 66.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ColorfulColorAdapter;
import app.picker.GradientDialog;
import app.picker.ValuePickerPopup;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.colorful.StaticColorful;
import com.welrerio.wifi.Model.colorful.StaticColorfulColor;
import com.welrerio.wifi.Model.colorful.StaticColorfulMode;
import com.welrerio.wifi.ViewModel.StaticColorfulSettingViewModel;
import com.welrerio.wifi.view.GradientSettingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ActivityStaticColorfulSetting extends ActivityCMDBase {
    private StaticColorfulSettingViewModel viewModel;
    /**
     * Read from the "beadsCount" extra, defaulting to 0 when absent; it scales color positions
     * into bead counts and is also given to the adapter and the picker dialog.
     */
    private int beadsCount;
    private RecyclerView recyclerView;
    private SeekBar countSeekBar;
    private Button clearButton, addButton;
    private TextView countText;
    private GradientSettingView gradientView;
    private Button modeButton;
    private Toolbar toolbar;
    private View confirmView;
    /**
     * Created on the first accepted add click and reused after that, so its listener is attached
     * only once.
     */
    private GradientDialog colorPickerDialog;


    private void onBackClick(@SuppressWarnings("unused") View v) {
        finish();
    }

    /**
     * Needs bindViews to have run and viewModel to be set, and reads the first entry of
     * getDeviceInfos, so that list must not be empty here.
     */
    private void bindViewModel() {
        //如果是渐变，不显示添加/清空颜色按钮
        if ((this.getDeviceInfos().get(0).getProtocolType() == 0xA6 || this.getDeviceInfos().get(0).getProtocolType() == 0xA3)
                && viewModel.colorful.getValue().getMode().commandType == 1
                && !viewModel.colorful.getValue().isGradient()) {
            addButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
        }

        // The adapter gets the view model and the bead count; item lists arrive later through the
        // colorItems observer below.
        ColorfulColorAdapter adapter = new ColorfulColorAdapter(viewModel, beadsCount);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        viewModel.colorItems.observe(this, adapter::submitList);
        viewModel.lastColorBeforeHalf.observe(this, this::updateAddButtonTint);
        viewModel.multiColor.observe(this, this::updateClearButtonTint);
        viewModel.minColorsEvent.observe(this, this::onErrorChanged);
        viewModel.mode.observe(this, this::onModeChanged);
        modeButton.setOnClickListener(this::onModeButtonClick);
        viewModel.modeEnabled.observe(this, this::setCountVisible);
        viewModel.speed.observe(this, this::onCountChanged);
        countSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag to 0 is pushed back to 1, so speed never drops below 1; the inner
                // setProgress call fires this callback again with 1, and the label then shows 1.
                if (progress < 1) {
                    seekBar.setProgress(1);
                    progress = 1;
                }

                countText.setText(getString(SR.speed_label) + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Speed is sent to the view model only when the drag ends, not on each step, and
                // notifyColorfulChanged follows so the change is applied once per drag.
                if (seekBar.getProgress() < 1) {
                    seekBar.setProgress(1);
                    viewModel.updateSpeed(1);
                } else {
                    viewModel.updateSpeed(seekBar.getProgress());
                }
                viewModel.notifyColorfulChanged();
            }
        });

        viewModel.gradientItems.observe(this, gradientView::setGradientColors);

        confirmView.setOnClickListener(this::onConfirmClick);
        viewModel.colorfulChanged.observe(this, this::onColorfulChanged);
        viewModel.isGradient.observe(this, gradientView::setGradientMode);
        clearButton.setOnClickListener(this::onClearClick);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float editingLastPosition;
                // Takes the last color in the list, so the list must hold at least one entry
                // before the add button can be used.
                List<StaticColorfulColor> colors = viewModel.colorful.getValue().getColors();
                StaticColorfulColor lastColor = colors.get(colors.size() - 1);
                editingLastPosition = lastColor.getPosition();

                //此位显示的珠子个数
                final int offset = (int) (beadsCount * editingLastPosition );

                //超过一半位置，不能再添加
                if(editingLastPosition >= 0.5) {
                    // The {PointCount} placeholder becomes half the bead count using integer
                    // division, so 31 beads shows 15.
                    String msg = getString(SR.add_color_over_half).replace("{PointCount}", "" + beadsCount / 2);
                    int idx = msg.indexOf("●");
                    SpannableString ss = new SpannableString(msg);
                    // Splits the packed color into channels and drops any alpha byte; 0x12AB34
                    // gives red 0x12, green 0xAB and blue 0x34, and Color.rgb rebuilds it fully
                    // opaque.
                    int red = (lastColor.getColor() & 0xff0000) >> 16;
                    int green = (lastColor.getColor() & 0x00ff00) >> 8;
                    int blue = (lastColor.getColor() & 0x0000ff);
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.rgb(red, green, blue));
                    // Only the one character at the first "●" in the message takes the last
                    // color's tint.
                    ss.setSpan(span, idx, idx + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    showSpannableDialog("", ss);
                }

                else {
                    if (colors.size() < 2) {
                        showSimpleDialog("", getString(SR.add_color_too_few_colors));
                    } else {
                        if (colorPickerDialog == null) {
                            colorPickerDialog = new GradientDialog(ActivityStaticColorfulSetting.this);
                            colorPickerDialog.setListener(new GradientDialog.OnColorChosenListener() {
                                @Override
                                public void onChosen(StaticColorful bean) {
                                    if (bean != null) {
                                        // A chosen value replaces the whole colorful value in the
                                        // view model; a null choice leaves it unchanged.
                                        viewModel.colorful.setValue(bean);
                                    }
                                }
                            });
                        }

                        // The second value is the beads left after the last color's offset: with
                        // 30 beads and offset 12 the dialog gets 30 and 18.
                        colorPickerDialog.setupValues(
                                beadsCount,
                                beadsCount - offset,
                                viewModel.colorful.getValue());

                        colorPickerDialog.show();
                    }
                }
            }
        });
    }

    /**
     * A null or empty action shows a toast and returns false, and onCreate then finishes before
     * reading any other extra.
     */
    private boolean isValidAction(String action) {
        if (action == null || action.isEmpty()) {
            Toast.makeText(this, "action must not null or empty", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The caller object must be an Activity or a Fragment; anything else throws, and for a
     * Fragment requireContext throws too if it has no context yet.
     */
    public static void launchCreate(Object o, int beadsCount, boolean isGradient, Bundle bundle) {
        Context context;
        boolean isActivity;
        if (o instanceof Activity) {
            context = (Activity) o;
            isActivity = true;
        } else if (o instanceof Fragment) {
            context = ((Fragment) o).requireContext();
            isActivity = false;
        } else {
            throw new RuntimeException("o not is a Activity or Fragment");
        }
        Intent intent = new Intent(context, ActivityStaticColorfulSetting.class);
        intent.setAction("create");
        intent.putExtra("beadsCount", beadsCount);
        intent.putExtra("isGradient", isGradient);

        copyBundleExtras(intent, bundle);

        // The result comes back to the caller's onActivityResult under request code 56, from the
        // Activity or the Fragment itself, depending on which one started it.
        if (isActivity) {
            ((Activity) o).startActivityForResult(intent, 56);
        } else {
            ((Fragment) o).startActivityForResult(intent, 56);
        }
    }

    /**
     * Same as launchCreate, but it also passes a starting color list under the "colors" extra,
     * which onCreate reads as Parcelable items.
     */
    public static void launchCreateWithColors(Object o, int beadsCount, boolean isGradient, ArrayList colors, Bundle bundle) {
        Context context;
        boolean isActivity;
        if (o instanceof Activity) {
            context = (Activity) o;
            isActivity = true;
        } else if (o instanceof Fragment) {
            context = ((Fragment) o).requireContext();
            isActivity = false;
        } else {
            throw new RuntimeException("o not is a Activity or Fragment");
        }
        Intent intent = new Intent(context, ActivityStaticColorfulSetting.class);
        intent.setAction("create");
        intent.putExtra("isGradient", isGradient);
        intent.putExtra("beadsCount", beadsCount);
        intent.putParcelableArrayListExtra("colors", colors);

        copyBundleExtras(intent, bundle);

        if (isActivity) {
            ((Activity) o).startActivityForResult(intent, 56);
        } else {
            ((Fragment) o).startActivityForResult(intent, 56);
        }
    }

    /**
     * Sends the existing value as the "bean" extra with action "edit"; no gradient flag is passed,
     * so the screen takes it from that value.
     */
    public static void launchEdit(Object o, int beadsCount, StaticColorful input, Bundle bundle) {
        Context context;
        boolean isActivity;
        if (o instanceof Activity) {
            context = (Activity) o;
            isActivity = true;
        } else if (o instanceof Fragment) {
            context = ((Fragment) o).requireContext();
            isActivity = false;
        } else {
            throw new RuntimeException("o not is a Activity or Fragment");
        }
        Intent intent = new Intent(context, ActivityStaticColorfulSetting.class);
        intent.putExtra("bean", input);
        intent.putExtra("beadsCount", beadsCount);
        intent.setAction("edit");

        copyBundleExtras(intent, bundle);


        if (isActivity) {
            ((Activity) o).startActivityForResult(intent, 56);
        } else {
            ((Fragment) o).startActivityForResult(intent, 56);
        }
    }

    /**
     * The bundle must not be null because its keys are read at once. Only ArrayList, Integer and
     * String values are copied and other types are dropped; any ArrayList is stored as a string
     * list whatever its items are.
     */
    private static void copyBundleExtras(Intent intent, Bundle bundle) {
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Object o = bundle.get(key);
            if (o instanceof ArrayList) {
                intent.putStringArrayListExtra(key, (ArrayList<String>)o);
            }
            else if (o instanceof Integer) {
                intent.putExtra(key, (int)o);
            }
            else if (o instanceof String) {
                intent.putExtra(key, (String)o);
            }
        }
    }

    /**
     * The toolbar's navigation click is wired here, so back works before the view model exists.
     */
    private void bindViews() {
        recyclerView = findViewById(VID.recycler_view);
        countSeekBar = findViewById(VID.seek_bar_count);
        countText = findViewById(VID.text_count);
        gradientView = findViewById(VID.gradient_setting_view);
        modeButton = findViewById(VID.button_mode);

        toolbar = findViewById(VID.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClick);

        confirmView = findViewById(VID.view_confirm);
        clearButton = findViewById(VID.button_clear);
        addButton = findViewById(VID.button_add);
    }

    private void updateAddButtonTint(Boolean needTint) {
        // Both colors are full-alpha ARGB values: the blue one when the view model reports true,
        // grey otherwise.
        addButton.setTextColor(needTint ? 0xFF3BA1EE : 0xFF666666);
    }

    private void onClearClick(View view) {
        viewModel.distributeColors();
    }

    private void updateClearButtonTint(Boolean multiColor) {
        clearButton.setTextColor(multiColor ? 0xFF3BA1EE : 0xFF666666);
    }

    private void onErrorChanged(Integer minCount) {
        // The event is cleared after handling so it is not shown again
        if (minCount == null) {
            // Setting the event to null below calls this observer again with null, and this return
            // ends that second call.
            return;
        }

        // The minimum count from the event is formatted into the toast text.
        Toast.makeText(this, getString(SR.min_colors_toast, minCount), Toast.LENGTH_SHORT).show();
        viewModel.minColorsEvent.setValue(null);
    }

    private void onModeChanged(StaticColorfulMode mode) {
        modeButton.setText(mode.getModeName(this));
        // Add and clear are shown only for modes with commandType 1 on non-gradient values; other
        // modes hide them with GONE, so they take no layout space.
        if (mode.commandType == 1 && !viewModel.colorful.getValue().isGradient()) {
            clearButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the modes in the same order as the items given to the popup, so a selected position
     * maps straight back to its mode.
     */
    class ModePicker extends ValuePickerPopup {
        final List<StaticColorfulMode> modes = new ArrayList<>();

        ModePicker(Context context) {
            super(context);
        }

        @Override
        public void onItemSelected(int pos, ListValueItem item) {
            viewModel.updateMode(modes.get(pos));
        }
    }

    /**
     * Builds a fresh picker on each click, so the list reflects the current device on every open.
     */
    private void onModeButtonClick(View view) {
        ModePicker picker = new ModePicker(this);
        ArrayList<ListValueItem> listValueItems = new ArrayList<>();

        BaseDeviceInfo deviceInfo = null;
        if (getDeviceInfos()!=null && getDeviceInfos().size()>0)
            deviceInfo = getDeviceInfos().get(0);

        //加载模式
        for (StaticColorfulMode mode : StaticColorfulMode.values()) {
            // Breathe is never offered to the user in this picker.
            if (mode == StaticColorfulMode.Breathe)
                continue;
            // When there is no device info, Twinkly stays in the list.
            if (mode == StaticColorfulMode.Twinkly) {
                // Twinkly is hidden for known devices other than protocol 0xA9
                if(deviceInfo != null && deviceInfo.getProtocolType() != 0xA9)
                    continue;
            }
            // Each item's id is the mode's ordinal, and the mode is added to picker.modes at the
            // same time so the two lists stay aligned.
            listValueItems.add(new ListValueItem(mode.ordinal(), mode.getModeName(this)));
            picker.modes.add(mode);
        }

        picker.setItems(listValueItems);
        // The popup is anchored to the color list view.
        picker.showPopup(recyclerView);
    }

    private void setCountVisible(Boolean visible) {
        countSeekBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        countText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onCountChanged(Integer integer) {
        // The bar is moved only when it differs from the observed speed, which avoids a redundant
        // progress change; the label is refreshed every time.
        if (countSeekBar.getProgress() != integer) {
            countSeekBar.setProgress(integer);
        }
        countText.setText(getString(SR.speed_label) + integer);
    }

    private void onConfirmClick(View view) {
        StaticColorful colorful = viewModel.colorful.getValue();

        Intent result = new Intent();
        result.putExtra("result", colorful);
        result.setAction(getIntent().getAction());
        // Callers must check for result code 66; the same action is sent back so they can tell a
        // create result from an edit.
        setResult(66, result);
        finish();
    }

    private void onColorfulChanged(StaticColorful colorful) {
        // The event is cleared after handling so it is not applied again
        if (colorful == null) {
            // Clearing the event below calls this observer again with null, and this early return
            // stops the value from being applied a second time.
            return;
        }

        // Applies the value through the base class with false as the second argument.
        setStaticColor(colorful, false);
        viewModel.colorfulChanged.setValue(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LID.activity_static_colorful_setting);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, CID.status_bar));
        String action = getIntent().getAction();
        // A missing bead count becomes 0, which gives offset 0 in the add flow and a clear message
        // of 0 points.
        beadsCount = getIntent().getIntExtra("beadsCount", 0);

        if (!isValidAction(action)) {
            finish();
            return;
        }

        StaticColorful data = null;

        switch (action) {
            case "edit": {
                // Edit mode starts from the value the caller passed, with its own gradient flag
                // and colors.
                StaticColorful input = getIntent().getParcelableExtra("bean");
                data = input;
                break;
            }
            case "create": {
                boolean isGradient = getIntent().getBooleanExtra("isGradient", false);
                ArrayList<StaticColorfulColor> colors = getIntent().getParcelableArrayListExtra("colors");
                // Create mode starts from a new value with the requested gradient flag and
                // replaces its colors only when a list was passed.
                data = new StaticColorful(isGradient);
                if (colors != null) {
                    data.setColors(colors);
                }
                break;
            }
            default:
                Toast.makeText(this, "Unknow action: " + action, Toast.LENGTH_SHORT).show();
                finish();
        }

        bindViews();
        // The factory is used only when this activity's store holds no view model yet; after a
        // configuration change the existing view model and its state are reused, and the intent
        // data passed here is ignored.
        ViewModelProvider.Factory factory = new StaticColorfulSettingViewModel.StaticColorfulSettingViewModelFactory(data, beadsCount);
        this.viewModel = new ViewModelProvider(this.getViewModelStore(), factory).get(StaticColorfulSettingViewModel.class);

        // Runs last so every observer it registers finds the views and the view model ready.
        bindViewModel();
    }
}
