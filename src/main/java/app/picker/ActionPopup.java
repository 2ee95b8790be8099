/*
 * Shows a full-screen dimmed popup with two buttons and routes each press to an abstract callback
 * that a subclass supplies. The constructor inflates the layout and wires the buttons. showPopup
 * builds the PopupWindow, which the click handlers and dismissPopup later close.
 */
package app.picker;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrerio.wifi.ColorRes;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ViewIds;

/**
 * 动作選擇弹窗 — 主要操作 / 次要操作。
 * 提供 {@link #onPrimaryAction()}、{@link #onSecondaryAction()} 回调。
 */
abstract public class ActionPopup extends BasePopup {

    private Context context3;
    /**
     * Null until showPopup runs. Every show replaces it, so a press or dismissPopup only closes
     * the latest window.
     */
    PopupWindow popupWindow5;

    public ActionPopup(Context context) {
        super(context);
        context3 = context;
        inflateContent(LayoutIds.popupAction);
        bindButtons();
        initDefaults();
    }

    private void initDefaults() {
    }

    private void bindButtons() {
        getContentView().findViewById(ViewIds.actionPopupHeader);
        TextView primaryBtn = getContentView().findViewById(ViewIds.actionPrimary);
        TextView secondaryBtn = getContentView().findViewById(ViewIds.actionSecondary);

        primaryBtn.setOnClickListener(v -> onPrimaryClick(v));
        secondaryBtn.setOnClickListener(v -> onSecondaryClick(v));
        context3.getResources().getColor(ColorRes.accentText);
        context3.getResources().getColor(ColorRes.defaultText);
    }

    /**
     * The window closes before the callback runs. If the popup was never shown, the null check
     * skips closing and the callback still runs.
     */
    private void onPrimaryClick(View v) {
        if (popupWindow5 != null) {
            popupWindow5.dismiss();
        }
        onPrimaryAction();
    }

    private void onSecondaryClick(View v) {
        if (popupWindow5 != null) {
            popupWindow5.dismiss();
        }
        onSecondaryAction();
    }

    abstract public void onPrimaryAction();

    abstract public void onSecondaryAction();

    @Override
    public void dismissPopup() {
        if (popupWindow5 != null) {
            popupWindow5.dismiss();
        }
    }

    @Override
    public void showPopup(View anchor) {
        // MATCH_PARENT on both sides and focusable true make the dimmed backdrop cover the screen
        // and let the popup take key input. Alpha 200 of 255 leaves the black backdrop about 78%
        // opaque.
        popupWindow5 = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow5.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow5.setOutsideTouchable(true);
        popupWindow5.setFocusable(true);
        popupWindow5.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE);
        popupWindow5.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
