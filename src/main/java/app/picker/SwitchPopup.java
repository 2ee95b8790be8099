/*
 * Shows a single on/off switch in a full-screen window and reports its state to the subclass when
 * the user confirms. showWithState sets the switch before showing, and showPopup calls it with the
 * switch on. Confirm closes the window, then passes isChecked to onSwitchChanged; closing the
 * window any other way reports nothing.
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
import android.widget.TextView;

import com.all.view.SwitchButton;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

public abstract class SwitchPopup extends BasePopup {
    private TextView confirmView;
    private PopupWindow popupWindow;
    private SwitchButton switchButton;

    public SwitchPopup(Context context) {
        super(context);
        inflateContent(ResourceIds.popup_switch);
        bindViews();
    }

    private void bindViews() {
        this.switchButton = getContentView().findViewById(ResIds.switch_button);
        TextView textView = getContentView().findViewById(ResIds.switch_confirm);
        this.confirmView = textView;
        // The lambda forwards to onConfirm, which closes the window first and then reads the
        // switch.
        textView.setOnClickListener(view -> this.onConfirm(view));
    }

    private void onConfirm(View view) {
        dismissPopup();
        onSwitchChanged(this.switchButton.isChecked());
    }

    public abstract void onSwitchChanged(boolean checked);

    @Override
    public void dismissPopup() {
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void showPopup(View view) {
        // A plain show always starts with the switch checked, discarding whatever state the user
        // left it in.
        showWithState(view, true);
    }

    public void showWithState(View anchor, boolean checked) {
        this.popupWindow = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Set before showAtLocation, so the window opens already in the requested state.
        this.switchButton.setChecked(checked);
        this.popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
