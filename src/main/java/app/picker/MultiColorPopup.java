/*
 * A popup for editing a list of colors, seeded from the colors passed in. A reversed hue bar sets
 * currentColor; adding appends it, tapping a swatch replaces that swatch with it, and a long press
 * removes the swatch. Adding stops at twenty colors and removing stops at one. Each edit copies
 * the list, changes the copy and submits it to the adapter. Confirm dismisses the popup and passes
 * the colors as packed RGB ints to onColorsSelected.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import app.adapter.MusicColorAdapter;

import java.util.ArrayList;

import app.util.ColorUtils;

public abstract class MultiColorPopup extends BasePopup {

	RecyclerView colorList;
	SeekBar hueSeekBar;
	int currentColor = Color.WHITE;

	public MultiColorPopup(Context context, int[] colors) {
		super(context);
		inflateContent(ResourceIds.popup_multi_color);
		// The colors field is initialized before the constructor body runs, even though it is
		// declared further down, so it can be filled here; the alpha of each input color is
		// dropped.
		for (int color: colors) {
			this.colors.add(new MusicColor(Color.red(color), Color.green(color), Color.blue(color)));
		}
		initViews();
	}

	private void initViews() {
		hueSeekBar = getContentView().findViewById(ResIds.multi_color_hue_seek);
		TextView cancelButton = getContentView().findViewById(ResIds.multi_color_cancel);
		TextView okButton = getContentView().findViewById(ResIds.multi_color_confirm);
		colorList = getContentView().findViewById(ResIds.multi_color_list);

		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		// The bar is reversed: progress 0 gives a hue argument of 359 and progress 100 gives 259,
		// with 1.0 passed for the other two components. Setting it here makes currentColor match
		// the bar before any drag.
		this.currentColor = ColorUtils.hsvToColor(359 - hueSeekBar.getProgress(), 1.0, 1.0);

		hueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				currentColor = ColorUtils.hsvToColor(359 - seekBar.getProgress(), 1.0, 1.0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});


		final MusicColorAdapter adapter = new MusicColorAdapter();
		colorList.setAdapter(adapter);
		adapter.setListener(new MusicColorAdapter.MusicColorListener() {
			@Override
			public void onAddClick() {
				if (colors.size() >= 20) {
					Toast.makeText(getContext(), getContext().getString(ResourceIds4.too_many_colors), Toast.LENGTH_SHORT).show();
					return;
				}
                // The list is copied before each change, so the list last submitted to the adapter
                // is never modified in place.
                colors = new ArrayList<>(colors);
				colors.add(new MusicColor(Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor)));
				adapter.submitList(colors);
			}

			@Override
			public void onColorLongClick(MusicColor color) {
				if (colors.size() <= 1) {
					Toast.makeText(getContext(), getContext().getString(ResourceIds4.too_few_colors), Toast.LENGTH_SHORT).show();
					return;
				}
                colors = new ArrayList<>(colors);
				// Removes the first element equal to color by MusicColor's equals.
				colors.remove(color);
				adapter.submitList(colors);
			}

				@Override
				public void onColorClick(int i) {
				ArrayList<MusicColor> colors = new ArrayList<>(MultiColorPopup.this.colors);
				MultiColorPopup.this.colors = colors;
				// i is the tapped position; that swatch is overwritten with currentColor.
				colors.set(i, new MusicColor(Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor)));
				adapter.submitList(colors);
			}
		});
		adapter.submitList(this.colors);
	}

	/**
	 * Replaced by a fresh copy on every edit and always the list last submitted to the adapter.
	 */
	private ArrayList<MusicColor> colors = new ArrayList<>();

	private void onButtonClick(View view) {
		if (view.getId() == ResIds.multi_color_confirm) {
			this.dismissPopup();
			// One packed RGB value per color, in list order.
			final int count = colors.size();
			int[] rgbColors = new int[count];
			for (int i = 0; i < count; i++) {
				rgbColors[i] = colors.get(i).getRGB();
			}
			this.onColorsSelected(rgbColors);
		} else if (view.getId() == ResIds.multi_color_cancel) {
			this.dismissPopup();
		}
	}

	public abstract void onColorsSelected(int[] rgbColors);

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onButtonClick(view);
		}
	};


	@Override
	public void showPopup(View parent) {
		// Each call creates a new full-screen, focusable window over a translucent dark backdrop,
		// centered over parent.
		popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}


}
