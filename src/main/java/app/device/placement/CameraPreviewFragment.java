/*
 * Shows a live camera preview, crops each frame to an adjustable focus rectangle and sends the
 * resulting colors as RGB commands to placed devices. Aspect ratio, focus size and brightness load
 * from AppSettings into runSetting during setupViews. The radio buttons, seek bar and focus view
 * then edit that object, and each save writes it back under the CameraRunSetting class name.
 * CameraScanner frames are cropped and passed to the activity-scoped CameraViewModel. Its
 * colorsData map of DeviceLocation to color reaches sendColorEvents, which finds each device by
 * MAC, adjusts saturation and brightness, and sends one command per device. The screen is kept on
 * while the view exists.
 */
package app.device.placement;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.ViewModelProvider;

import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.VerticalRangeSeekBar;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.RgbCommandBuilder;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.NewCamera.Model.CameraRunSetting;
import com.welrerio.wifi.activity.NewCamera.Model.DeviceLocation;
import com.welrerio.wifi.activity.NewCamera.View.CameraGuideView;
import com.welrerio.wifi.activity.NewCamera.View.TakeFocusView;
import com.welrerio.wifi.R;
import com.welrerio.wifi.BaseFragment;

import java.util.Date;
import java.util.HashMap;

import app.user.Logger2;
import app.user.AppSettings;

import app.camera.CameraScanner;
import app.camera.CameraViewModel;

import app.util.ColorUtils;

public class CameraPreviewFragment extends BaseFragment {

    PreviewView previewView;
    TakeFocusView takeFocusView;
    VerticalRangeSeekBar brightnessBar;
    RadioGroup ratioGroup;
    RadioButton ratio43Button;
    RadioButton ratio54Button;
    RadioButton ratio169Button;
    RadioButton ratio1610Button;
    CameraGuideView guideView;
    /**
     * Seek bar value in 0..255, divided by 255 in sendColorToDevice to give the brightness input
     * for each color sent.
     */
    private int brightnessValue;
    private CameraViewModel viewModel;
    /**
     * Loaded once in setupViews and changed in place by the listeners; every save writes this same
     * object.
     */
    private CameraRunSetting runSetting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_camera_main3, container, false);
        previewView = v.findViewById(R.id.previewView);
        takeFocusView = v.findViewById(R.id.takefocusview);
        brightnessBar = v.findViewById(R.id.brightnessbar);
        ratioGroup = v.findViewById(R.id.ratioGroup);
        ratio43Button = v.findViewById(R.id.ratio43Button);
        ratio54Button = v.findViewById(R.id.ratio54Button);
        ratio169Button = v.findViewById(R.id.ratio169Button);
        ratio1610Button = v.findViewById(R.id.ratio1610Button);
        guideView = v.findViewById(R.id.guideView);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Removes the keep-screen-on flag added in onViewCreated so it does not outlast this view.
        getTabActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getTabActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupViews();
        view.findViewById(R.id.img_top_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMain();
            }
        });
    }
    public void returnToMain()
    {
        // viewModel is assigned in setupViews, so this must only run after onViewCreated; it marks
        // the shared locations as unsaved before returning to the location screen.
        viewModel.locationsSaved = false;
        requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.SDfragment, new DeviceLocationFragment()).commit();

    }

    private void setupViews() {
        // The range matches the 255 divisor used when brightnessValue is turned into an HSV value.
        brightnessBar.setRange(0, 255);
        runSetting = loadRunSetting();

        takeFocusView.setDrawRatio(runSetting.getRatio());
        switch (runSetting.getRatio()) {
            case RATIO_4_3:
                ratio43Button.setChecked(true);
                break;
            case RATIO_5_4:
                ratio54Button.setChecked(true);
                break;
            case RATIO_16_9:
                ratio169Button.setChecked(true);
                break;
            case RATIO_16_10:
                ratio1610Button.setChecked(true);
                break;
        }

        // A zero width or height means no saved focus size, so the view keeps its own default.
        // post queues the resize to run after the current setup pass.
        if (runSetting.getFocusWidth() != 0 && runSetting.getFocusHeight() != 0)
            takeFocusView.post(this::applyFocusSize);
        brightnessBar.setProgress(runSetting.getBrightness());
        brightnessValue = runSetting.getBrightness();


        // The model is scoped to the activity, so its state, including locationsSaved, is shared
        // with other fragments of the same activity.
        viewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        new CameraScanner(requireContext(), this, previewView) {
            @Override
            public void onPreviewFrame(Bitmap bitmap) {
                // The focus view's axes are swapped relative to the bitmap.
                int x = (int) (takeFocusView.getStartX() * bitmap.getHeight());
                // Focus-view positions and sizes are used as fractions of the bitmap. For example,
                // startX 0.25 and focusWidth 0.5 on a 1920x1080 frame give x=270 and width=540,
                // both measured against the 1080 side.
                int y = (int) (takeFocusView.getStartY() * bitmap.getWidth());
                int width = (int) (takeFocusView.getFocusWidth() * bitmap.getHeight());
                int height = (int) (takeFocusView.getFocusHeight() * bitmap.getWidth());
                // Clamping sets negative origins to 0 and caps each size at its bitmap side.
                if(y<0)
                    y=0;
                if(x<0)
                    x=0;
                if(height>bitmap.getWidth())
                    height = bitmap.getWidth();
                if(width>bitmap.getHeight())
                    width = bitmap.getHeight();
                // createBitmap rejects a zero width or height, so such frames are skipped.
                if(width==0||height==0)
                    return;
                Log.e("Welrerio", "x:" + y + ".....y:" + x + ".....width:" + height + ".....height:" + width + "....bmpWidth:" + bitmap.getWidth() + ".....bmpHeight:" + bitmap.getHeight());
                // The arguments are swapped back into bitmap order: y and height give the column
                // offset and count, and x and width give the row offset and count.
                Bitmap bmp = Bitmap.createBitmap(bitmap, y, x, height, width);
                getViewModel(CameraPreviewFragment.this).processFrame(bmp);
                // The crop is recycled as soon as processFrame returns, so processFrame must not
                // keep the bitmap for later use.
                bmp.recycle();
            }
        };
        // Observed with the view lifecycle owner, so color updates stop being sent once the view
        // is destroyed.
        viewModel.colorsData.observe(getViewLifecycleOwner(), this::sendColorEvents);

        ratio43Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeFocusView.setDrawRatio(TakeFocusView.Ratio.RATIO_4_3);
                // Each ratio button redraws the focus frame, stores the ratio and persists the
                // whole setting immediately.
                getRunSetting(CameraPreviewFragment.this).setRatio(TakeFocusView.Ratio.RATIO_4_3);
                AppSettings.getInstance().saveObject(getRunSetting(CameraPreviewFragment.this), CameraRunSetting.class.getName());
            }
        });
        ratio54Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeFocusView.setDrawRatio(TakeFocusView.Ratio.RATIO_5_4);
                getRunSetting(CameraPreviewFragment.this).setRatio(TakeFocusView.Ratio.RATIO_5_4);
                AppSettings.getInstance().saveObject(getRunSetting(CameraPreviewFragment.this), CameraRunSetting.class.getName());
            }
        });
        ratio169Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeFocusView.setDrawRatio(TakeFocusView.Ratio.RATIO_16_9);
                getRunSetting(CameraPreviewFragment.this).setRatio(TakeFocusView.Ratio.RATIO_16_9);
                AppSettings.getInstance().saveObject(getRunSetting(CameraPreviewFragment.this), CameraRunSetting.class.getName());
            }
        });
        ratio1610Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeFocusView.setDrawRatio(TakeFocusView.Ratio.RATIO_16_10);
                getRunSetting(CameraPreviewFragment.this).setRatio(TakeFocusView.Ratio.RATIO_16_10);
                AppSettings.getInstance().saveObject(getRunSetting(CameraPreviewFragment.this), CameraRunSetting.class.getName());
            }
        });
        brightnessBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                // Saves only when the drag ends; onRangeChanged updates memory on every move
                // without writing.
                AppSettings.getInstance().saveObject(getRunSetting(CameraPreviewFragment.this), CameraRunSetting.class.getName());
            }

            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // brightnessValue and runSetting change together, so colors sent during a drag
                // already use the new brightness.
                setBrightness(CameraPreviewFragment.this, (int) leftValue);
                getRunSetting(CameraPreviewFragment.this).setBrightness((int) leftValue);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });
        brightnessValue = (int) brightnessBar.getLeftSeekBar().getProgress();

        guideView.setText(getString(R.string.camera_guide_hint));
        guideView.setOnClickListener(CameraPreviewFragment::onGuideClick);
        guideView.setCloseListener(this::hideGuide);
        takeFocusView.setOnChangedRatioListener(this::onFocusSizeChanged);



    }

    private void applyFocusSize() {
        if (takeFocusView == null)
            return;
        takeFocusView.setFocusWidth(runSetting.getFocusWidth());
        takeFocusView.setFocusHeight(runSetting.getFocusHeight());
        takeFocusView.invalidate();
    }

    /**
     * Time of the previous batch, used only for the logged interval.
     */
    Date lastSendDate = new Date();

    private void sendColorEvents(HashMap colors) {
        // diff is the previous time minus now, so the logged value is zero or negative
        // milliseconds.
        long diff = (lastSendDate.getTime() - new Date().getTime());
        for (Object device : colors.keySet()) {
            // The raw map's keys are cast to DeviceLocation and its values to int; entries of
            // other types would throw ClassCastException.
            int colorValue = (int) colors.get(device);
            sendColorToDevice(((DeviceLocation) device).getName(), colorValue);
        }
        lastSendDate = new Date();
        Logger2.debug("sendColorEvent diff=" + diff);

    }

    private static void onGuideClick(View view) {
    }

    private void hideGuide(View view) {
        guideView.setVisibility(View.GONE);
    }

    private void sendColorToDevice(String mac_address, int colorValue) {
        // Locations whose name matches no known device MAC are skipped without sending.
        BaseDeviceInfo device = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac_address);
        if (device == null)
            return;
        float[] hsv = new float[3];
        Color.colorToHSV(colorValue, hsv);
        float s = hsv[1];
        float v = hsv[2];
        // Near-grey samples with saturation under 0.1 are sent with zero saturation; all others
        // are remapped by ColorUtils.mapRange.
        if (s < 0.1) {
            s = 0f;
        } else {
            s = ColorUtils.mapRange(0.2f, 1.0f, 0.8f, 1.0f, s);
        }
        // The seek bar value is scaled to 0..1, for example 100 gives about 0.392, and is then
        // combined with the sampled value v by mapRange to produce the output value.
        float v_input = brightnessValue / 255f;
        v_input = ColorUtils.mapRange(0, 1.0f, 0.1f, v_input, v);
        hsv[1] = s;
        hsv[2] = v_input;
        int nextColor = Color.HSVToColor(hsv);
        byte[] rgbCmd;
        // Segmented mode passes the view model's segments to the builder. In both branches only
        // the first command item's bytes are sent.
        if (viewModel.isSegmented()) {
            RgbCommandBuilder cmd = new RgbCommandBuilder(device, true, nextColor, 0, 0, viewModel.getSegments());
            rgbCmd = cmd._deviceCommandItems.get(0).data;//default get(0)first deviceCommands
        } else {
            RgbCommandBuilder cmd = new RgbCommandBuilder(device, nextColor);
            rgbCmd = cmd._deviceCommandItems.get(0).data;//default get(0)first deviceCommands
        }
        ConnectionManager.getCurrent().sendDataByDevice(device, rgbCmd);
    }

    /**
     * These static helpers let the anonymous listeners and the scanner subclass read and write the
     * fragment's private fields.
     */
    static CameraRunSetting getRunSetting(CameraPreviewFragment fragment) {
        return fragment.runSetting;
    }

    static void setBrightness(CameraPreviewFragment fragment, int brightness) {
        fragment.brightnessValue = brightness;
    }

    static CameraViewModel getViewModel(CameraPreviewFragment fragment) {
        return fragment.viewModel;
    }

    private CameraRunSetting loadRunSetting() {
        // Read under the CameraRunSetting class name, the same key every save in this class uses.
        CameraRunSetting runSetting = AppSettings.getInstance().getObject(CameraRunSetting.class, CameraRunSetting.class.getName());
        // First-run defaults are brightness 100 and ratio 16:9, with the focus size left unset.
        if (runSetting == null) {
            runSetting = new CameraRunSetting();
            runSetting.setBrightness(100);
            runSetting.setRatio(TakeFocusView.Ratio.RATIO_16_9);
        }
        return runSetting;
    }

    /**
     * Only resizes flagged as user-driven are stored and saved, so resizes not made by the user
     * leave the saved setting unchanged.
     */
    private void onFocusSizeChanged(int width, int height, boolean isUser) {
        if (isUser) {
            runSetting.setFocusWidth(width);
            runSetting.setFocusHeight(height);
            AppSettings.getInstance().saveObject(runSetting, CameraRunSetting.class.getName());
        }
    }
}
