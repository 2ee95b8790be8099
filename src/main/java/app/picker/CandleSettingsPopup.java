/*
 * Popup for setting a candle effect: brightness, saturation, hue and temperature bars plus an
 * effect-mode radio group, with the visible controls chosen by the CandleSupportedType passed in.
 * The constructor inflates the layout, stores the type and wires the widgets. Confirming dismisses
 * the window and hands the bar values to the abstract sendCandleCommand, choosing command 7, 8 or
 * 9 by type. effectMode is kept current by the mode group's listener, and popupWindow7 holds the
 * window that showPopup creates and dismissPopup closes.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

public abstract class CandleSettingsPopup extends BasePopup {

   private SeekBar brightnessBar, saturationBar, hueBar, temperatureBar;

   private RadioButton modeRadio;
   CandleSupportedType candleType;
    int effectMode;
    PopupWindow popupWindow7;

    public CandleSettingsPopup(Context context, CandleSupportedType candleType){
        super(context);
        inflateContent(ResourceIds.popup_candle_settings);
        // Assigned before setupViews because its switch reads candleType; a null type would make
        // that switch throw NullPointerException.
        this.candleType = candleType;
        setupViews();
    }

    private void setupViews(){
        RadioGroup effectModeGroup = getContentView().findViewById(ResIds.candle_mode_group);
        brightnessBar = getContentView().findViewById(ResIds.candle_brightness_bar);
        saturationBar = getContentView().findViewById(ResIds.candle_saturation_bar);
        hueBar = getContentView().findViewById(ResIds.candle_hue_bar);
        temperatureBar = getContentView().findViewById(ResIds.candle_temperature_bar);

        RadioGroup colorPanelGroup = getContentView().findViewById(ResIds.candle_color_panel_group);
        modeRadio = getContentView().findViewById(ResIds.candle_rgb_radio);
        RadioButton cctRadio = getContentView().findViewById(ResIds.candle_mode_2_radio);

        colorPanelGroup.setOnCheckedChangeListener((group, checkedId) -> onPanelChecked(group, checkedId));
        // The panel listener is attached first, so this check runs onPanelChecked and shows the
        // hue bar; the type switch below then sets the final visibility.
        modeRadio.setChecked(true);

        // Only RGB_CCT keeps the RGB/CCT panel, letting the user flip between the hue and
        // temperature bars; DIM shows neither bar.
        switch (candleType) {
            case CANDLE_SUPPORTED_TYPE_DIM:
                colorPanelGroup.setVisibility(View.GONE);
                hueBar.setVisibility(View.GONE);
                temperatureBar.setVisibility(View.GONE);
                break;
            case CANDLE_SUPPORTED_TYPE_CCT:
                colorPanelGroup.setVisibility(View.GONE);
                hueBar.setVisibility(View.GONE);
                temperatureBar.setVisibility(View.VISIBLE);
                break;
            case CANDLE_SUPPORTED_TYPE_RGB:
            case CANDLE_SUPPORTED_TYPE_RGB_WARM:
                colorPanelGroup.setVisibility(View.GONE);
                hueBar.setVisibility(View.VISIBLE);
                temperatureBar.setVisibility(View.GONE);
                break;
            case CANDLE_SUPPORTED_TYPE_RGB_CCT:
                colorPanelGroup.setVisibility(View.VISIBLE);
                hueBar.setVisibility(View.VISIBLE);
                temperatureBar.setVisibility(View.GONE);
                break;
        }

        effectModeGroup.setOnCheckedChangeListener((group, checkedId) -> onModeChecked(group, checkedId));
        // Checked after the mode listener is attached so that, with this button in the mode group,
        // onModeChecked sets effectMode to 2 instead of leaving the field at 0.
        cctRadio.setChecked(true);

        TextView cancelBtn = getContentView().findViewById(ResIds.candle_cancel);
        TextView confirmBtn = getContentView().findViewById(ResIds.candle_confirm);

        cancelBtn.setOnClickListener(clickListener);
        confirmBtn.setOnClickListener(clickListener);
    }

    private void onPanelChecked(RadioGroup group, int checkedId){
        if(checkedId == ResIds.candle_rgb_radio){
            hueBar.setVisibility(View.VISIBLE);
            temperatureBar.setVisibility(View.GONE);
        }else if(checkedId == ResIds.candle_cct_radio){
            hueBar.setVisibility(View.GONE);
            temperatureBar.setVisibility(View.VISIBLE);
        }

    }

    private void onModeChecked(RadioGroup group, int checkedId){
        // Ids other than these three leave effectMode unchanged.
        if (checkedId == ResIds.candle_mode_1_radio) {
            effectMode = 1;
        } else if (checkedId == ResIds.candle_mode_2_radio) {
            effectMode = 2;
        }else if (checkedId == ResIds.candle_mode_3_radio) {
            effectMode = 3;
        }
    }

    View.OnClickListener clickListener = view -> onButtonClick(view);

    private void onButtonClick(View view){
        if(view.getId() == ResIds.candle_confirm){
            dismissPopup();
            // The hue bar runs in reverse direction
            int rgbInt = Color.HSVToColor(new float[]{359 - hueBar.getProgress(), 1, 1});
            switch (candleType) {
                case CANDLE_SUPPORTED_TYPE_DIM:
                    // In every branch the saturation bar's progress fills the speed argument; the
                    // last argument is 0 here, the temperature bar's progress for CCT, or rgbInt
                    // with isRgb true.
                    sendCandleCommand(9, effectMode, brightnessBar.getProgress(), saturationBar.getProgress(), false, 0);
                    break;
                case CANDLE_SUPPORTED_TYPE_CCT:
                    sendCandleCommand(8, effectMode, brightnessBar.getProgress(), saturationBar.getProgress(), false, temperatureBar.getProgress());
                    break;
                case CANDLE_SUPPORTED_TYPE_RGB:
                case CANDLE_SUPPORTED_TYPE_RGB_WARM:
                    sendCandleCommand(7, effectMode, brightnessBar.getProgress(), saturationBar.getProgress(), true, rgbInt);
                    break;
                case CANDLE_SUPPORTED_TYPE_RGB_CCT:
                // modeRadio is the panel's RGB button, so its state picks between sending the hue
                // color and sending the temperature value.
                if(modeRadio.isChecked()){
                    sendCandleCommand(7, effectMode, brightnessBar.getProgress(), saturationBar.getProgress(), true, rgbInt);
                } else {
                    sendCandleCommand(8, effectMode, brightnessBar.getProgress(), saturationBar.getProgress(), false, temperatureBar.getProgress());
                }
                    break;
            }
        }
        else if(view.getId() == ResIds.candle_cancel){
            dismissPopup();
        }
    }

    @Override
    public void dismissPopup() {
        // Closes the window built by showPopup rather than the base class field; before showPopup
        // runs it does nothing.
        if(popupWindow7 != null){
            popupWindow7.dismiss();
        }
    }

    @Override
    public void showPopup(View parentView){
        // Each call builds a new full-screen, focusable window around the same inflated content;
        // the 200-alpha black background dims what lies behind, and outside touches can dismiss
        // it.
        popupWindow7 = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow7.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow7.setOutsideTouchable(true);
        popupWindow7.setFocusable(true);
        popupWindow7.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow7.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }

    public abstract void sendCandleCommand(int command, int effectMode, int brightness, int speed, boolean isRgb, int rgbOrTemp);
}
