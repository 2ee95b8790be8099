/*
 * Maps the angle of a circular wheel to a brightness between 0 and 1, shows it as a preview swatch
 * and a percent, and passes it to the tab activity as a level from 0 to 255. Two buttons jump
 * straight to the lowest and highest settings by setting the wheel angle and applying the value
 * directly.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.HSVBrightnessWheel;

import app.util.ColorUtils;

// HSV color wheel for brightness adjust; min/max quick buttons
public class HsvBrightnessFragment extends BaseFragment {

    HSVBrightnessWheel hsvWheel;
    BorderTextView brightnessPreview;
    TextView brightnessPercentText;
    ImageButton minButton;
    ImageButton maxButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.hsvBrightnessFragment, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hsvWheel = (HSVBrightnessWheel) view.findViewById(ViewIds.hsvWheel);
        brightnessPreview = (BorderTextView) view.findViewById(ViewIds.brightnessPreview);
        brightnessPercentText = (TextView) view.findViewById(ViewIds.brightnessWheelPercentText);
        minButton = (ImageButton) view.findViewById(ViewIds.minButton);
        maxButton = (ImageButton) view.findViewById(ViewIds.maxButton);

        // Wheel updates send uncommitted values while the gesture runs and a committed value when
        // it is finished.
        hsvWheel.setListener(new HSVBrightnessWheel.OnColorChangeListener() {
            @Override
            public void onColorChanged(int hue, boolean finished) {
                // The wheel angle runs 0..360; brightness peaks at 180 and falls back towards 360
                float brightness;
                if (hue > 180) {
                    // Mirrors angles past 180, e.g. 270 becomes 90, which gives the same 0.5 as
                    // angle 90; 360 maps back to 0.
                    brightness = (float) (180 - (hue - 180));
                } else {
                    brightness = (float) hue;
                }
                brightness /= 180.0f;
                updateBrightnessUi(brightness);
                applyBrightness(brightness, finished);
            }
        });

        minButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Angle 0 is the zero-brightness end of the mapping above; the UI and the send are
                // done here as well, not left to the wheel listener.
                hsvWheel.setAngle(0);
                updateBrightnessUi(0.0f);
                applyBrightness(0.0f, true);
            }
        });

        maxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Angle 180 is the peak of the mapping, i.e. full brightness.
                hsvWheel.setAngle(180);
                updateBrightnessUi(1.0f);
                applyBrightness(1.0f, true);
            }
        });

        // Starts the labels at 0% without sending anything, whatever level the device is actually
        // at.
        updateBrightnessUi(0.0f);
    }

    private void applyBrightness(float brightness, boolean commit) {
        // Truncates, so 0.5 becomes 127 and only 1.0 reaches 255.
        getTabActivity().setBrightnessLevel((int) (brightness * 255.0f), commit);
    }

    private void updateBrightnessUi(float brightness) {
        int color = ColorUtils.scaleBrightness(-256, brightness);
        brightnessPreview.setBackgroundColor(color);
        // Truncates as well, so 0.999 shows 99%.
        brightnessPercentText.setText(String.valueOf((int) (brightness * 100.0f)) + "%");
    }
}
