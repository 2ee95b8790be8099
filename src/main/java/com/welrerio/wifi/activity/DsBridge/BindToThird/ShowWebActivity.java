/*
 * Shows a web page from the launching intent in a DWebView and returns a boolean "result" extra to
 * the caller once the page reports a linking outcome. The page reports through a WebJsBridge
 * listener. A returned code is accepted only when it is non-empty and its state matches the
 * "state" extra sent in. It is then sent to WelrerioService, and the service's answer becomes the
 * result. The back button, progress bar and title follow the page's history, load progress and
 * title. onCreate binds the header views and reads the extras before loadPage, because the web
 * callbacks write to those views and onResult reads the state.
 */
package com.welrerio.wifi.activity.DsBridge.BindToThird;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.WebService.Models.AlexaResult;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import remote.ErrorConsumer;
import web.bridge.WebJsBridge;

import wendu.dsbridge.DWebView;

public class ShowWebActivity extends ActivityBase {
    DWebView webView;
    /**
     * Copied from the launching intent in onCreate before loadPage runs, so it is set before any
     * bridge result can arrive.
     */
    String state;
    ImageView backButton;
    ImageView closeButton;
    TextView titleView;

    /**
     * Configures settings, the JS bridge and both clients before calling loadUrl last, so every
     * handler is in place before the first page callback fires.
     */
    private void loadPage(String url) {
        webView =  findViewById(ResIds.web_view);
        ProgressBar progressBar = findViewById(ResIds.progress_bar);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        WebJsBridge jsBridge = new WebJsBridge();
        jsBridge.setListener(new WebJsBridge.AlexaListener() {
            // Used only on a successful server call: the boolean the service returns becomes the
            // "result" extra, always with RESULT_OK.
            private void finishWithResult(Intent intent, Boolean result) {
                intent.putExtra("result", result.booleanValue());
                ShowWebActivity.this.setResult(RESULT_OK, intent);
                ShowWebActivity.this.finish();
            }

            @Override
            public void onResult(AlexaResult result) {
                final Intent intent = new Intent();
                // The code is exchanged only if the page sent one and echoed the same state the
                // caller supplied. For example, a state of "abc" passed in and "abc" returned
                // proceeds to the link request with platform "android".
                if (!TextUtils.isEmpty(result.code) && ShowWebActivity.this.state.equals(result.state)) {
                    WelrerioService.linkAlexa("android", result.code).subscribe(linked -> finishWithResult(intent, linked), new ErrorConsumer() {
                        // The dismissal flag is ignored; the screen closes however the notice is
                        // dismissed.
                        private void finishAfterNotice(boolean z) {
                            ShowWebActivity.this.finish();
                        }

                        @Override
                        public void onError(RequestErrorException error) {
                            // A failed request still uses RESULT_OK with result false, and the
                            // result is set before the notice so it is in place when the notice
                            // closes the screen.
                            intent.putExtra("result", false);
                            ShowWebActivity.this.setResult(RESULT_OK, intent);
                            ShowWebActivity showWebActivity = ShowWebActivity.this;
                            // The "{%@}" placeholder in the error template is replaced with the
                            // numeric error code, e.g. 500 gives the template with "500" in its
                            // place.
                            showWebActivity.showNotice(showWebActivity.getString(ResourceIds4.request_error_code).replace("{%@}", error.getErrorCode() + ""), error.getMessage(), z -> finishAfterNotice(z));
                        }
                    });
                } else if (result.error.equals("access_denied")) {
                    // Only the "access_denied" error returns RESULT_CANCELED, which lets the
                    // caller tell a refusal apart from other failures, since those return
                    // RESULT_OK with false.
                    intent.putExtra("result", false);
                    ShowWebActivity.this.setResult(RESULT_CANCELED, intent);
                    ShowWebActivity.this.finish();
                } else {
                    intent.putExtra("result", false);
                    ShowWebActivity.this.setResult(RESULT_OK, intent);
                    ShowWebActivity.this.finish();
                }
            }

            // Values that arrive through this callback are dropped; only onResult ends the screen.
            @Override
            public void onCallback(String code) {

            }
        });
        // Registered with a null namespace, so the page reaches the bridge's methods without a
        // prefix.
        webView.addJavascriptObject(jsBridge, null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String title) {
                super.onPageFinished(view, title);
                // Recomputed after every finished page, so the back button shows exactly when the
                // web history has an earlier entry.
                if (view.canGoBack()) {
                    ShowWebActivity.this.backButton.setVisibility(View.VISIBLE);
                } else {
                    ShowWebActivity.this.backButton.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // The bar is hidden only at 100; any lower value shows it and updates its fill.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(webView, newProgress);
            }
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                ShowWebActivity.this.titleView.setText(title);
            }
        });

        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.activity_show_web);
        // These header views must be bound before loadPage because the web callbacks update them.
        backButton = (ImageView) findViewById(ResIds.back_button);
        closeButton = (ImageView) findViewById(ResIds.close_button);
        titleView = (TextView) findViewById(ResIds.title_text);
        // Starts hidden; onPageFinished shows it once there is history to go back through.
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(
                 (View view) -> onBackClick(view));
        closeButton.setOnClickListener(
                 (View view) -> onCloseClick(view));
        Intent intent = getIntent();
        String url = intent.getStringExtra("weburl");
        state = intent.getStringExtra("state");
        loadPage(url);
    }

    private void onBackClick(View v) {
        // Steps back through the web history rather than leaving the screen; the button is only
        // visible when canGoBack was true.
        webView.goBack();
    }

    private void onCloseClick(View v) {
        // The close button finishes without setting a result.
        finish();
    }

}
