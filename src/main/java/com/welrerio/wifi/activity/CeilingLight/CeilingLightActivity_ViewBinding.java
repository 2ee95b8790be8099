/*
 * Binds CeilingLightActivity's controls through ButterKnife on top of BaseActivity_ViewBinding,
 * which handles the toolbar. The constructor first lets the base class bind, then assigns the
 * slider, assist and layout fields and attaches debounced click listeners, and for the assist,
 * night, movie, read and focus buttons also long click listeners, each forwarding to one named
 * activity method. unbind clears this class's fields and listeners first and then calls the base
 * unbind, so the two layers release in the reverse order of binding.
 */
package com.welrerio.wifi.activity.CeilingLight;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.welrerio.blev2.R;
import com.welrerio.wifi.activity.BaseActivity_ViewBinding;
import com.welrerio.wifi.view.CCTProgressBar;

public class CeilingLightActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Kept apart from the base class's private target so each layer can check and clear its own
   * binding state.
   */
  private CeilingLightActivity target2;

  private View assistView;

  private View assistLayoutView;

  private View warmView;

  private View neutralView;

  private View morningView;

  private View whiteView;

  private View nightView;

  private View movieView;

  private View readView;

  private View focusView;

  public CeilingLightActivity_ViewBinding(final CeilingLightActivity target, View source) {
    // The base binding runs first, so the toolbar is set before any of the fields here.
    super(target, source);

    this.target2 = target;

    View view;
    target.warm_bar = Utils.d(source, R.id.warm_bar, "field 'warm_bar'", CCTProgressBar.class);
    target.cool_bar = Utils.d(source, R.id.cool_bar, "field 'cool_bar'", CCTProgressBar.class);
    // One view carries a field, a click handler and a long click handler, so it is looked up once
    // and used for all three.
    view = Utils.findRequiredView(source, R.id.btn_assist, "field 'btn_assist', method 'assistClick', and method 'assistOnLongClick'");
    target.btn_assist = Utils.a(view, R.id.btn_assist, "field 'btn_assist'", ImageButton.class);
    assistView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.assistClick();
      }
    });
    // The boolean from assistOnLongClick is returned to Android: true consumes the long press so
    // no click follows it, false lets the click fire after it.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.assistOnLongClick();
      }
    });
    // Tapping the assist layout calls hideAssistBar, which lets a tap outside the bar close it.
    view = Utils.findRequiredView(source, R.id.rl_assist, "field 'rl_assist' and method 'hideAssistBar'");
    target.rl_assist = Utils.a(view, R.id.rl_assist, "field 'rl_assist'", RelativeLayout.class);
    assistLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.hideAssistBar();
      }
    });
    target.sb_assist = Utils.d(source, R.id.sb_assist, "field 'sb_assist'", VerticalSeekBar.class);
    target.ll_assist = Utils.d(source, R.id.ll_assist, "field 'll_assist'", LinearLayout.class);
    // The warm, neutral, morning and white buttons have no field in the activity; the views are
    // kept here only so unbind can detach their listeners.
    view = Utils.findRequiredView(source, R.id.btn_warm, "method 'warmClick'");
    warmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.warmClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_neutral, "method 'neutralClick'");
    neutralView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.neutralClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_morning, "method 'morningClick'");
    morningView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.morningClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_white, "method 'whiteClick'");
    whiteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.whiteClick();
      }
    });
    // Night, movie, read and focus take both a click and a long press, each going to its own
    // activity method; the long press result decides, as for assist, whether a click follows.
    view = Utils.findRequiredView(source, R.id.btn_night, "method 'nightClick' and method 'nightOnLongClick'");
    nightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.nightClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.nightOnLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_movie, "method 'movieClick' and method 'movieOnLongClick'");
    movieView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.movieClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.movieOnLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_read, "method 'readClick' and method 'readOnLongClick'");
    readView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.readClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.readOnLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_focus, "method 'focusClick' and method 'focusOnLongClick'");
    focusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.focusClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.focusOnLongClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Reads target2 rather than the base's target, which this class cannot see.
    CeilingLightActivity target = this.target2;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target2 = null;

    target.warm_bar = null;
    target.cool_bar = null;
    target.btn_assist = null;
    target.rl_assist = null;
    target.sb_assist = null;
    target.ll_assist = null;

    // Views with long click handlers need both listeners cleared, otherwise the long press would
    // still reach the activity.
    assistView.setOnClickListener(null);
    assistView.setOnLongClickListener(null);
    assistView = null;
    assistLayoutView.setOnClickListener(null);
    assistLayoutView = null;
    warmView.setOnClickListener(null);
    warmView = null;
    neutralView.setOnClickListener(null);
    neutralView = null;
    morningView.setOnClickListener(null);
    morningView = null;
    whiteView.setOnClickListener(null);
    whiteView = null;
    nightView.setOnClickListener(null);
    nightView.setOnLongClickListener(null);
    nightView = null;
    movieView.setOnClickListener(null);
    movieView.setOnLongClickListener(null);
    movieView = null;
    readView.setOnClickListener(null);
    readView.setOnLongClickListener(null);
    readView = null;
    focusView.setOnClickListener(null);
    focusView.setOnLongClickListener(null);
    focusView = null;

    // The base class releases the toolbar and its own target last; if this unbind throws on a
    // second call, the base is never reached.
    super.unbind();
  }
}
