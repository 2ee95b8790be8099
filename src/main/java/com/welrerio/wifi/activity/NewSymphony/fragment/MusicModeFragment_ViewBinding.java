/*
 * Butter Knife-style binding for the music-mode fragment. The constructor fills each view field
 * from the inflated source, then attaches a debounced click handler that calls the matching
 * fragment method. unbind undoes both steps exactly once. The fields must be bound before the
 * click array is built, because four handlers use the views just stored in those fields. Six click
 * views live only in clickViews, which is the only place unbind can find them.
 */
package com.welrerio.wifi.activity.NewSymphony.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;
import com.welrerio.wifi.activity.NewSymphony.view.AutoFilingRecyclerView.AutoFilingRecyclerView;

/**
 * Binds the music-mode views (the ids its @BindView and @OnClick name) and the ten click handlers.
 * Every lookup is required and throws if its id is missing; a debounced click calls its handler once.
 */
public class MusicModeFragment_ViewBinding implements Unbinder {
  private MusicModeFragment target;
  /**
   * Keeps every view that has a click listener, including those with no field, so unbind can
   * detach them all.
   */
  private View[] clickViews;

  public MusicModeFragment_ViewBinding(MusicModeFragment target, View source) {
    this.target = target;
    // Each lookup throws if the id is missing or the view has a different type; the quoted text
    // names the field or method in that error.
    target.banner1 = Utils.findRequiredViewAsType(source, R.id.banner, "field 'banner1'", AutoFilingRecyclerView.class);
    target.banner2 = Utils.findRequiredViewAsType(source, R.id.banner2, "field 'banner2'", AutoFilingRecyclerView.class);
    target.btn_mode1 = Utils.findRequiredViewAsType(source, R.id.btn_mode_1, "field 'btn_mode1' and method 'mode1'", Button.class);
    target.btn_mode2 = Utils.findRequiredViewAsType(source, R.id.btn_mode_2, "field 'btn_mode2' and method 'mode2'", Button.class);
    target.fl_1 = Utils.findRequiredViewAsType(source, R.id.fl_1, "field 'fl_1'", FrameLayout.class);
    target.fl_2 = Utils.findRequiredViewAsType(source, R.id.fl_2, "field 'fl_2'", FrameLayout.class);
    target.iv_app_mic = Utils.findRequiredViewAsType(source, R.id.iv_app_mic, "field 'iv_app_mic'", ImageView.class);
    target.iv_bright = Utils.findRequiredViewAsType(source, R.id.iv_bright, "field 'iv_bright'", ImageView.class);
    target.iv_col = Utils.findRequiredViewAsType(source, R.id.iv_col, "field 'iv_col'", ImageView.class);
    target.iv_device_mic = Utils.findRequiredViewAsType(source, R.id.iv_device_mic, "field 'iv_device_mic'", ImageView.class);
    target.iv_play = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'iv_play' and method 'play'", ImageView.class);
    target.iv_point = Utils.findRequiredViewAsType(source, R.id.iv_point, "field 'iv_point'", ImageView.class);
    target.iv_sensitive = Utils.findRequiredViewAsType(source, R.id.iv_sensitive, "field 'iv_sensitive'", ImageView.class);
    target.iv_top = Utils.findRequiredViewAsType(source, R.id.iv_top, "field 'iv_top' and method 'topClick'", ImageView.class);
    target.ll_1 = Utils.findRequiredViewAsType(source, R.id.ll_1, "field 'll_1'", LinearLayout.class);
    target.ll_2 = Utils.findRequiredViewAsType(source, R.id.ll_2, "field 'll_2'", LinearLayout.class);
    target.rl_color = Utils.findRequiredViewAsType(source, R.id.rl_color, "field 'rl_color'", RelativeLayout.class);
    target.rl_light = Utils.findRequiredViewAsType(source, R.id.rl_light, "field 'rl_light'", RelativeLayout.class);
    target.rl_sensitive = Utils.findRequiredViewAsType(source, R.id.rl_sensitive, "field 'rl_sensitive'", RelativeLayout.class);
    target.sb_col = Utils.findRequiredViewAsType(source, R.id.sb_col, "field 'sb_col'", SeekBar.class);
    target.sb_color = Utils.findRequiredViewAsType(source, R.id.sb_color, "field 'sb_color'", SeekBar.class);
    target.sb_light = Utils.findRequiredViewAsType(source, R.id.sb_light, "field 'sb_light'", SeekBar.class);
    target.sb_light_2 = Utils.findRequiredViewAsType(source, R.id.sb_light_2, "field 'sb_light_2'", SeekBar.class);
    target.sb_point = Utils.findRequiredViewAsType(source, R.id.sb_point, "field 'sb_point'", SeekBar.class);
    target.sb_sensitive = Utils.findRequiredViewAsType(source, R.id.sb_sensitive, "field 'sb_sensitive'", SeekBar.class);
    target.sb_sensitive_2 = Utils.findRequiredViewAsType(source, R.id.sb_sensitive_2, "field 'sb_sensitive_2'", SeekBar.class);
    target.tv_app_mic = Utils.findRequiredViewAsType(source, R.id.tv_app_mic, "field 'tv_app_mic'", TextView.class);
    target.tv_device_mic = Utils.findRequiredViewAsType(source, R.id.tv_device_mic, "field 'tv_device_mic'", TextView.class);
    // The method references bind the target now, so each listener holds the fragment until unbind
    // clears it.
    clickViews = new View[] {
        onClick(target.btn_mode1, target::mode1),
        onClick(target.btn_mode2, target::mode2),
        onClick(target.iv_play, target::play),
        onClick(target.iv_top, target::topClick),
        onClick(Utils.findRequiredView(source, R.id.btn_point, "method 'point'"), target::point),
        onClick(Utils.findRequiredView(source, R.id.btn_col, "method 'col'"), target::col),
        onClick(Utils.findRequiredView(source, R.id.btn_sensitive, "method 'sensitive'"), target::sensitive),
        onClick(Utils.findRequiredView(source, R.id.btn_bright, "method 'bright'"), target::bright),
        onClick(Utils.findRequiredView(source, R.id.ll_app_mic, "method 'appMic'"), target::appMic),
        onClick(Utils.findRequiredView(source, R.id.ll_device_mic, "method 'deviceMic'"), target::deviceMic),
    };
  }

  /**
   * Returns the same view it was given, so one call can attach the handler and also fill the array
   * slot.
   */
  private static View onClick(View view, Runnable handler) {
    // The debouncing listener drops rapid repeat clicks, so a double tap calls the handler only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        handler.run();
      }
    });
    return view;
  }

  /**
   * Runs once: clears every bound field and detaches the click listeners. A second call throws.
   */
  @Override
  public void unbind() {
    // Reading target into a local and then clearing the field makes any second unbind reach the
    // throw below.
    MusicModeFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;
    // Chained assignment sets every listed field to null in one statement; afterwards the fragment
    // holds no views from this binding.
    target.banner1 = target.banner2 = null;
    target.btn_mode1 = target.btn_mode2 = null;
    target.fl_1 = target.fl_2 = null;
    target.iv_app_mic = target.iv_bright = target.iv_col = target.iv_device_mic = null;
    target.iv_play = target.iv_point = target.iv_sensitive = target.iv_top = null;
    target.ll_1 = target.ll_2 = null;
    target.rl_color = target.rl_light = target.rl_sensitive = null;
    target.sb_col = target.sb_color = target.sb_light = target.sb_light_2 = null;
    target.sb_point = target.sb_sensitive = target.sb_sensitive_2 = null;
    target.tv_app_mic = target.tv_device_mic = null;
    // Detaching the listeners also drops their hold on the fragment, which each one kept through
    // its method reference.
    for (View view : clickViews) {
      view.setOnClickListener(null);
    }
    clickViews = null;
  }
}
