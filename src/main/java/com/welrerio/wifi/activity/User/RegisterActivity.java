/*
 * Registration form: on create it loads the server regions and preselects one, either the first
 * recommended for the device locale or else a "US" server, then lets the user change it through
 * RegionActivity. The register button is enabled only while the agreement box is checked.
 * attemptRegister checks the region, account, password and confirmation in that order and sends
 * the account, the encoded password and the region's serverCode. On success it returns the new
 * userId to the caller. The agreement text opens a popup that leads to the user agreement or the
 * privacy policy page in ActivityWeb.
 */
package com.welrerio.wifi.activity.User;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.picker.ValuePickerPopup;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ActivityWeb;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.Models.Nation;
import com.welrerio.wifi.WebService.Models.RegisterResponse;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;
import util.FileNameUtils;
import util.InputValidator;
import utils.LocaleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * selectedNation is the state shared by region loading, the picker result, the region label and
 * the submit step.
 */
public class RegisterActivity extends ActivityBase {
    /**
     * Null until regions load or a pick returns; attemptRegister refuses to submit while it is
     * null.
     */
    private Nation selectedNation;
    Toolbar toolbar;
    RelativeLayout regionLayout;
    EditText accountInput;
    EditText passwordInput;
    EditText confirmInput;
    TextView noticeLink;
    TextView regionText;
    View infoView;
    Button registerButton;
    CheckBox agreeCheckBox;
    View popupAnchor;
    TextView agreementText;
    /**
     * Filled only by onNationsLoaded and never cleared here, so both preselection and the US
     * fallback search this list.
     */
    private ArrayList nations = new ArrayList();

    /**
     * The numeric code becomes the title; any dismissal finishes the activity, so a failed region
     * load ends the registration screen.
     */
    private void showErrorDialog(int code, String message) {
        showNotice(code + "", message, confirmed -> onErrorDialogDismissed(confirmed));
    }

    private void requestNations() {
        showLoadingDialog();
        WelrerioService.getNation2().subscribe(list -> onNationsLoaded(list), new ErrorConsumer() {
            @Override
            public void onError(RequestErrorException requestErrorException) {
                RegisterActivity.this.dismissLoadingDialog();
                RegisterActivity.this.showErrorDialog(requestErrorException.getCode(), requestErrorException.getMessage());
            }
        });
    }

    private void bindViews() {
        this.toolbar = (Toolbar) findViewById(ResIds.ig);
        this.regionLayout = (RelativeLayout) findViewById(ResIds.hf);
        this.accountInput = (EditText) findViewById(ResIds.g1);
        this.passwordInput = (EditText) findViewById(ResIds.h1);
        this.confirmInput = (EditText) findViewById(ResIds.i1);
        this.noticeLink = (TextView) findViewById(ResIds.j1);
        this.regionText = (TextView) findViewById(ResIds.Mh);
        this.infoView = findViewById(ResIds.hj);
        this.registerButton = (Button) findViewById(ResIds.X1);
        this.agreeCheckBox = (CheckBox) findViewById(ResIds.j3);
        this.popupAnchor = findViewById(ResIds.mf);
        this.agreementText = (TextView) findViewById(ResIds.Vh);
        this.regionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterActivity.this.openRegionPicker();
            }
        });
        this.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterActivity.this.attemptRegister();
            }
        });
        this.noticeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterActivity.this.showServiceNotice();
            }
        });
        this.agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterActivity.this.showAgreementMenu();
            }
        });
        // Both placeholders become underlined localized names, and Html.fromHtml renders the <u>
        // tags; the whole text is one click target that opens the choice popup.
        String agreementHtml = getString(ResourceIds4.F4).replace("{UserAgreement}", "<u>" + getString(ResourceIds4.Z7) + "</u>").replace("{PrivacyPolicy}", "<u>" + getString(ResourceIds4.a8) + "</u>");
        this.agreementText.setText(Html.fromHtml(agreementHtml));
        // The notice link starts hidden.
        this.noticeLink.setVisibility(View.GONE);
        // Only the checkbox listener below enables the button, so registering from the button
        // needs the agreement box checked; unchecking disables it again.
        this.registerButton.setEnabled(false);
        this.agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    RegisterActivity.this.registerButton.setEnabled(true);
                } else {
                    RegisterActivity.this.registerButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Same case-insensitive scan as in RegionActivity: false for an empty array, true at the first
     * match.
     */
    private boolean containsIgnoreCase(String[] codes, String code) {
        int length = codes.length;
        int i = 0;
        while (i < length) {
            if (codes[i].equalsIgnoreCase(code)) {
                return true;
            }
            i++;
        }
        return false;
    }

    private void onErrorDialogDismissed(boolean confirmed) {
        finish();
    }

    private void onNationsLoaded(List list) {
        dismissLoadingDialog();
        this.nations.addAll(list);
        String current = LocaleUtils.current();
        // Preselect the first region recommended for the device's locale
        Iterator it = this.nations.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Nation nation = (Nation) it.next();
            // The first nation in server order wins; with no match, selectedNation stays null and
            // updateRegionLabel's fallback decides.
            if (containsIgnoreCase(nation.recommend.nationCodes, current)) {
                this.selectedNation = nation;
                break;
            }
        }
        updateRegionLabel();
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * The caller receives userId under "user" with RESULT_OK.
     */
    private void onRegisterSuccess(RegisterResponse registerResponse) {
        dismissLoadingDialog();
        Intent intent = new Intent();
        intent.putExtra("user", registerResponse.userId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sets the label to selectedNation's serverName, or empty text when there is neither a pick
     * nor a US server.
     */
    private void updateRegionLabel() {
        // Fall back to the US server when nothing is selected yet
        if (this.selectedNation == null) {
            Iterator it = this.nations.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Nation nation = (Nation) it.next();
                // Case-insensitive, so "us" matches too; this runs only while nothing is selected,
                // so it never overrides a locale match or a user's pick.
                if (nation.serverCode.equalsIgnoreCase("US")) {
                    this.selectedNation = nation;
                    break;
                }
            }
        }
        this.regionText.setText(this.selectedNation == null ? "" : this.selectedNation.serverName);
    }

    /**
     * Only reachable through noticeLink, which bindViews hides.
     */
    void showServiceNotice() {
        showSimpleDialog(getString(ResourceIds4.a6), "This service is provided by Glowbeam. By creating and using an account with Glowbeam, you agree with Glowbeam's terms and conditions. Acme Lamps cannot be held responsible for any illicit use of the information stored on Glowbeam's servers.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Nation nation;
        super.onActivityResult(requestCode, resultCode, intent);
        // 111 matches the request code in openRegionPicker; a cancel or a missing extra keeps the
        // previous selection.
        if (requestCode == 111 && resultCode == RESULT_OK && intent != null && (nation = (Nation) intent.getSerializableExtra("nation")) != null) {
            this.selectedNation = nation;
            updateRegionLabel();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.F);
        bindViews();
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterActivity.this.onBackClick(view);
            }
        });
        requestNations();
    }

    /**
     * Checks run in a fixed order and only the first failure is reported, with a toast and focus
     * moved to that field.
     */
    void attemptRegister() {
        if (this.selectedNation == null) {
            showSimpleDialog("", getString(ResourceIds4.u5));
            return;
        }
        // All three fields are trimmed, so leading and trailing spaces are checked and sent
        // without them: " abc " is treated as "abc".
        String account = this.accountInput.getText().toString().trim();
        String password = this.passwordInput.getText().toString().trim();
        String confirmation = this.confirmInput.getText().toString().trim();
        if (!InputValidator.isValidAccount(account)) {
            Toast.makeText(this.context, getString(ResourceIds4.a4), Toast.LENGTH_SHORT).show();
            this.accountInput.setFocusable(true);
            this.accountInput.setFocusableInTouchMode(true);
            this.accountInput.requestFocus();
        } else if (!InputValidator.isValidPassword(password)) {
            Toast.makeText(this.context, getString(ResourceIds4.e2), Toast.LENGTH_SHORT).show();
            this.passwordInput.setFocusable(true);
            this.passwordInput.setFocusableInTouchMode(true);
            this.passwordInput.requestFocus();
        } else if (!password.equals(confirmation)) {
            Toast.makeText(this.context, getString(ResourceIds4.f2), Toast.LENGTH_SHORT).show();
            this.confirmInput.setFocusable(true);
            this.confirmInput.setFocusableInTouchMode(true);
            this.confirmInput.requestFocus();
        } else {
            updateLoadingDialog(getString(ResourceIds4.pa));
            String serverCode = this.selectedNation.serverCode;
            // The password goes through FileNameUtils.encode before sending, together with the
            // selected region's serverCode.
            WelrerioService.registerUser2(account, FileNameUtils.encode(password), serverCode).subscribe(registerResponse -> onRegisterSuccess(registerResponse), new ErrorConsumer() {
                @Override
                public void onError(RequestErrorException requestErrorException) {
                    RegisterActivity.this.dismissLoadingDialog();
                    // Unlike a failed region load, a registration error leaves the form open so
                    // the user can correct and retry.
                    RegisterActivity.this.showSimpleDialog(requestErrorException.getCode() + "", requestErrorException.getMessage());
                }
            });
        }
    }

    /**
     * The current serverName lets RegionActivity mark that row; no "key" extra is set, so a tap
     * there returns the region at once without confirmation.
     */
    void openRegionPicker() {
        Intent intent = new Intent(this, RegionActivity.class);
        Nation nation = this.selectedNation;
        if (nation != null) {
            intent.putExtra("region", nation.serverName);
        }
        startActivityForResult(intent, 111);
    }

    void openPrivacyPolicy() {
        Intent intent = new Intent(this.context, ActivityWeb.class);
        intent.putExtra("Title", getString(ResourceIds4.a8));
        intent.putExtra("Url", "https://faq.vendor.example:4489/app02/privacy/policy?vendorElse=true");
        startActivity(intent);
    }

    void openUserAgreement() {
        Intent intent = new Intent(this.context, ActivityWeb.class);
        intent.putExtra("Title", getString(ResourceIds4.Z7));
        intent.putExtra("Url", "https://faq.vendor.example:4489/app02/user/agreement");
        startActivity(intent);
    }

    /**
     * Item values 0 and 1 select the user agreement and the privacy policy; the popup is anchored
     * to popupAnchor.
     */
    void showAgreementMenu() {
        ArrayList items = new ArrayList();
        items.add(new ListValueItem(0, getString(ResourceIds4.Z7)));
        items.add(new ListValueItem(1, getString(ResourceIds4.a8)));
        ValuePickerPopup valuePickerPopup = new ValuePickerPopup(this) {
            @Override
            public void onItemSelected(int i, ListValueItem listValueItem) {
                int choice = listValueItem.value;
                if (choice == 0) {
                    RegisterActivity.this.openUserAgreement();
                } else if (choice == 1) {
                    RegisterActivity.this.openPrivacyPolicy();
                }
            }
        };
        valuePickerPopup.setItems(items);
        valuePickerPopup.showPopup(this.popupAnchor);
    }
}
