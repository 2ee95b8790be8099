/*
 * A color picker panel tied to one indexed color row; a picked color is sent to the adapter's view
 * model, and nothing is sent when that model is null.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;

import app.picker.RgbColorPanel;

import com.welrerio.wifi.Model.colorful.IndexedColorItem;

class ColorPickListener extends RgbColorPanel {
    final ColorfulColorAdapter adapter;
    final IndexedColorItem indexed;

    ColorPickListener(ColorfulColorAdapter colorfulColorAdapter, Context context, IndexedColorItem indexedColorItem) {
        super(context);
        this.adapter = colorfulColorAdapter;
        this.indexed = indexedColorItem;
    }

    @Override
    public void onColorSelected(int red, int green, int blue) {
        if (ColorfulColorAdapter.getViewModel(adapter) != null) {
            // Alpha is fixed at 255, so picking 255, 0, 0 stores 0xFFFF0000.
            ColorfulColorAdapter.getViewModel(adapter).updateColor(indexed,Color.argb(255, red, green, blue));
        }
    }
}
