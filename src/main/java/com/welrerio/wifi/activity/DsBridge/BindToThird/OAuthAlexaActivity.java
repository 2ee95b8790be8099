/*
 * Handles deep links that arrive during Alexa account linking, classified by which query
 * parameters they carry. The checks run in order through hasOnlyAllowedParams. A link shaped like
 * an authorization request is bounced back to its redirect_uri with error=access_denied. A link
 * carrying a code is sent to WelrerioService.linkAlexa, and its outcome opens BindToAlexaActivity.
 * An error link opens BindToAlexaActivity as well. Every path ends by checking for a login token.
 */
package com.welrerio.wifi.activity.DsBridge.BindToThird;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.user.AppSettings;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.User.LoginActivity;

import remote.ErrorConsumer;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OAuthAlexaActivity extends ActivityBase
{

    /**
     * The three allowed-name lists overlap on state and scope, so the order of the checks in
     * onCreate decides which branch a link falls into.
     */
    private final List redirectParams = new ArrayList<String>(Arrays.asList("redirect_uri", "state", "scope", "client_id", "response_type"));
    private final List codeParams = new ArrayList<String>(Arrays.asList("code", "state", "scope"));
    private final List errorParams = new ArrayList<String>(Arrays.asList("error", "error_description", "state"));

    private Disposable disposable;

    /**
     * Each present key must be in the list and have a non-empty value, but no key is required. For
     * example, "?state=s" passes redirectParams, and a link with no query at all passes every
     * list.
     */
    private boolean hasOnlyAllowedParams(Uri uri, List allowedParams) {
        for (String paramKey : uri.getQueryParameterNames()) {
            if (!allowedParams.contains(paramKey)) {
                return false;
            }
            if (uri.getQueryParameter(paramKey).equals("")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the fixed platform string and the code value. A boolean reply goes to
     * onExchangeResult; an error shows a notice whose dismissal opens BindToAlexaActivity as
     * unbound.
     */
    private void exchangeAuthCode(Uri uri) {
        showLoadingDialog();
        // 上传参数到服务器
        WelrerioService.linkAlexa("android",
                uri.getQueryParameter("code")).subscribe(this::onExchangeResult,
                new ErrorConsumer() {
                    @Override
                    public void onError(RequestErrorException e) {
                        showRequestError(e);
                    }

                    private void showRequestError(RequestErrorException e) {
                        dismissLoadingDialog();
                        showNotice(getString(ResourceIds4.request_failed_code).replace("{%@}", "" + e.getErrorCode()),
                                e.getMessage(), dismissed -> onErrorDismissed(dismissed));
                    }

                    private void onErrorDismissed(boolean dismissed) {
                        returnBindResult(OAuthAlexaActivity.this, false);
                    }
                });
    }

    private void onExchangeResult(Boolean success) {
        dismissLoadingDialog();
        launchBindToAlexa(success.booleanValue());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.activity_oauth_alexa);

        Uri uri = getIntent().getData();
        Log.i("alexa","uri: "+uri.getQuery());

        // "?code=abc&state=s" fails the first check because code is not in redirectParams, then
        // passes codeParams. A link that passes none of the three checks skips straight to
        // checkLogin.
        if(hasOnlyAllowedParams(uri,redirectParams)){
            // Authorization request received -> redirect back with error=access_denied
            redirectAccessDenied(uri);
        }else if(hasOnlyAllowedParams(uri,codeParams)){
            // code/state received -> 上传参数到服务器 -> 成功则打开BindToAlexaActivity
            exchangeAuthCode(uri);
        }else if(hasOnlyAllowedParams(uri,errorParams)){
            // error received and error == access_denied -> 打开BindToAlexaActivity
            // other error values received -> open BindToAlexaActivity as unbound
            if(uri.getQueryParameter("error").equals("access_denied")){
                // access_denied opens BindToAlexaActivity without extras, so it fetches the real
                // state from the server. Any other error value shows the unbound status with the
                // fixed skill name.
                startActivity(new Intent(this, BindToAlexaActivity.class));
                finish();
            }else{
                launchBindToAlexa(false);
            }
        }
        // Runs after whichever branch above was taken. With an empty token it starts LoginActivity
        // for request 1.
        checkLogin();
    }

    /**
     * Appends error=access_denied, the incoming state and a fixed description to redirect_uri,
     * then opens the result with ACTION_VIEW so the requester sees the refusal.
     */
    private void redirectAccessDenied(Uri uri) {
        String redirectUrl = uri.getQueryParameter("redirect_uri");
        String redirectUrl2 = redirectUrl + "?error=access_denied&"
                + "&state=" + uri.getQueryParameter("state")
                + "&error_description=The%20user%20denied%20the%20request.%20";

        Intent intentAlexa = new Intent(Intent.ACTION_VIEW);
        intentAlexa.setData(Uri.parse(redirectUrl2));
        startActivity(intentAlexa);
        finish();
    }

    private boolean checkLogin(){
        String token = AppSettings.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            return true;
        }
        startActivityForResult(new Intent(this, LoginActivity.class), 1);
        return false;
    }

    /**
     * Passes bind and a fixed skill name, so BindToAlexaActivity draws the status directly without
     * fetching.
     */
    private void launchBindToAlexa(boolean bind) {
        Intent intent = new Intent(this, BindToAlexaActivity.class);
        intent.putExtra("bind", bind);
        intent.putExtra("skillname", "Magic Home");
        startActivity(intent);
        finish();
    }

    /**
     * Lets the anonymous error consumer reach launchBindToAlexa through an explicit activity
     * reference.
     */
    private static void returnBindResult(OAuthAlexaActivity activity, boolean bindResult) {
        activity.launchBindToAlexa(bindResult);
    }

    @Override
    protected void onDestroy() {
        if(disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }
}
