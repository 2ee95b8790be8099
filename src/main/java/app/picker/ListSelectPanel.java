/*
 * Shows a modal popup listing ListValueItem options with up to two sliders, and hands the chosen
 * item to the subclass. Clicking a row makes it the only checked item, and the adapter redraws.
 * Confirm copies the second slider's progress into that item's index. It then calls applySelection
 * with the first slider's progress as a 0..1 brightness. Constructor flags choose which slider
 * rows are shown, and the panel appears only once showPopup builds its PopupWindow.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

import app.adapter.ColorOptionAdapter;

import java.util.ArrayList;

public abstract class ListSelectPanel extends BasePopup {
    private SeekBar brightnessSeekBar;
    private TextView brightnessText;
    private ListView listView;
    /**
     * Starts empty, so a null list from the constructor still leaves a usable, empty panel. The
     * adapter and selectItem share this same list.
     */
    private ArrayList items = new ArrayList();
    /**
     * Stays null when the list is empty; confirm then applies nothing.
     */
    private ListValueItem selectedItem;
    private ColorOptionAdapter adapter;
    private LinearLayout secondRow;
    private SeekBar secondSeekBar;
    private TextView secondText;
    private LinearLayout firstRow;
    private PopupWindow popup;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == ResIds.listConfirmButton) {
                ListSelectPanel.this.dismissPopup();
                // Example: progress 75 gives 0.75.
                float brightness = ListSelectPanel.this.brightnessSeekBar.getProgress() / 100.0f;
                if (ListSelectPanel.this.selectedItem != null) {
                    // The second slider's progress is written to index even when its row is
                    // hidden.
                    ListSelectPanel.this.selectedItem.index = ListSelectPanel.this.secondSeekBar.getProgress();
                    // The panel is closed before the item is applied. With no selected item, the
                    // click only closes it.
                    ListSelectPanel.this.applySelection(ListSelectPanel.this.selectedItem, brightness);
                }
            } else if (v.getId() == ResIds.listCancelButton) {
                ListSelectPanel.this.dismissPopup();
            }
        }
    };

    public abstract void applySelection(ListValueItem item, float brightness);

    /**
     * Leaves multiSelect false and leaves the first slider row as the layout sets it; only the
     * second row is toggled.
     */
    public ListSelectPanel(Context context, ArrayList items, boolean showSecond) {
        super(context);
        if (items != null) {
            this.items = items;
        }
        inflateContent(ResourceIds.popupListSelect);
        initViews();
        if (showSecond) {
            secondRow.setVisibility(View.VISIBLE);
            secondSeekBar.setVisibility(View.VISIBLE);
        } else {
            secondRow.setVisibility(View.GONE);
            secondSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Passed to the adapter in initViews, so it must be assigned before that call, as the
     * five-argument constructor does.
     */
    private boolean multiSelect;

    public ListSelectPanel(Context context, ArrayList items, boolean showSecond, boolean showFirst, boolean isMulti) {
        super(context);
        if (items != null) {
            this.items = items;
        }
        multiSelect = isMulti;
        inflateContent(ResourceIds.popupListSelect);
        initViews();
        if (showSecond) {
            secondRow.setVisibility(View.VISIBLE);
            secondSeekBar.setVisibility(View.VISIBLE);
        } else {
            secondRow.setVisibility(View.GONE);
            secondSeekBar.setVisibility(View.GONE);
        }
        if (showFirst) {
            firstRow.setVisibility(View.VISIBLE);
            brightnessSeekBar.setVisibility(View.VISIBLE);
        } else {
            firstRow.setVisibility(View.GONE);
            brightnessSeekBar.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        listView = (ListView) this.getContentView().findViewById(ResIds.listValueList);
        brightnessSeekBar = (SeekBar) this.getContentView().findViewById(ResIds.listBrightnessSeekBar);
        brightnessText = (TextView) this.getContentView().findViewById(ResIds.listBrightnessValue);
        secondRow = (LinearLayout) this.getContentView().findViewById(ResIds.listSecondRow);
        firstRow = (LinearLayout) this.getContentView().findViewById(ResIds.listFirstRow);
        secondText = (TextView) this.getContentView().findViewById(ResIds.listSecondValue);
        secondSeekBar = (SeekBar) this.getContentView().findViewById(ResIds.listSecondSeekBar);

        TextView cancel = (TextView) this.getContentView().findViewById(ResIds.listCancelButton);
        TextView confirm = (TextView) this.getContentView().findViewById(ResIds.listConfirmButton);
        confirm.setOnClickListener(this.clickListener);
        cancel.setOnClickListener(this.clickListener);
        // Shows progress as a percentage label; the value itself is read only on confirm.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightnessText.setText(progress + "%" );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        secondSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                secondText.setText(progress + "%" );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Pre-selects the first item so confirm has a target without a click. An empty list leaves
        // nothing selected.
        if (this.items.size() > 0) {
            this.selectedItem = (ListValueItem) items.get(0);
            this.selectedItem.setChecked(true);
        }
        this.adapter = new ColorOptionAdapter(this.getContext(), this.items, multiSelect);
        listView.setAdapter(this.adapter);
        // Row clicks go to selectItem with the adapter position, which indexes items directly.
        this.listView.setOnItemClickListener((parent, view, position, id) ->
                ListSelectPanel.this.selectItem(parent, view, position, id));
    }

    private void selectItem(AdapterView parent, View view, int position, long id) {
        // Clears every check first, so only the clicked item stays checked. selectItem itself
        // ignores multiSelect.
        for (int i = 0; i < this.items.size(); ++i) {
            ((ListValueItem) this.items.get(i)).setChecked(false);
        }
        this.selectedItem = (ListValueItem) this.items.get(position);
        this.selectedItem.setChecked(true);
        // Without this the list would keep showing the old checks.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void dismissPopup() {
        // Does nothing until showPopup has created the window.
        if (this.popup != null) {
            this.popup.dismiss();
        }
    }

    @Override
    public void showPopup(View anchor) {
        // Builds a new full-screen, focusable window over translucent black (alpha 200) on each
        // call, shown centered.
        this.popup = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popup.setOutsideTouchable(true);
        this.popup.setFocusable(true);
        this.popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
