/*
 * Password screen that validates three fields and sends the current and new passwords, each passed
 * through FileNameUtils.encryptPassword, to the service. On success it shows a notice and then
 * finishes with RESULT_OK. A second button sends a reset email to the address in the stored login.
 * A checkbox switches all three fields between masked and plain text. Request errors from either
 * call close the loading dialog and show the error code and message.
 */
package com.welrerio.wifi.activity.User;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.user.AppSettings;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;

import util.FileNameUtils;
import util.InputValidator;

public class ChangePasswordActivity extends ActivityBase {
    EditText confirmPasswordInput;
    EditText currentPasswordInput;
    EditText newPasswordInput;
    CheckBox showPasswordCheck;
    Toolbar toolbar;

    /**
     * The checks run in order and stop at the first failure, each with its own dialog: any empty
     * field, then new and confirm not equal, then a new password that InputValidator rejects. For
     * example, "abc" and "abd" fail on the mismatch before the validity rule is reached.
     */
    private boolean validateInputs() {
        String currentPwd = currentPasswordInput.getText().toString();
        String newPwd = newPasswordInput.getText().toString();
        String confirmPwd = confirmPasswordInput.getText().toString();

        if (TextUtils.isEmpty(currentPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
            showSimpleDialog("", getString(ResourceIds4.fields_required));
            return false;
        }
        if (!newPwd.equals(confirmPwd)) {
            showSimpleDialog("", getString(ResourceIds4.password_mismatch));
            return false;
        }
        if (!InputValidator.isValidPassword(newPwd)) {
            showSimpleDialog("", getString(ResourceIds4.password_invalid));
            return false;
        }
        return true;
    }

    /**
     * The flag from the notice is ignored; closing the notice always ends the screen with
     * RESULT_OK.
     */
    private void onPasswordChanged(boolean confirmed) {
        setResult(RESULT_OK);
        finish();
    }

    private void handleChangeResult(Boolean success) {
        dismissLoadingDialog();
        // Boolean.TRUE.equals treats null like false; either one only closes the loading dialog
        // and shows no message.
        if (!Boolean.TRUE.equals(success)) {
            return;
        }
        // The result is set only after the user dismisses the notice, and AccountManageActivity
        // then clears the local login.
        showNotice("", getString(ResourceIds4.password_changed), confirmed -> onPasswordChanged(confirmed));
    }

    private void onSubmitClick(View view) {
        submitPasswordChange();
    }

    private void onForgotPasswordClick(View view) {
        sendPasswordResetEmail();
    }

    private void onNavigateUp(View view) {
        finish();
    }

    private void togglePasswordVisibility(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            // HideReturnsTransformationMethod shows the text as typed, and
            // PasswordTransformationMethod masks it again.
            currentPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            currentPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void onResetEmailResult(String email, Boolean success) {
        dismissLoadingDialog();
        if (success) {
            // The "%@" placeholder in each message is replaced with the email address.
            showSimpleDialog(getString(ResourceIds4.reset_email_sent_title), getString(ResourceIds4.reset_email_sent_message).replace("%@", email));
        } else {
            showSimpleDialog(getString(ResourceIds4.reset_email_failed_title), getString(ResourceIds4.reset_email_failed_message).replace("%@", email));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.activity_change_password);

        currentPasswordInput = (EditText) findViewById(ResIds.current_password_edit);
        newPasswordInput = (EditText) findViewById(ResIds.new_password_edit);
        confirmPasswordInput = (EditText) findViewById(ResIds.confirm_password_edit);
        toolbar = (Toolbar) findViewById(ResIds.toolbar);
        showPasswordCheck = (CheckBox) findViewById(ResIds.show_password_check);

        findViewById(ResIds.submit_button).setOnClickListener(view -> onSubmitClick(view));
        findViewById(ResIds.forgot_password_button).setOnClickListener(view -> onForgotPasswordClick(view));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onNavigateUp(view));
        showPasswordCheck.setOnCheckedChangeListener((compoundButton, checked) -> togglePasswordVisibility(compoundButton, checked));
    }

    public void sendPasswordResetEmail() {
        showLoadingDialog();
        // Reads the email from the stored login, so a stored login is required here.
        final String email = AppSettings.getInstance().getLoginResponse().userEmail;
        WelrerioService.forgetPassword2(email).subscribe(success -> onResetEmailResult(email, success), new ErrorConsumer() {
            @Override
            public void onError(RequestErrorException e) {
                dismissLoadingDialog();
                showSimpleDialog("" + e.getErrorCode(), e.getMessage());
            }
        });
    }

    void submitPasswordChange() {
        if (validateInputs()) {
            updateLoadingDialog(getString(ResourceIds4.changing_password));
            // The confirm field is sent as the new password; validateInputs has already made sure
            // it equals the new-password field.
            WelrerioService.resetPassword2(FileNameUtils.encryptPassword(currentPasswordInput.getText().toString()), FileNameUtils.encryptPassword(confirmPasswordInput.getText().toString())).subscribe(success -> handleChangeResult(success), new ErrorConsumer() {
                @Override
                public void onError(RequestErrorException e) {
                    dismissLoadingDialog();
                    showSimpleDialog("" + e.getErrorCode(), e.getMessage());
                }
            });
        }
    }
}
