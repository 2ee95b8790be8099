/*
 * Shows a feedback web page in a DWebView and hands it a JSON snapshot of user, app, network and
 * connected-device state. onCreate runs in a fixed order: it reads the "log" extra, sets up the
 * view, fills feedbackInfo, then builds feedbackUri from the user name and loads it. Each finished
 * load on the feedback host receives the snapshot through the "nativeToJs" handler. Links to any
 * other destination are handed to an external app. When the page asks for a file, a system image
 * chooser opens with request code 10000, and its result is routed back to the waiting
 * ValueCallback.
 */
package com.welrerio.wifi.activity.DsBridge.Feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.FeedbackAllInfo;
import com.welrerio.wifi.WebService.Models.FeedbackDeviceInfo;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import app.user.AppSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

import web.bridge.HelpJsBridge;
import network.WifiHelper;

import wendu.dsbridge.DWebView;

public class FeedbackActivity extends ActivityBase {

    DWebView webView;
    private String logText;
    private ValueCallback uploadCallback;
    /**
     * Holds the WebView's pending file request from onShowFileChooser until the chooser returns;
     * it is cleared after one delivery so each request is answered once.
     */
    private ValueCallback fileChooserCallback;
    /**
     * Filled once from ConnectionManager in populateFeedbackInfo; each entry becomes one
     * FeedbackDeviceInfo.
     */
    private ArrayList deviceModules = new ArrayList();
    private FeedbackDeviceInfo deviceInfo;
    /**
     * Built before the first page load and serialized again on every finished feedback page.
     */
    private FeedbackAllInfo feedbackInfo = new FeedbackAllInfo();
    private Uri feedbackUri;

    /**
     * Matches on https, a case-insensitive host match and an identical port. Uri.getPort returns
     * -1 when no port is written, so a URL on the right host but without the explicit port does
     * not match. It returns false until feedbackUri is assigned in onCreate.
     */
    private boolean isFeedbackPage(String url) {
        if (url == null || feedbackUri == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme())
                && feedbackUri.getHost() != null
                && feedbackUri.getHost().equalsIgnoreCase(uri.getHost())
                && feedbackUri.getPort() == uri.getPort();
    }

    public class FileChooserChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
            FeedbackActivity.this.fileChooserCallback = filePathCallback;
            FeedbackActivity.this.launchImageChooser();
            return true;
        }
    }

    private String getWifiSsid() {
        return new WifiHelper(this).getSsid();
    }

    private static void checkSuccess(Object res) {
        res.equals("success");
    }

    /**
     * With a multi-select result, each ClipData item becomes one Uri. A single data string
     * replaces that array when present. For example, three picked images and no data string give
     * three Uris. A cancelled or empty result leaves the array null.
     */
    private void handleFileChooserResult(int reqCode, int resultCode, Intent resultData) {
        if (reqCode == 10000 && this.fileChooserCallback != null) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                String dataString = resultData.getDataString();
                ClipData clipData = resultData.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // The callback is answered even with null so the WebView treats the request as
            // finished, and it is cleared afterwards.
            this.fileChooserCallback.onReceiveValue(results);
            this.fileChooserCallback = null;
        }
    }

    private void launchImageChooser() {
        // Asks for openable image content through a system chooser; request code 10000 is the one
        // onActivityResult and handleFileChooserResult check for.
        Intent i = new Intent("android.intent.action.GET_CONTENT");
        i.addCategory("android.intent.category.OPENABLE");
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), 10000);
    }

    public void setupWebView() {
        Toolbar toolbar =findViewById(ResIds.toolbar);
        toolbar.setTitle(ResourceIds4.feedback_title);
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon closes the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.this.finish();
            }
        });

        webView = findViewById(ResIds.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        HelpJsBridge helpBridge = new HelpJsBridge();
        helpBridge.setListener(new HelpJsBridge.HelpListener() {
            @Override
            public void onOpenUrl(Object o) {
                // The page must pass a string here, since the argument is cast directly.
                FeedbackActivity.this.openUrl((String) o);
            }

            @Override
            public void onOpenFaqs() {
                FeedbackActivity.this.openUrl("https://faqsys.example:4489/blueTooth/device/help");
            }
        });
        webView.addJavascriptObject(helpBridge, null);
        webView.setWebChromeClient(new FileChooserChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Pairs with showLoadingDialog in onPageStarted, so the dialog is up only while a
                // page is loading.
                FeedbackActivity.this.dismissLoadingDialog();
                if (FeedbackActivity.this.isFeedbackPage(url)) {
                    FeedbackActivity.this.sendFeedbackToJs();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Feedback-host URLs stay in the WebView. Anything else goes to a browsable
                // ACTION_VIEW intent, and true is returned either way, so the WebView itself never
                // leaves the feedback host. If no app can open the link, the tap is dropped.
                if (FeedbackActivity.this.isFeedbackPage(url)) {
                    return false;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    FeedbackActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                FeedbackActivity.this.showLoadingDialog();
            }
        });
    }

    public void sendFeedbackToJs() {
        // Gson turns the whole feedbackInfo into one JSON string, which is passed as the single
        // argument to the page's "nativeToJs" handler; the page's return value goes to
        // checkSuccess.
        webView.callHandler("nativeToJs", new Object[]{new com.google.gson.Gson().toJson(this.feedbackInfo)}, retValue -> checkSuccess(retValue));
    }

    /**
     * Runs once from onCreate before the page loads. It creates one device entry per module and
     * adds user, version, network, log, mode, id and time zone fields.
     */
    public void populateFeedbackInfo() {
        ArrayList<BaseDeviceInfo> devices = ConnectionManager.getCurrent().getAllDeviceModules();
        deviceModules.addAll(devices);
        Iterator iterator = deviceModules.iterator();

        while (iterator.hasNext()) {
            BaseDeviceInfo baseDeviceInfo = (BaseDeviceInfo) iterator.next();
            deviceInfo = new FeedbackDeviceInfo();
            deviceInfo.setDeviceType(baseDeviceInfo.getProtocolType());
            deviceInfo.setDeviceName(baseDeviceInfo.getName());
            deviceInfo.setMacAddress(baseDeviceInfo.getMacAddress());
            deviceInfo.setVersionNum(baseDeviceInfo.getLedVersion());
            // Local is true only for LocalConnected and remote only for RemoteOnLine; every other
            // status reports false.
            deviceInfo.setLocal(baseDeviceInfo.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
            deviceInfo.setRemote(baseDeviceInfo.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine);

            feedbackInfo.feedbackList.add(deviceInfo);
        }

        feedbackInfo.userName = AppSettings.getInstance().getUser().userName;
        feedbackInfo.token = AppSettings.getInstance().getToken();
        // The version name and build number are joined into one label: name X and code N give "X
        // (Build N)".
        feedbackInfo.appVer = App.getInstance().getVersionName() + " (Build " + App.getInstance().getVersionCode() + ")";
        feedbackInfo.ssid = getWifiSsid();
        feedbackInfo.buildVersion = App.getInstance().getVersionCode();

        // The field is set only when the launching intent carried a "log" extra; otherwise it
        // keeps the model's default.
        if (logText != null) {
            feedbackInfo.log = logText;
        }

        // Read from the stored settings key, defaulting to false when it was never written.
        boolean localModeUsed = AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE_USED", false);
        feedbackInfo.localModeUsed = localModeUsed;
        feedbackInfo.buglyDeviceId = AppSettings.getInstance().getBuglyDeviceId();
        feedbackInfo.timeZone = TimeZone.getDefault().getID();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Object results;
        // Only the image-chooser request code is handled. A pending fileChooserCallback takes
        // precedence, and uploadCallback only ever receives the single intent data Uri.
        if (requestCode == 10000) {
            if (this.uploadCallback != null || this.fileChooserCallback != null) {
                results = null;
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    results = intent.getData();
                }
                if (this.fileChooserCallback != null) {
                    handleFileChooserResult(requestCode, resultCode, intent);
                } else if (this.uploadCallback != null) {
                    this.uploadCallback.onReceiveValue(results);
                    this.uploadCallback = null;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.activity_feedback);
        logText = getIntent().getStringExtra("log");
        setupWebView();
        populateFeedbackInfo();
        // Built after populateFeedbackInfo because the query uses feedbackInfo.userName. It is
        // assigned before loadUrl, so the first onPageFinished already recognizes the feedback
        // host.
        feedbackUri = Uri.parse("https://assist.example:4473/feedback.html?userID=" + feedbackInfo.userName);
        webView.loadUrl(feedbackUri.toString());
    }
}
