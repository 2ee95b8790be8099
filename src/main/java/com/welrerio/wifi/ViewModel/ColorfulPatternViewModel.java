/*
 * Builds a repeated version of a source gradient across a strip of pixelCount pixels and publishes
 * it for display. The caller sets the source, pixel count and offset through the setters, then
 * calls repeatPattern. repeatPattern clones the source, appends repeated color stops and posts the
 * clone to resultColorful. gradientItems is mapped from resultColorful, so each posted result
 * becomes the color and position pairs a gradient view draws.
 */
package com.welrerio.wifi.ViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.welrerio.wifi.Model.colorful.StaticColorful;
import com.welrerio.wifi.Model.colorful.StaticColorfulColor;
import com.welrerio.wifi.view.GradientSettingView;

import java.util.ArrayList;
import java.util.List;

public class ColorfulPatternViewModel extends ViewModel {
    public StaticColorful sourceColorful;
    public int pixelCount;
    public int currentOffset;
    public MutableLiveData<StaticColorful> resultColorful;
    /**
     * resultColorful is created inside this initializer so the map is bound to that exact
     * instance; assigning another LiveData to resultColorful later would leave gradientItems
     * watching the old one.
     */
    public final LiveData<List<GradientSettingView.GradientColor>> gradientItems = Transformations.map(this.resultColorful = new MutableLiveData<>(),
            given0 -> toGradientItems((StaticColorful) given0));

    public static class ColorfulPatternViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        @Override
        public ViewModel create(Class cls) {
            return new ColorfulPatternViewModel();
        }
    }

    private static List toGradientItems(StaticColorful colorful) {
        List<StaticColorfulColor> colors = colorful.getColors();
        List<GradientSettingView.GradientColor> gradientColors = new ArrayList<>();
        for (StaticColorfulColor sc : colors) {
            gradientColors.add(new GradientSettingView.GradientColor(sc.getColor(), sc.getPosition()));
        }
        return gradientColors;
    }

    // Repeats the source colors along the strip, each repetition starting the given pixel gap after the last color
    public void repeatPattern(int repeatPixelCount) {
        // Number of repetitions tried: with pixelCount 100, currentOffset 60 and a 10-pixel gap,
        // 100 / (40 + 10) = 2.
        int repeatCount = this.pixelCount / (this.pixelCount - this.currentOffset + repeatPixelCount);
        try {
            StaticColorful repeatColorful = (StaticColorful) this.sourceColorful.clone();
            List<StaticColorfulColor> repeatList = repeatColorful.getColors();
            for (int i = 0; i < repeatCount; i++) {
                for (int j = 0; j < this.sourceColorful.getColors().size(); j++) {
                    // Each stop is placed after the last one in the growing list. The first stop
                    // of a repetition moves by the gap fraction, and later ones keep the spacing
                    // between entries j-1 and j. A source of 0, 0.2 and 0.4 with a 10 of 100 pixel
                    // gap gives 0.5, 0.7 and 0.9.
                    float newPos = repeatList.get(repeatList.size() - 1).getPosition();
                    if (j == 0) {
                        newPos += (repeatPixelCount * 1.0f) / this.pixelCount;
                    } else {
                        float lastPos = repeatList.get(j - 1).getPosition();
                        newPos += repeatList.get(j).getPosition() - lastPos;
                    }
                    // This break leaves only the current repetition; the outer loop still starts
                    // the next one.
                    if (newPos > 1.0f) {
                        break;
                    }
                    StaticColorfulColor newColor = new StaticColorfulColor();
                    newColor.setColor(this.sourceColorful.getColors().get(j).getColor());
                    newColor.setPosition(newPos);
                    newColor.setNeedUpdate(true);
                    newColor.setIndex((this.sourceColorful.getColors().size() * (i + 1)) + j);
                    // Stops that round to pixel pixelCount are dropped. A stop at exactly 1.0 on
                    // 100 pixels rounds to 100, so it is not added and the last stop stays at 0.9.
                    if (Math.round(newColor.getPosition() * this.pixelCount) < this.pixelCount) {
                        repeatList.add(newColor);
                    }
                }
            }
            this.resultColorful.setValue(repeatColorful);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public void setSourceColorful(StaticColorful value) {
        this.sourceColorful = value;
    }

    public void setOffset(int value) {
        this.currentOffset = value;
    }

    public void setPixelCount(int value) {
        this.pixelCount = value;
    }
}
