/*
 * Edits one step of a symphony sequence in a full-screen popup. The step has an effect id, a
 * brightness percentage and two colors, all read from a DeviceState3 at construction and held in
 * fields while the user edits them. Picking an effect from a list dialog or a color from an
 * RgbColorPanel writes the field and redraws through updateView, which looks up the effect to
 * decide which color rows are shown and how they are labelled. Apply copies the fields back into
 * the same DeviceState3 and closes the popup. Save copies them into a fresh DeviceState3 and
 * leaves the popup open. Cancel only closes it.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dao.SymphonyUtils;
import app.model2.DeviceState3;

import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyEffect;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.view.BorderTextView;

import java.util.ArrayList;

import app.util.ColorUtils;

/**
 * 协奏曲颜色选择器
 */
public abstract class SymphonyEffectPopup extends BasePopup {

    TextView cancelButton;
    TextView applyButton;
    TextView saveButton;
    LinearLayout effectLayout;
    TextView stepText;

    TextView effectNameText;
    TextView firstColorLabel;
    TextView firstColorPercent;
    TextView secondColorLabel;
    TextView secondColorPercent;
    BorderTextView firstColorSwatch;
    BorderTextView secondColorSwatch;
    View firstColorRow;
    View secondColorRow;
    LinearLayout firstColorLayout;
    LinearLayout secondColorLayout;
    SeekBar brightnessSeekBar;
    TextView brightnessValueText;
    android.widget.PopupWindow popup;
    /**
     * These are working copies of the step being edited. Nothing reaches settings until Apply is
     * tapped.
     */
    int firstColor;
    int secondColor;
    int effectId;
    int brightness;
    /**
     * Owned by the caller. Apply writes into this same object and passes it to onApply.
     */
    DeviceState3 settings;
    /**
     * Set by showPopup and reused as the anchor for both color panels.
     */
    View anchorView;
    Context context2;
    public SymphonyEffectPopup(Context context, DeviceState3 settings) {
        super(context);
        this.context2 = context;

        this.settings = settings;
        inflateContent(ResourceIds.symphonyEffectPopup);
        bindViews();

        // The field mapping used throughout the class is: index holds the effect id, position the
        // brightness, width the first color and height the second color.
        effectId = settings.getIndex();
        brightness = settings.getPosition();
        firstColor = settings.getWidth();
        secondColor = settings.getHeight();

        // Runs after bindViews, so the brightness listener is already attached when updateView
        // moves the seek bar.
        updateView();
    }
    private void updateView() {

        // The stored count is shown plus one. A count of 0 puts 1 in place of the literal {StepNo}
        // placeholder in the title string.
        int stepNo = this.settings.getCount() + 1;
        String step = context2.getString(ResourceIds4.symphonyStepTitle).replaceAll("[{]StepNo[}]",String.valueOf(stepNo));
        stepText.setText(step);

        // A null result means the id matches no known effect. The else branch then hides both
        // color rows and the Apply and Save buttons, so an unknown effect can't be applied or
        // saved.
        SymphonyEffect ef = SymphonyUtils.getEffect(effectId);

        if (ef != null) {
            updateColorRows(ef);

            // The swatch gets the color after colorWithAlpha(color, 1), while the label shows the
            // stored color's alpha fraction as a rounded percentage. For example, a fraction of
            // 0.5 shows "50%". A fraction of 0 paints the swatch black instead.
            int color = firstColor;
            color = ColorUtils.colorWithAlpha(color, 1);
            float alpha = ColorUtils.alphaFraction(firstColor);
            if (alpha == 0) {
                color = Color.BLACK;
            }
            firstColorSwatch.setBackgroundColor(color);
            String firstColorAlpha = Math.round(alpha * 100) + "%";
            firstColorPercent.setText(firstColorAlpha);

            // The second color gets the same treatment as the first.
            color = secondColor;
            color = ColorUtils.colorWithAlpha(color, 1);
            alpha = ColorUtils.alphaFraction(secondColor);
            if (alpha == 0) {
                color = Color.BLACK;
            }
            secondColorSwatch.setBackgroundColor(color);
            String secondColorAlpha = Math.round(alpha * 100) + "%";
            secondColorPercent.setText(secondColorAlpha);
            // Made visible again here because the no-effect branch hides these buttons.
            applyButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        } else {
            // setText with a resource id loads the no-effect string. The labels are cleared so
            // that a later effect sets them fresh.
            effectNameText.setText(ResourceIds4.symphonyNoEffect);
            setFirstRowVisibility(View.GONE);
            setSecondRowVisibility(View.GONE);
            firstColorLabel.setText("");
            secondColorLabel.setText("");

            applyButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }

        // Brightness is redrawn whether or not the effect was found.
        updateBrightness();
    }

    private void updateBrightness() {
        // ColorUtils.map is called with the 1..100 and 0..100 ranges in the reverse order from
        // readSeekBar, so the two convert between stored brightness and seek bar progress.
        // setProgress can fire onProgressChanged, which reads the bar back into brightness.
        int progressBrightness = Math.round(ColorUtils.map(1,100,0,100,brightness));
        brightnessSeekBar.setProgress((int) progressBrightness);
        brightnessValueText.setText(Math.round(brightness) + "%");
    }

    private void updateColorRows(SymphonyEffect ef) {
        effectNameText.setText(ef.name);
        // Each uiType decides which of the two rows appear and how they are labelled. Single-color
        // effects label their one visible row as the color. A uiType with no case here leaves the
        // rows and labels as they were.
        switch (ef.uiType) {
            case UIType_Only_ForegroundColor:
                setFirstRowVisibility(View.VISIBLE);
                setSecondRowVisibility(View.GONE);
                firstColorLabel.setText(ResourceIds4.color);
                secondColorLabel.setText("");
                break;

            case UIType_Only_BackgroundColor:
                setFirstRowVisibility(View.GONE);
                setSecondRowVisibility(View.VISIBLE);
                firstColorLabel.setText("");
                secondColorLabel.setText(ResourceIds4.color);
                break;

            case UIType_ForegroundColor_BackgroundColor:
                setFirstRowVisibility(View.VISIBLE);
                setSecondRowVisibility(View.VISIBLE);
                firstColorLabel.setText(ResourceIds4.foregroundColor);
                secondColorLabel.setText(ResourceIds4.backgroundColor);
                break;

            case UIType_FirstColor_SecondColor:
                setFirstRowVisibility(View.VISIBLE);
                setSecondRowVisibility(View.VISIBLE);
                firstColorLabel.setText(ResourceIds4.firstColor);
                secondColorLabel.setText(ResourceIds4.secondColor);
                break;

            case UIType_StartColor_EndColor:
                setFirstRowVisibility(View.VISIBLE);
                setSecondRowVisibility(View.VISIBLE);
                firstColorLabel.setText(ResourceIds4.startColor);
                secondColorLabel.setText(ResourceIds4.endColor);
                break;
            // No-color effects hide both rows, yet Apply and Save stay visible because updateView
            // shows them for any effect it finds.
            case IType_NoColor:
                setFirstRowVisibility(View.GONE);
                setSecondRowVisibility(View.GONE);
                firstColorLabel.setText("");
                secondColorLabel.setText("");
                break;
        }
    }

    /**
     * Looks up every view once and wires the listeners. updateView and the other helpers use these
     * fields without null checks, so this must run first.
     */
    private void bindViews() {

        cancelButton = (TextView) getContentView().findViewById(ResIds.symphonyCancel);
        applyButton = (TextView) getContentView().findViewById(ResIds.symphonyApply);
        saveButton = (TextView) getContentView().findViewById(ResIds.symphonySave);
        stepText = (TextView) getContentView().findViewById(ResIds.symphonyStep);
        effectLayout = (LinearLayout) getContentView().findViewById(ResIds.symphonyEffectLayout);
        effectNameText = (TextView) getContentView().findViewById(ResIds.symphonyEffectName);
        firstColorLabel = getContentView().findViewById(ResIds.symphonyFirstColorLabel);
        firstColorLayout = getContentView().findViewById(ResIds.symphonyFirstColorLayout);
        secondColorLabel = getContentView().findViewById(ResIds.symphonySecondColorLabel);
        secondColorLayout = getContentView().findViewById(ResIds.symphonySecondColorLayout);
        firstColorRow = getContentView().findViewById(ResIds.symphonyFirstColorRow);
        secondColorRow = getContentView().findViewById(ResIds.symphonySecondColorRow);
        firstColorSwatch = getContentView().findViewById(ResIds.symphonyFirstColorSwatch);
        secondColorSwatch = getContentView().findViewById(ResIds.symphonySecondColorSwatch);
        firstColorPercent = getContentView().findViewById(ResIds.symphonyFirstColorPercent);
        secondColorPercent = getContentView().findViewById(ResIds.symphonySecondColorPercent);
        brightnessSeekBar = getContentView().findViewById(ResIds.symphonyBrightnessSeekBar);
        brightnessValueText = getContentView().findViewById(ResIds.symphonyBrightnessValue);
        // Cancel drops the edits held in the fields. The caller's settings keep their earlier
        // values.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popup != null)
                    popup.dismiss();
            }
        });
        // Closes first, then copies the four fields back using the constructor's mapping, and
        // calls onApply with the caller's object.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popup != null)
                    popup.dismiss();

                settings.setIndex(effectId);
                settings.setPosition(brightness);
                settings.setWidth(firstColor);
                settings.setHeight(secondColor);
                onApply(settings);
            }
        });
        // Save does not dismiss and does not touch settings. It hands a new DeviceState3(false)
        // carrying the current fields to onSave.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceState3 dp = new DeviceState3(false);
                dp.setIndex(effectId);
                dp.setPosition(brightness);
                dp.setWidth(firstColor);
                dp.setHeight(secondColor);
                onSave(dp);
            }
        });
        // Tapping the effect row opens the effect list, and tapping a color row opens an RGB panel
        // for that color.
        effectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SymphonyEffectPopup.this.showEffectList();
            }
        });
        firstColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SymphonyEffectPopup.this.pickFirstColor();
            }
        });
        secondColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SymphonyEffectPopup.this.pickSecondColor();
            }
        });
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Each drag step, and the end of a drag, converts the bar position back to
                // brightness and refreshes the percent label.
                brightness = readSeekBar();
                brightnessValueText.setText(Math.round(brightness) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                brightness = readSeekBar();
                brightnessValueText.setText(Math.round(brightness) + "%");
            }
        });

    }

    /**
     * Called after the popup has closed, with the caller's own settings object updated in place.
     */
    public abstract void onApply(DeviceState3 settings);

    public abstract void onSave(DeviceState3 settings);


    /**
     * Turns progress into brightness through ColorUtils.map with 0..100 and 1..100, then rounds
     * the result.
     */
    private int readSeekBar() {
        int progress = brightnessSeekBar.getProgress();
        int value = Math.round(ColorUtils.map(0,100,1,100,progress));
        return value;
    }

    /**
     * Each row has five views that must change together. Hiding only the layout would leave its
     * label, swatch or percent text showing.
     */
    private void setSecondRowVisibility(int visibility) {
        secondColorRow.setVisibility(visibility);
        secondColorLabel.setVisibility(visibility);
        secondColorLayout.setVisibility(visibility);
        secondColorSwatch.setVisibility(visibility);
        secondColorPercent.setVisibility(visibility);
    }

    private void setFirstRowVisibility(int visibility) {
        firstColorRow.setVisibility(visibility);
        firstColorLabel.setVisibility(visibility);
        firstColorLayout.setVisibility(visibility);
        firstColorSwatch.setVisibility(visibility);
        firstColorPercent.setVisibility(visibility);
    }

    /**
     * The panel opens on the current second color. A selection replaces it with Color.rgb, which
     * is fully opaque, then redraws the popup.
     */
    private void pickSecondColor() {
        RgbColorPanel panel = new RgbColorPanel(getContext()) {
            @Override
            public void onColorSelected(int r, int g, int b) {
                // The new color is shown at once, but it reaches settings only through Apply or
                // Save.
                secondColor = Color.rgb(r, g, b);
                SymphonyEffectPopup.refreshUi(SymphonyEffectPopup.this);
            }
        };
        // The panel uses the anchor stored by showPopup.
        panel.setColor(secondColor);
        panel.showPopup(anchorView);
    }

    /**
     * Works the same way as pickSecondColor, but for the first color.
     */
    private void pickFirstColor() {
        RgbColorPanel panel = new RgbColorPanel(getContext()) {
            @Override
            public void onColorSelected(int r, int g, int b) {
                firstColor = Color.rgb(r, g, b);
                SymphonyEffectPopup.refreshUi(SymphonyEffectPopup.this);
            }
        };
        panel.setColor(firstColor);
        panel.showPopup(anchorView);
    }

    /**
     * Lists every effect as its id and name, so id 3 shows as "3. " followed by the name, with the
     * current effect checked. Picking one stores its value as the new effect id and redraws, which
     * can change which color rows are visible.
     */
    private void showEffectList() {
        ArrayList<ListValueItem> list = new ArrayList<>();
        ArrayList<SymphonyEffect> allEffects = SymphonyUtils.getAllEffects();
        for (SymphonyEffect item : allEffects) {
            ListValueItem listItem = new ListValueItem(
                    item.id,
                    item.id + ". " + item.name);

            if (item.id == effectId) {
                listItem.setChecked(true);
            }

            list.add(listItem);
        }
        new ListValueDialog(this.context2, list, new ListValueDialog.OnValueSelectedListener() {
            @Override
            public void onValueSelected(ListValueItem item) {
                effectId = item.value;
                SymphonyEffectPopup.refreshUi(SymphonyEffectPopup.this);
            }
        }).show();
    }

    /**
     * A static wrapper that the anonymous listeners use to redraw this popup.
     */
    private static void refreshUi(SymphonyEffectPopup symphonyEffectPopup) {
        symphonyEffectPopup.updateView();
    }


    @Override
    public void showPopup(View anchor) {
        // The anchor is stored first so the color panels open on the same view. A new window is
        // built on each call and replaces the field that Cancel and Apply dismiss.
        anchorView = anchor;
        this.popup = new android.widget.PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popup.setOutsideTouchable(true);
        this.popup.setFocusable(true);
        this.popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
