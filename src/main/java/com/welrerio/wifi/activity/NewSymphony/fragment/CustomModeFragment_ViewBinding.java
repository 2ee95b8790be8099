/*
 * Fills `CustomModeFragment`'s `lv` and `ll_root` from the inflated view and routes clicks on the
 * add view to its `add` method; `unbind` detaches that listener and clears the fields, and a
 * second call throws.
 */
package com.welrerio.wifi.activity.NewSymphony.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

public class CustomModeFragment_ViewBinding implements Unbinder {
  private CustomModeFragment target;
  /**
   * Kept only so `unbind` can remove the click listener.
   */
  private View addView;

  /**
   * Extends ButterKnife's debouncing listener, which filters rapid repeat clicks before `doClick`
   * runs.
   */
  class AddClickListener extends DebouncingOnClickListener
  {
    final CustomModeFragment fragment;

    AddClickListener(CustomModeFragment fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void doClick(View v)
    {
      fragment.add();
    }
  }


  public CustomModeFragment_ViewBinding(CustomModeFragment target, View source)
  {
    this.target = target;
    target.lv = Utils.findRequiredViewAsType(source, R.id.lv, "field 'lv'", ListView.class);
    target.ll_root = Utils.findRequiredViewAsType(source, R.id.ll_root, "field 'll_root'", LinearLayout.class);

    // The add view has no fragment field, so the description names only the method in the error
    // raised when the view is missing.
    View parent = Utils.findRequiredView(source, R.id.add, "method 'add'");
    addView = parent;
    parent.setOnClickListener(new AddClickListener(target));
  }

  @Override
  public void unbind() {
    CustomModeFragment target = this.target;
    if (target != null) {
      this.target = null;
      target.lv = null;
      target.ll_root = null;

      addView.setOnClickListener(null);
      addView = null;

      return;
    }
    throw new IllegalStateException("Bindings already cleared.");
  }
}
