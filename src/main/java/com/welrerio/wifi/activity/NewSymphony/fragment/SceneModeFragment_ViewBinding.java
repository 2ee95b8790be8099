/*
 * Binds the scene fragment's views. Five plain views go into fields, ten image slots each get a
 * debounced click and a long-click handler, and the add view gets a debounced click. clickViews
 * collects every view that has a listener, so unbind can detach them all, then clear the fields
 * and its own reference so that a second unbind throws.
 */
package com.welrerio.wifi.activity.NewSymphony.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;
import com.welrerio.wifi.activity.NewSymphony.view.CircleRouteView;
import com.welrerio.wifi.activity.NewSymphony.view.ColorBar;

/**
 * Binds the scene views (the ids its @BindView, @OnClick and @OnLongClick name): a debounced click
 * and a long click on each of the ten slots, and a click on add. Every lookup is required.
 */
public class SceneModeFragment_ViewBinding implements Unbinder {
  private SceneModeFragment target;
  private View[] clickViews;

  public SceneModeFragment_ViewBinding(SceneModeFragment target, View source) {
    this.target = target;
    target.crv = Utils.findRequiredViewAsType(source, R.id.crv, "field 'crv'", CircleRouteView.class);
    target.cb = Utils.findRequiredViewAsType(source, R.id.cb, "field 'cb'", ColorBar.class);
    target.sb_light = Utils.findRequiredViewAsType(source, R.id.sb_light, "field 'sb_light'", SeekBar.class);
    target.sb_speed = Utils.findRequiredViewAsType(source, R.id.sb_speed, "field 'sb_speed'", SeekBar.class);
    target.tv_unAble = Utils.findRequiredViewAsType(source, R.id.tv_unAble, "field 'tv_unAble'", TextView.class);
    // Each lambda returns whatever liv1 returns. For a long-click listener, true means the press
    // is consumed and no click follows.
    target.iv1 = slot(source, R.id.iv1, target::iv1, v -> target.liv1());
    target.iv2 = slot(source, R.id.iv2, target::iv2, v -> target.liv2());
    target.iv3 = slot(source, R.id.iv3, target::iv3, v -> target.liv3());
    target.iv4 = slot(source, R.id.iv4, target::iv4, v -> target.liv4());
    target.iv5 = slot(source, R.id.iv5, target::iv5, v -> target.liv5());
    target.iv6 = slot(source, R.id.iv6, target::iv6, v -> target.liv6());
    target.iv7 = slot(source, R.id.iv7, target::iv7, v -> target.liv7());
    target.iv8 = slot(source, R.id.iv8, target::iv8, v -> target.liv8());
    target.iv9 = slot(source, R.id.iv9, target::iv9, v -> target.liv9());
    target.iv10 = slot(source, R.id.iv10, target::iv10, v -> target.liv10());
    View add = Utils.findRequiredView(source, R.id.add, "method 'add'");
    add.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.add();
      }
    });
    clickViews = new View[] {target.iv1, target.iv2, target.iv3, target.iv4, target.iv5, target.iv6, target.iv7,
        target.iv8, target.iv9, target.iv10, add};
  }

  private static ImageView slot(View source, int id, Runnable click, View.OnLongClickListener longClick) {
    // All ten slots use the same error description, so a missing slot id gives the same message
    // whichever slot it is.
    ImageView view = Utils.findRequiredViewAsType(source, id, "field, method and long-click method of a scene slot", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        click.run();
      }
    });
    // Unlike the click, the long click is not debounced and goes straight to the fragment.
    view.setOnLongClickListener(longClick);
    return view;
  }

  /**
   * Runs once: clears every bound field and detaches the listeners. A second call throws.
   */
  @Override
  public void unbind() {
    SceneModeFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;
    target.crv = null;
    target.cb = null;
    target.sb_light = target.sb_speed = null;
    target.tv_unAble = null;
    target.iv1 = target.iv2 = target.iv3 = target.iv4 = target.iv5 = null;
    target.iv6 = target.iv7 = target.iv8 = target.iv9 = target.iv10 = null;
    // Both listeners are cleared on every view. add never had a long-click listener, so that
    // second call changes nothing for it.
    for (View view : clickViews) {
      view.setOnClickListener(null);
      view.setOnLongClickListener(null);
    }
    clickViews = null;
  }
}
