/*
 * Connects the network-diagnosis screen's views to NetworkDiagnoseActivity and sends clicks on its
 * start, stop and submit buttons to the activity's start(), stop() and submit(). The constructor
 * looks up every view at once, while unbind() nulls the same fields and removes the three
 * listeners. Field and listener state live in this object between the two calls, and unbind() must
 * come after the constructor and only once.
 */
package com.welrerio.wifi.activity.NetworkDiagnoseForDevice;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

/**
 * The activity creates one of these per inflated view and keeps it as an Unbinder until its views
 * are torn down.
 */
public class NetworkDiagnoseActivity_ViewBinding implements Unbinder {
    /**
     * Non-null only between construction and unbind(); unbind() uses it to detect a repeated call.
     */
    private NetworkDiagnoseActivity target;

    /**
     * These three hold the clickable views apart from the activity's fields, so their listeners
     * can be removed after those fields are cleared.
     */
    private View btnStartView;
    private View btnStopView;
    private View btnSubmitView;

    /**
     * A missing id or a view of the wrong class throws at once with a message naming the field
     * and, for buttons, the method.
     */
    public NetworkDiagnoseActivity_ViewBinding(final NetworkDiagnoseActivity target, View source) {
        this.target = target;

        View view;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tvNetworkDiagnose = Utils.findRequiredViewAsType(source, R.id.tv_network_diagnose, "field 'tvNetworkDiagnose'", TextView.class);
        // The description mentions both the field and the method because this one view supplies
        // the btn_start field and also receives start() clicks.
        view = Utils.findRequiredView(source, R.id.btn_start, "field 'btn_start' and method 'start'");
        // castView checks that the view found in the line above is a Button before the activity
        // gets it.
        target.btn_start = Utils.castView(view, R.id.btn_start, "field 'btn_start'", Button.class);
        btnStartView = view;
        // Debouncing ignores a click that arrives too soon after the last one, so one tap cannot
        // start two diagnosis runs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.start();
            }
        });
        // Each pg_ and iv_ pair below is a progress bar plus an image for one diagnosis step; the
        // activity sets them, and this code only binds them.
        target.ll_diagnose = Utils.findRequiredViewAsType(source, R.id.ll_diagnose, "field 'll_diagnose'", LinearLayout.class);
        target.check_progress = Utils.findRequiredViewAsType(source, R.id.check_progressBar, "field 'check_progress'", ProgressBar.class);
        target.pg_local = Utils.findRequiredViewAsType(source, R.id.pg_local, "field 'pg_local'", ProgressBar.class);
        target.iv_local = Utils.findRequiredViewAsType(source, R.id.iv_local, "field 'iv_local'", ImageView.class);
        target.pg_baidu = Utils.findRequiredViewAsType(source, R.id.pg_baidu, "field 'pg_baidu'", ProgressBar.class);
        target.iv_baidu = Utils.findRequiredViewAsType(source, R.id.iv_baidu, "field 'iv_baidu'", ImageView.class);
        target.pg_apple = Utils.findRequiredViewAsType(source, R.id.pg_apple, "field 'pg_apple'", ProgressBar.class);
        target.iv_apple = Utils.findRequiredViewAsType(source, R.id.iv_apple, "field 'iv_apple'", ImageView.class);
        target.pg_google = Utils.findRequiredViewAsType(source, R.id.pg_google, "field 'pg_google'", ProgressBar.class);
        target.iv_google = Utils.findRequiredViewAsType(source, R.id.iv_google, "field 'iv_google'", ImageView.class);
        target.pg_web = Utils.findRequiredViewAsType(source, R.id.pg_webServer, "field 'pg_web'", ProgressBar.class);
        target.iv_web = Utils.findRequiredViewAsType(source, R.id.iv_webServer, "field 'iv_web'", ImageView.class);
        target.pg_device = Utils.findRequiredViewAsType(source, R.id.pg_deviceServer, "field 'pg_device'", ProgressBar.class);
        target.iv_device = Utils.findRequiredViewAsType(source, R.id.iv_deviceServer, "field 'iv_device'", ImageView.class);
        // Stop and submit follow the same pattern as start: look up once, cast, remember the view,
        // then attach a debounced listener.
        view = Utils.findRequiredView(source, R.id.btn_stop, "field 'btn_stop' and method 'stop'");
        target.btn_stop = Utils.castView(view, R.id.btn_stop, "field 'btn_stop'", Button.class);
        btnStopView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.stop();
            }
        });
        // Clicks on the submit view call submit() on the activity passed in, which the anonymous
        // listener captures as final.
        view = Utils.findRequiredView(source, R.id.btn_submit, "field 'btn_submit' and method 'submit'");
        target.btn_submit = Utils.castView(view, R.id.btn_submit, "field 'btn_submit'", Button.class);
        btnSubmitView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.submit();
            }
        });
        // These two rows are bound like the others, so the activity can show or hide a whole
        // step's row.
        target.ll_baidu = Utils.findRequiredViewAsType(source, R.id.ll_baidu, "field 'll_baidu'", LinearLayout.class);
        target.ll_google = Utils.findRequiredViewAsType(source, R.id.ll_google, "field 'll_google'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        NetworkDiagnoseActivity target = this.target;
        // Reading the field into a local and nulling it first makes any second call throw here
        // instead of working on fields that are already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.tvNetworkDiagnose = null;
        target.btn_start = null;
        target.ll_diagnose = null;
        target.check_progress = null;
        target.pg_local = null;
        target.iv_local = null;
        target.pg_baidu = null;
        target.iv_baidu = null;
        target.pg_apple = null;
        target.iv_apple = null;
        target.pg_google = null;
        target.iv_google = null;
        target.pg_web = null;
        target.iv_web = null;
        target.pg_device = null;
        target.iv_device = null;
        target.btn_stop = null;
        target.btn_submit = null;
        target.ll_baidu = null;
        target.ll_google = null;

        // Detaching the listeners drops their references to the activity, so a view that outlives
        // it does not keep it in memory.
        btnStartView.setOnClickListener(null);
        btnStartView = null;
        btnStopView.setOnClickListener(null);
        btnStopView = null;
        btnSubmitView.setOnClickListener(null);
        btnSubmitView = null;
    }
}
