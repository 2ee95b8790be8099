/*
 * JavaScript bridge for a help page: two callbacks forward to an optional HelpListener, and
 * callProgress streams a countdown to the page.
 */
package web.bridge;

import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;

import wendu.dsbridge.CompletionHandler;

public class HelpJsBridge {

    private HelpListener helpListener;
    public void setListener(HelpListener helpListener) {
        this.helpListener = helpListener;
    }
    public interface HelpListener {
        void onOpenFaqs();
        void onOpenUrl(Object msg);
    }

    @JavascriptInterface
    public void callBackOpenFaqs(Object msg) {
        // Calls made before setListener are dropped; msg is not used here.
        if (helpListener != null){
            helpListener.onOpenFaqs();
        }
    }
    @JavascriptInterface
    public void callBackOpenUrl(Object msg) {
        if (helpListener != null){
            helpListener.onOpenUrl(msg);
        }
    }
    @JavascriptInterface
    public void callProgress(Object msg, final CompletionHandler handler) {
        // Runs 11 seconds with one-second ticks; each tick sends i (10, 9, ...) as progress
        // without ending the call, and onFinish ends it with 0.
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
