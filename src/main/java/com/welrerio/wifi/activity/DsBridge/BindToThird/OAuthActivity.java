/*
 * Serves as the app-side consent screen for an account-linking request from another app that
 * started it for a result. onCreate accepts only a caller whose package matches and whose signing
 * certificate SHA-256 fingerprint matches a fixed value. It then reads and logs the request extras
 * and makes sure a login token exists. Allow fetches an authorization code from WelrerioService
 * and returns it with RESULT_OK. Deny or the back key returns result -2 with ERROR_TYPE and
 * ERROR_CODE extras.
 */
package com.welrerio.wifi.activity.DsBridge.BindToThird;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.user.AppSettings;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.User.LoginActivity;

import remote.ErrorConsumer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Formatter;

public class OAuthActivity extends ActivityBase implements OnClickListener
{
    private static final String TAG = "com.welrerio.wifi.activity.DsBridge.BindToThird.OAuthActivity";

	private Button allowButton;
	private Button denyButton;
	private Toolbar toolbar;

	/**
	 * Writes each byte as two hex digits joined by colons, then uppercases the whole string. For
	 * example, bytes {0x0a, 0xff} give "0A:FF", because %x prints a negative byte as its unsigned
	 * value.
	 */
	private String bytesToColonHex(byte[] a) {
		Formatter formatter = new Formatter();
		for (int i=0; i < a.length - 1; i++) {
			formatter.format("%02x:", a[i]);
		}
		formatter.format("%02x", a[a.length - 1]);
		return formatter.toString().toUpperCase();
	}

	/**
	 * Only the first signature is used. The SHA-256 is taken over the certificate's full encoded
	 * form. A certificate or digest failure is logged and yields null, while a missing package
	 * throws NameNotFoundException to the caller.
	 */
	private String getSigningCertificateSha256(Context context, String packageName) throws NameNotFoundException {
		android.content.pm.PackageManager manager = context.getPackageManager();
		PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		Signature sig = info.signatures[0];

		InputStream input = new ByteArrayInputStream(sig.toByteArray());
		try {
			CertificateFactory cf= CertificateFactory.getInstance("X509");
			X509Certificate x509Cert = (X509Certificate)cf.generateCertificate(input);
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] publicKey = md.digest(x509Cert.getEncoded());
			return bytesToColonHex(publicKey);
		} catch (CertificateException | NoSuchAlgorithmException e) {
			Log.e(TAG, "Failed to process the certificate", e);
		}
		return null;
	}

	/**
	 * A non-empty token counts as logged in. Otherwise LoginActivity is started for request 1 and
	 * false is returned. onActivityResult only logs that login, so the user has to press allow
	 * again afterwards.
	 */
	private boolean ensureLoggedIn() {
		String token = AppSettings.getInstance().getToken();
		if (!TextUtils.isEmpty(token)) {
			return true;
		}

		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, 1);
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.activity_oauth);

		toolbar = (Toolbar) findViewById(ResIds.toolbar);
		setSupportActionBar(toolbar);

		allowButton = (Button)findViewById(ResIds.btn_allow);
		denyButton = (Button)findViewById(ResIds.btn_deny);

		toolbar.setNavigationOnClickListener(view -> onCancelClicked(view));
		allowButton.setOnClickListener(this);
		denyButton.setOnClickListener(this);

		TextView tvWarning = (TextView)findViewById(ResIds.tv_oauth_warning);
		// The app name is passed as a format argument to the notice string.
		tvWarning.setText(getString(ResourceIds4.oauth_account_notice, getString(ResourceIds4.app_name)));

		// 初始化数据
		Bundle params = getIntent().getExtras();
		// Without extras there is no request to answer, so the activity closes at once.
		if (params == null) {
			finish();
			return;
		}

		// 检查调用这个Activity的应用的合法性
		ComponentName caller = getCallingActivity();
		// getCallingActivity is null unless this activity was started for a result, so that check
		// also rejects plain launches before the trust check runs.
		if (caller == null || !isGoogleAppTrusted(caller)) {
			finish();
			return;
		}

		// 授权码请求参数
		String clientId = params.getString("CLIENT_ID");
		// These request values are only logged below; the code request itself sends none of them.
		String[] scopes = params.getStringArray("SCOPE");
		String redirectUri = params.getString("REDIRECT_URI");

		// 确认用户已登录

		ensureLoggedIn();

		Log.i(TAG,"client id :"+clientId);
		Log.i(TAG,"scopes :"+Arrays.toString(scopes));
		Log.i(TAG,"redirectUri :"+redirectUri);

	}

	/**
	 * The back key sets the same result as deny, -2 with ERROR_TYPE 2 and ERROR_CODE 6, before
	 * finishing, and the event is still passed on to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 判断是否点返回
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("ERROR_TYPE", 2);
			intent.putExtra("ERROR_CODE", 6);
			setResult(-2, intent);
			finish();
		}
		return super.onKeyDown(keyCode,event);
	}

	private void onCancelClicked(View view) {
		finish();
	}

	@Override
	public void onClick(View view) {
    	// Buttons are told apart by view id. Allow proceeds only when ensureLoggedIn passes, and
    	// deny returns the refusal result.
    	if(view.getId() == ResIds.btn_allow){
    		// Account Linking
			if (ensureLoggedIn()) {
				requestAuthorizationCode();
			}
		}else if(view.getId() == ResIds.btn_deny){
    		// Deny Account Linking
			Intent intent = new Intent();
			intent.putExtra("ERROR_TYPE", 2);
			intent.putExtra("ERROR_CODE", 6);
			setResult(-2, intent);
			finish();
		}
	}

	/**
	 * On success onAuthCodeReceived returns the code. On failure the error consumer sets a result
	 * and shows the message.
	 */
	private void requestAuthorizationCode() {
		showLoadingDialog();
		WelrerioService.getAuthCode2().subscribe(this::onAuthCodeReceived,
				new ErrorConsumer() {
					@Override
					public void onError(RequestErrorException e) {
						dismissLoadingDialog();
						Intent intent = new Intent();
						// Only error code 40019 adds the ERROR_TYPE and ERROR_CODE extras; any
						// other code returns -2 with an empty intent. The activity stays open
						// after the dialog, and that dismissal does nothing.
						if(e.getErrorCode() == 40019){
							intent.putExtra("ERROR_TYPE", 2);
							intent.putExtra("ERROR_CODE", 6);
						}
						setResult(-2, intent);
						showConfirmDialog("", e.getMessage(), dismissed -> onErrorDismissed(dismissed));
					}
					private void onErrorDismissed(boolean dismissed) {
					}
				});
	}

	/**
	 * The result is set before finish so the calling app receives AUTHORIZATION_CODE with
	 * RESULT_OK.
	 */
	private void onAuthCodeReceived(String authCode) {
		Intent intent = new Intent();
		intent.putExtra("AUTHORIZATION_CODE", authCode);
		setResult(RESULT_OK, intent);
		dismissLoadingDialog();
		finish();
	}

	/**
	 * Any other package returns false. For the matching package, the fixed fingerprint is compared
	 * case-insensitively, and a null hash or an uninstalled package also gives false.
	 */
	private boolean isGoogleAppTrusted(ComponentName componentName) {
		String packageName = componentName.getPackageName();
        if ("com.google.android.googlequicksearchbox"
                .equalsIgnoreCase(packageName)) {
			// SHA-256 fingerprint of the Google app's signing certificate
			String certFingerprint = "F0:FD:6C:5B:41:0F:25:CB:25:C3:B5:33:46:C8:97:2F:AE:30:F8:EE:74:11:DF:91:04:80:AD:6B:2D:60:DB:83";

            try {
                return certFingerprint.equalsIgnoreCase(getSigningCertificateSha256(getApplicationContext(), packageName));
            } catch (NameNotFoundException e) {
				Log.e(TAG, "No such app is installed", e);
            }
        }
        return false;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is the login started by ensureLoggedIn; success is only logged.
		if (requestCode == 1 && RESULT_OK == resultCode) {
			// We have logged in, now requires permission from user
			Log.i(TAG, "Login succeed.");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
