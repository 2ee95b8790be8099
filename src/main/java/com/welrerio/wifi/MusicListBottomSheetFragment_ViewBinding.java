/*
 * Binds MusicListBottomSheetFragment's views through ButterKnife: the constructor looks up the
 * required views in source, stores three of them in the fragment's fields and gives four clickable
 * views debounced listeners that all call the fragment's single onClick. unbind undoes this in
 * reverse, clearing the fields and listeners, and may run only once.
 */
package com.welrerio.wifi;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

public class MusicListBottomSheetFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null, and a second unbind call detects that and
   * throws.
   */
  private MusicListBottomSheetFragment target;

  /**
   * These four views are kept here only so that unbind can remove their click listeners.
   */
  private View playModelView;

  private View closeView;

  private View musicAddView;

  private View deleteAllView;

  public MusicListBottomSheetFragment_ViewBinding(final MusicListBottomSheetFragment target,
      View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.musicModelTextView = Utils.findRequiredViewAsType(source, R.id.tv_music_model, "field 'musicModelTextView'", TextView.class);
    // The play mode view is both a bound field and a click source, so it is looked up once and
    // used for both.
    view = Utils.findRequiredView(source, R.id.music_play_model, "field 'playModelImageView' and method 'onClick'");
    target.playModelImageView = Utils.castView(view, R.id.music_play_model, "field 'playModelImageView'", ImageView.class);
    playModelView = view;
    // Each listener passes the tapped view on, so the fragment's onClick can switch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_close, "method 'onClick'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_music_add, "method 'onClick'");
    musicAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.music_delete_all, "method 'onClick'");
    deleteAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    MusicListBottomSheetFragment target = this.target;
    // A second unbind throws IllegalStateException instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.musicModelTextView = null;
    target.playModelImageView = null;

    // Listeners are removed so the views no longer hold references back to the fragment.
    playModelView.setOnClickListener(null);
    playModelView = null;
    closeView.setOnClickListener(null);
    closeView = null;
    musicAddView.setOnClickListener(null);
    musicAddView = null;
    deleteAllView.setOnClickListener(null);
    deleteAllView = null;
  }
}
