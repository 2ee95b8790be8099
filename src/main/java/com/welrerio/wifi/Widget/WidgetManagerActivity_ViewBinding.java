/*
 * Binds WidgetManagerActivity's list, message, loading view and confirm and cancel buttons through
 * ButterKnife. The constructor fills the activity's fields from source and sends the two buttons'
 * debounced clicks to onConfirm and onCancel; unbind nulls the fields and removes both listeners,
 * and throws if run a second time.
 */
package com.welrerio.wifi.Widget;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

public class WidgetManagerActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; its null value afterwards marks the bindings as released.
   */
  private WidgetManagerActivity target;

  private View confirmView;

  private View cancelView;

  public WidgetManagerActivity_ViewBinding(final WidgetManagerActivity target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.textMessage = Utils.findRequiredViewAsType(source, R.id.text_message, "field 'textMessage'", TextView.class);
    // Bound as a plain View, so any view type with loading_view as its id is accepted.
    target.loadingView = Utils.findRequiredView(source, R.id.loading_view, "field 'loadingView'");
    // The same view is stored in btnConfirm, given the onConfirm() listener, and remembered in
    // confirmView for unbind.
    view = Utils.findRequiredView(source, R.id.btn_confirm, "field 'btnConfirm' and method 'onConfirm'");
    target.btnConfirm = Utils.castView(view, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
    confirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // onConfirm takes no arguments, so the clicked view is not passed on.
        target.onConfirm();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onCancel'");
    target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", Button.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancel();
      }
    });
  }

  @Override
  public void unbind() {
    WidgetManagerActivity target = this.target;
    // Guards against a second unbind; the target is dropped before any field is cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.textMessage = null;
    target.loadingView = null;
    target.btnConfirm = null;
    target.btnCancel = null;

    // The button fields are already null, so the listeners are removed through the views saved
    // here.
    confirmView.setOnClickListener(null);
    confirmView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
