/*
 * Connects `MusicModeFragmentWithoutMic`'s 28 view fields to the inflated layout and sends clicks
 * on eight views to its methods `mode1`, `mode2`, `play`, `topClick`, `point`, `col`, `sensitive`
 * and `bright`. Each click passes through a small inner listener class that holds the fragment and
 * forwards `doClick` to one method. The binding keeps every clicked view so `unbind` can detach
 * its listener after nulling the fields. `target` serves as the bound flag, so unbinding twice
 * throws.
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

public class MusicModeFragmentWithoutMic_ViewBinding implements Unbinder {
  /**
   * Non-null only while bound; `unbind` checks it to detect a repeat call.
   */
  private MusicModeFragmentWithoutMic target;
  /**
   * These eight views are kept only so `unbind` can detach their listeners; four of them are also
   * copied into fragment fields.
   */
  private View mode1Button;
  private View mode2Button;
  private View playView;
  private View topImage;
  private View pointButton;
  private View colButton;
  private View sensitiveButton;
  private View brightButton;

  /**
   * Like every listener class here, it extends ButterKnife's debouncing listener, which filters
   * rapid repeat clicks, and forwards each accepted click to one fragment method.
   */
  class Mode1ClickListener extends DebouncingOnClickListener
  {
    final MusicModeFragmentWithoutMic fragment;

    /**
     * The fragment stays referenced by its view's listener until `unbind` replaces that listener
     * with null.
     */
    Mode1ClickListener(MusicModeFragmentWithoutMic fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void doClick(View v)
    {
      fragment.mode1();
    }
  }

  class Mode2ClickListener extends DebouncingOnClickListener
  {
    final MusicModeFragmentWithoutMic fragment;

    Mode2ClickListener(MusicModeFragmentWithoutMic fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void doClick(View v)
    {
      fragment.mode2();
    }
  }

  class PlayClickListener extends DebouncingOnClickListener
  {
    final MusicModeFragmentWithoutMic fragment;

    PlayClickListener(MusicModeFragmentWithoutMic fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void doClick(View v)
    {
      fragment.play();
    }
  }

  class TopClickListener extends DebouncingOnClickListener
  {
    final MusicModeFragmentWithoutMic fragment;

    TopClickListener(MusicModeFragmentWithoutMic fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void doClick(View v)
    {
      fragment.topClick();
    }
  }

  class PointClickListener extends DebouncingOnClickListener
  {
    final MusicModeFragmentWithoutMic fragment;

    PointClickListener(MusicModeFragmentWithoutMic fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void doClick(View v)
    {
      fragment.point();
    }
  }

  class ColClickListener extends DebouncingOnClickListener
  {
    final MusicModeFragmentWithoutMic fragment;

    ColClickListener(MusicModeFragmentWithoutMic fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void doClick(View v)
    {
      fragment.col();
    }
  }

  class SensitiveClickListener extends DebouncingOnClickListener
  {
    final MusicModeFragmentWithoutMic fragment;

    SensitiveClickListener(MusicModeFragmentWithoutMic fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void doClick(View v)
    {
      fragment.sensitive();
    }
  }

  /**
   * `bright` is reached only through `btn_bright`, which has no field in the fragment.
   */
  class BrightClickListener extends DebouncingOnClickListener
  {
    final MusicModeFragmentWithoutMic fragment;

    BrightClickListener(MusicModeFragmentWithoutMic fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void doClick(View v)
    {
      fragment.bright();
    }
  }

  /**
   * The layout must contain every id used below; a missing one throws during construction, and the
   * fields after it are then never assigned.
   */
  public MusicModeFragmentWithoutMic_ViewBinding(MusicModeFragmentWithoutMic target, View source) {
    this.target = target;
    // The field `banner1` is bound from id `banner`, not from an id named after the field.
    target.banner1 = Utils.findRequiredViewAsType(source, R.id.banner, "field 'banner1'", AutoFilingRecyclerView.class);
    target.banner2 = Utils.findRequiredViewAsType(source, R.id.banner2, "field 'banner2'", AutoFilingRecyclerView.class);

    // A view that is both a field and a click target is looked up once with `findRequiredView`,
    // then `castView` checks its type; the description names both uses for the error message.
    View btnMode1 = Utils.findRequiredView(source, R.id.btn_mode_1, "field 'btn_mode1' and method 'mode1'");
    target.btn_mode1 = Utils.castView(btnMode1, R.id.btn_mode_1, "field 'btn_mode1'", Button.class);
    // Kept as a plain view so `unbind` can clear its listener after the fragment field has been
    // nulled.
    mode1Button = btnMode1;
    btnMode1.setOnClickListener(new Mode1ClickListener(target));

    View btnMode2 = Utils.findRequiredView(source, R.id.btn_mode_2, "field 'btn_mode2' and method 'mode2'");
    target.btn_mode2 = Utils.castView(btnMode2, R.id.btn_mode_2, "field 'btn_mode2'", Button.class);
    mode2Button = btnMode2;
    btnMode2.setOnClickListener(new Mode2ClickListener(target));

    // These seven seek bars have no click handlers and are only assigned.
    target.sb_point = Utils.findRequiredViewAsType(source, R.id.sb_point, "field 'sb_point'", SeekBar.class);
    target.sb_col = Utils.findRequiredViewAsType(source, R.id.sb_col, "field 'sb_col'", SeekBar.class);
    target.sb_light = Utils.findRequiredViewAsType(source, R.id.sb_light, "field 'sb_light'", SeekBar.class);
    // `sb_light_2` and `sb_sensitive_2` come from their own ids, so each is a view separate from
    // `sb_light` and `sb_sensitive`.
    target.sb_light_2 = Utils.findRequiredViewAsType(source, R.id.sb_light_2, "field 'sb_light_2'", SeekBar.class);
    target.sb_color = Utils.findRequiredViewAsType(source, R.id.sb_color, "field 'sb_color'", SeekBar.class);
    target.sb_sensitive = Utils.findRequiredViewAsType(source, R.id.sb_sensitive, "field 'sb_sensitive'", SeekBar.class);
    target.sb_sensitive_2 = Utils.findRequiredViewAsType(source, R.id.sb_sensitive_2, "field 'sb_sensitive_2'", SeekBar.class);

    // Uses the same lookup-then-cast pattern as the mode buttons, typed here as `ImageView`.
    View playButton = Utils.findRequiredView(source, R.id.iv_play, "field 'iv_play' and method 'play'");
    target.iv_play = Utils.castView(playButton, R.id.iv_play, "field 'iv_play'", ImageView.class);
    playView = playButton;
    playButton.setOnClickListener(new PlayClickListener(target));

    target.rl_color = Utils.findRequiredViewAsType(source, R.id.rl_color, "field 'rl_color'", RelativeLayout.class);
    target.rl_light = Utils.findRequiredViewAsType(source, R.id.rl_light, "field 'rl_light'", RelativeLayout.class);
    target.rl_sensitive = Utils.findRequiredViewAsType(source, R.id.rl_sensitive, "field 'rl_sensitive'", RelativeLayout.class);

    View topView = Utils.findRequiredView(source, R.id.iv_top, "field 'iv_top' and method 'topClick'");
    target.iv_top = Utils.castView(topView, R.id.iv_top, "field 'iv_top'", ImageView.class);
    topImage = topView;
    topView.setOnClickListener(new TopClickListener(target));

    // Plain fields are looked up and type-checked in one call, and no listener is attached.
    target.iv_point = Utils.findRequiredViewAsType(source, R.id.iv_point, "field 'iv_point'", ImageView.class);
    target.iv_col = Utils.findRequiredViewAsType(source, R.id.iv_col, "field 'iv_col'", ImageView.class);
    target.iv_sensitive = Utils.findRequiredViewAsType(source, R.id.iv_sensitive, "field 'iv_sensitive'", ImageView.class);
    target.iv_bright = Utils.findRequiredViewAsType(source, R.id.iv_bright, "field 'iv_bright'", ImageView.class);
    target.ll_1 = Utils.findRequiredViewAsType(source, R.id.ll_1, "field 'll_1'", LinearLayout.class);
    target.fl_1 = Utils.findRequiredViewAsType(source, R.id.fl_1, "field 'fl_1'", FrameLayout.class);
    target.ll_2 = Utils.findRequiredViewAsType(source, R.id.ll_2, "field 'll_2'", LinearLayout.class);
    target.fl_2 = Utils.findRequiredViewAsType(source, R.id.fl_2, "field 'fl_2'", FrameLayout.class);
    target.llAppMic = Utils.findRequiredViewAsType(source, R.id.ll_app_mic, "field 'llAppMic'", LinearLayout.class);
    target.llDeviceMic = Utils.findRequiredViewAsType(source, R.id.ll_device_mic, "field 'llDeviceMic'", LinearLayout.class);
    target.tvUnable = Utils.findRequiredViewAsType(source, R.id.tv_unable, "field 'tvUnable'", TextView.class);
    target.llUnable = Utils.findRequiredViewAsType(source, R.id.ll_unable, "field 'llUnable'", LinearLayout.class);

    // `btn_point`, `btn_col`, `btn_sensitive` and `btn_bright` have no fragment field, so the
    // description names only the method.
    View pointView = Utils.findRequiredView(source, R.id.btn_point, "method 'point'");
    pointButton = pointView;
    pointView.setOnClickListener(new PointClickListener(target));

    View colView = Utils.findRequiredView(source, R.id.btn_col, "method 'col'");
    colButton = colView;
    colView.setOnClickListener(new ColClickListener(target));

    View sensitiveView = Utils.findRequiredView(source, R.id.btn_sensitive, "method 'sensitive'");
    sensitiveButton = sensitiveView;
    sensitiveView.setOnClickListener(new SensitiveClickListener(target));

    View brightView = Utils.findRequiredView(source, R.id.btn_bright, "method 'bright'");
    brightButton = brightView;
    brightView.setOnClickListener(new BrightClickListener(target));
  }

  /**
   * Undoes the constructor: nulls all 28 fragment fields, then removes each of the eight click
   * listeners and drops the held views.
   */
  @Override
  public void unbind() {
    MusicModeFragmentWithoutMic target = this.target;
    if (target != null) {
      // Cleared before anything else, so any later call falls through to the exception even if
      // this one stops partway.
      this.target = null;
      target.banner1 = null;
      target.banner2 = null;
      target.btn_mode1 = null;
      target.btn_mode2 = null;
      target.sb_point = null;
      target.sb_col = null;
      target.sb_light = null;
      target.sb_light_2 = null;
      target.sb_color = null;
      target.sb_sensitive = null;
      target.sb_sensitive_2 = null;
      target.iv_play = null;
      target.rl_color = null;
      target.rl_light = null;
      target.rl_sensitive = null;
      target.iv_top = null;
      target.iv_point = null;
      target.iv_col = null;
      target.iv_sensitive = null;
      target.iv_bright = null;
      target.ll_1 = null;
      target.fl_1 = null;
      target.ll_2 = null;
      target.fl_2 = null;
      target.llAppMic = null;
      target.llDeviceMic = null;
      target.tvUnable = null;
      target.llUnable = null;

      // Removing the listener stops late clicks from calling into a fragment whose view fields are
      // now null.
      mode1Button.setOnClickListener(null);
      mode1Button = null;

      mode2Button.setOnClickListener(null);
      mode2Button = null;

      playView.setOnClickListener(null);
      playView = null;

      topImage.setOnClickListener(null);
      topImage = null;

      pointButton.setOnClickListener(null);
      pointButton = null;

      colButton.setOnClickListener(null);
      colButton = null;

      sensitiveButton.setOnClickListener(null);
      sensitiveButton = null;

      brightButton.setOnClickListener(null);
      brightButton = null;

      return;
    }
    // Reached only when `target` is already null, that is, on a second `unbind`.
    throw new IllegalStateException("Bindings already cleared.");
  }
}
