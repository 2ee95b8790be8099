/*
 * Lets the user pick on, off or keep for up to four rows and hands the picks back as a SparseArray
 * keyed 1 to 4. The constructor inflates the layout, binds views and hides rows according to the
 * mode it receives. setElectrifyStates can then preselect buttons from an earlier array, and
 * showPopup opens a full-screen window over the content view. Confirm reads all four rows, closes
 * the window through dismissPopup and only then calls the subclass's onStatesConfirmed; cancel
 * just closes the window.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welrerio.wifi.ActivitySettingSwitch;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

public abstract class ElectrifyPopup extends BasePopup {
    /**
     * Number of rows to show, fixed at construction; bindViews reads it to decide which row
     * layouts to hide.
     */
    int mode;
    /**
     * Null until showPopup runs, and replaced on every show, which is why dismissPopup checks it
     * before use.
     */
    PopupWindow popupWindow;
    /**
     * Row containers that bindViews hides by mode; the radio buttons inside them stay reachable by
     * id even when hidden.
     */
    private LinearLayout layoutFirst;
    private LinearLayout layoutSecond;
    private LinearLayout layoutThird;
    private LinearLayout layoutFourth;
    private RadioGroup groupFirst;
    private RadioGroup groupSecond;
    private RadioGroup groupThird;
    private RadioGroup groupFourth;

    /**
     * mode is stored before bindViews because bindViews reads it. inflateContent must also come
     * first, since every lookup in bindViews goes through getContentView().
     */
    public ElectrifyPopup(Context context, int modeType) {
        super(context);
        this.mode = modeType;
        inflateContent(ResourceIds.popup_electrify);
        bindViews();
    }

    private void bindViews() {
        this.layoutFirst = (LinearLayout) getContentView().findViewById(ResIds.electrify_layout_first);
        this.layoutSecond = (LinearLayout) getContentView().findViewById(ResIds.electrify_layout_second);
        this.layoutThird = (LinearLayout) getContentView().findViewById(ResIds.electrify_layout_third);
        this.layoutFourth = (LinearLayout) getContentView().findViewById(ResIds.electrify_layout_fourth);
        this.groupFirst = (RadioGroup) getContentView().findViewById(ResIds.electrify_group_first);
        this.groupSecond = (RadioGroup) getContentView().findViewById(ResIds.electrify_group_second);
        this.groupThird = (RadioGroup) getContentView().findViewById(ResIds.electrify_group_third);
        this.groupFourth = (RadioGroup) getContentView().findViewById(ResIds.electrify_group_fourth);
        // Mode 2 shows rows one and two, and mode 1 shows only row one. Any other value leaves all
        // four rows visible.
        if (this.mode == 2) {
            this.layoutThird.setVisibility(View.GONE);
            this.layoutFourth.setVisibility(View.GONE);
        }
        if (this.mode == 1) {
            this.layoutSecond.setVisibility(View.GONE);
            this.layoutThird.setVisibility(View.GONE);
            this.layoutFourth.setVisibility(View.GONE);
        }
        getContentView().findViewById(ResIds.electrify_first_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        getContentView().findViewById(ResIds.electrify_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The twelve buttons are looked up again on each confirm rather than kept in
                // fields. For each row, the first checked button in the order on, off, keep
                // decides that row's state.
                SparseArray sparseArray = new SparseArray();
                RadioButton firstOn = (RadioButton) ElectrifyPopup.this.getContentView().findViewById(ResIds.electrify_first_on);
                RadioButton firstOff = (RadioButton) ElectrifyPopup.this.getContentView().findViewById(ResIds.electrify_first_off);
                RadioButton firstKeep = (RadioButton) ElectrifyPopup.this.getContentView().findViewById(ResIds.electrify_first_keep);
                RadioButton secondOn = (RadioButton) ElectrifyPopup.this.getContentView().findViewById(ResIds.electrify_second_on);
                RadioButton secondOff = (RadioButton) ElectrifyPopup.this.getContentView().findViewById(ResIds.electrify_second_off);
                RadioButton secondKeep = (RadioButton) ElectrifyPopup.this.getContentView().findViewById(ResIds.electrify_second_keep);
                RadioButton thirdOn = (RadioButton) ElectrifyPopup.this.getContentView().findViewById(ResIds.electrify_third_on);
                RadioButton thirdOff = (RadioButton) ElectrifyPopup.this.getContentView().findViewById(ResIds.electrify_third_off);
                RadioButton thirdKeep = (RadioButton) ElectrifyPopup.this.getContentView().findViewById(ResIds.electrify_third_keep);
                RadioButton fourthOn = (RadioButton) ElectrifyPopup.this.getContentView().findViewById(ResIds.electrify_fourth_on);
                RadioButton fourthOff = (RadioButton) ElectrifyPopup.this.getContentView().findViewById(ResIds.electrify_fourth_off);
                RadioButton fourthKeep = (RadioButton) ElectrifyPopup.this.getContentView().findViewById(ResIds.electrify_fourth_keep);
                // The fallback for a row with nothing checked differs by row: row one falls back
                // to STATE_AlWAYS_ON, while rows two to four, on the next three lines, fall back
                // to STATE_KEEP. An untouched form therefore yields {1: on, 2: keep, 3: keep, 4:
                // keep}.
                ActivitySettingSwitch.ElectrifyState electrifyState = firstOn.isChecked() ? ActivitySettingSwitch.ElectrifyState.STATE_AlWAYS_ON : firstOff.isChecked() ? ActivitySettingSwitch.ElectrifyState.STATE_ALWAYS_OFF : firstKeep.isChecked() ? ActivitySettingSwitch.ElectrifyState.STATE_KEEP : ActivitySettingSwitch.ElectrifyState.STATE_AlWAYS_ON;
                ActivitySettingSwitch.ElectrifyState electrifyState2 = secondOn.isChecked() ? ActivitySettingSwitch.ElectrifyState.STATE_AlWAYS_ON : secondOff.isChecked() ? ActivitySettingSwitch.ElectrifyState.STATE_ALWAYS_OFF : secondKeep.isChecked() ? ActivitySettingSwitch.ElectrifyState.STATE_KEEP : ActivitySettingSwitch.ElectrifyState.STATE_KEEP;
                ActivitySettingSwitch.ElectrifyState electrifyState3 = thirdOn.isChecked() ? ActivitySettingSwitch.ElectrifyState.STATE_AlWAYS_ON : thirdOff.isChecked() ? ActivitySettingSwitch.ElectrifyState.STATE_ALWAYS_OFF : thirdKeep.isChecked() ? ActivitySettingSwitch.ElectrifyState.STATE_KEEP : ActivitySettingSwitch.ElectrifyState.STATE_KEEP;
                ActivitySettingSwitch.ElectrifyState electrifyState4 = fourthOn.isChecked() ? ActivitySettingSwitch.ElectrifyState.STATE_AlWAYS_ON : fourthOff.isChecked() ? ActivitySettingSwitch.ElectrifyState.STATE_ALWAYS_OFF : fourthKeep.isChecked() ? ActivitySettingSwitch.ElectrifyState.STATE_KEEP : ActivitySettingSwitch.ElectrifyState.STATE_KEEP;
                // All four keys are written whatever the mode. Rows hidden in mode 1 or 2 still
                // report their buttons' state or the fallback, and the keys are the same 1 to 4
                // that setElectrifyStates reads.
                sparseArray.put(1, electrifyState);
                sparseArray.put(2, electrifyState2);
                sparseArray.put(3, electrifyState3);
                sparseArray.put(4, electrifyState4);
                // The window is closed before the callback runs, so the subclass sees the popup
                // already gone.
                ElectrifyPopup.this.dismissPopup();
                ElectrifyPopup.this.onStatesConfirmed(sparseArray);
            }
        });
        // Cancel closes the window without calling onStatesConfirmed and leaves the checked
        // buttons as they are.
        getContentView().findViewById(ResIds.electrify_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ElectrifyPopup.this.dismissPopup();
            }
        });
    }

    /**
     * Receives one ElectrifyState per row, keyed 1 to 4, after the window has been closed.
     */
    public abstract void onStatesConfirmed(SparseArray<ActivitySettingSwitch.ElectrifyState> sparseArray);

    @Override
    public void dismissPopup() {
        // The field is copied to a local and null-checked, so calling this before any showPopup
        // does nothing.
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void showPopup(View view) {
        // Each call builds a new full-screen, focusable window over the same content view and
        // overwrites the field, so dismissPopup reaches only the newest window.
        this.popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Black at alpha 200 of 255 dims whatever lies behind the centred content.
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The anchor only supplies the window to attach to; Gravity.CENTER with zero offsets
        // places the popup in the middle.
        this.popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Checks the on, off or keep button for each row, using three tables built on each call that
     * map row keys 1 to 4 to button ids. A null array changes nothing. A missing key gives null
     * from get, which matches none of the three states and leaves that row untouched.
     */
    public void setElectrifyStates(SparseArray<ActivitySettingSwitch.ElectrifyState> sparseArray) {
        if (sparseArray == null) {
            return;
        }
        SparseIntArray sparseIntArray = new SparseIntArray();
        sparseIntArray.put(1, ResIds.electrify_first_on);
        sparseIntArray.put(2, ResIds.electrify_second_on);
        sparseIntArray.put(3, ResIds.electrify_third_on);
        sparseIntArray.put(4, ResIds.electrify_fourth_on);
        SparseIntArray sparseIntArray2 = new SparseIntArray();
        sparseIntArray2.put(1, ResIds.electrify_first_off);
        sparseIntArray2.put(2, ResIds.electrify_second_off);
        sparseIntArray2.put(3, ResIds.electrify_third_off);
        sparseIntArray2.put(4, ResIds.electrify_fourth_off);
        SparseIntArray sparseIntArray3 = new SparseIntArray();
        sparseIntArray3.put(1, ResIds.electrify_first_keep);
        sparseIntArray3.put(2, ResIds.electrify_second_keep);
        sparseIntArray3.put(3, ResIds.electrify_third_keep);
        sparseIntArray3.put(4, ResIds.electrify_fourth_keep);
        // Only keys 1 to 4 are visited, so any other key in the array is ignored. For example, {2:
        // STATE_ALWAYS_OFF} sets only electrify_second_off checked and leaves rows 1, 3 and 4 as
        // they were.
        for (int i = 1; i < 5; i++) {
            ActivitySettingSwitch.ElectrifyState electrifyState = sparseArray.get(i);
            if (electrifyState == ActivitySettingSwitch.ElectrifyState.STATE_AlWAYS_ON) {
                ((RadioButton) getContentView().findViewById(sparseIntArray.get(i))).setChecked(true);
            }
            if (electrifyState == ActivitySettingSwitch.ElectrifyState.STATE_ALWAYS_OFF) {
                ((RadioButton) getContentView().findViewById(sparseIntArray2.get(i))).setChecked(true);
            }
            if (electrifyState == ActivitySettingSwitch.ElectrifyState.STATE_KEEP) {
                ((RadioButton) getContentView().findViewById(sparseIntArray3.get(i))).setChecked(true);
            }
        }
    }
}
