/*
 * Offers five numbered choices, each a radio button with its own tappable row, and reports the
 * chosen number to the subclass through onModeSelected when the user confirms. The constructor
 * creates one shared click listener, inflates the layout and settles the starting mode. It then
 * calls bindViews, which checks the starting button and attaches that listener to all ten views.
 * Taps change only the mode field and which button is checked. Confirm closes the window opened by
 * showPopup and passes mode on, while cancel only closes the window.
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
import android.widget.TextView;

import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

public abstract class ModePopup extends BasePopup {
    Context context;
    /**
     * Null until showPopup runs; the cancel and confirm handlers check it before dismissing.
     */
    PopupWindow popupWindow;
    /**
     * The current choice: set in the constructor, overwritten by every tap, and read by the
     * confirm handler.
     */
    int mode;
    private RadioButton radioOne;
    private RadioButton radioTwo;
    private RadioButton radioThree;
    private RadioButton radioFour;
    private RadioButton radioFive;
    /**
     * Shared by the five row layouts and the five radio buttons. It is assigned first in the
     * constructor so that it exists when bindViews attaches it.
     */
    View.OnClickListener clickListener;

    public ModePopup(Context context, int modeType) {
        super(context);
        // Each branch unchecks the other four buttons, checks its own and sets mode, so tapping a
        // row and tapping its button have the same effect. For example, tapping mode_four_layout
        // unchecks radioOne, radioTwo, radioThree and radioFive, checks radioFour and sets mode to
        // 4. A view whose id matches none of the ten branches changes nothing.
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == ResIds.mode_one_layout) {
                    ModePopup popup = ModePopup.this;
                    // The checked state is managed here by hand, so after any tap exactly one of
                    // the five buttons is checked.
                    ModePopup.this.setAllChecked(false, popup.radioTwo, popup.radioThree, popup.radioFour, popup.radioFive);
                    ModePopup owner = ModePopup.this;
                    owner.setAllChecked(true, owner.radioOne);
                    ModePopup.this.mode = 1;
                } else if (v.getId() == ResIds.mode_two_layout) {
                    ModePopup popup = ModePopup.this;
                    ModePopup.this.setAllChecked(false, popup.radioOne, popup.radioThree, popup.radioFour, popup.radioFive);
                    ModePopup owner = ModePopup.this;
                    owner.setAllChecked(true, owner.radioTwo);
                    ModePopup.this.mode = 2;
                } else if (v.getId() == ResIds.mode_three_layout) {
                    ModePopup popup = ModePopup.this;
                    ModePopup.this.setAllChecked(false, popup.radioTwo, popup.radioOne, popup.radioFour, popup.radioFive);
                    ModePopup owner = ModePopup.this;
                    owner.setAllChecked(true, owner.radioThree);
                    ModePopup.this.mode = 3;
                } else if (v.getId() == ResIds.mode_four_layout) {
                    ModePopup popup = ModePopup.this;
                    ModePopup.this.setAllChecked(false, popup.radioTwo, popup.radioThree, popup.radioOne, popup.radioFive);
                    ModePopup owner = ModePopup.this;
                    owner.setAllChecked(true, owner.radioFour);
                    ModePopup.this.mode = 4;
                } else if (v.getId() == ResIds.mode_five_layout) {
                    ModePopup popup = ModePopup.this;
                    ModePopup.this.setAllChecked(false, popup.radioTwo, popup.radioThree, popup.radioFour, popup.radioOne);
                    ModePopup owner = ModePopup.this;
                    owner.setAllChecked(true, owner.radioFive);
                    ModePopup.this.mode = 5;
                } else if (v.getId() == ResIds.mode_one_radio) {
                    ModePopup popup = ModePopup.this;
                    ModePopup.this.setAllChecked(false, popup.radioTwo, popup.radioThree, popup.radioFour, popup.radioFive);
                    ModePopup owner = ModePopup.this;
                    owner.setAllChecked(true, owner.radioOne);
                    ModePopup.this.mode = 1;
                } else if (v.getId() == ResIds.mode_two_radio) {
                    ModePopup popup = ModePopup.this;
                    ModePopup.this.setAllChecked(false, popup.radioOne, popup.radioThree, popup.radioFour, popup.radioFive);
                    ModePopup owner = ModePopup.this;
                    owner.setAllChecked(true, owner.radioTwo);
                    ModePopup.this.mode = 2;
                } else if (v.getId() == ResIds.mode_three_radio) {
                    ModePopup popup = ModePopup.this;
                    ModePopup.this.setAllChecked(false, popup.radioTwo, popup.radioOne, popup.radioFour, popup.radioFive);
                    ModePopup owner = ModePopup.this;
                    owner.setAllChecked(true, owner.radioThree);
                    ModePopup.this.mode = 3;
                } else if (v.getId() == ResIds.mode_four_radio) {
                    ModePopup popup = ModePopup.this;
                    ModePopup.this.setAllChecked(false, popup.radioTwo, popup.radioThree, popup.radioOne, popup.radioFive);
                    ModePopup owner = ModePopup.this;
                    owner.setAllChecked(true, owner.radioFour);
                    ModePopup.this.mode = 4;
                } else if (v.getId() == ResIds.mode_five_radio) {
                    ModePopup popup = ModePopup.this;
                    ModePopup.this.setAllChecked(false, popup.radioTwo, popup.radioThree, popup.radioFour, popup.radioOne);
                    ModePopup owner = ModePopup.this;
                    owner.setAllChecked(true, owner.radioFive);
                    ModePopup.this.mode = 5;
                }
            }
        };
        this.context = context;
        inflateContent(ResourceIds.popup_mode);
        // 0 means no mode chosen yet; the third one is preselected then
        if (modeType == 0) {
            this.mode = 3;
        } else {
            this.mode = modeType;
        }
        // bindViews must run after mode is settled, since it checks the starting button from that
        // value. It must also follow inflateContent, since it finds every view in the content.
        bindViews();
    }

    private void bindViews() {
        View modeOneLayout = getContentView().findViewById(ResIds.mode_one_layout);
        View modeTwoLayout = getContentView().findViewById(ResIds.mode_two_layout);
        View modeThreeLayout = getContentView().findViewById(ResIds.mode_three_layout);
        View modeFourLayout = getContentView().findViewById(ResIds.mode_four_layout);
        View modeFiveLayout = getContentView().findViewById(ResIds.mode_five_layout);
        this.radioOne = (RadioButton) getContentView().findViewById(ResIds.mode_one_radio);
        this.radioTwo = (RadioButton) getContentView().findViewById(ResIds.mode_two_radio);
        this.radioThree = (RadioButton) getContentView().findViewById(ResIds.mode_three_radio);
        this.radioFour = (RadioButton) getContentView().findViewById(ResIds.mode_four_radio);
        this.radioFive = (RadioButton) getContentView().findViewById(ResIds.mode_five_radio);
        // Any mode outside 1 to 5 checks radioFive, but the field keeps its own value. For
        // example, modeType 7 shows button five checked and, if the user confirms without tapping,
        // reports 7.
        switch (this.mode) {
            case 1:
                this.radioOne.setChecked(true);
                break;
            case 2:
                this.radioTwo.setChecked(true);
                break;
            case 3:
                this.radioThree.setChecked(true);
                break;
            case 4:
                this.radioFour.setChecked(true);
                break;
            case 5:
                this.radioFive.setChecked(true);
                break;
            default:
                this.radioFive.setChecked(true);
                break;
        }
        TextView cancelView = (TextView) getContentView().findViewById(ResIds.mode_cancel);
        TextView confirmView = (TextView) getContentView().findViewById(ResIds.mode_confirm);
        // Cancel only closes the window. A mode tapped before cancelling stays in the field and in
        // the checked button.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupWindow popupWindow = ModePopup.this.popupWindow;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        // Closes the window first, then reports mode. If nothing was tapped since construction,
        // that is the starting value, such as 3 when the constructor received 0.
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupWindow popupWindow = ModePopup.this.popupWindow;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                ModePopup modePopup = ModePopup.this;
                modePopup.onModeSelected(modePopup.mode);
            }
        });
        modeOneLayout.setOnClickListener(this.clickListener);
        modeTwoLayout.setOnClickListener(this.clickListener);
        modeThreeLayout.setOnClickListener(this.clickListener);
        modeFourLayout.setOnClickListener(this.clickListener);
        modeFiveLayout.setOnClickListener(this.clickListener);
        this.radioOne.setOnClickListener(this.clickListener);
        this.radioTwo.setOnClickListener(this.clickListener);
        this.radioThree.setOnClickListener(this.clickListener);
        this.radioFour.setOnClickListener(this.clickListener);
        this.radioFive.setOnClickListener(this.clickListener);
    }

    /**
     * Receives the mode field at the moment of confirm: 1 to 5 after a tap, otherwise the
     * constructor's settled value.
     */
    public abstract void onModeSelected(int i);

    /**
     * Sets every given button to the same state; an empty argument list does nothing.
     */
    private void setAllChecked(boolean checked, RadioButton... buttons) {
        for (RadioButton button : buttons) {
            button.setChecked(checked);
        }
    }

    @Override
    public void showPopup(View anchor) {
        // Each call builds a new full-screen window over the shared content
        // view. The dismiss handlers close only the latest one.
        this.popupWindow = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Black at alpha 200 of 255 dims the screen behind the popup.
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setFocusable(true);
        // The content is centred on screen.
        this.popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The anchor only supplies the window to attach to; zero offsets keep the popup at the
        // centre.
        this.popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
