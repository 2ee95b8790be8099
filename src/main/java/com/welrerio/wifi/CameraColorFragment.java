/*
 * Samples the color at the center of each camera preview frame, shows it, and forwards it to
 * devices through the tab activity. The camera starts only after the view exists, the fragment is
 * visible and camera permission is granted; viewCreated and visibleToUser track the first two
 * across either order of events. For each frame, CameraScanner's onPreviewFrame stores the color
 * in selectedColor and calls applyColor. applyColor updates the swatch and RGB readout, then sends
 * the color every frame in continuous mode, or only while touching is true in press mode. When the
 * tab activity is in press-to-apply mode, the mode switch is hidden and releasing the pick button
 * applies the last sampled color once.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.all.view.ImagePreviewView;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.view.RGBView;
import com.welrerio.wifi.view.SegmentedGroup;

import utils.BitmapUtils;

import camera.CameraScanner;

public class CameraColorFragment extends BaseFragment {

    private boolean viewCreated = false;
    private boolean visibleToUser = false;
    private boolean scanPending = false;

    ImagePreviewView analysisPreview;
    RadioButton defaultRadio;
    SegmentedGroup modeGroup;
    TextView tipText;
    PreviewView previewView;
    Button pickButton;
    TextView colorPreview;
    RGBView rgbView;
    RelativeLayout cameraLayout;

    private CameraScanner cameraScanner;
    /**
     * Placeholder until initColorPicker replaces it with half the screen width.
     */
    private int halfWidth = 500;
    /**
     * Shared by the touch listeners and applyColor; in press mode a frame is sent only while this
     * is true.
     */
    private boolean touching = false;
    /**
     * Zero means no frame has been sampled yet, and onPickerTouchUp skips applying it.
     */
    private int selectedColor = 0;

    // Colors with any of these channel values are not sent
    private void sendRgbToDevice(int r, int g, int b) {
        // For example, (0x88, 0x10, 0x40) is dropped because red matches, while (0x87, 0x10, 0x40)
        // goes through.
        if (r == 0xDD || g == 0xDD || b == 0xDD
                || r == 0xCC || g == 0xCC || b == 0xCC
                || r == 0xBB || g == 0xBB || b == 0xBB
                || r == 0x99 || g == 0x99 || b == 0x99
                || r == 0x88 || g == 0x88 || b == 0x88
                || r == 0x56 || g == 0x56 || b == 0x56) {
            return;
        }
        // In press-to-apply mode the color also goes to remote devices; otherwise only local ones
        // get it, as with every frame.
        if (getTabActivity().isPressToApply()) {
            getTabActivity().sendColor(Color.rgb(r, g, b), true);
        } else {
            getTabActivity().sendColor(Color.rgb(r, g, b), false);
        }
    }

    private int getCenterPixelColor(Bitmap bitmap) {
        // The middle pixel, e.g. (320, 240) for a 640x480 frame, is read and passed through
        // BitmapUtils.normalizeColor.
        int centerX = bitmap.getWidth() / 2;
        int centerY = bitmap.getHeight() / 2;
        int pixel = bitmap.getPixel(centerX, centerY);
        return BitmapUtils.normalizeColor(pixel);
    }

    private void requestCameraPermissionOrStart() {
        String cameraPermission = Manifest.permission.CAMERA;
        String[] permissions = {cameraPermission};
        if (activity.checkSelfPermission(cameraPermission) != PackageManager.PERMISSION_GRANTED) {
            // Request code 111 comes back to onRequestPermissionsResult, which runs the same three
            // start steps as the granted branch below.
            requestPermissions(permissions, 111);
        } else {
            cameraLayout.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
            createCameraAnalyzer();
        }
    }

    private void initColorPicker() {
        boolean x = getTabActivity().isPressToApply();
        // For example, a 1080-pixel-wide display gives a 540 by 540 analysis preview.
        halfWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2;
        analysisPreview.setPreviewSize(halfWidth, halfWidth);
        // Press mode is selected by default; with the group hidden in press-to-apply mode, it is
        // the only mode.
        defaultRadio.setChecked(true);
        if (x) {
            modeGroup.setVisibility(View.GONE);
            pickButton.setOnTouchListener((v, event) -> onPickerTouchUp(v, event));
        } else {
            modeGroup.setVisibility(View.VISIBLE);
            pickButton.setOnTouchListener((v, event) -> onPickerTouch(v, event));
        }
    }

    private boolean onPickerTouchUp(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // touching is raised only around this call, so the press-mode branch of applyColor
            // sends exactly one color per release.
            touching = true;
            if (selectedColor != 0) {
                applyColor(selectedColor);
            }
            touching = false;
            // Color.alpha(255) extracts the alpha byte of 0x000000FF, which is 0, so the swatch is
            // cleared to transparent.
            colorPreview.setBackgroundColor(Color.alpha(255));
        }
        // Returning false leaves the event unconsumed, so the button still runs its own touch
        // handling.
        return false;
    }

    private boolean onPickerTouch(View view, MotionEvent event) {
        int action = event.getAction();
        // In press mode frames are sent only while the finger
        // is down.
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_UP) {
            touching = false;
            colorPreview.setBackgroundColor(Color.alpha(255));
        }
        return false;
    }

    private void openAppSettingsResult(boolean ok) {
        if (ok) {
            Uri uri = Uri.parse("package:" + App.getInstance().getAppPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            startActivity(intent);
        }
    }

    private void applyColor(int color) {
        colorPreview.setBackgroundColor(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        rgbView.setRgb(r, g, b);
        // Continuous mode sends every sampled frame regardless of touch.
        if (modeGroup.getCheckedRadioButtonId() == ViewIds.cameraModeContinuous) {
            sendRgbToDevice(r, g, b);
        } else if (modeGroup.getCheckedRadioButtonId() == ViewIds.cameraModePress && touching) {
            sendRgbToDevice(r, g, b);
        }
    }

    private void createCameraAnalyzer() {
        // A fresh scanner is created on each start, bound to this fragment and previewView.
        cameraScanner = new CameraScanner(requireContext(), this, previewView) {
            @Override
            public void onPreviewFrame(Bitmap bitmap) {
                selectedColor = getCenterPixelColor(bitmap);
                applyColor(selectedColor);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.fragmentCameraColor, null);
        analysisPreview = (ImagePreviewView) root.findViewById(ViewIds.cameraAnalysisPreview);
        defaultRadio = (RadioButton) root.findViewById(ViewIds.cameraModePress);
        modeGroup = (SegmentedGroup) root.findViewById(ViewIds.cameraModeGroup);
        tipText = (TextView) root.findViewById(ViewIds.cameraTipText);
        previewView = (PreviewView) root.findViewById(ViewIds.cameraPreviewView);
        pickButton = (Button) root.findViewById(ViewIds.cameraPickButton);
        colorPreview = (TextView) root.findViewById(ViewIds.cameraColorPreview);
        rgbView = (RGBView) root.findViewById(ViewIds.cameraRgbView);
        cameraLayout = (RelativeLayout) root.findViewById(ViewIds.cameraLayout);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a later visibility change does not try to start the camera without views.
        viewCreated = false;
        if (cameraScanner != null) {
            cameraScanner.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraLayout.setVisibility(View.VISIBLE);
                tipText.setVisibility(View.GONE);
                createCameraAnalyzer();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                String title = getString(StringIds.permissionTitle);
                String message = getString(StringIds.cameraPermissionDenied);
                activity.showConfirmDialog(title, message, ok -> openAppSettingsResult(ok));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initColorPicker();
        viewCreated = true;
        // Covers the order where the fragment became visible before its view existed.
        if (visibleToUser) {
            requestCameraPermissionOrStart();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.visibleToUser = isVisibleToUser;
        // Becoming visible before the view exists only records the flag; every other case stops a
        // running scanner.
        if (isVisibleToUser && viewCreated) {
            requestCameraPermissionOrStart();
        } else if (cameraScanner != null) {
            cameraScanner.stop();
        }
    }
}
