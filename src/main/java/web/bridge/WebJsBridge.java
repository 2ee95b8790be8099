/*
 * JavaScript bridge: two callbacks route page messages to an AlexaListener, and the remaining
 * methods are synchronous and asynchronous echo tests plus a progress countdown. Methods returning
 * String answer the page directly, while those taking a CompletionHandler answer through it.
 */
package web.bridge;

import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.welrerio.wifi.WebService.Models.AlexaResult;

import wendu.dsbridge.CompletionHandler;

public class WebJsBridge {

    /**
     * No null checks guard it, so setListener must run before the page sends a string to
     * callBackAlexa or callBackIFTTT.
     */
    private AlexaListener listener;

    public void setListener(AlexaListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public String callBackAlexa(Object msg) {
        if (msg instanceof String) {
            String text = (String) msg;
            // The literal "callBackAlexa" is a signal, not data: it goes to onCallback and returns
            // "true". Any other string is parsed as JSON into AlexaResult and returns null;
            // non-string messages are ignored.
            if (msg.toString().equals("callBackAlexa")) {
                listener.onCallback(msg.toString());
                return "true";
            }
            Gson gson = new Gson();
            AlexaResult result = gson.fromJson(text,  AlexaResult.class);
            listener.onResult(result);
        }
        return null;
    }

    public interface AlexaListener {
        void onResult(AlexaResult result);

        void onCallback(String message);
    }

    @JavascriptInterface
    public String callBackIFTTT(Object msg) {
        if (msg instanceof String) {
            String text = (String) msg;
            // Only the exact string "callBackIFTTT" reaches onCallback; anything else returns
            // null.
            if (msg.toString().equals("callBackIFTTT")) {
                listener.onCallback(text);
                return "true";
            }
        }
        return null;
    }

    @JavascriptInterface
    public String testNoArgSyn(Object msg) {
        return "testNoArgSyn called [ syn call]";
    }

    @JavascriptInterface
    public String testSyn(Object msg) {
        // Appends fullwidth brackets: "hi" returns "hi［syn call］".
        return msg + "\uff3bsyn call\uff3d";
    }

    @JavascriptInterface
    public void testNoArgAsyn(Object msg, CompletionHandler handler) {
        handler.complete("testNoArgAsyn   called [ asyn call]");
    }

    @JavascriptInterface
    public void testAsyn(Object msg, final CompletionHandler handler) {
        handler.complete(msg + " [ asyn call]");
    }

    @JavascriptInterface
    public void callProgress(Object msg, final CompletionHandler handler) {
        CountDownTimer countDownTimer = new CountDownTimer(11
                * 1000, 1000) {

            private int i = 10;

            @Override
            public void onTick(long l) {
                handler.setProgressData((i--));
            }

            @Override
            public void onFinish() {
                handler.complete(0);
            }
        };
        countDownTimer.start();
    }
}
