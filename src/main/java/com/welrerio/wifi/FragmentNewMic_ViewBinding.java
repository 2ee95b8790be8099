/*
 * Binds FragmentNewMic's seven view fields. The constructor looks up each view by id in the
 * inflated layout, casts it to the field's type and assigns it into the fragment. unbind nulls
 * those fields and drops its own target reference, so a second unbind fails instead of running
 * twice. FragmentNewMic keeps the returned Unbinder and calls unbind in onDestroyView after
 * stopRecording.
 */
package com.welrerio.wifi;

import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

public class FragmentNewMic_ViewBinding implements Unbinder {
    private FragmentNewMic target;

    public FragmentNewMic_ViewBinding(FragmentNewMic target, View source) {
        this.target = target;

        target.tvUnable = Utils.findRequiredViewAsType(source, R.id.tv_unable, "field 'tvUnable'", TextView.class);
        target.llUnable = Utils.findRequiredViewAsType(source, R.id.ll_unable, "field 'llUnable'", LinearLayout.class);
        target.glView = Utils.findRequiredViewAsType(source, R.id.gl_view, "field 'glView'", TextureView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        target.seekBarCorrection = Utils.findRequiredViewAsType(source, R.id.f_mic_seekBarCorrection, "field 'seekBarCorrection'", SeekBar.class);
        target.tvNote = Utils.findRequiredViewAsType(source, R.id.f_mic_tvNote, "field 'tvNote'", TextView.class);
        target.buttonMusicMode = Utils.findRequiredViewAsType(source, R.id.button_music_mode, "field 'buttonMusicMode'", Button.class);
    }

    @Override
    public void unbind() {
        FragmentNewMic target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing the target first is what makes a repeated unbind reach the guard above.
        this.target = null;

        // After this the fragment holds no references to the destroyed views, so any code still
        // reading them, such as audioListener's use of seekBarCorrection, must already be
        // detached.
        target.tvUnable = null;
        target.llUnable = null;
        target.glView = null;
        target.recyclerView = null;
        target.seekBarCorrection = null;
        target.tvNote = null;
        target.buttonMusicMode = null;
    }
}
