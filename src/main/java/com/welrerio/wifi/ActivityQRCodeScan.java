/*
 * QR-code scanner that adds a shared device. onStart starts the camera and spotting only when the
 * device has a camera and the CAMERA permission is granted; otherwise it requests the permission
 * and onRequestPermissionsResult starts scanning later. A scanned string is parsed as JSON into
 * ShareInfo and, when the MAC is not yet stored and fewer than 6 devices exist, a device is built
 * through DeviceFactory, saved, and the screen finishes. onStop stops the camera.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;

import app.dao.DeviceInfoHelper;
import json.JsonUtil;
import share.ShareInfo;

public class ActivityQRCodeScan extends ActivityOtherBase implements QRCodeView.Delegate {

    private static final String TAG = ActivityQRCodeScan.class.getCanonicalName();

    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1000;

    private ZXingView scannerView;

    /**
     * Tracks the flashlight only inside this class; it starts false and onStop does not reset it.
     */
    private boolean flashlightOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scan);

        ImageView btnFlashlight = (ImageView) this.findViewById(R.id.btnFlashlight);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        scannerView = (ZXingView) this.findViewById(R.id.bga_scan_view);

        scannerView.setDelegate(this);

        btnFlashlight.setOnClickListener(v -> {
            toggleFlashlight(v);
        });

        toolbar.setNavigationOnClickListener(v -> {
            onBackClicked(v);
        });
    }

    private boolean hasCameraFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private boolean ensureCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Returns false while the request is pending; scanning starts from
        // onRequestPermissionsResult once the permission is granted.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
        return false;
    }

    private void toggleFlashlight(View v) {
        if (scannerView != null) {
            if (!flashlightOn) {
                scannerView.openFlashlight();
                flashlightOn = true;
            } else {
                scannerView.closeFlashlight();
                flashlightOn = false;
            }

        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    protected void onStart() {
        super.onStart();

        // Without a camera feature nothing is started and the screen stays idle.
        if (hasCameraFeature()) {
            if (ensureCameraPermission()) {
                startScanning();
            }
        }
    }

    private void startScanning() {
        scannerView.startCamera();
        scannerView.startSpotAndShowRect();
    }

    protected void onStop() {
        super.onStop();
        scannerView.stopCamera();
    }

    @Override
    public void onScanQRCodeSuccess(String s) {
        try {
            ShareInfo info = JsonUtil.getInstance().fromJson(s, ShareInfo.class);
            // Vibrates as soon as the JSON parses, before the duplicate or limit checks decide the
            // outcome.
            vibrateFeedback();


            com.welrerio.wifi.Data.model.DeviceInfo deviceInfo_t = DeviceInfoHelper.findDeviceInfo(info.getMacAddress(), App.getInstance());
            if (deviceInfo_t != null) {
                // An existing device with the same MAC blocks the add, and spotting resumes only
                // when the notice's callback runs.
                showNotice("", getString(R.string.TipDeviceExist), isOk -> resumeScanAfterDialog(isOk));

            } else if (DeviceInfoHelper.listDeviceInfos().size() >= 6) {
                showSimpleDialog(getString(R.string.TipMaxOfFreeVersion5), getString(R.string.TipIfWantMax30));
            } else {
                // The device type from the QR payload selects the subclass; the remaining fields
                // are copied from ShareInfo and the alias is set to an empty string before saving.
                BaseDeviceInfo deviceInfo = DeviceFactory.createDevice(info.getDeviceType(), null);
                deviceInfo.setMacAddress(info.getMacAddress());
                deviceInfo.setLedVersion(info.getLedVersion());
                deviceInfo.setModuleType(info.getModuleType());
                deviceInfo.setAlias("");
                deviceInfo.getDeviceStatus().setOnlineStatus(2);
                DeviceInfoHelper.saveDeviceAsAp(deviceInfo, this, true);

                finish();
                Log.i(TAG, " result " + s);
            }
        } catch (Throwable thr) {
            Log.i(TAG, "qr code incorrectly.");
            scannerView.startSpot();
        }
    }

    private void resumeScanAfterDialog(boolean isOk) {
        scannerView.startSpot();
    }

    private void vibrateFeedback() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeOpenCameraError() {

    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean b) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Checks the permission's actual current state instead of grantResults, and starts
        // scanning only for this request code.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScanning();
        } else {
            Log.i(TAG, " denied permission. ");
        }
    }
}
