/*
 * Connects the camera-run screen's views to the @BindView fields of FragmentCameraRun and routes
 * clicks on the settings button to its onViewClicked. FragmentCameraRun creates this through
 * ButterKnife.bind in onCreateView and calls unbind() from onDestroyView, which nulls the same
 * fields and removes the listener. unbind() may run once per instance.
 */
package com.welrerio.wifi.activity.NewCamera;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.camera.view.PreviewView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jaygoo.widget.VerticalRangeSeekBar;
import com.welrerio.blev2.R;
import com.welrerio.wifi.activity.NewCamera.View.CameraGuideView;
import com.welrerio.wifi.activity.NewCamera.View.TakeFocusView;

/**
 * The fragment keeps this only as an Unbinder between onCreateView and onDestroyView.
 */
public class FragmentCameraRun_ViewBinding implements Unbinder {
    /**
     * A null value marks the bindings as cleared, and unbind() throws if it finds it so.
     */
    private FragmentCameraRun target;

    /**
     * The settings button has no field in the fragment, so this is the only reference that lets
     * unbind() detach its listener.
     */
    private View btnSettingView;

    /**
     * Every lookup is required: a missing id or a view of the wrong class throws with the field's
     * name before the fragment uses its views.
     */
    public FragmentCameraRun_ViewBinding(final FragmentCameraRun target, View source) {
        this.target = target;

        View view;
        target.previewView = Utils.findRequiredViewAsType(source, R.id.preview_view, "field 'previewView'", PreviewView.class);
        target.takeFocusView = Utils.findRequiredViewAsType(source, R.id.focus_view, "field 'takeFocusView'", TakeFocusView.class);
        target.verticalSeekbar = Utils.findRequiredViewAsType(source, R.id.vertical_seekbar, "field 'verticalSeekbar'", VerticalRangeSeekBar.class);
        target.ratioGroup = Utils.findRequiredViewAsType(source, R.id.ratio_group, "field 'ratioGroup'", RadioGroup.class);
        target.ratio_4_3 = Utils.findRequiredViewAsType(source, R.id.ratio_4_3, "field 'ratio_4_3'", RadioButton.class);
        target.ratio_5_4 = Utils.findRequiredViewAsType(source, R.id.ratio_5_4, "field 'ratio_5_4'", RadioButton.class);
        target.ratio_16_9 = Utils.findRequiredViewAsType(source, R.id.ratio_16_9, "field 'ratio_16_9'", RadioButton.class);
        target.ratio_16_10 = Utils.findRequiredViewAsType(source, R.id.ratio_16_10, "field 'ratio_16_10'", RadioButton.class);
        target.cameraGuideView = Utils.findRequiredViewAsType(source, R.id.camera_guide_view, "field 'cameraGuideView'", CameraGuideView.class);
        // This view is looked up only as a click source, so the message names only the method.
        view = Utils.findRequiredView(source, R.id.btn_setting, "method 'onViewClicked'");
        btnSettingView = view;
        // The debouncing listener drops clicks that come too close together, so one tap does not
        // replace the fragment twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked();
            }
        });
    }

    @Override
    public void unbind() {
        FragmentCameraRun target = this.target;
        // A second call throws here rather than running on fields that are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.previewView = null;
        target.takeFocusView = null;
        target.verticalSeekbar = null;
        target.ratioGroup = null;
        target.ratio_4_3 = null;
        target.ratio_5_4 = null;
        target.ratio_16_9 = null;
        target.ratio_16_10 = null;
        target.cameraGuideView = null;

        // Removing the listener drops its reference to the fragment, which lets the fragment be
        // freed even if the view lives on.
        btnSettingView.setOnClickListener(null);
        btnSettingView = null;
    }
}
