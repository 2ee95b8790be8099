/*
 * Popup for entering an SSID and an optional password, pre-filled from a WifiStatus and submitted
 * through the abstract submitWifiConfig. The constructor inflates the layout, and initViews binds
 * the fields and routes clicks on cancel, confirm and the encrypt checkbox to onClick. Confirm
 * validates in onConfirm and only then dismisses and submits. The checkbox toggles the password
 * widgets' visibility, and populateFields sets both the checkbox and that visibility from the
 * status.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

import util.InputValidator;
import wifi.atcommand.AtCommands;

public abstract class WifiPasswordPopup extends BasePopup implements View.OnClickListener {

    private TextInputLayout passwordLayout;
    private CheckBox encryptCheck;
    private EditText passwordEdit, ssidEdit;
    private TextView passwordLabel, titleView;
    private PopupWindow popupWindow8;

    public WifiPasswordPopup(Context context){
        super(context);
        inflateContent(ResourceIds.popup_wifi_password);
        initViews();
    }

    private void onConfirm(){
        // Both values are trimmed, so an SSID of only spaces counts as empty and the key is sent
        // without surrounding spaces.
        String wifiSsid = this.ssidEdit.getText().toString().trim();
        String wifiKey = this.passwordEdit.getText().toString().trim();

        // On a failed check the offending field gets focus and the popup stays open; nothing is
        // submitted.
        if (wifiSsid.equals("")) {
            this.ssidEdit.setFocusable(true);
            this.ssidEdit.setFocusableInTouchMode(true);
            this.ssidEdit.requestFocus();
            return;
        }

        if(encryptCheck.isChecked()){

            // InputValidator.isLengthValid is given 8 as its bound; a rejected key keeps the popup
            // open with the password field focused.
            if(!InputValidator.isLengthValid(wifiKey,8)){
                this.passwordEdit.setFocusable(true);
                this.passwordEdit.setFocusableInTouchMode(true);
                this.passwordEdit.requestFocus();
                return;
            }
            dismissPopup();
            submitWifiConfig(wifiSsid, true, wifiKey);
        }
        else{
            dismissPopup();
            // Without encryption the key field is ignored, and an empty string is submitted with
            // false.
            submitWifiConfig(wifiSsid, false, "");
        }
    }

    private void initViews(){
        this.getContentView().findViewById(ResIds.wifi_cancel).setOnClickListener(this);
        this.getContentView().findViewById(ResIds.wifi_confirm).setOnClickListener(this);
        this.passwordLayout = this.getContentView().findViewById(ResIds.wifi_password_layout);
        this.encryptCheck = this.getContentView().findViewById(ResIds.wifi_encrypt_check);
        this.passwordLabel = this.getContentView().findViewById(ResIds.wifi_password_label);
        this.titleView = this.getContentView().findViewById(ResIds.wifi_title);
        this.passwordEdit = this.getContentView().findViewById(ResIds.wifi_password_edit);
        this.ssidEdit = this.getContentView().findViewById(ResIds.wifi_ssid_edit);
        // The checkbox shares this class's onClick, which shows or hides the password widgets on
        // each toggle.
        encryptCheck.setOnClickListener(this);
        titleView.setText("LEDnet");
    }

    @Override
    public void dismissPopup() {
        if(this.popupWindow8 != null){
            this.popupWindow8.dismiss();
        }
    }
    @Override
    public void showPopup(View parentView){
        // Each call builds a new full-screen, focusable window; dismissPopup closes only the most
        // recent one stored in popupWindow8.
        this.popupWindow8 = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popupWindow8.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popupWindow8.setOutsideTouchable(true);
        this.popupWindow8.setFocusable(true);
        this.popupWindow8.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.popupWindow8.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }

    public void populateFields(AtCommands.WifiStatus status){
        String ssid = status.apSsid;
        try {
            // Drops the first six characters of the access point SSID: a 9-character value keeps
            // its last 3, exactly 6 yields an empty field, and shorter values are shown unchanged;
            // any exception here is printed and the value held so far is used.
            if (ssid.length() >= 6) {
                ssid = status.apSsid.substring(6);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.ssidEdit.setText(ssid);

        // The comparison ignores case, so "open" also counts; any other auth value checks the box
        // and fills in status.apKey.
        if (status.apAuth.equalsIgnoreCase("OPEN")) {
            this.encryptCheck.setChecked(false);
            this.passwordEdit.setVisibility(View.INVISIBLE);
            this.passwordLabel.setVisibility(View.INVISIBLE);
            this.passwordLayout.setVisibility(View.INVISIBLE);
        } else {
            this.encryptCheck.setChecked(true);
            this.passwordEdit.setVisibility(View.VISIBLE);
            this.passwordLabel.setVisibility(View.VISIBLE);
            this.passwordLayout.setVisibility(View.VISIBLE);
            this.passwordEdit.setText(status.apKey);
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == ResIds.wifi_cancel){
            dismissPopup();
        }
        else if(view.getId() == ResIds.wifi_confirm){
            onConfirm();
        }
        else if(view.getId() == ResIds.wifi_encrypt_check){
            // INVISIBLE rather than GONE keeps the space of the hidden widgets in the layout.
            if(encryptCheck.isChecked()){
                this.passwordEdit.setVisibility(View.VISIBLE);
                this.passwordLabel.setVisibility(View.VISIBLE);
                this.passwordLayout.setVisibility(View.VISIBLE);
            }else{
                this.passwordEdit.setVisibility(View.INVISIBLE);
                this.passwordLayout.setVisibility(View.INVISIBLE);
                this.passwordLabel.setVisibility(View.INVISIBLE);
            }
        }
    }

    public abstract void submitWifiConfig(String s, boolean b,String k);
}
