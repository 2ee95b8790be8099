/*
 * About screen that shows the app version and lets the user check for an update, open the privacy
 * policy, or ask the Flutter side to clear its device cache. An update check sends the installed
 * version to WelrerioService and branches on the returned status. Depending on the status it shows
 * a dialog that can open the download page in a browser, or confirms the app is current. The
 * new-update badge is shown from the stored HAS_NEW_UPDATE flag and is hidden, with the flag
 * cleared, when the server reports no update.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.FlutterEngineHolder;
import app.user.AppSettings;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.Models.SoAppUpdateDetail;
import com.welrerio.wifi.WebService.Models.SoAppUpdateInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

public class ActivityAbout extends ActivityBase {

    private TextView updateView;
    private BinaryMessenger messenger;

    /**
     * The loading dialog opens before the request and is closed on both outcomes: in
     * handleUpdateInfo on success and in the error consumer. On a 401 the error notice leads on to
     * the login screen.
     */
    private void checkForUpdate() {
        SoAppUpdateDetail detail = new SoAppUpdateDetail();
        detail.buildVersion = App.getInstance().getVersionCode();
        detail.version = App.getInstance().getVersionName();
        detail.fromApp = "ZGBLE";
        detail.systemType = "Android";

        showLoadingDialog();

        WelrerioService
                .checkAppUpdate(detail)
                .subscribe(
                        this::handleUpdateInfo,
                        new ErrorConsumer() {
                            @Override
                            public void onError(RequestErrorException e) {
                                dismissLoadingDialog();
                                showRequestError(e);
                            }
                        });
    }

    private void initViews() {
        ImageView logo = findViewById(R.id.about_logo);

        logo.setImageResource(R.drawable.ic_about_logo);

        TextView textView = findViewById(R.id.about_version);
        textView.setText(
                App.getInstance().getVersionName() + " (Build " + App.getInstance().getVersionCode() + ")");

        textView = findViewById(R.id.about_check_update);
        textView.setVisibility(View.VISIBLE);
        textView.setOnClickListener(this::onCheckUpdateClicked);


        findViewById(R.id.about_privacy_policy).setOnClickListener(this::openPrivacyPolicy);


        findViewById(R.id.about_clear_cache).setOnClickListener(this::clearDeviceCache);

        updateView = findViewById(R.id.about_new_update);

        // Badge state comes only from the stored flag. This screen clears the flag but never sets
        // it.
        boolean aNew = AppSettings.getInstance().getBoolean("HAS_NEW_UPDATE", false);

        updateView.setVisibility(aNew ? View.VISIBLE : View.GONE);
        updateView.setOnClickListener(this::onUpdateBadgeClicked);

        findViewById(R.id.about_extra_option).setVisibility(View.GONE);

        // The messenger comes from the shared Flutter engine in FlutterEngineHolder.
        // clearDeviceCache does nothing while it is null.
        messenger = FlutterEngineHolder.getEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * Both update handlers open the same download page, and only on confirm. Declining does
     * nothing.
     */
    private void openUpdatePage(boolean isConfirm) {
        if (isConfirm) {
            Uri uri = Uri.parse("https://faq.example:4489/wifi/page/download/APP02");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    }

    private void openUpdatePageFromDialog(boolean isConfirm) {
        if (isConfirm) {
            Uri uri = Uri.parse("https://faq.example:4489/wifi/page/download/APP02");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    }

    /**
     * Status 1 asks a yes/no question with a fixed text. Statuses 2 and 9 show the server-supplied
     * content with custom buttons. Status 0 confirms the app is current and clears the badge and
     * its flag. Any other status only closes the loading dialog.
     */
    private void handleUpdateInfo(SoAppUpdateInfo info) {
        dismissLoadingDialog();
        int status = info.status;
        if (status == 1) {
            showConfirmDialog("", getString(R.string.update_available), this::openUpdatePage);
        } else if (status == 2 || status == 9) {
            showCustomConfirmDialog(
                    getString(R.string.update_title),
                    info.content,
                    getString(R.string.update_now),
                    getString(R.string.cancel),
                    this::openUpdatePageFromDialog
            );

        } else if (status == 0) {
            showToastResId(R.string.already_latest_version);

            AppSettings.getInstance().putBoolean("HAS_NEW_UPDATE", false);
            updateView.setVisibility(View.GONE);
        }
    }

    private void onCheckUpdateClicked(View v) {
        checkForUpdate();
    }

    private void openPrivacyPolicy(View v) {
        Intent intent = new Intent(context, ActivityWeb.class);
        intent.putExtra("Title", getString(R.string.privacy_policy));
        intent.putExtra("Url", "https://faq.example:4489/app02/privacy/policy?vendorElse=true");
        startActivity(intent);
    }

    /**
     * Sends an empty string on the RemoveCacheDeviceEvent channel without a reply handler, so the
     * toast appears right after sending, not after the cache is cleared.
     */
    private void clearDeviceCache(View v) {
        if (messenger != null) {
            new BasicMessageChannel<>(
                    messenger, "RemoveCacheDeviceEvent", new StandardMessageCodec()
            ).send("");
            showToastResId(R.string.cache_cleared);
        }
    }

    private void onUpdateBadgeClicked(View v) {
        checkForUpdate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ActivityBase.onCreate must run first. It sets the context used by the toast helpers and
        // applies the stored theme before the layout is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // initViews looks up views, so it needs the layout inflated and the toolbar installed
        // above.
        initViews();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the toolbar menu stays empty. The home item
        // is still handled in onOptionsItemSelected.
        return true;
    }
}
