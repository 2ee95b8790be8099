/*
 * Account settings screen that shows the stored user name and server and handles password change,
 * region switch, logout and account deletion. Each of these paths runs logoutObservable, which
 * clears the stored login and local user data on an io thread and delivers true on the main
 * thread, and then the screen finishes with a result code. Results from the password and region
 * screens come back through onActivityResult under request codes 1111 and 2222. A region switch
 * first asks the service to change server and only then clears local data. loadLoginInfo writes
 * into the views, so it runs after initViews, and it finishes the screen at once when no login is
 * stored.
 */
package com.welrerio.wifi.activity.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.dao.SceneUtils;
import app.user.AppSettings;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.Nation;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AccountManageActivity extends ActivityBase {
    TextView serverNameView;
    LinearLayout regionLayout;
    Toolbar toolbar;
    TextView userNameView;
    /**
     * Request codes used for startActivityForResult; each is also sent to the started screen as
     * the "key" extra.
     */
    private final int requestChangePassword = 1111;
    private final int requestRegion = 2222;
    private final int requestDeleteAccount = 3333;
    /**
     * Set in loadLoginInfo; the click and result handlers read userUniID and serverCode from it.
     */
    private LoginResponse loginResponse;

    private void handlePasswordChangeDone(Boolean bool) {
        dismissLoadingDialog();
        setResult(RESULT_OK);
        finish();
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void handleAccountDeleteDone(Boolean bool) {
        dismissLoadingDialog();
        setResult(RESULT_OK);
        finish();
    }

    private void onConfirmDeleteAccount(boolean confirmed) {
        if (confirmed) {
            // Only a confirmed dialog clears data; an error is printed and the screen stays open.
            logoutObservable(loginResponse.userUniID).subscribe(bool -> handleAccountDeleteDone(bool), Throwable::printStackTrace);
        }
    }

    private void switchRegion(Nation nation) {
        showLoadingDialog();
        // changeServer2 reports success as a boolean that onLogoutResult checks; request errors go
        // instead to the ErrorConsumer, which closes the loading dialog and shows the error.
        WelrerioService.changeServer2(nation.serverCode).subscribe(bool -> onLogoutResult(bool), new ErrorConsumer() {
            @Override
            public void onError(RequestErrorException requestErrorException) {
                dismissLoadingDialog();
                showRequestError(requestErrorException);
            }
        });
    }

    public static Observable<Boolean> logoutObservable(final String deletedId) {
        // The create block calls clearLocalUserData on Schedulers.io, values are delivered on the
        // Android main thread, and map turns whatever was emitted into true.
        return Observable.create(emitter -> AccountManageActivity.clearLocalUserData(deletedId, emitter)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(obj -> mapToTrue(obj));
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(ResIds.toolbar);
        userNameView = (TextView) findViewById(ResIds.user_name_text);
        serverNameView = (TextView) findViewById(ResIds.server_name_text);
        regionLayout = (LinearLayout) findViewById(ResIds.region_layout);
        regionLayout.setOnClickListener(view -> onRegionClick(view));

        findViewById(ResIds.change_password_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountManageActivity.this.openChangePassword();
            }
        });

        findViewById(ResIds.logout_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountManageActivity.this.showLogoutDialog();
            }
        });

        findViewById(ResIds.delete_account_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountManageActivity.this.onDeleteClick();
            }
        });
    }

    private void finishOnLoadError(Boolean bool) {
        dismissLoadingDialog();
        finish();
    }

    private void onRegionClick(View view) {
        openRegionPicker();
    }

    private void onLogoutSuccess(Boolean bool) {
        dismissLoadingDialog();
        // The caller can tell a region switch apart from the RESULT_OK paths.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void onLogoutResult(Boolean bool) {
        dismissLoadingDialog();
        // Local data is cleared only after the server change succeeds; on false the user stays
        // logged in and sees a failure dialog.
        if (bool) {
            logoutObservable(loginResponse.userUniID).subscribe(cleared -> onLogoutSuccess(cleared), Throwable::printStackTrace);
        } else {
            showSimpleDialog("", getString(ResourceIds4.change_server_failed));
        }
    }

    // Drops the stored login, the user's local data and the remote connection state
    private static void clearLocalUserData(String deletedId, ObservableEmitter observableEmitter) {
        // The stored login and user id are cleared first, then the device states and the scenes
        // tied to deletedId, then the connection's user id and state, and finally the server URL
        // is restored.
        AppSettings.getInstance().setLoginResponse(null);
        AppSettings.getInstance().setCurrentUserId("");
        SceneUtils.resetDeviceStates();
        SceneUtils.deleteGroupScenes(deletedId);
        ConnectionManager.getCurrent().setUserUniId("");
        ConnectionManager.getCurrent().setState(0);
        App.getInstance().restoreServerUrl();
        // Only onNext is sent, never onComplete, so each subscriber receives true exactly once.
        observableEmitter.onNext(true);
    }

    private static Boolean mapToTrue(Object obj) {
        // Ignores its argument, so any emitted value becomes true.
        return true;
    }

    void onDeleteClick() {
        showConfirmDialog("", getString(ResourceIds4.delete_account_confirm), confirmed -> onConfirmDeleteAccount(confirmed));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful password change the user is logged out locally and the screen
        // finishes with RESULT_OK.
        if (requestCode == requestChangePassword && resultCode == RESULT_OK) {
            showLoadingDialog();
            logoutObservable(loginResponse.userUniID).subscribe(bool -> handlePasswordChangeDone(bool), Throwable::printStackTrace);
        } else if (requestCode == requestRegion && resultCode == RESULT_OK) {
            // The region screen returns the chosen Nation as a Serializable extra under "nation".
            Nation nation = (Nation) data.getSerializableExtra("nation");
            // The comparison ignores case, so picking the current server, for example "us" against
            // "US", does nothing.
            if (nation != null && !nation.serverCode.equalsIgnoreCase(loginResponse.serverCode)) {
                switchRegion(nation);
            }
        } else if (requestCode == requestDeleteAccount && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.activity_account_manage);
        initViews();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
        loadLoginInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    void openChangePassword() {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra("key", requestChangePassword);
        startActivityForResult(intent, requestChangePassword);
    }

    void openRegionPicker() {
        Intent intent = new Intent(context, RegionActivity.class);
        intent.putExtra("key", requestRegion);
        startActivityForResult(intent, requestRegion);
    }

    void showLogoutDialog() {
        String title = "";
        String message = getString(ResourceIds4.logout_message);
        String confirmText = getString(ResourceIds4.logout_confirm);
        String cancelText = getString(ResourceIds4.cancel);

        showCustomConfirmDialog(title, message, confirmText, cancelText, new BooleanCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    // Logout reuses handleAccountDeleteDone, so it also ends with RESULT_OK.
                    logoutObservable(loginResponse.userUniID).subscribe(bool -> handleAccountDeleteDone(bool), Throwable::printStackTrace);
                }
            }
        });
    }

    public void loadLoginInfo() {
        loginResponse = AppSettings.getInstance().getLoginResponse();
        if (loginResponse == null) {
            showLoadingDialog();
            // No stored login, so there is no user id to clear
            logoutObservable("").subscribe(bool -> finishOnLoadError(bool), Throwable::printStackTrace);
            return;
        }
        userNameView.setText(loginResponse.userName);
        serverNameView.setText(loginResponse.serverName);
    }
}
