/*
 * Shows whether the user's account is linked to the Alexa skill, and lets the user link, open or
 * unlink it. onCreate takes one of two paths. If a skillname extra is present, it draws the status
 * screen straight from the extras. Otherwise it asks WelrerioService.bindToAlexa2 for the link
 * addresses, skill name and state, and onAlexaUrlLoaded picks between the link prompt
 * (contentLayout) and the status screen (statusLayout). Linking goes through launchAlexaOrWeb,
 * either to the installed app or to ShowWebActivity, whose result redraws the status. Unlinking
 * asks for confirmation, calls unbindAlexa2, and finishes on success.
 */
package com.welrerio.wifi.activity.DsBridge.BindToThird;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.user.AppSettings;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.Models.AlexaRequest;
import com.welrerio.wifi.WebService.Models.AlexaUrlResponse;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;

public class BindToAlexaActivity extends ActivityBase
{
	/**
	 * Static, so both link fields keep the values from the last onAlexaUrlLoaded across instances.
	 * The skillname path in onCreate never sets them, so it uses whatever an earlier load stored.
	 */
	static String appLinkUrl;
	LinearLayout contentLayout;
	LinearLayout statusLayout;
    private String skillName;
	private String state;
	static String webLinkUrl;

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
	 * return with ret still true means the package is installed.
	 */
	private boolean isAlexaInstalled(){
        boolean ret = true;
        try {
            getApplicationContext().getPackageManager().getPackageInfo("com.amazon.dee.app", 0);
        }catch (PackageManager.NameNotFoundException e) {
            ret = false;
        }
        return ret;
    }

	/**
	 * If the package is installed, it opens appLinkUrl with ACTION_VIEW and finishes; if starting
	 * that fails, the error is printed and this screen stays. Otherwise it opens ShowWebActivity
	 * with the web address and state for request 111, and onActivityResult picks up the outcome.
	 */
	private void launchAlexaOrWeb(){
        if(isAlexaInstalled()){
            try{
                Intent searchIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(appLinkUrl));
                startActivity(searchIntent);
                finish();
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            Intent intent = new Intent(this, ShowWebActivity.class);
            intent.putExtra("weburl", webLinkUrl);
			intent.putExtra("state", state);
            startActivityForResult(intent, 111);
        }
    }

	/**
	 * Opens a fixed help page through openUrl. It is used by the go-link text in the unbound
	 * status view.
	 */
	private void openFaqPage(View view) {
		String faqUrl="http://faqsys.example:8089/faqIndex.html?contentUniID=f7e9e9665ccf4b17bf97611b4b49f9c2";
		openUrl(faqUrl);
	}

	private void onPrimaryButtonClicked(View view) {
		launchAlexaOrWeb();
	}

	/**
	 * skillName is passed along rather than read from the field, so the failure message names the
	 * skill this status view was drawn for.
	 */
	private void onUnbindClicked(String skillName, View view) {
		showCustomConfirmDialog(getString(ResourceIds4.alexa_unbind_title),
				getString(ResourceIds4.alexa_unbind_message),
				getString(ResourceIds4.alexa_unbind_confirm),
				getString(ResourceIds4.alexa_unbind_cancel),
				result -> onConfirmUnbind(skillName, result));
	}

	private void onConfirmUnbind(String skillName, boolean confirmed) {
		if (!confirmed)
			return;

		showLoadingDialog();
		// A success value goes to onUnbindResult and a request error goes to BindErrorHandler.
		// Both dismiss the loading dialog opened just above.
		WelrerioService.unbindAlexa2().subscribe(success -> onUnbindResult(skillName, success), new BindErrorHandler(this, skillName));
	}

	/**
	 * true shows a notice whose dismissal finishes the activity. false shows the failure text and
	 * leaves the screen open so the user can retry.
	 */
	private void onUnbindResult(String skillName, Boolean success) {
		dismissLoadingDialog();
		if (success) {
			showNotice("", getString(ResourceIds4.alexa_unbind_success), dismissed -> onDialogDismissed(dismissed));
		} else {
			showSimpleDialog("", getString(ResourceIds4.alexa_unbind_failed).replace("{skillname}", skillName));
		}
	}

	private void onDialogDismissed(boolean dismissed) {
		finish();
	}

	/**
	 * Builds the account-link page address from the logged-in user's email and hands it to
	 * openUrl. It is wired to the go-website text on the link prompt.
	 */
	private void openAccountLinkPage(LoginResponse loginInfo, View view) {
		String faqUrl= "http://faqsys.example:8089/wifi/alexa?fromApp=ZGBLE&accountEmail="+loginInfo.userEmail+"&webType=Android";
		openUrl(faqUrl);
	}

	/**
	 * Same address as openAccountLinkPage; it is wired to the go-link text in the bound status
	 * view.
	 */
	private void openAccountLinkPageAlt(LoginResponse loginInfo, View view) {
		String faqUrl= "http://faqsys.example:8089/wifi/alexa?fromApp=ZGBLE&accountEmail="+loginInfo.userEmail+"&webType=Android";
		openUrl(faqUrl);
	}

    /**
     * Does not check requestCode, so any RESULT_OK redraws the status. It uses the "result" extra
     * (default false) and the skillName already held.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            boolean tmp = data.getBooleanExtra("result",false);
            showBindState(tmp,skillName);
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.activity_bind_to_alexa);
		final Toolbar toolbar = (Toolbar) findViewById(ResIds.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(view -> onNavigateUp(view));
		getSupportActionBar().setTitle("Alexa");

		contentLayout = (LinearLayout)findViewById(ResIds.layout_content);

		// A skillname extra means the caller already knows the binding state (as
		// OAuthAlexaActivity supplies), so no request is made. Without it, the state is fetched
		// from the server.
		Intent intent = getIntent();
		if (intent.getStringExtra("skillname") != null){
			skillName = intent.getStringExtra("skillname");
			boolean bind = intent.getBooleanExtra("bind",false);
			showBindState(bind,skillName);
		}else {
			showLoadingDialog();
			AlexaRequest req = new AlexaRequest();
			WelrerioService.bindToAlexa2(req).subscribe(
					alexaInfo -> onAlexaUrlLoaded(alexaInfo),
					new ErrorConsumer() {
						@Override
						public void onError(RequestErrorException e) {
							showRequestError(e);
						}

						private void showRequestError(RequestErrorException e) {
							dismissLoadingDialog();
							// The error code replaces the {%@} placeholder in the title, and
							// dismissing the notice finishes the activity, so a failed load never
							// leaves an empty screen.
							showNotice(
									getString(ResourceIds4.request_failed_code).replace("{%@}", "" + e.getErrorCode()),
									e.getMessage(),
									dismissed -> onErrorDismissed(dismissed));
						}

						private void onErrorDismissed(boolean dismissed) {
							BindToAlexaActivity.this.finish();
						}
					});
		}
    }

	private void onAlexaButtonClicked(View view) {
		launchAlexaOrWeb();
	}


	private void onNavigateUp(View view) {
		finish();
	}

	/**
	 * Stores the response in the fields and then chooses a view. bind=true gives the bound status.
	 * bind=false with an empty app link gives the unbound status screen. bind=false with an app
	 * link gives the link prompt via showUnboundState.
	 */
	private void onAlexaUrlLoaded(AlexaUrlResponse alexaInfo) {
		dismissLoadingDialog();
		boolean bind = alexaInfo.bind;
		String appLink = alexaInfo.appLinkUrl;
        appLinkUrl = appLink;
        String webLink = alexaInfo.webLinkUrl;
        webLinkUrl = webLink;
        skillName = alexaInfo.skillName;
		state = alexaInfo.state;
		if(bind){
			showBindState(bind,skillName);
		}else {
			if (TextUtils.isEmpty(appLink)) {
				showBindState(bind, skillName);
			} else {
				showUnboundState();
			}
		}
	}

	/**
	 * Only reveals contentLayout; statusLayout is left as it is. The login response is read once
	 * here, and the click handler uses that snapshot.
	 */
	private void showUnboundState() {
		Button btnAlexa = (Button)findViewById(ResIds.btn_alexa);
		TextView tvGoWebsite = (TextView)findViewById(ResIds.tv_go_website);

		contentLayout.setVisibility(View.VISIBLE);
		btnAlexa.setOnClickListener(view -> onAlexaButtonClicked(view));

		LoginResponse loginInfo = AppSettings.getInstance().getLoginResponse();
		tvGoWebsite.setOnClickListener(view -> openAccountLinkPage(loginInfo, view));
	}

	/**
	 * Every call hides the link prompt, shows the status layout and re-attaches both button
	 * listeners. That lets onActivityResult call it again with a new bind value, and the unbind
	 * handler captures the skillName passed here.
	 */
	private void showBindState(boolean bind, String skillName) {
		contentLayout.setVisibility(View.GONE);
		ImageView imgLogo = (ImageView)findViewById(ResIds.img_logo);
		TextView tvHint = (TextView)findViewById(ResIds.tv_hint);
		Button btnActivateSkill = (Button)findViewById(ResIds.btn_activate_skill);
		Button btnUnbindAccount = (Button)findViewById(ResIds.btn_unbind_account);

		statusLayout = (LinearLayout)findViewById(ResIds.layout_status);
		statusLayout.setVisibility(View.VISIBLE);
		TextView tvWarning = (TextView)findViewById(ResIds.tv_warning);
		TextView tvGoLink = (TextView)findViewById(ResIds.tv_go_link);

		btnActivateSkill.setOnClickListener(view -> onPrimaryButtonClicked(view));
		btnUnbindAccount.setOnClickListener(view -> onUnbindClicked(skillName, view));

		// Bound: hint and warning get {appname}, {skillname} and {account} filled in. The unbind
		// button and warning become visible, and the go-link text opens the account-link page.
		if (bind) {
			// 已绑定
			String hint = getString(ResourceIds4.alexa_bound_hint)
					.replace("{appname}", getString(ResourceIds4.app_name))
					.replace("{skillname}", skillName)
					.replace("{account}", AppSettings.getInstance().getLoginResponse().userName);
			String warning = getString(ResourceIds4.alexa_unbind_warning)
					.replace("{skillname}", skillName);
			imgLogo.setImageResource(ResourceIds.alexa_bound);
			tvHint.setText(hint);
			btnActivateSkill.setText(ResourceIds4.alexa_open);
			btnUnbindAccount.setVisibility(View.VISIBLE);
			tvGoLink.setText(ResourceIds4.alexa_go_link);
			tvGoLink.setVisibility(View.VISIBLE);
			LoginResponse loginInfo = AppSettings.getInstance().getLoginResponse();
			tvGoLink.setOnClickListener(view -> openAccountLinkPageAlt(loginInfo, view));
			tvWarning.setVisibility(View.VISIBLE);
			tvWarning.setText(warning);
		} else {
			// 未绑定
			String hint = getString(ResourceIds4.alexa_unbound_hint)
					.replace("{appname}", getString(ResourceIds4.app_name))
					.replace("{skillname}", skillName)
					.replace("{account}", AppSettings.getInstance().getLoginResponse().userName);
			// Unbound: unbind button and warning are hidden, the primary button reads as
			// link-account but still runs launchAlexaOrWeb, and the go-link text opens the help
			// page instead.
			imgLogo.setImageResource(ResourceIds.alexa_unbound);
			tvHint.setText(hint);
			btnActivateSkill.setText(ResourceIds4.alexa_link_account);
			btnUnbindAccount.setVisibility(View.GONE);
			tvWarning.setVisibility(View.GONE);
			tvGoLink.setVisibility(View.VISIBLE);
			tvGoLink.setOnClickListener(view -> openFaqPage(view));
		}
	}
}
