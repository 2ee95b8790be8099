package com.welrerio.wifi.Widget;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

/**
 * Binds the list, the empty-state text, the loading view and the confirm/cancel buttons of
 * WidgetManagerActivity.
 */
public class WidgetManagerActivity_ViewBinding implements Unbinder {
  private WidgetManagerActivity target;

  private View confirmView;

  private View cancelView;

  public WidgetManagerActivity_ViewBinding(final WidgetManagerActivity target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.d(source, R.id.activity_widget_update_listView1, "field 'recyclerView'", RecyclerView.class);
    target._tvNoDev = Utils.d(source, R.id.activity_widget_update_tvNoDev, "field '_tvNoDev'", TextView.class);
    // The loading view is bound as a plain View, with no type check.
    target._loadingView = Utils.findRequiredView(source, R.id.activity_widget_update_Layoutloadding, "field '_loadingView'");
    // The same view is stored in btn_confirm, given the confirm() listener, and remembered in
    // confirmView for unbind.
    view = Utils.findRequiredView(source, R.id.activity_widget_update_btnConfirm, "field 'btn_confirm' and method 'confirm'");
    target.btn_confirm = Utils.a(view, R.id.activity_widget_update_btnConfirm, "field 'btn_confirm'", Button.class);
    confirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.confirm();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_widget_update_btnCancel, "field 'btn_cancel' and method 'cancel'");
    target.btn_cancel = Utils.a(view, R.id.activity_widget_update_btnCancel, "field 'btn_cancel'", Button.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    WidgetManagerActivity target = this.target;
    // A second unbind throws, because target was already set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target._tvNoDev = null;
    target._loadingView = null;
    target.btn_confirm = null;
    target.btn_cancel = null;

    // Listeners are removed through the saved views, since the activity fields were nulled just
    // above.
    confirmView.setOnClickListener(null);
    confirmView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
