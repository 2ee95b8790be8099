/*
 * Runs a caller's callback only once fine location permission is granted and a location provider
 * is on. requestLocation stores the callback and starts a chain of checks: permission, then a
 * rationale dialog and system request, then a location-service check. When both pass,
 * invokeCallback runs the callback. Answers come back through onRequestPermissionsResult and
 * onActivityResult under request code 1710 (permission and app settings) or 1712 (location
 * settings), and each re-enters the chain at the matching check. Declining either settings prompt
 * finishes the activity.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.welrerio.wifi.Common.App;

public abstract class ActivityWithLocationPermissionBase extends ActivityBase {
    /**
     * Set by requestLocation and replaced by each later call; invokeCallback runs whichever one is
     * current.
     */
    DoneCallback callback;

    private boolean hasFineLocationPermission() {
        String fineLocation = Manifest.permission.ACCESS_FINE_LOCATION;
        return checkSelfPermission(fineLocation) == PackageManager.PERMISSION_GRANTED;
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
            // The dialog has an empty title; yes opens the system location settings and no closes
            // the activity.
            showConfirmDialog("", getString(StringIds.locationServiceDisabled), ok -> onLocationSettingResult(ok));
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either the network or the GPS provider being on counts as enabled.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void onLocationSettingResult(boolean ok) {
        if (ok) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Returning from settings arrives as 1712 and re-runs the check, so the dialog
            // reappears while location stays off.
            startActivityForResult(intent, 1712);
        } else {
            finish();
        }
    }

    /**
     * A tap on the short privacy text replaces it with the second text.
     */
    private static void switchTextViews(TextView toGone, TextView toVisible, View clicked) {
        toGone.setVisibility(View.GONE);
        toVisible.setVisibility(View.VISIBLE);
    }

    private void requestPermissionsAfterRationale(String[] permissions, DialogInterface dialog, int which) {
        requestPermissions(permissions, 1710);
    }

    private void openAppSettingsResult(boolean ok) {
        if (ok) {
            // The package: URI opens this app's own details page; coming back under 1710 re-runs
            // the whole permission check from the start.
            Uri uri = Uri.parse("package:" + App.getInstance().getAppPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            startActivityForResult(intent, 1710);
        } else {
            finish();
        }
    }

    private void showPermissionRationale() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        View rationaleView = View.inflate(this, LayoutIds.dialogLocationPermission, null);
        TextView tipText = rationaleView.findViewById(ViewIds.locationTipText);
        // Fills the {AccountName} placeholder in the rationale string with a fixed display name.
        String rationaleText = getString(StringIds.locationPermissionRationale).replace("{AccountName}", "Glow Hub");
        tipText.setText(rationaleText);
        TextView privacyText = rationaleView.findViewById(ViewIds.locationPrivacyText);
        TextView privacyTextEx = rationaleView.findViewById(ViewIds.locationPrivacyTextEx);
        privacyText.setOnClickListener(v -> switchTextViews(privacyText, privacyTextEx, v));
        // Not cancelable, so the OK button is the only way out, and it always goes on to the
        // system permission request.
        new AlertDialog.Builder(this)
                .setTitle(StringIds.permissionTitle)
                .setView(rationaleView)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> requestPermissionsAfterRationale(permissions, dialog, which))
                .show();
    }

    private void showPermissionDeniedDialog() {
        String title = getString(StringIds.permissionTitle);
        String message = getString(StringIds.locationPermissionDenied);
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
        // resultCode is not read; each branch re-checks the live state instead, because the
        // settings screens return no useful result.
        if (requestCode == 1712) {
            checkLocationEnabled();
        } else if (requestCode == 1710) {
            checkLocationPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1710) {
            // An empty grantResults, as from an interrupted request, counts as a denial.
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
