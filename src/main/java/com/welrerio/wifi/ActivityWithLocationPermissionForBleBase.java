/*
 * Runs a caller's callback once fine location permission is granted and location services are on.
 * It uses the same chain of checks and the same request codes, 1710 and 1712, as the non-BLE base,
 * and results re-enter through onActivityResult and onRequestPermissionsResult. The exits are
 * softer. The rationale is a notice whose answer always leads to the permission request. Declining
 * location settings still runs the callback. Declining app settings leaves the activity open with
 * the callback not run.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.welrerio.wifi.Common.App;

public abstract class ActivityWithLocationPermissionForBleBase extends ActivityBase {

    DoneCallback callback;

    private boolean hasFineLocationPermission() {
        String fineLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
        return checkSelfPermission(fineLocationPermission) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkLocationPermission() {
        if (hasFineLocationPermission()) {
            checkLocationEnabled();
        } else {
            showPermissionRationale();
        }
    }

    private void checkLocationEnabled() {
        if (isLocationEnabled()) {
            invokeCallback();
        } else {
            // Uses the BLE wording for the disabled-location prompt; yes opens location settings.
            showConfirmDialog("", getString(StringIds.locationServiceDisabledBle), ok -> onLocationSettingResult(ok));
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void onLocationSettingResult(boolean ok) {
        if (ok) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 1712);
        } else {
            // Declining still runs the callback, so the caller can be reached with location
            // services off.
            invokeCallback();
        }
    }

    /**
     * Requests the permission whatever the notice's answer.
     */
    private void requestLocationPermission(String[] permissions, boolean ok) {
        requestPermissions(permissions, 1710);
    }

    /**
     * With no else branch, declining leaves the activity open and the callback pending until
     * requestLocation is called again.
     */
    private void openAppSettingsResult(boolean ok) {
        if (ok) {
            Uri uri = Uri.parse("package:" + App.getInstance().getAppPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            startActivityForResult(intent, 1710);
        }
    }

    private void showPermissionRationale() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        String title = getString(StringIds.permissionTitle);
        String message = getString(StringIds.locationPermissionBle);
        showNotice(title, message, ok -> requestLocationPermission(permissions, ok));
    }

    private void showPermissionDeniedDialog() {
        String title = getString(StringIds.permissionTitle);
        // Reuses the rationale message rather than a separate denied message.
        String message = getString(StringIds.locationPermissionBle);
        String negative = getString(StringIds.permissionDialogNegative);
        String positive = getString(StringIds.permissionDialogPositive);
        showCustomConfirmDialog(title, message, negative, positive, ok -> openAppSettingsResult(ok));
    }

    public void requestLocation(DoneCallback callback) {
        this.callback = callback;
        checkLocationPermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1712) {
            checkLocationEnabled();
        } else if (requestCode == 1710) {
            checkLocationPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The super call lets the base activity see the result before this class's own handling of
        // 1710.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1710) {
            // An empty grantResults counts as a denial and leads to the app-settings prompt.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationEnabled();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    public void invokeCallback() {
        if (callback != null) {
            callback.onDone();
        }
    }
}
