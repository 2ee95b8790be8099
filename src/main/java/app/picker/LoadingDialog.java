/*
 * Shows a loading dialog with an optional message and an animated image, styled with
 * StyleIds.themeDefault. The animation is started from onWindowFocusChanged each time the window
 * gains focus.
 */
package app.picker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrerio.wifi.AppIds;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.StyleIds;

public class LoadingDialog extends Dialog {
    private Context context;

    public LoadingDialog(Context context) {
        super(context, StyleIds.themeDefault);
        this.context = context;
        this.setContentView(ResourceIds.dialogLoading);
        this.initWindow();
    }

    public void setMessage(CharSequence message) {
        TextView tv = (TextView) this.findViewById(ResIds.loadingMessage);
        // A null or empty message hides the text view with GONE, so the dialog keeps no space for
        // it.
        if (message != null && message.length() > 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(message);
            tv.invalidate();
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    private void initWindow() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reloads the animation from the stored context and restarts it on every focus gain.
        // Losing focus leaves it as it is.
        if (hasFocus) {
            ImageView imageView = (ImageView) this.findViewById(ResIds.loadingImage);
            Animation animation = AnimationUtils.loadAnimation(this.context, AppIds.defaultLayoutId);
            imageView.startAnimation(animation);
        }
    }
}
