/*
 * Fills FragmentMusic2's @BindView fields from an inflated view and sends clicks on six buttons to
 * FragmentMusic2.onClick. The constructor looks up each view, checks its type, assigns it and
 * keeps any clickable view in its own field. unbind reverses this once: it nulls the fragment's
 * views and detaches each listener.
 */
package com.welrerio.wifi;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

/**
 * Created with the fragment and its root view when the fragment calls ButterKnife.bind; the
 * fragment keeps it as its Unbinder.
 */
public class FragmentMusic2_ViewBinding implements Unbinder {
  /**
   * Set to null on the first unbind, which marks the bindings as cleared.
   */
  private FragmentMusic2 target;

  /**
   * The clickable views are kept here only so unbind can remove their listeners.
   */
  private View playStateView;
  private View playModelView;

  private View addMusicView;

  private View nextView;

  private View previousView;

  private View listView;

  public FragmentMusic2_ViewBinding(final FragmentMusic2 target, View source) {
    this.target = target;

    // Throws if the id is missing from the layout or the view has a different type; the quoted
    // text names the field in that error.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.musicNameTextView = Utils.findRequiredViewAsType(source, R.id.music_name, "field 'musicNameTextView'", TextView.class);
    target.musicInstructionTextView = Utils.findRequiredViewAsType(source, R.id.tv_music_instruction, "field 'musicInstructionTextView'", TextView.class);
    // Looked up as a plain View first because it is needed both as the field value and as the
    // click source.
    View playStateButtonView = Utils.findRequiredView(source, R.id.btn_music_state, "field 'playStateButton' and method 'onClick'");
    target.playStateButton = Utils.castView(playStateButtonView, R.id.btn_music_state, "field 'playStateButton'", ImageView.class);
    playStateView = playStateButtonView;
    // ButterKnife's debouncing listener ignores further clicks until the current one has been
    // handled and the next frame is posted, so quick double taps reach onClick only once.
    playStateButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    View playModelButtonView = Utils.findRequiredView(source, R.id.btn_music_play_model, "field 'playModelImageView' and method 'onClick'");
    target.playModelImageView = Utils.castView(playModelButtonView, R.id.btn_music_play_model, "field 'playModelImageView'", ImageView.class);
    playModelView = playModelButtonView;
    playModelButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'mSeekBar'", SeekBar.class);
    target.maxTimeTextView = Utils.findRequiredViewAsType(source, R.id.maxTime, "field 'maxTimeTextView'", TextView.class);
    target.currentTimeTextView = Utils.findRequiredViewAsType(source, R.id.currentTime, "field 'currentTimeTextView'", TextView.class);
    target.musicStyleButton = Utils.findRequiredViewAsType(source, R.id.button, "field 'musicStyleButton'", Button.class);
    target.musicModeButton = Utils.findRequiredViewAsType(source, R.id.button_music_mode, "field 'musicModeButton'", Button.class);
    target.controlRootView = Utils.findRequiredView(source, R.id.music_control_parent, "field 'controlRootView'");
    View addMusicButtonView = Utils.findRequiredView(source, R.id.btn_add_music, "field 'addMusicButton' and method 'onClick'");
    target.addMusicButton = Utils.castView(addMusicButtonView, R.id.btn_add_music, "field 'addMusicButton'", Button.class);
    addMusicView = addMusicButtonView;
    addMusicButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tvUnable = Utils.findRequiredViewAsType(source, R.id.tv_unable, "field 'tvUnable'", TextView.class);
    target.llUnable = Utils.findRequiredViewAsType(source, R.id.ll_unable, "field 'llUnable'", LinearLayout.class);
    // Next, previous and list have no field in the fragment; they are bound only for their click
    // handling.
    View nextButtonView = Utils.findRequiredView(source, R.id.btn_music_next, "method 'onClick'");
    nextView = nextButtonView;
    nextButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    View previousButtonView = Utils.findRequiredView(source, R.id.btn_music_previous, "method 'onClick'");
    previousView = previousButtonView;
    previousButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    View listButtonView = Utils.findRequiredView(source, R.id.btn_music_list, "method 'onClick'");
    listView = listButtonView;
    listButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    FragmentMusic2 target = this.target;
    // A second unbind call throws instead of acting on views that are already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields drops its references to the old view tree.
    target.mRecyclerView = null;
    target.musicNameTextView = null;
    target.musicInstructionTextView = null;
    target.playStateButton = null;
    target.playModelImageView = null;
    target.mSeekBar = null;
    target.maxTimeTextView = null;
    target.currentTimeTextView = null;
    target.musicStyleButton = null;
    target.musicModeButton = null;
    target.controlRootView = null;
    target.addMusicButton = null;
    target.tvUnable = null;
    target.llUnable = null;

    // Removing listeners ensures the old views no longer reach the fragment through the anonymous
    // listeners.
    playStateView.setOnClickListener(null);
    playStateView = null;
    playModelView.setOnClickListener(null);
    playModelView = null;
    addMusicView.setOnClickListener(null);
    addMusicView = null;
    nextView.setOnClickListener(null);
    nextView = null;
    previousView.setOnClickListener(null);
    previousView = null;
    listView.setOnClickListener(null);
    listView = null;
  }
}
