/*
 * Login screen that validates the account and password, signs in through App.login with an
 * encrypted password, and returns RESULT_OK carrying the account and the launching intent's
 * action. It also offers a forgotten-password request, registration through RegisterActivity with
 * request code 222, and a privacy notice. When launched with ACTION_ADD_DEVICE or
 * ACTION_ACCOUNT_INFO, it also offers a local-only mode chosen from a popup. The
 * SAVE_LocalOnly_MODE flag is cleared on back navigation or a successful login and set when
 * local-only mode is chosen.
 */
package com.welrerio.wifi.activity.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.picker.ActionPopup;
import app.user.AppSettings;

import com.google.android.material.textfield.TextInputLayout;
import com.tencent.bugly.crashreport.CrashReport;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;

import util.FileNameUtils;
import util.InputValidator;

public class LoginActivity extends ActivityBase {
    EditText accountInput;
    TextInputLayout accountInputLayout;
    /**
     * Replaced in onCreate by the launching intent's action, which may be null, and copied into
     * the result intents.
     */
    String action = "";
    View anchorView;
    Button localOnlyButton;
    TextView localOnlyHint;
    EditText passwordInput;
    Toolbar toolbar;

    private void onInitExtras() {
    }

    private void setupViews() {
        // A case-insensitive match on either action shows the local-only button and hint; any
        // other action, or null, hides both.
        if (action != null && (action.equalsIgnoreCase("ACTION_ADD_DEVICE") || action.equalsIgnoreCase("ACTION_ACCOUNT_INFO"))) {
            localOnlyButton.setVisibility(View.VISIBLE);
            localOnlyHint.setVisibility(View.VISIBLE);
        } else {
            localOnlyButton.setVisibility(View.GONE);
            localOnlyHint.setVisibility(View.GONE);
        }

        // The "{%@}" placeholder in the hint string is filled with a fixed name.
        String hintText = getString(ResourceIds4.account_hint).replace("{%@}", "Magic Home");
        accountInputLayout.setHint(hintText);

        String savedUserId = AppSettings.getInstance().getString("AccountUserID", "");
        // A stored AccountUserID prefills the field only when it is non-empty and passes
        // isValidAccount.
        if (!"".equals(savedUserId) && InputValidator.isValidAccount(savedUserId)) {
            accountInput.setText(savedUserId);
        }
    }

    private void onAccountCheckResult(String accountId, Boolean isRegistered) {
        dismissLoadingDialog();
        // True shows the "sent" message and false shows the "failed" one, each with the account
        // filled into "%@".
        if (isRegistered) {
            showSimpleDialog(getString(ResourceIds4.reset_email_sent_title), getString(ResourceIds4.reset_email_sent_message).replace("%@", accountId));
        } else {
            showSimpleDialog(getString(ResourceIds4.reset_email_failed_title), getString(ResourceIds4.reset_email_failed_message).replace("%@", accountId));
        }
    }

    private void onNavigateBackLocal(View view) {
        // Going back turns local-only mode off and finishes without setting a result, so the
        // caller receives RESULT_CANCELED.
        AppSettings.getInstance().putBoolean("SAVE_LocalOnly_MODE", false);
        finish();
    }

    void checkAccountExists() {
        String accountId = accountInput.getText().toString().trim();
        if (!InputValidator.isValidAccount(accountId)) {
            Toast.makeText(context, getString(ResourceIds4.account_invalid), Toast.LENGTH_SHORT).show();
            // The field is made focusable, including in touch mode, so that requestFocus can move
            // the cursor into it.
            accountInput.setFocusable(true);
            accountInput.setFocusableInTouchMode(true);
            accountInput.requestFocus();
            return;
        }
        showLoadingDialog();
        WelrerioService.forgetPassword2(accountId).subscribe(
            result -> onAccountCheckResult(accountId, result),
            new ErrorConsumer() {
                @Override
                public void onError(RequestErrorException error) {
                    dismissLoadingDialog();
                    showSimpleDialog("" + error.getErrorCode(), error.getMessage());
                }
            }
        );
    }

    void login() {
        String account = accountInput.getText().toString().trim();
        // The password is trimmed too, so leading and trailing spaces are dropped before
        // validation and encryption.
        String password = passwordInput.getText().toString().trim();

        if (!InputValidator.isValidAccount(account)) {
            Toast.makeText(context, getString(ResourceIds4.account_invalid), Toast.LENGTH_SHORT).show();
            accountInput.setFocusable(true);
            accountInput.setFocusableInTouchMode(true);
            accountInput.requestFocus();
            AppSettings.getInstance().putString("AccountUserID", account);
            return;
        }

        if (!InputValidator.isValidPassword(password)) {
            passwordInput.setFocusable(true);
            passwordInput.setFocusableInTouchMode(true);
            passwordInput.requestFocus();
            showSimpleDialog(getString(ResourceIds4.password_error_title), getString(ResourceIds4.login_password_invalid));
            return;
        }

        // Only the encrypted form of the password is passed to App.login.
        String encryptedPassword = FileNameUtils.encryptPassword(password);
        showLoadingDialog();
        App.getInstance().login(account, encryptedPassword, new App.Callback2() {
            @Override
            public void onError(RequestErrorException error) {
                dismissLoadingDialog();
                showRequestError(error);
            }

            @Override
            public void onSuccess() {
                dismissLoadingDialog();
                AppSettings.getInstance().putBoolean("SAVE_LocalOnly_MODE", false);

                // With no current ConnectionManager, the login still succeeds but no remote device
                // list is reloaded.
                if (ConnectionManager.getCurrent() != null) {
                    ConnectionManager.getCurrent().reLoadRemoteDeciceList();
                    ConnectionManager.getCurrent().setRemoteLoginStatus(ConnectionManager.RemoteLoginStatus.RemoteLoginStatus_LoginSuccess);
                }

                Intent resultIntent = new Intent();
                resultIntent.putExtra("user_id", account);
                // The launching action is echoed back so the caller can tell why login was
                // requested.
                resultIntent.setAction(action);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    void enableLocalOnlyMode() {
        // Only the secondary action does anything; the primary action is left empty.
        ActionPopup popup = new ActionPopup(this) {
            @Override
            public void onPrimaryAction() {
            }

            @Override
            public void onSecondaryAction() {
                // Sets both the current local-only flag and a flag recording that the mode has
                // been used, then passes the stored user id to the crash reporter.
                AppSettings.getInstance().putBoolean("SAVE_LocalOnly_MODE", true);
                AppSettings.getInstance().putBoolean("SAVE_LocalOnly_MODE_USED", true);
                CrashReport.setUserId(AppSettings.getInstance().getUserId());
                Intent resultIntent = new Intent();
                resultIntent.setAction(LoginActivity.this.action);
                LoginActivity.this.setResult(RESULT_OK, resultIntent);
                LoginActivity.this.finish();
            }
        };
        popup.showPopup(anchorView);
    }

    void openRegister() {
        // Request code 222 is the one onActivityResult checks for.
        startActivityForResult(new Intent(context, RegisterActivity.class), 222);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Registration returns the new account under "user"; it fills the account field and moves
        // focus to the password.
        if (requestCode == 222 && resultCode == RESULT_OK && data != null) {
            String registeredEmail = data.getStringExtra("user");
            accountInput.setText(registeredEmail);
            passwordInput.setFocusable(true);
            passwordInput.setFocusableInTouchMode(true);
            passwordInput.requestFocus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.activity_login);

        toolbar = (Toolbar) findViewById(ResIds.toolbar);
        accountInputLayout = (TextInputLayout) findViewById(ResIds.account_input_layout);
        accountInput = (EditText) findViewById(ResIds.account_edit);
        passwordInput = (EditText) findViewById(ResIds.password_edit);
        localOnlyButton = (Button) findViewById(ResIds.local_only_button);
        localOnlyHint = (TextView) findViewById(ResIds.local_only_hint);
        anchorView = findViewById(ResIds.popup_anchor);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action is read before setupViews, which uses it to decide whether the local-only
        // controls are shown.
        action = getIntent().getAction();
        toolbar.setNavigationOnClickListener(view -> onNavigateBackLocal(view));
        setupViews();
        onInitExtras();

        findViewById(ResIds.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        findViewById(ResIds.forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAccountExists();
            }
        });

        findViewById(ResIds.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRegister();
            }
        });

        findViewById(ResIds.privacy_notice_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivacyNotice();
            }
        });

        findViewById(ResIds.local_only_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableLocalOnlyMode();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    void showPrivacyNotice() {
        String title = "";
        // The "{App}" placeholder is replaced with the app name string.
        String message = getString(ResourceIds4.privacy_notice).replace("{App}", getString(ResourceIds4.app_name));
        showCancelableDialog(title, message, true);
    }
}
