/*
 * Looks up the views AccessibilityActivity needs in an inflated layout, stores them in the
 * activity's fields, and sends clicks on the ll_cct row to setCCT. The constructor does every
 * lookup and wires the listener in one pass. unbind reverses this by nulling the activity's fields
 * and detaching the listener, and it may run only once per binding.
 */
package com.welrerio.wifi.activity.DeviceInfo;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

public class AccessibilityActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind runs; null afterwards marks the binding as cleared.
   */
  private AccessibilityActivity target;

  /**
   * The activity has no field for the ll_cct row, so it is kept here only so unbind can remove the
   * listener set on it.
   */
  private View cctView;

  public AccessibilityActivity_ViewBinding(final AccessibilityActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, naming the quoted
    // field in the message, so a layout mismatch fails while binding rather than at first use.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tv_name'", TextView.class);
    target.tv_cct_status = Utils.findRequiredViewAsType(source, R.id.tv_cct_status, "field 'tv_cct_status'", TextView.class);
    target.tv_cct_tips = Utils.findRequiredViewAsType(source, R.id.tv_cct_tips, "field 'tv_cct_tips'", TextView.class);
    target.rootView = Utils.findRequiredView(source, R.id.ll_root, "field 'rootView'");
    target.ll_all_assist = Utils.findRequiredViewAsType(source, R.id.ll_all_assist, "field 'll_all_assist'", LinearLayout.class);
    target.ll_all_cct = Utils.findRequiredViewAsType(source, R.id.ll_all_cct, "field 'll_all_cct'", LinearLayout.class);
    target.sc_assist = Utils.findRequiredViewAsType(source, R.id.sc_assist, "field 'sc_assist'", SwitchCompat.class);
    View view;
    view = Utils.findRequiredView(source, R.id.ll_cct, "method 'setCCT'");
    cctView = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so
    // quick repeated taps do not stack calls to setCCT.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setCCT();
      }
    });
  }

  @Override
  public void unbind() {
    AccessibilityActivity target = this.target;
    // A second unbind call fails here instead of silently clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tv_name = null;
    target.tv_cct_status = null;
    target.tv_cct_tips = null;
    target.rootView = null;
    target.ll_all_assist = null;
    target.ll_all_cct = null;
    target.sc_assist = null;

    // The anonymous listener captures target, so removing it stops the view from keeping the
    // activity reachable after unbind.
    cctView.setOnClickListener(null);
    cctView = null;
  }
}
