/*
 * Binds OTAActivity's progress bar, failure panel, error texts and toolbar from the given layout
 * root, and wires the btn_retry button to retry. The constructor does every lookup and
 * registration. unbind undoes both by clearing the activity's references and the retry listener,
 * and it throws if called again.
 */
package com.welrerio.wifi.activity.DeviceInfo;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.welrerio.blev2.R;

public class OTAActivity_ViewBinding implements Unbinder {
  private OTAActivity target;

  /**
   * The activity gets no field for the retry button, so this binding holds the only reference
   * unbind uses to detach its listener.
   */
  private View retryView;

  public OTAActivity_ViewBinding(final OTAActivity target, View source) {
    this.target = target;

    // Binding fails here unless the layout declares a NumberProgressBar under this id.
    target.pb = Utils.findRequiredViewAsType(source, R.id.pb, "field 'pb'", NumberProgressBar.class);
    target.sv_fail = Utils.findRequiredViewAsType(source, R.id.sv_fail, "field 'sv_fail'", ScrollView.class);
    target.tv_error_code = Utils.findRequiredViewAsType(source, R.id.tv_error_code, "field 'tv_error_code'", TextView.class);
    target.tv_fail_more = Utils.findRequiredViewAsType(source, R.id.tv_fail_more, "field 'tv_fail_more'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_retry, "method 'retry'");
    retryView = view;
    // The click is debounced, so a burst of taps does not queue several retry calls at once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.retry();
      }
    });
  }

  @Override
  public void unbind() {
    OTAActivity target = this.target;
    // Clearing target first makes any later unbind call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pb = null;
    target.sv_fail = null;
    target.tv_error_code = null;
    target.tv_fail_more = null;
    target.toolbar = null;

    // Dropping the listener also drops the anonymous class's hold on target.
    retryView.setOnClickListener(null);
    retryView = null;
  }
}
