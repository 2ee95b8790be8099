/*
 * Binds the toolbar that BaseActivity declares, and acts as the base class for bindings of
 * activities derived from it. unbind nulls that field and throws if called twice.
 */
package com.welrerio.wifi.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

public class BaseActivity_ViewBinding implements Unbinder {
  private BaseActivity target;

  public BaseActivity_ViewBinding(BaseActivity target, View source) {
    this.target = target;

    // The toolbar view is required: binding fails when source has no toolbar id.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    BaseActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Subclass bindings call this last, after they have released their own fields.
    this.target = null;

    target.toolbar = null;
  }
}
