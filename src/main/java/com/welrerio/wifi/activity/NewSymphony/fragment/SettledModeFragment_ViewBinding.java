/*
 * Connects the fragment to its layout: each view field is looked up by id in the source view and
 * cast to its type, and the panel and colour buttons get click listeners that call the fragment's
 * methods. The clickable views are kept in fields so that unbind can remove their listeners. After
 * unbind the fragment's view fields are null, and a second unbind throws.
 */
package com.welrerio.wifi.activity.NewSymphony.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

public class SettledModeFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound; unbind sets it to null, and that is how a repeated unbind is
   * detected.
   */
  private SettledModeFragment target;

  /**
   * This and the following view fields are kept only so that unbind can detach their click
   * listeners.
   */
  private View viewBtnFore;

  private View viewBtnBack;

  private View viewCyan;

  private View viewRed;

  private View viewYellow;

  private View viewGreen;

  private View viewBlue;

  private View viewWhite;

  private View viewPurple;

  /**
   * Each required lookup fails with an exception whose message names the field or method if the id
   * is missing, so every id used here must exist in the inflated view.
   */
  public SettledModeFragment_ViewBinding(final SettledModeFragment target, View source) {
    this.target = target;

    View view;
    target.lv = Utils.findRequiredViewAsType(source, R.id.lv, "field 'lv'", ListView.class);
    // btn_fore is both a bound field and a click target, so the view is fetched once, cast for the
    // field and then given the listener.
    view = Utils.findRequiredView(source, R.id.btn_fore, "field 'btn_fore' and method 'fore'");
    target.btn_fore = Utils.castView(view, R.id.btn_fore, "field 'btn_fore'", Button.class);
    viewBtnFore = view;
    // DebouncingOnClickListener suppresses a click that follows another one too quickly, so a
    // rapid double tap does not call fore twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fore();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btn_back' and method 'back'");
    target.btn_back = Utils.castView(view, R.id.btn_back, "field 'btn_back'", Button.class);
    viewBtnBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
    target.sb_color = Utils.findRequiredViewAsType(source, R.id.sb_color, "field 'sb_color'", SeekBar.class);
    target.sb_light = Utils.findRequiredViewAsType(source, R.id.sb_light, "field 'sb_light'", SeekBar.class);
    target.sb_speed = Utils.findRequiredViewAsType(source, R.id.sb_speed, "field 'sb_speed'", SeekBar.class);
    target.sb_color_back = Utils.findRequiredViewAsType(source, R.id.sb_color_back, "field 'sb_color_back'", SeekBar.class);
    target.sb_light_back = Utils.findRequiredViewAsType(source, R.id.sb_light_back, "field 'sb_light_back'", SeekBar.class);
    target.sb_bulb = Utils.findRequiredViewAsType(source, R.id.sb_bulb, "field 'sb_bulb'", SeekBar.class);
    target.ll_fore = Utils.findRequiredViewAsType(source, R.id.ll_fore, "field 'll_fore'", LinearLayout.class);
    target.ll_back = Utils.findRequiredViewAsType(source, R.id.ll_back, "field 'll_back'", LinearLayout.class);
    target.ll_bulb = Utils.findRequiredViewAsType(source, R.id.ll_bulb, "field 'll_bulb'", LinearLayout.class);
    // The preset colour views are only click targets; no fragment field holds them.
    view = Utils.findRequiredView(source, R.id.red, "method 'red'");
    viewRed = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.red();
      }
    });
    view = Utils.findRequiredView(source, R.id.yellow, "method 'yellow'");
    viewYellow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.yellow();
      }
    });
    view = Utils.findRequiredView(source, R.id.green, "method 'green'");
    viewGreen = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.green();
      }
    });
    view = Utils.findRequiredView(source, R.id.cyan, "method 'cyan'");
    viewCyan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cyan();
      }
    });
    view = Utils.findRequiredView(source, R.id.blue, "method 'blue'");
    viewBlue = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.blue();
      }
    });
    view = Utils.findRequiredView(source, R.id.purple, "method 'purple'");
    viewPurple = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.purple();
      }
    });
    view = Utils.findRequiredView(source, R.id.white, "method 'white'");
    viewWhite = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.white();
      }
    });
  }

  /**
   * Clears the fragment's view fields first, then removes every click listener and drops the held
   * views, so neither object keeps the other's views reachable.
   */
  @Override
  public void unbind() {
    SettledModeFragment target = this.target;
    // A second call finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lv = null;
    target.btn_fore = null;
    target.btn_back = null;
    target.sb_color = null;
    target.sb_light = null;
    target.sb_speed = null;
    target.sb_color_back = null;
    target.sb_light_back = null;
    target.sb_bulb = null;
    target.ll_fore = null;
    target.ll_back = null;
    target.ll_bulb = null;

    // Listeners are removed before the references are dropped; the constructor set every one of
    // these fields, so none of them is null here.
    viewBtnFore.setOnClickListener(null);
    viewBtnFore = null;
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
    viewRed.setOnClickListener(null);
    viewRed = null;
    viewYellow.setOnClickListener(null);
    viewYellow = null;
    viewGreen.setOnClickListener(null);
    viewGreen = null;
    viewCyan.setOnClickListener(null);
    viewCyan = null;
    viewBlue.setOnClickListener(null);
    viewBlue = null;
    viewPurple.setOnClickListener(null);
    viewPurple = null;
    viewWhite.setOnClickListener(null);
    viewWhite = null;
  }
}
