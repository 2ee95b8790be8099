/*
 * Shows one web page in a WebView, titled and addressed by the "Title" and "Url" extras of the
 * launching intent. The WebChromeClient feeds load progress into a progress bar, and reaching 100
 * hides the bar and stops the swipe-refresh spinner. A refresh from a swipe or from the refresh
 * menu item reloads the page. It also starts a background thread that, 10 seconds later, posts to
 * the main-thread handler, which clears the spinner and bar even if the load never finishes. The
 * back key walks back through the WebView's history before it leaves the activity.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ActivityWeb extends ActivityBase {

    private WebView webView;

    private ProgressBar progressBar;

    private SwipeRefreshLayout refreshLayout;

    private String url;

    /**
     * Built with no Looper argument during construction, so it is bound to the main thread and may
     * touch the views the timeout thread cannot.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // The only message posted anywhere here is what 0, so each message hides the bar; the
            // spinner is stopped in every case.
            if (msg.what == 0 ||  !ActivityWeb.this.isFinishing() ) {
                progressBar.setVisibility(View.GONE);
            }
            refreshLayout.setRefreshing(false);

        };
    };

    // Ends the refresh indicator after 10 seconds
    private void startTimeoutThread() {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // An interrupted sleep still falls through to this line, which ends the refresh
                // early rather than leaving the spinner running.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    private void initViews(){
        progressBar = (ProgressBar) findViewById(ViewIds.webProgressBar);
        refreshLayout = (SwipeRefreshLayout)findViewById(ViewIds.webRefreshLayout);
        refreshLayout.setColorSchemeResources(ColorRes.refreshScheme);

        webView = (WebView)findViewById(ViewIds.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a Url extra nothing is loaded and the page stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the clicked link inside this WebView, so navigation stays in the activity
                // and builds the history that the back key uses.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // 100 is the final progress value, treated as load complete.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // With no url there is nothing to reload, but the timeout below still runs so the
                // spinner started by the swipe gets cleared.
                if (url != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    webView.reload();
                }
                startTimeoutThread();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityWeb);

        // A missing Title extra leaves the toolbar with its default title.
        String title = getIntent().getStringExtra("Title");
        url = getIntent().getStringExtra("Url");
        Toolbar toolbar = findViewById(ViewIds.webToolbar);
        if (title != null) {
            toolbar.setTitle(title);
        }
        setSupportActionBar(toolbar);
        initViews();
    }



    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(CandleResourceIds.webMenu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only a back key press is intercepted; while history exists it is consumed here, and
            // at the first page the activity handles it normally.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home ) {
            finish();
            return true;
        } else if (id == ViewIds.menuRefresh) {
            // While a refresh is already running, the item does nothing more, so no second reload
            // or timeout thread is started.
            if (refreshLayout.isRefreshing()) {
                return super.onOptionsItemSelected(item);
            }
            progressBar.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(true);
            webView.reload();
            startTimeoutThread();
        }

        return super.onOptionsItemSelected(item);
    }

}
