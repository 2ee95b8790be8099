/*
 * Edits one step's settings: its effect mode, brightness, two colors, direction and reverse flag.
 * The constructor copies index, position, width and height from the DeviceState3 into the mode,
 * brightness, color1 and color2 fields, and refresh() rebuilds the visible sections and the live
 * preview from them. Choosing a row in the step-picker dialog sets the mode and a default second
 * color, then refreshes. Apply writes the fields back and calls applyConfig, and copy sends a
 * fresh DeviceState3 to duplicateConfig. The direction and reverse controls write into the config
 * at once. All instances share one static list of effect templates, and createEffect() returns
 * those shared objects rather than new ones.
 */
package app.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.NewSymphony.view.StripView;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.view.BorderTextView;

import java.util.ArrayList;
import java.util.Iterator;

import app.model2.DeviceState3;

import app.effects.StripEffect;
import app.effects.StripEffectMode1;
import app.effects.StripEffectMode2;
import app.effects.StripEffectMode3;
import app.effects.StripEffectMode4;
import app.effects.StripEffectMode5;
import app.effects.StripEffectMode6;
import app.effects.StripEffectMode7;
import app.effects.StripEffectMode8;
import app.effects.StripEffectMode9;
import app.effects.StripEffectMode10;
import app.effects.StripEffectMode11;
import app.effects.StripEffectMode12;
import app.effects.StripEffectMode13;
import app.effects.StripEffectMode14;
import app.effects.StripEffectMode15;
import app.effects.StripEffectMode16;
import app.effects.StripEffectMode17;
import app.effects.StripEffectMode18;
import app.effects.StripEffectMode19;
import app.effects.StripEffectMode20;
import app.effects.StripEffectMode21;
import app.effects.StripEffectMode22;
import app.effects.StripEffectMode23;
import app.effects.StripEffectMode24;
import app.effects.StripEffectMode25;
import app.effects.StripEffectMode26;
import app.effects.StripEffectMode27;
import app.effects.StripEffectMode28;
import app.effects.StripEffectMode29;
import app.effects.StripEffectMode30;
import app.effects.StripEffectMode31;
import app.effects.StripEffectMode32;
import app.effects.StripEffectMode33;

/**
 * Popup for editing a single Symphony step.
 *
 * Layout sections:
 *  1. Direction toggle  – arrow button
 *  2. Reverse switch    – switch + reverse row
 *  3. Editor label      – hands the config to openEditor(DeviceState3)
 *  4. Step picker       – choose one of the built-in effect types
 *  5. Primary color     – first color swatch
 *  6. Secondary color   – second color swatch
 *  7. Brightness slider
 */
public abstract class SymphonyStepPopup extends BasePopup {

    // ── Layout refs ───────────────────────────────────────────────────────────

    View anchorView;
    /**
     * Built anew in each showPopup() call and null until the first one; the editor and apply
     * handlers check for null before dismissing.
     */
    PopupWindow popup;

    // Direction toggle
    View directionRow;
    RelativeLayout directionButton;
    ImageView directionIcon;

    // Reverse toggle
    View reverseGroup;
    RelativeLayout reverseRow;
    SwitchCompat reverseSwitch;

    // Editor
    TextView editorLabel;

    // Action bar
    TextView applyLabel;
    TextView copyLabel;

    // Step picker
    TextView stepLabel;
    LinearLayout pickerRow;
    TextView emptyLabel;        // shown when no effect is selected
    StripView stripView;

    // Colors
    View primaryBar;
    TextView primaryLabel;
    LinearLayout primaryRow;
    BorderTextView primarySwatch;
    TextView primaryPercent;

    View secondaryBar;
    TextView secondaryLabel;
    LinearLayout secondaryRow;
    BorderTextView secondarySwatch;
    TextView secondaryPercent;

    // Brightness
    TextView brightnessValue;
    SeekBar brightnessSeek;

    // ── State ─────────────────────────────────────────────────────────────────

    DeviceState3 config;
    private BaseDeviceInfo deviceInfo;
    /**
     * Values 1 to 33 select a template in the shared list; any other value makes refresh() show
     * the empty state.
     */
    int mode;        // 1-based effect type
    /**
     * Set by readBrightness() from the seek bar, and written to the config's position only when
     * apply is tapped.
     */
    int brightness;  // brightness percent
    /**
     * Colors picked in RgbColorPanel are built with Color.rgb, so they are opaque ARGB ints;
     * color1 goes to the config's width and color2 to its height on apply or copy.
     */
    int color1;      // primary RGB
    int color2;      // secondary RGB

    // ── Picker panel ──────────────────────────────────────────────────────────

    View pickerView;
    AlertDialog pickerDialog;
    ListView stepList;
    StepAdapter stepAdapter;
    Context context4;
    /**
     * A placeholder whose update() does nothing, so the constructor's setColor calls and
     * refresh()'s stop() have an object to act on before any real mode is chosen. When the mode is
     * out of range, refresh() leaves it in place.
     */
    private StripEffect effect = new StripEffect() { @Override public void update() { } @Override protected Runnable createRunnable() { return null; } };

    /** Shared effect templates, rebuilt by {@link #initTemplates()}. */
    private static ArrayList templates = new ArrayList();

    // ── Constructor ───────────────────────────────────────────────────────────

    public SymphonyStepPopup(Context context, DeviceState3 config, BaseDeviceInfo deviceInfo) {
        // Order matters: the content must be inflated before bindViews() searches
        // getContentView(), and the four fields must be set before refresh() reads them.
        super(context);
        this.context4 = context;
        this.config = config;
        this.deviceInfo = deviceInfo;

        inflateContent(ResourceIds.popup_symphony_step);
        initPicker();
        bindViews();

        // The config fields are reused for this data: index holds the mode, position the
        // brightness, width color1 and height color2. Apply and copy use the same mapping.
        mode       = config.getIndex();
        brightness = config.getPosition();
        color1     = config.getWidth();
        color2     = config.getHeight();
        // refresh() replaces the effect with the template for the mode, so the colors are set
        // after it, on the new object.
        refresh();
        effect.setColor1(color1);
        effect.setColor2(color2);
    }

    // ── View helpers ──────────────────────────────────────────────────────────

    private void setPrimaryVisibility(int visibility) {
        // The five primary-color views are toggled together, so the section is never left partly
        // shown.
        primaryBar.setVisibility(visibility);
        primaryLabel.setVisibility(visibility);
        primaryRow.setVisibility(visibility);
        primarySwatch.setVisibility(visibility);
        primaryPercent.setVisibility(visibility);
    }

    private void setSecondaryVisibility(int visibility) {
        secondaryBar.setVisibility(visibility);
        secondaryLabel.setVisibility(visibility);
        secondaryRow.setVisibility(visibility);
        secondarySwatch.setVisibility(visibility);
        secondaryPercent.setVisibility(visibility);
    }

    // ── Color picker delegates ────────────────────────────────────────────────

    /** Opens the second-color picker. */
    private void showColor2Picker() {
        // On selection the color becomes opaque; for example r=0, g=255, b=0 gives 0xFF00FF00.
        // refresh() swaps in the mode's template, so both colors are then set on that new effect.
        RgbColorPanel picker = new RgbColorPanel(getContext()) {
            @Override
            public void onColorSelected(int r, int g, int b) {
                color2 = Color.rgb(r, g, b);
                SymphonyStepPopup.this.refresh();
                effect.setColor1(color1);
                effect.setColor2(color2);
            }
        };
        // Seeds the panel with the current color; the picker is shown over the same anchor as this
        // popup.
        picker.setColor(color2);
        picker.showPopup(anchorView);
    }

    /** Opens the first-color picker. */
    private void showColor1Picker() {
        RgbColorPanel picker = new RgbColorPanel(getContext()) {
            @Override
            public void onColorSelected(int r, int g, int b) {
                color1 = Color.rgb(r, g, b);
                SymphonyStepPopup.this.refresh();
                effect.setColor1(color1);
                effect.setColor2(color2);
            }
        };
        picker.setColor(color1);
        picker.showPopup(anchorView);
    }

    /** Opens the step-picker dialog. */
    private void showStepPicker() {
        // Every opening releases the old templates and builds new ones, so the list rows and
        // createEffect() both use the fresh instances.
        initTemplates();
        pickerDialog.show();
        // The list is first positioned at row 8. About 30 ms later, scrollToTop() moves it back to
        // row 0 on the main handler.
        stepList.setSelection(8);
        App.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SymphonyStepPopup.this.scrollToTop();
            }
        }, 30L);
        // Runs on each key event while the dialog has focus. When the mode is in range, it swaps
        // in that mode's template, reattaches it to this popup's StripView, restores direction and
        // colors, then starts it. Returning false lets the dialog still handle the key itself, for
        // example back to dismiss.
        pickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (mode >= 1 && mode <= templates.size()) {
                    effect = createEffect(mode);
                    effect.attachView(stripView);
                    // Direction is true for any offset other than 1; offset 1 is the state drawn
                    // with the right-arrow icon.
                    effect.setDirection(config.getOffset() != 1);
                    effect.setColor1(color1);
                    effect.setColor2(color2);
                }
                getEffect().start();
                return false;
            }
        });
    }

    /**
     * Releases the current templates and rebuilds the list of built-in effects.
     */
    public static void initTemplates() {
        // The list is static, so releasing here also affects templates that any other popup
        // obtained through createEffect().
        Iterator it = templates.iterator();
        while (it.hasNext()) {
            ((StripEffect) it.next()).release();
        }
        templates.clear();
        // List order defines the mode number: entry i is mode i + 1, so these 33 entries are modes
        // 1 to 33. -1 is Color.WHITE and -16776961 is Color.BLUE.
        templates.add(new StripEffectMode1(-1, -16776961));
        templates.add(new StripEffectMode2(-1, -16776961));
        templates.add(new StripEffectMode3(-1));
        templates.add(new StripEffectMode4(-1, -16776961));
        templates.add(new StripEffectMode5(-1));
        templates.add(new StripEffectMode6(-1));
        // Modes 7 to 16 are built without color arguments; only the modes given two colors have a
        // blue second color by default in onItemClick.
        templates.add(new StripEffectMode7());
        templates.add(new StripEffectMode8());
        templates.add(new StripEffectMode9());
        templates.add(new StripEffectMode10());
        templates.add(new StripEffectMode11());
        templates.add(new StripEffectMode12());
        templates.add(new StripEffectMode13());
        templates.add(new StripEffectMode14());
        templates.add(new StripEffectMode15());
        templates.add(new StripEffectMode16());
        templates.add(new StripEffectMode17(-1));
        templates.add(new StripEffectMode18(-1));
        templates.add(new StripEffectMode19(-1));
        templates.add(new StripEffectMode20());
        templates.add(new StripEffectMode21());
        templates.add(new StripEffectMode22());
        templates.add(new StripEffectMode23());
        templates.add(new StripEffectMode24());
        templates.add(new StripEffectMode25(-1, -16776961));
        templates.add(new StripEffectMode26());
        templates.add(new StripEffectMode27());
        templates.add(new StripEffectMode28());
        templates.add(new StripEffectMode29());
        templates.add(new StripEffectMode30());
        templates.add(new StripEffectMode31(-1, -16776961));
        templates.add(new StripEffectMode32(-1, -16776961));
        templates.add(new StripEffectMode33());
    }

    /**
     * Refreshes all views to reflect the current step state.
     */
    private void refresh() {
        boolean isEmpty;
        // The count is zero-based, so a count of 0 shows as step 1. The braces sit in character
        // classes because they are regex metacharacters, so replaceAll swaps every literal
        // {StepNo} in the string.
        int stepNo = this.config.getCount() + 1;
        String title = this.context4.getString(ResourceIds4.step_title).replaceAll("[{]StepNo[}]", String.valueOf(stepNo));
        this.stepLabel.setText(title);
        // Modes outside 1 to 33 show the empty state and never reach createEffect().
        if (this.mode >= 1 && this.mode <= 33) {
            isEmpty = false;
        } else {
            isEmpty = true;
        }
        // The empty state also hides apply and copy, so a step without a valid mode can be neither
        // applied nor copied from here. The editor label and the brightness slider stay available.
        if (isEmpty) {
            this.emptyLabel.setVisibility(View.VISIBLE);
            this.stripView.setVisibility(View.GONE);
            this.emptyLabel.setText(ResourceIds4.empty_step_label);
            setPrimaryVisibility(View.GONE);
            setSecondaryVisibility(View.GONE);
            this.applyLabel.setVisibility(View.GONE);
            this.copyLabel.setVisibility(View.GONE);
            this.directionRow.setVisibility(View.GONE);
            this.directionButton.setVisibility(View.GONE);
            this.reverseGroup.setVisibility(View.GONE);
            this.reverseRow.setVisibility(View.GONE);
        } else {
            // The old effect is stopped before being replaced. The new one is the shared template
            // object for this mode, not a copy.
            this.effect.stop();
            StripEffect createEffect = createEffect(this.mode);
            this.effect = createEffect;
            createEffect.attachView(this.stripView);
            this.emptyLabel.setVisibility(View.GONE);
            this.stripView.setVisibility(View.VISIBLE);
            this.effect.start();
            // The primary section depends on a static check of the mode alone; the secondary
            // section below depends on the config's own isValidMode.
            if (DeviceState3.isSupportedType(this.mode)) {
                setPrimaryVisibility(View.VISIBLE);
                this.primaryLabel.setText(ResourceIds4.primary_color_label);
                // The swatch shows color1 rescaled by withBrightness with factor 1.0, and the
                // label shows getBrightness as a percent; for example 0.5 gives Math.round(50.0f)
                // = 50, shown as "50%". When the brightness is exactly 0, the swatch uses
                // -16777216, which is Color.BLACK.
                int primaryCol = app.util.ColorUtils.withBrightness(this.color1, 1.0f);
                float primaryBrightness = app.util.ColorUtils.getBrightness(this.color1);
                int safeCol = primaryBrightness == 0.0f ? -16777216 : primaryCol;
                this.primarySwatch.setBackgroundColor(safeCol);
                this.primaryPercent.setText(String.valueOf(Math.round(primaryBrightness * 100.0f)) + "%");
            } else {
                setPrimaryVisibility(View.GONE);
            }
            if (this.config.isValidMode(this.mode)) {
                setSecondaryVisibility(View.VISIBLE);
                this.secondaryLabel.setText(ResourceIds4.secondary_color_label);
                // Same rules as the primary swatch, applied to color2.
                int secondaryCol = app.util.ColorUtils.withBrightness(this.color2, 1.0f);
                float secondaryBrightness = app.util.ColorUtils.getBrightness(this.color2);
                int safeSecondaryCol = secondaryBrightness == 0.0f ? -16777216 : secondaryCol;
                this.secondarySwatch.setBackgroundColor(safeSecondaryCol);
                this.secondaryPercent.setText(String.valueOf(Math.round(secondaryBrightness * 100.0f)) + "%");
            } else {
                setSecondaryVisibility(View.GONE);
            }
            this.applyLabel.setVisibility(View.VISIBLE);
            this.copyLabel.setVisibility(View.VISIBLE);
            // Direction controls appear only for modes the config allows. The icon is the right
            // arrow when offset is 1, otherwise the left arrow.
            if (!this.config.isModeAllowed(this.mode)) {
                this.directionRow.setVisibility(View.GONE);
                this.directionButton.setVisibility(View.GONE);
            } else {
                this.directionRow.setVisibility(View.VISIBLE);
                this.directionButton.setVisibility(View.VISIBLE);
                this.directionIcon.setImageResource(this.config.getOffset() == 1 ? ResourceIds.ico_multi_step_right : ResourceIds.ico_multi_step_left);
            }
            // The reverse group follows isEffectAllowed. Inside it, the reverse row is hidden only
            // when device info exists and its protocol type equals 167; with null device info the
            // row is shown. The switch mirrors the config's visible flag.
            if (!this.config.isEffectAllowed(this.mode)) {
                this.reverseGroup.setVisibility(View.GONE);
                this.reverseRow.setVisibility(View.GONE);
            } else {
                this.reverseGroup.setVisibility(View.VISIBLE);
                BaseDeviceInfo baseDeviceInfo = this.deviceInfo;
                if (baseDeviceInfo != null && baseDeviceInfo.getProtocolType() == 167) {
                    this.reverseRow.setVisibility(View.GONE);
                } else {
                    this.reverseRow.setVisibility(View.VISIBLE);
                }
                this.reverseSwitch.setChecked(this.config.isVisible());
            }
        }
        // Runs in both branches, so the slider reflects the brightness even in the empty state.
        updateBrightnessLabel();
    }

    /** Updates the brightness SeekBar and label from the current brightness value. */
    private void updateBrightnessLabel() {
        // readBrightness() passes the same two ranges swapped, so the stored brightness and the
        // seek position are converted in opposite directions. A programmatic setProgress still
        // fires onProgressChanged, which reassigns brightness from readBrightness(). Rounding a
        // float made from an int returns the same int, so the label shows brightness unchanged.
        brightnessSeek.setProgress(Math.round(app.util.ColorUtils.mapRange(1.0f, 100.0f, 0.0f, 100.0f, (float) brightness)));
        brightnessValue.setText(String.valueOf(Math.round((float) brightness)) + "%");
    }

    /**
     * Builds the templates lazily if the list is empty, then returns the shared instance at mode -
     * 1; mode 1 gives index 0, the StripEffectMode1. Callers check the range first, since
     * ArrayList.get throws for an index outside the list.
     */
    public static StripEffect createEffect(int mode) {
        if (templates.size() == 0) {
            initTemplates();
        }
        return (StripEffect) templates.get(mode - 1);
    }

    /** Reads brightness from the SeekBar position. */
    private int readBrightness() {
        // Converts seek progress back into the brightness value stored in the field.
        return Math.round(app.util.ColorUtils.mapRange(0.0f, 100.0f, 1.0f, 100.0f, (float) brightnessSeek.getProgress()));
    }

    /**
     * Reads the field at call time, so after refresh() it returns the newly swapped-in effect.
     */
    private StripEffect getEffect() {
        return this.effect;
    }

    // ── Picker init ───────────────────────────────────────────────────────────

    /**
     * Creates the step picker dialog with a scrollable list of all templates.
     */
    private void initPicker() {
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        this.pickerView = inflater.inflate(ResourceIds.dialog_step_picker, null);
        this.stepList = (ListView) this.pickerView.findViewById(ViewIds.step_list);
        StepAdapter stepAdapter = new StepAdapter();
        this.stepAdapter = stepAdapter;
        this.stepList.setAdapter(stepAdapter);
        this.stepList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                // Row position maps to mode position + 1, matching the badge number. Every
                // template is then stopped and detached from the list rows before the dialog
                // closes.
                SymphonyStepPopup.this.mode = index + 1;
                for (int i = 0; i < templates.size(); i++) {
                    StripEffect temp = (StripEffect) templates.get(i);
                    temp.stop();
                    temp.attachView(null);
                }
                SymphonyStepPopup.this.pickerDialog.dismiss();
                // Exactly the six modes whose templates take two colors (1, 2, 4, 25, 31, 32) get
                // -16776961, Color.BLUE, as their second color; all others get Color.BLACK. For
                // example, picking row 3 gives mode 4 and a blue second color. color1 is kept.
                switch (SymphonyStepPopup.this.mode) {
                    case 1:
                    case 2:
                    case 4:
                    case 25:
                    case 31:
                    case 32:
                        SymphonyStepPopup.this.color2 = -16776961;
                        break;
                    default:
                        SymphonyStepPopup.this.color2 = -16777216;
                        break;
                }
                // refresh() must run first because it creates the new effect; it sets neither
                // direction nor colors, so those are applied afterwards.
                SymphonyStepPopup.this.refresh();
                SymphonyStepPopup.this.getEffect().setDirection(SymphonyStepPopup.this.config.getOffset() != 1);
                SymphonyStepPopup.this.getEffect().setColor1(SymphonyStepPopup.this.color1);
                SymphonyStepPopup.this.getEffect().setColor2(SymphonyStepPopup.this.color2);
            }
        });
        // The dialog gets the inflated list view. Each construction also rebuilds the static
        // template list, releasing instances that an earlier popup took from it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        this.pickerDialog = builder.create();
        this.pickerDialog.setView(this.pickerView);
        initTemplates();
    }

    // ── View binding ──────────────────────────────────────────────────────────

    /** Binds all view references from the inflated layout. */
    private void bindViews() {
        // Every lookup searches getContentView(), so inflateContent() must already have run.
        this.directionRow = getContentView().findViewById(ViewIds.direction_row);
        this.reverseGroup = getContentView().findViewById(ViewIds.reverse_group);
        this.reverseRow = (RelativeLayout) getContentView().findViewById(ViewIds.reverse_row);
        this.directionButton = (RelativeLayout) getContentView().findViewById(ViewIds.direction_button);
        this.reverseSwitch = (SwitchCompat) getContentView().findViewById(ViewIds.reverse_switch);
        this.directionIcon = (ImageView) getContentView().findViewById(ViewIds.direction_icon);
        this.reverseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                SymphonyStepPopup.this.onReverseChanged(v, isChecked);
            }
        });
        this.directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SymphonyStepPopup.this.onDirectionClicked(view);
            }
        });
        this.editorLabel = (TextView) getContentView().findViewById(ViewIds.editor_label);
        this.applyLabel = (TextView) getContentView().findViewById(ViewIds.apply_label);
        this.copyLabel = (TextView) getContentView().findViewById(ViewIds.copy_label);
        this.stepLabel = (TextView) getContentView().findViewById(ViewIds.step_label);
        this.pickerRow = (LinearLayout) getContentView().findViewById(ViewIds.picker_row);
        this.emptyLabel = (TextView) getContentView().findViewById(ViewIds.empty_label);
        this.stripView = (StripView) getContentView().findViewById(ViewIds.strip_view);
        this.primaryBar = getContentView().findViewById(ViewIds.primary_bar);
        this.primaryLabel = (TextView) getContentView().findViewById(ViewIds.primary_label);
        this.primaryRow = (LinearLayout) getContentView().findViewById(ViewIds.primary_row);
        this.primarySwatch = (BorderTextView) getContentView().findViewById(ViewIds.primary_swatch);
        this.primaryPercent = (TextView) getContentView().findViewById(ViewIds.primary_percent);
        this.secondaryBar = getContentView().findViewById(ViewIds.secondary_bar);
        this.secondaryLabel = (TextView) getContentView().findViewById(ViewIds.secondary_label);
        this.secondaryRow = (LinearLayout) getContentView().findViewById(ViewIds.secondary_row);
        this.secondarySwatch = (BorderTextView) getContentView().findViewById(ViewIds.secondary_swatch);
        this.secondaryPercent = (TextView) getContentView().findViewById(ViewIds.secondary_percent);
        this.brightnessValue = (TextView) getContentView().findViewById(ViewIds.brightness_value);
        this.brightnessSeek = (SeekBar) getContentView().findViewById(ViewIds.brightness_seek);
        this.editorLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the config goes to openEditor. Unapplied changes to mode, brightness and
                // colors stay in this popup's fields, while direction and reverse are already in
                // the config.
                if (SymphonyStepPopup.this.popup != null) {
                    SymphonyStepPopup.this.popup.dismiss();
                }
                SymphonyStepPopup symphonyStepPopup = SymphonyStepPopup.this;
                symphonyStepPopup.openEditor(symphonyStepPopup.config);
            }
        });
        this.applyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SymphonyStepPopup.this.popup != null) {
                    SymphonyStepPopup.this.popup.dismiss();
                }
                // Writes back with the constructor's field mapping. Direction and reverse need no
                // write here because their handlers changed the config directly.
                SymphonyStepPopup.this.config.setIndex(SymphonyStepPopup.this.mode);
                SymphonyStepPopup.this.config.setPosition(SymphonyStepPopup.this.brightness);
                SymphonyStepPopup.this.config.setWidth(SymphonyStepPopup.this.color1);
                SymphonyStepPopup.this.config.setHeight(SymphonyStepPopup.this.color2);
                SymphonyStepPopup symphonyStepPopup = SymphonyStepPopup.this;
                symphonyStepPopup.applyConfig(symphonyStepPopup.config);
            }
        });
        this.copyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike apply, this does not dismiss the popup or change this step's config. The
                // copy takes the pending field values plus the config's current visible flag and
                // offset.
                DeviceState3 duplicated = new DeviceState3(true);
                duplicated.setIndex(SymphonyStepPopup.this.mode);
                duplicated.setPosition(SymphonyStepPopup.this.brightness);
                duplicated.setWidth(SymphonyStepPopup.this.color1);
                duplicated.setHeight(SymphonyStepPopup.this.color2);
                duplicated.setVisible(SymphonyStepPopup.this.config.isVisible());
                duplicated.setOffset(SymphonyStepPopup.this.config.getOffset());
                SymphonyStepPopup.this.duplicateConfig(duplicated);
            }
        });
        this.pickerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SymphonyStepPopup.this.showStepPicker();
            }
        });
        this.primaryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SymphonyStepPopup.this.showColor1Picker();
            }
        });
        this.secondaryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SymphonyStepPopup.this.showColor2Picker();
            }
        });
        // Both callbacks recompute brightness from the seek position. The value stays in the field
        // until apply or copy uses it.
        this.brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SymphonyStepPopup.this.brightness = SymphonyStepPopup.this.readBrightness();
                SymphonyStepPopup.this.brightnessValue.setText(String.valueOf(Math.round(SymphonyStepPopup.this.brightness)) + "%");
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SymphonyStepPopup.this.brightness = SymphonyStepPopup.this.readBrightness();
                SymphonyStepPopup.this.brightnessValue.setText(String.valueOf(Math.round(SymphonyStepPopup.this.brightness)) + "%");
            }
        });
    }

    /** Called when the reverse switch is toggled. */
    private void onReverseChanged(CompoundButton v, boolean isChecked) {
        // Written straight into the config without waiting for apply, as the config's visible
        // flag.
        this.config.setVisible(isChecked);
    }

    /** Called when the direction button is tapped. */
    private void onDirectionClicked(View v) {
        // Offset 1 becomes 0, and any other value, for example 0 or 2, becomes 1. The preview's
        // direction is flipped by negating its current value rather than recomputed from the
        // offset, with the effect stopped before and restarted after.
        this.config.setOffset(this.config.getOffset() == 1 ? 0 : 1);
        this.directionIcon.setImageResource(this.config.getOffset() == 1 ? ResourceIds.ico_multi_step_right : ResourceIds.ico_multi_step_left);
        this.effect.stop();
        this.effect.setDirection(!this.effect.getDirection());
        this.effect.start();
    }

    // ── Picker controls ───────────────────────────────────────────────────────

    /** Scrolls the step picker list to the top. */
    private void scrollToTop() {
        // Row 0 holds mode 1.
        this.stepList.setSelection(0);
    }

    /**
     * Shows this popup anchored to the given view, sets popup properties.
     */
    @Override
    public void showPopup(View anchorView) {
        // The anchor is kept so the color panels can open over the same view. On a repeat show,
        // the dismiss listener has already stopped and detached the effect, so it is reattached
        // and restarted here; on the first show, refresh() has already started it.
        this.anchorView = anchorView;
        if (this.popup != null) {
            this.effect.attachView(this.stripView);
            this.effect.start();
        }
        // MATCH_PARENT in both dimensions, so the dimmed background covers the screen.
        this.popup = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Stops this popup's effect and every shared template, and detaches the templates
                // from whatever views they were drawing into.
                SymphonyStepPopup.this.effect.stop();
                for (int i = 0; i < templates.size(); i++) {
                    StripEffect temp = (StripEffect) templates.get(i);
                    temp.stop();
                    temp.attachView(null);
                }
            }
        });
        // Alpha 200 of 255 gives a mostly opaque black dim behind the content; outside touches may
        // dismiss the focusable window.
        this.popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popup.setOutsideTouchable(true);
        this.popup.setFocusable(true);
        this.popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    // ── Subclass hooks ────────────────────────────────────────────────────────

    /**
     * Called with the current config when the editor label is tapped.
     */
    public abstract void openEditor(DeviceState3 deviceState);

    /**
     * Called with the config after the edited values were written into it.
     */
    public abstract void applyConfig(DeviceState3 deviceState);

    /**
     * Called with a new config holding a copy of the edited values.
     */
    public abstract void duplicateConfig(DeviceState3 deviceState);

    // ── Template adapter ───────────────────────────────────────────────────────

    /**
     * Adapter that renders each template as a mini StripView with a step-number badge.
     */
    private class StepAdapter extends BaseAdapter {
        /**
         * Rows read the static template list directly, so the count and items follow whatever
         * initTemplates() last built.
         */
        StepAdapter() {
        }

        @Override
        public int getCount() {
            // 33 after initTemplates(), one row per mode.
            return templates.size();
        }

        @Override
        public StripEffect getItem(int position) {
            return (StripEffect) templates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = View.inflate(SymphonyStepPopup.this.getContext(), ResourceIds.item_step_template, null);
            StripView stripView = (StripView) view.findViewById(ViewIds.strip_view);
            ((TextView) view.findViewById(ViewIds.step_number)).setText(String.valueOf(position + 1));
            // The row's template is the same shared object createEffect() returns for mode
            // position + 1. It is attached to the row's StripView and started here, and stopped
            // and detached again by onItemClick and the dismiss listener.
            StripEffect template = getItem(position);
            template.attachView(stripView);
            template.start();
            return view;
        }
    }
}
