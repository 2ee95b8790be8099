/*
 * Turns live camera frames into LED colour commands. CameraScanner delivers each preview frame,
 * which is cropped to the area chosen in TakeFocusView and passed to the shared CameraViewModel.
 * The model publishes a map from device location to colour in colorsData, and each entry is
 * adjusted for saturation and the seek-bar brightness, then sent to the device whose MAC matches
 * the location name. Brightness, crop ratio and focus size are kept in one CameraRunSetting that
 * is loaded in setupViews and written back to AppPreferences as the user changes them, so
 * setupViews must run before any listener touches cameraSetting.
 */
package com.welrerio.wifi.activity.NewCamera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.welrerio.blev2.R;
import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.RgbCommandBuilder;
import app.user.Logger2;
import app.user.AppPreferences;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.NewCamera.Model.CameraRunSetting;
import com.welrerio.wifi.activity.NewCamera.Model.DeviceLocation;
import com.welrerio.wifi.activity.NewCamera.View.CameraGuideView;
import com.welrerio.wifi.activity.NewCamera.View.TakeFocusView;
import app.camera.CameraScanner;
import app.camera.CameraViewModel;
import app.util.ColorUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class FragmentCameraRun extends BaseFragment {
    @BindView(R.id.preview_view)
    PreviewView previewView;
    @BindView(R.id.focus_view)
    TakeFocusView takeFocusView;
    @BindView(R.id.vertical_seekbar)
    com.jaygoo.widget.VerticalRangeSeekBar verticalSeekbar;
    @BindView(R.id.ratio_group)
    RadioGroup ratioGroup;
    @BindView(R.id.ratio_4_3)
    RadioButton ratio_4_3;
    @BindView(R.id.ratio_5_4)
    RadioButton ratio_5_4;
    @BindView(R.id.ratio_16_9)
    RadioButton ratio_16_9;
    @BindView(R.id.ratio_16_10)
    RadioButton ratio_16_10;
    @BindView(R.id.camera_guide_view)
    CameraGuideView cameraGuideView;
    /**
     * Taken from the activity scope in setupViews, so FragmentNewCamera in the same activity sees
     * the same instance and fields such as locationsSaved.
     */
    private CameraViewModel cameraViewModel;

    /**
     * Starts at creation time and is reset after each batch of sends; it is used only for the
     * logged interval.
     */
    Date lastSendTime = new Date();
    /**
     * Brightness on the seek bar's 0 to 255 scale; sendColorToDevice divides it by 255 to cap the
     * colour's value.
     */
    private int currentBrightness;
    private Unbinder unbinder;
    /**
     * Null until setupViews loads it; each listener and saveFocusSize writes into this one object
     * before persisting it.
     */
    private CameraRunSetting cameraSetting;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_camera_run, viewGroup, false);
        // The unbinder is released in onDestroyView, which nulls the bound view fields again.
        this.unbinder = ButterKnife.bind(this, root);
        return root;
    }

    private void hideGuideView(View view) {
        cameraGuideView.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Keeps the screen awake while frames stream to the devices; onDestroyView clears the same
        // flag.
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupViews();
    }


    @Override
    public void onDestroyView() {
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
        // After this the bound views are null, which is why refreshFocusView checks takeFocusView
        // before use.
        this.unbinder.unbind();
    }

    /**
     * Only changes the user made are stored; focus changes with isUser false update the view but
     * not the saved setting.
     */
    private void saveFocusSize(int focusWidth, int focusHeight, boolean isUser) {
        if (isUser) {
            cameraSetting.setFocusWidth(focusWidth);
            cameraSetting.setFocusHeight(focusHeight);
            AppPreferences.getInstance().putObject(cameraSetting, CameraRunSetting.class.getName());
        }
    }

    private void sendColorToDevice(String MAC, int color) {
        // Locations are keyed by MAC address; a location with no known device is skipped without
        // sending.
        BaseDeviceInfo device = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(MAC);
        if (device == null) {
            return;
        }

        // Rescale saturation and value before building the command; brightness comes from the seek bar
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float saturation = hsv[1];
        float value = hsv[2];
        // A colour with saturation below 0.1, for example 0.05, has its saturation forced to 0, so
        // near-grey frames are sent without a hue.
        if (saturation < 0.1d) {
            saturation = 0.0f;
        } else {
            saturation = ColorUtils.mapRange(0.2f, 1.0f, 0.8f, 1.0f, hsv[1]);
        }
        // The value is rescaled with the brightness as its upper bound; with brightness 100 the
        // bound is 100 / 255, about 0.39.
        hsv[2] = ColorUtils.mapRange(0.0f, 1.0f, 0.1f, ((float) this.currentBrightness) / 255.0f, value);
        hsv[1] = saturation;
        int adjustedColor = Color.HSVToColor(hsv);

        RgbCommandBuilder ledColorCommand;
        // Segmented mode builds a command across the view model's segments, while the plain
        // constructor sets the device's single colour.
        if (cameraViewModel.isSegmented()) {
            ledColorCommand = new RgbCommandBuilder(device, true, adjustedColor, 0, 0, cameraViewModel.getSegments());
        } else {
            ledColorCommand = new RgbCommandBuilder(device, adjustedColor);
        }

        // Only the data of the first command item is sent, directly to this device.
        ConnectionManager.getCurrent().sendDataByDevice(device, ledColorCommand._deviceCommandItems.get(0).data);
    }

    @OnClick(R.id.btn_setting)
    public void onViewClicked() {
        // Clearing the shared flag before the swap lets FragmentNewCamera treat the device
        // locations as not yet saved.
        cameraViewModel.locationsSaved = false;
        requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl_show, new FragmentNewCamera()).commit();
    }

    /**
     * With nothing stored, the defaults are brightness 100 and a 16:9 ratio, while focus width and
     * height stay at whatever CameraRunSetting starts with.
     */
    private CameraRunSetting loadCameraSetting() {
        CameraRunSetting setting = AppPreferences.getInstance().getObject(CameraRunSetting.class, CameraRunSetting.class.getName());
        if (setting == null) {
            setting = new CameraRunSetting();
            setting.setBrightness(100);
            setting.setRatio(TakeFocusView.Ratio.RATIO_16_9);
        }


        return setting;
    }

    private void setupViews() {
        // The 0 to 255 range matches the divisor used for brightness in sendColorToDevice.
        verticalSeekbar.setRange(0.000f, 255.000f);

        cameraSetting = loadCameraSetting();
        takeFocusView.setDrawRatio(cameraSetting.getRatio());

        // Checks the radio button that matches the stored ratio; this runs before the change
        // listener is attached, so it does not persist the setting again.
        switch (cameraSetting.getRatio()) {
            case RATIO_4_3:
                ratio_4_3.setChecked(true);
                break;
            case RATIO_5_4:
                ratio_5_4.setChecked(true);
                break;
            case RATIO_16_9:
                ratio_16_9.setChecked(true);
                break;
            case RATIO_16_10:
                ratio_16_10.setChecked(true);
                break;

        }
        // A stored focus size is restored only when both sides are non-zero, and post() defers it
        // until the view is attached and laid out.
        if (cameraSetting.getFocusWidth() != 0 && cameraSetting.getFocusHeight() != 0) {
            takeFocusView.post(() -> {
                refreshFocusView();
            });
        }

        verticalSeekbar.setProgress(cameraSetting.getBrightness());
        currentBrightness = cameraSetting.getBrightness();

        this.cameraViewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        // The scanner starts delivering frames to onPreviewFrame for the preview view; the
        // fragment is passed as its owner.
        new CameraScanner(requireContext(), this, previewView) {
            @Override
            public void onPreviewFrame(Bitmap bitmap) {
                // Crop the frame to the focus area and pass it on to the view model
                int y = (int) (FragmentCameraRun.this.takeFocusView.getStartX() * ((float) bitmap.getHeight()));
                // The focus axes are swapped relative to the bitmap: a 1280x720 frame with startX
                // 0.25, startY 0.1, focus width 0.5 and height 0.6 gives y 180, x 128, height 360
                // and width 768.
                int x = (int) (FragmentCameraRun.this.takeFocusView.getStartY() * ((float) bitmap.getWidth()));
                int height = (int) (FragmentCameraRun.this.takeFocusView.getFocusWidth() * ((float) bitmap.getHeight()));
                int width = (int) (FragmentCameraRun.this.takeFocusView.getFocusHeight() * ((float) bitmap.getWidth()));
                // Negative offsets are raised to 0 and sizes are capped at the frame's own size.
                if (x < 0) {
                    x = 0;
                }
                if (y < 0) {
                    y = 0;
                }
                if (width > bitmap.getWidth()) {
                    width = bitmap.getWidth();
                }
                if (height > bitmap.getHeight()) {
                    height = bitmap.getHeight();
                }
                // Bitmap.createBitmap rejects a zero width or height, so an empty focus area skips
                // the frame.
                if (!(width == 0 || height == 0)) {
                    Log.e("Welrerio", "x:" + x + ".....y:" + y + ".....width:" + width + ".....height:" + height + "....bmpWidth:" + bitmap.getWidth() + ".....bmpHeight:" + bitmap.getHeight());
                    Bitmap crop = Bitmap.createBitmap(bitmap, x, y, width, height);
                    cameraViewModel.processFrame(crop);
                    // The crop is recycled as soon as processFrame returns, so processFrame must
                    // not keep it.
                    crop.recycle();
                }
            }
        };
        // The fragment is the lifecycle owner here, so colour updates stop reaching it once it is
        // destroyed.
        this.cameraViewModel.colorsData.observe(this, (map) -> {
            onColorsChanged(map);
        });

        ratioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            onRatioChanged(radioGroup, checkedId);
        });
        verticalSeekbar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onStartTrackingTouch(RangeSeekBar rangeSeekBar, boolean b) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar rangeSeekBar, boolean b) {
                // Saving happens only when the drag ends, while onRangeChanged updates the
                // in-memory value on every step.
                AppPreferences.getInstance().putObject(cameraSetting, CameraRunSetting.class.getName());
            }

            @Override
            public void onRangeChanged(RangeSeekBar rangeSeekBar, float leftValue, float rightValue, boolean isFromUser) {
                // The float position is truncated, so 127.9 becomes brightness 127 for both the
                // live value and the stored setting.
                currentBrightness = (int) leftValue;
                cameraSetting.setBrightness((int) leftValue);
            }
        });
        // Reads brightness back from the bar itself, so currentBrightness matches what the bar
        // shows.
        this.currentBrightness = (int) this.verticalSeekbar.getLeftSeekBar().getProgress();
        this.cameraGuideView.setText(getString(R.string.camera_tips));
        // Setting any click listener makes the guide clickable, so taps on it are consumed instead
        // of reaching the views behind it.
        this.cameraGuideView.setOnClickListener((View v) -> {

        });
        this.cameraGuideView.setCloseListener((v) -> {
            hideGuideView(v);
        });
        // The focus view reports size changes together with whether the user made them;
        // saveFocusSize stores only user changes.
        this.takeFocusView.setOnChangedRatioListener((focusWidth, focusHeight, isUser) -> {
            saveFocusSize(focusWidth, focusHeight, isUser);
        });
    }

    private void refreshFocusView() {
        // The posted call can run after onDestroyView has unbound the views, in which case nothing
        // is done.
        if (takeFocusView == null) return;
        takeFocusView.setFocusWidth(cameraSetting.getFocusWidth());
        takeFocusView.setFocusHeight(cameraSetting.getFocusHeight());
        takeFocusView.invalidate();

    }

    private void onColorsChanged(HashMap colors) {
        // The difference is previous send time minus now, so a send 40 ms after the last one logs
        // diff=-40.
        long diff = (this.lastSendTime.getTime() - new Date().getTime());
        // Each key's name is treated as the MAC of the device to colour; the map holds Integer
        // colours as values.
        for (DeviceLocation deviceLocation : (Set<DeviceLocation>) colors.keySet()) {
            int color = ((Integer) colors.get(deviceLocation)).intValue();
            sendColorToDevice(deviceLocation.getName(), color);
        }
        this.lastSendTime = new Date();
        Logger2.log("sendColorEvent diff=" + diff);
    }

    private void onRatioChanged(RadioGroup radioGroup, int checkedId) {
        TakeFocusView.Ratio ratio = null;
        switch (checkedId) {
            case R.id.ratio_16_9:
                ratio = TakeFocusView.Ratio.RATIO_16_9;
                break;
            case R.id.ratio_16_10:
                ratio = TakeFocusView.Ratio.RATIO_16_10;
                break;
            case R.id.ratio_4_3:
                ratio = TakeFocusView.Ratio.RATIO_4_3;
                break;
            case R.id.ratio_5_4:
                ratio = TakeFocusView.Ratio.RATIO_5_4;
                break;
            // An id that is not one of the four ratio buttons leaves the view and the setting
            // unchanged.
            default:
                return;
        }
        // The view is redrawn with the new ratio and the setting is saved at once, unlike
        // brightness, which waits for the drag to end.
        takeFocusView.setDrawRatio(ratio);
        cameraSetting.setRatio(ratio);
        AppPreferences.getInstance().putObject(cameraSetting, CameraRunSetting.class.getName());
    }
}
