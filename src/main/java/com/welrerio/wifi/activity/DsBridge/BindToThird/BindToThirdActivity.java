/*
 * Hosts a DSBridge DWebView page that lists third-party integrations for the logged-in account.
 * initWebView builds the page address from the user's email and the app version code, and
 * registers a WebJsBridge. The bridge's onCallback turns the page's string messages into native
 * actions: "callBackAlexa" opens BindToAlexaActivity. The toolbar's back arrow follows the web
 * history, the close icon finishes the activity, and a progress bar tracks loading.
 */
package com.welrerio.wifi.activity.DsBridge.BindToThird;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.user.AppSettings;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.Models.AlexaResult;

import web.bridge.WebJsBridge;

import wendu.dsbridge.DWebView;

public class BindToThirdActivity extends ActivityBase
{
	DWebView webView;
	ImageView backButton;
	ImageView closeButton;
	TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.activity_bind_to_third);
        // Runs before backButton is looked up. The web callbacks that touch backButton only fire
        // after loading, on the UI thread, once onCreate has assigned it.
        initWebView();
		backButton = (ImageView)findViewById(ResIds.iv_back);
		closeButton = (ImageView)findViewById(ResIds.iv_close);
		titleView = (TextView)findViewById(ResIds.tv_title);
		// Hidden until onPageFinished finds history to go back to.
		backButton.setVisibility(View.GONE);

		// Back steps through the web history only; leaving the screen is the close icon's job.
		backButton.setOnClickListener(view -> onBackClicked(view));
		closeButton.setOnClickListener(view -> onCloseClicked(view));
	}

	private void onCloseClicked(View view) {
		finish();
	}

	private void onBackClicked(View view) {
		webView.goBack();
	}

	private void initWebView(){

		webView = (DWebView) findViewById(ResIds.web_view);
		ProgressBar progressBar = (ProgressBar)findViewById(ResIds.progress_bar);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);

		// The email and version code are appended as query values, and openPay is always false.
		String uUrl="http://faqsys.example:8089/wifi/thirdParty?fromApp=ZGBLE&accountEmail="+AppSettings.getInstance().getLoginResponse().userEmail+"&webType=Android&" +
				"buildVersion="+App.getInstance().getVersionCode()+"&openPay=false";

		WebJsBridge js = new WebJsBridge();
		// Dispatch is by exact string. "callBackIFTTT" goes to a handler that does nothing, and
		// any other string is ignored.
		WebJsBridge.AlexaListener listener = new WebJsBridge.AlexaListener() {

			@Override
			public void onCallback(String s) {
				if(s.equals("callBackAlexa")){
					handleAlexaCallback(BindToThirdActivity.this);
				}else if(s.equals("callBackIFTTT")){
					handleIftttCallback(BindToThirdActivity.this);
				}
			}

			@Override
			public void onResult(AlexaResult alexaResult) {

			}
		};

		js.setListener(listener);
		// Registered without a namespace, so the page calls the bridge's methods at the top level.
		webView.addJavascriptObject(js,null);

		webView.setWebViewClient( new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String s) {
				super.onPageFinished(webView, s);
				// Re-evaluated after each page load, so the arrow appears only while goBack has
				// somewhere to go.
				if (webView.canGoBack()) {
					backButton.setVisibility(View.VISIBLE);
				} else {
					backButton.setVisibility(View.GONE);
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; any lower value shows it and sets the level.
				if (newProgress == 100){
					progressBar.setVisibility(View.GONE);
				}else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Ignores the page's own title and always shows the fixed third-party title.
				titleView.setText(ResourceIds4.third_party_title);
			}
		});
		webView.loadUrl(uUrl);
	}

	/**
	 * These static helpers take the activity explicitly, so the anonymous listener does not call
	 * instance methods directly.
	 */
	private static void handleIftttCallback(BindToThirdActivity activity) {
		activity.ignoreIftttCallback();
	}

	private static void handleAlexaCallback(BindToThirdActivity activity) {
		activity.openAlexaActivity();
	}

	private void ignoreIftttCallback() {
	}


	/**
	 * Starts BindToAlexaActivity without extras, so it fetches the binding state from the server.
	 * This activity stays in the back stack.
	 */
	private void openAlexaActivity() {
		Intent intent = new Intent(this, BindToAlexaActivity.class);
		startActivity(intent);
	}
}
