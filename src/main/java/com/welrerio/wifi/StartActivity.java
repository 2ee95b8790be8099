/*
 * Entry screen that gates the app behind a one-time policy consent. onCreate first drops a
 * redundant launcher start. It then either shows a non-cancelable agreement dialog or, once
 * "agreePolicy" is stored, goes straight to startMainFlow. Agreeing stores the flag and starts
 * that flow, and disagreeing closes the activity. startMainFlow initialises the app, saves a
 * client id on a background thread, launches the BLE activity and finishes this one. The dialog's
 * two links open ActivityWeb.
 */
package com.welrerio.wifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.core.ActivityLauncher;
import app.user.AppSettings;

import com.welrerio.wifi.Common.App;

public class StartActivity extends ActivityBase {

    void openPrivacyPolicy() {
        // "Title" and "Url" are the extra keys ActivityWeb reads in its onCreate.
        Intent intent = new Intent(context, ActivityWeb.class);
        intent.putExtra("Title", getString(StringIds.privacyPolicyTitle));
        String policyUrl = "https://docs.example:4489/app02/privacy/policy?vendorElse=true";
        intent.putExtra("Url", policyUrl);
        startActivity(intent);
    }

    void openUserAgreement() {
        Intent intent = new Intent(context, ActivityWeb.class);
        intent.putExtra("Title", getString(StringIds.userAgreementTitle));
        String agreementUrl = "https://docs.example:4489/app02/user/agreement";
        intent.putExtra("Url", agreementUrl);
        startActivity(intent);
    }

    /**
     * Finishing keeps this screen out of the back stack once the main activity is up.
     */
    private void launchMainAndFinish() {
        ActivityLauncher.launchBleActivity(this);
        finish();
    }

    private void saveClientId() {
        // Written only once; a stored empty string counts as missing and is replaced.
        String clientId = AppSettings.getInstance().getString("CLIENT_ID", "");
        if (TextUtils.isEmpty(clientId)) {
            String androidId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String serial = Build.SERIAL;
            // The id is the Android id followed directly by the build serial, with no separator.
            AppSettings.getInstance().putString("CLIENT_ID", androidId + serial);
        }
    }

    private void startMainFlow() {
        App.getInstance().initApp();
        // The settings write runs off the main thread, and the launch below does not wait for it.
        new Thread(this::saveClientId).start();
        launchMainAndFinish();
    }

    private void onAgreeClicked(DialogInterface dialog, int which) {
        // Stored before the flow starts so later launches skip the dialog.
        AppSettings.getInstance().putBoolean("agreePolicy", true);
        startMainFlow();
    }

    private void onDisagreeClicked(DialogInterface dialog, int which) {
        finish();
    }

    private void onAgreementClick(View view) {
        openUserAgreement();
    }

    private void onPolicyClick(View view) {
        openPrivacyPolicy();
    }

    private void showPolicyDialog() {
        View dialogView = View.inflate(this, LayoutIds.dialogPolicy, null);
        TextView agreementText = dialogView.findViewById(ViewIds.policyDialogAgreement);
        TextView policyText = dialogView.findViewById(ViewIds.policyDialogPrivacy);
        agreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        policyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        agreementText.setOnClickListener(this::onAgreementClick);
        policyText.setOnClickListener(this::onPolicyClick);

        // Not cancelable, so the agree and disagree buttons are the only ways to close it.
        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(App.getStringRes(StringIds.agree), (dialog, which) -> onAgreeClicked(dialog, which))
                .setNegativeButton(App.getStringRes(StringIds.disagree), (dialog, which) -> onDisagreeClicked(dialog, which))
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityStart);
        // A launcher intent on top of an existing task just returns to that task
        if (!this.isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        // A missing flag reads as false, so a first run always shows the dialog.
        if (!AppSettings.getInstance().getBoolean("agreePolicy", false)){
            showPolicyDialog();
        } else {
            startMainFlow();
        }
    }
}
