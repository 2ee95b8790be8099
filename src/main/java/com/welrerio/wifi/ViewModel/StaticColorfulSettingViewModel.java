/*
 * Edits one StaticColorful, which holds a list of color stops with indexes and 0..1 positions,
 * plus a mode, a speed and a gradient flag. The object lives in colorful, and every derived
 * LiveData is a map of it. Each edit changes that same object in place and sets it again, so the
 * maps are recomputed while observed. Most edits then call notifyColorfulChanged to republish the
 * object on colorfulChanged; updateSpeed does not. pixelCount converts between the pixel values
 * the UI uses and the stored fractions.
 */
package com.welrerio.wifi.ViewModel;

import android.graphics.Color;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.welrerio.wifi.Model.colorful.IndexedColorItem;
import com.welrerio.wifi.Model.colorful.StaticColorful;
import com.welrerio.wifi.Model.colorful.StaticColorfulColor;
import com.welrerio.wifi.Model.colorful.StaticColorfulMode;
import com.welrerio.wifi.view.GradientSettingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class StaticColorfulSettingViewModel extends ViewModel {
    public final MutableLiveData<StaticColorful> colorfulChanged = new MutableLiveData<>();
    /**
     * Carries the minimum stop count, 2, when removeColor refuses to drop a stop from a two-stop
     * gradient.
     */
    public final MutableLiveData<Integer> minColorsEvent = new MutableLiveData<>();
    public final MutableLiveData<StaticColorful> colorful = new MutableLiveData<>();
    public final LiveData<Boolean> isGradient = Transformations.map(colorful, value -> ((StaticColorful) value).isGradient());
    public final LiveData<StaticColorfulMode> mode = Transformations.map(colorful, value -> ((StaticColorful) value).getMode());
    public final LiveData<Integer> speed = Transformations.map(colorful, value -> ((StaticColorful) value).getSpeed());
    /**
     * True for every mode except the first constant of StaticColorfulMode.
     */
    public final LiveData<Boolean> modeEnabled = Transformations.map(colorful, value -> isModeSelectable((StaticColorful) value));
    public final LiveData<Boolean> multiColor = Transformations.map(colorful, value -> hasMultipleColors((StaticColorful) value));
    public final LiveData<Boolean> lastColorBeforeHalf = Transformations.map(colorful, value -> isLastColorNearStart((StaticColorful) value));
    public final LiveData<List<IndexedColorItem>> colorItems = Transformations.map(colorful, value -> toColorItems((StaticColorful) value));
    public final LiveData<List<GradientSettingView.GradientColor>> gradientItems = Transformations.map(colorful, value -> toGradientItems((StaticColorful) value));
    /**
     * Strip length in pixels; a stored position is pixel / pixelCount.
     */
    private int pixelCount;

    public StaticColorfulSettingViewModel(StaticColorful colorful, int pixelCount) {
        this.colorful.setValue(colorful);
        this.pixelCount = pixelCount;
    }

    /**
     * The new stop takes the highest existing index plus one and goes after the furthest position.
     * A last stop at 0.6 gives 0.8, and an empty list gives index 1 at 0.5. This method does not
     * emit colorfulChanged; addRandomColor does that.
     */
    private void addColor(int color) {
        StaticColorful colorful = (StaticColorful) this.colorful.getValue();
        float pos = 0.0f;
        int index = 0;
        for (StaticColorfulColor sc : colorful.getColors()) {
            if (sc.getIndex() > index) {
                index = sc.getIndex();
            }
            if (sc.getPosition() > pos) {
                pos = sc.getPosition();
            }
        }
        // place the new color halfway between the last color and the end
        float newPosition = pos + ((1.0f - pos) / 2.0f);
        // Only reachable when an existing position is above 1.0.
        if (newPosition > 1.0f) {
            newPosition = 1.0f;
        }
        StaticColorfulColor newColor = new StaticColorfulColor(index + 1, color, newPosition);
        colorful.getColors().add(newColor);
        this.colorful.setValue(colorful);
    }

    private static Boolean isModeSelectable(StaticColorful colorful) {
        return Boolean.valueOf(colorful.getMode().ordinal() > 0);
    }

    private static Boolean hasMultipleColors(StaticColorful colorful) {
        return Boolean.valueOf(colorful.getColors().size() >= 2);
    }

    private static Boolean isLastColorNearStart(StaticColorful colorful) {
        // Checks the last stop in list order, which need not be the one with the largest position.
        if (colorful.getColors().size() >= 2 && colorful.getColors().get(colorful.getColors().size() - 1).getPosition() < 0.5d) {
            return true;
        }
        return false;
    }

    private static int compareByIndex(StaticColorfulColor o1, StaticColorfulColor o2) {
        // Ascending by index; used to order the items shown in the color list.
        return o1.getIndex() - o2.getIndex();
    }

    private static List toColorItems(StaticColorful colorful) {
        Log.i("StaticColorfulSettingVM", ": Transformations items");
        // The sort works on a copy, so the order of the stored list is unchanged.
        List<StaticColorfulColor> colorItems = new ArrayList<>(colorful.getColors());
        Collections.sort(colorItems, (o1, o2) -> compareByIndex(o1, o2));
        List<IndexedColorItem> indexedColors = new ArrayList<>();
        for (int i = 0; i < colorItems.size(); i++) {
            int itemIndex = i;
            // the first item of a non-gradient colorful gets its own label
            int spinnerLabel = (i == 0 && !colorful.isGradient()) ? -2 : -1;
            try {
                // Each item wraps the object returned by clone() rather than the stored stop. A
                // stop whose clone fails is left out.
                StaticColorfulColor colorItem = (StaticColorfulColor) colorItems.get(itemIndex).clone();
                indexedColors.add(new IndexedColorItem(spinnerLabel, colorItem));
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return indexedColors;
    }

    private static List toGradientItems(StaticColorful colorful) {
        List<StaticColorfulColor> colors = colorful.getColors();
        List<GradientSettingView.GradientColor> gradientColors = new ArrayList<>();
        for (StaticColorfulColor sc : colors) {
            gradientColors.add(new GradientSettingView.GradientColor(sc.getColor(), sc.getPosition()));
        }
        return gradientColors;
    }

    public void notifyColorfulChanged() {
        // Republishes the current object even when nothing changed.
        this.colorfulChanged.setValue(this.colorful.getValue());
    }

    public void updateSpeed(int speed) {
        StaticColorful colorful = (StaticColorful) this.colorful.getValue();
        // This refreshes the derived values but, unlike updateMode, does not emit colorfulChanged.
        colorful.setSpeed(speed);
        this.colorful.setValue(colorful);
    }

    public void updateMode(StaticColorfulMode mode) {
        StaticColorful colorful = (StaticColorful) this.colorful.getValue();
        colorful.setMode(mode);
        this.colorful.setValue(colorful);
        notifyColorfulChanged();
    }

    /**
     * Returns the pixel span a stop may move in, bounded by its neighbors by index rather than by
     * position. With 100 pixels, index-1 at 0.25 and index+1 at 0.6 give (25, 60). A missing
     * neighbor gives 0 or pixelCount, and the int cast truncates, so 0.259 gives 25.
     */
    public Pair<Integer, Integer> getColorRange(int selectedIndex) {
        int startPixel;
        int endPixel;
        StaticColorful colorful = (StaticColorful) this.colorful.getValue();
        StaticColorfulColor previousColor = colorful.findColorByIndex(selectedIndex - 1);
        if (previousColor == null) {
            startPixel = 0;
        } else {
            startPixel = (int) (previousColor.getPosition() * this.pixelCount);
        }
        StaticColorfulColor nextColor = colorful.findColorByIndex(selectedIndex + 1);
        if (nextColor == null) {
            endPixel = this.pixelCount;
        } else {
            endPixel = (int) (nextColor.getPosition() * this.pixelCount);
        }
        return Pair.create(Integer.valueOf(startPixel), Integer.valueOf(endPixel));
    }

    public void addRandomColor() {
        // Each channel is 0..255 from its own Random instance, with alpha fixed at 255.
        int colorValue = Color.argb(255, new Random().nextInt(256), new Random().nextInt(256), new Random().nextInt(256));
        addColor(colorValue);
        notifyColorfulChanged();
    }

    public void updateColor(IndexedColorItem indexedColor, int colorValue) {
        // The replacement keeps the index and position carried by the list item, not those of the
        // stored stop.
        StaticColorfulColor updatedColor = new StaticColorfulColor(indexedColor.getColorItem().getIndex(), colorValue, indexedColor.getColorItem().getPosition());
        StaticColorful updateFinishColorful = (StaticColorful) this.colorful.getValue();
        int targetIndex = -1;
        int i = 0;
        while (true) {
            if (i < updateFinishColorful.getColors().size()) {
                if (updatedColor.getIndex() != updateFinishColorful.getColors().get(i).getIndex()) {
                    i++;
                } else {
                    targetIndex = i;
                    break;
                }
            } else {
                break;
            }
        }
        // With no stop of that index the model is left as it is, but colorfulChanged is still
        // emitted.
        if (targetIndex >= 0) {
            updateFinishColorful.getColors().set(targetIndex, updatedColor);
            this.colorful.setValue(updateFinishColorful);
        }
        notifyColorfulChanged();
    }

    public void moveColor(IndexedColorItem indexedColor, int position) {
        StaticColorful colorful = (StaticColorful) this.colorful.getValue();
        for (StaticColorfulColor sc : colorful.getColors()) {
            if (sc.getIndex() == indexedColor.getColorItem().getIndex()) {
                // Converts pixels to a fraction, e.g. 30 of 120 pixels gives 0.25. needUpdate is
                // cleared here, whereas distributeColors sets it.
                float pos = (position * 1.0f) / this.pixelCount;
                sc.setPosition(pos);
                sc.setNeedUpdate(false);
                break;
            }
        }
        float newPosition = (position * 1.0f) / this.pixelCount;
        // The passed item is updated too, since it may be a clone separate from the stored stop.
        // This happens even when no stored stop matched.
        indexedColor.getColorItem().setPosition(newPosition);
        this.colorful.setValue(colorful);
        notifyColorfulChanged();
    }

    /**
     * Spaces colors evenly in list order, with the first at pixel 0 and the remainder pixels going
     * to the earliest gaps. For 10 pixels and 3 colors: step 3, remainder 1, pixels 0, 4, 7,
     * positions 0, 0.4, 0.7. An empty list is left as it is.
     */
    public void distributeColors() {
        StaticColorful colorful = (StaticColorful) this.colorful.getValue();
        if (colorful.getColors().isEmpty()) return;
        int pixelStep = this.pixelCount / colorful.getColors().size();
        int extra = this.pixelCount % colorful.getColors().size();
        int pixel = -1;
        for (int i = 0; i < colorful.getColors().size(); i++) {
            if (i == 0) {
                pixel = 0;
            } else {
                pixel += pixelStep;
                // spread the remainder over the first gaps
                if (extra > 0) {
                    extra--;
                    pixel++;
                }
                // Capped at pixelCount, which is position 1.0.
                int maxPixel = this.pixelCount;
                if (pixel > maxPixel) {
                    pixel = maxPixel;
                }
            }
            colorful.getColors().get(i).setPosition((pixel * 1.0f) / this.pixelCount);
            colorful.getColors().get(i).setNeedUpdate(true);
        }
        this.colorful.setValue(colorful);
        notifyColorfulChanged();
    }

    public void removeColor(IndexedColorItem indexedColor) {
        int colorIndex = indexedColor.getColorItem().getIndex();
        StaticColorful colorful = (StaticColorful) this.colorful.getValue();
        // A gradient keeps at least two stops, while a non-gradient colorful can be emptied.
        if (colorful.isGradient() && colorful.getColors().size() == 2) {
            this.minColorsEvent.setValue(2);
            return;
        }
        StaticColorfulColor removedColor = null;
        Iterator<StaticColorfulColor> it = colorful.getColors().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            StaticColorfulColor sc = it.next();
            if (sc.getIndex() == colorIndex) {
                removedColor = sc;
                break;
            }
        }
        // An index that no stop has changes nothing and emits nothing.
        if (removedColor != null) {
            colorful.getColors().remove(removedColor);
            // shift the indices of the following colors down by one
            for (int i = 0; i < colorful.getColors().size(); i++) {
                StaticColorfulColor sc2 = colorful.getColors().get(i);
                if (sc2.getIndex() > colorIndex) {
                    StaticColorfulColor newColor = new StaticColorfulColor(sc2.getIndex() - 1, sc2.getColor(), sc2.getPosition());
                    colorful.getColors().set(i, newColor);
                }
            }
            this.colorful.setValue(colorful);
            notifyColorfulChanged();
        }
    }

    /**
     * Hands the colorful and pixel count to the view model and ignores the requested class.
     */
    public static class StaticColorfulSettingViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private StaticColorful colorful;
        private int pixelCount;

        public StaticColorfulSettingViewModelFactory(StaticColorful colorful, int pixelCount) {
            this.colorful = colorful;
            this.pixelCount = pixelCount;
        }

        @Override
        public ViewModel create(Class cls) {
            return new StaticColorfulSettingViewModel(this.colorful, this.pixelCount);
        }
    }
}
