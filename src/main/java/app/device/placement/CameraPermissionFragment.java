/*
 * Gates the camera screen on the CAMERA runtime permission by swapping the shared child container
 * R.id.SDfragment between a placeholder and DeviceLocationFragment. Visibility arrives through
 * setUserVisibleHint and view creation through onViewCreated; two flags record each, so the
 * permission check runs once both hold, whichever comes first. A grant, whether already held or
 * returned by the request, shows the location screen. A denial where no rationale may be shown
 * offers the app's system settings page through a confirm dialog. After view creation a warning
 * panel is shown if any device from the tab activity reports remote-only status.
 */
package app.device.placement;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.R;
import com.welrerio.wifi.BaseFragment;

public class CameraPermissionFragment extends BaseFragment {

    /**
     * Set by setUserVisibleHint, which may be called before the view exists; onViewCreated reads
     * it to run the deferred permission check.
     */
    private boolean visibleToUser = false;
    /**
     * Becomes true in onViewCreated, so setUserVisibleHint only commits transactions or updates
     * the tab after the view has been created.
     */
    private boolean viewCreated = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_camera_main2, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // 111 is the request code passed by checkCameraPermission; results for other codes are
        // ignored.
        switch (requestCode){
            case 111:
                // An empty grantResults array, as from a cancelled request, is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.SDfragment, new DeviceLocationFragment()).commit();
                } else {
                    //用户勾选了不再询问
                    //提示用户手动打开权限
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        String message = getString(R.string.str_permission_alert_camera_hint);
                        String permissionName = getString(R.string.str_permission_camera);
                        // The dialog callback receives a boolean, and openAppSettings acts only
                        // when it is true.
                        getTabActivity().showConfirmDialog(permissionName, message, this::openAppSettings);
                    }
                }
                break;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The container always starts on the placeholder; checkCameraPermission swaps in the
        // location screen only when permission is held.
        requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.SDfragment, new CameraPlaceholderFragment()).commit();
        viewCreated = true;
        if(visibleToUser){
            checkCameraPermission();
            getTabActivity().updateTab(1, false);
        }
        // The unchecked cast treats getDeviceInfos as a list of BaseDeviceInfo. The loop stops at
        // the first remote-only device, so listeners are wired at most once; with none found the
        // panel keeps its layout visibility.
        for (BaseDeviceInfo item : (ArrayList<BaseDeviceInfo>) getTabActivity().getDeviceInfos()) {
            if(item.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)
                continue;
            view.findViewById(R.id.tvRegionFaq).setOnClickListener(this::openFaqPage);
            view.findViewById(R.id.rlPermissionWarn).setOnClickListener(CameraPermissionFragment::onRemoteOnlyClick);
            view.findViewById(R.id.rlPermissionWarn).setVisibility(View.VISIBLE);
            break;
        }
    }

    private void openFaqPage(View view) {
        getTabActivity().openUrl("http://help.example:8089/wifi/faqLocalOffline?webType=Android&appFrom=LUMOBLE");
    }

    private static void onRemoteOnlyClick(View view) {
    }

    private void openAppSettings(boolean isSettings) {
        if (isSettings) {
            // A package: URI built from the app's package name opens the system details page for
            // this app.
            Uri localUri = Uri.parse("package:" + App.getInstance().getAppPackageName());
            Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, localUri);
            startActivity(localIntent);
        }
    }

    private void checkCameraPermission() {
        String[] permissions = new String[]{Manifest.permission.CAMERA,};

        if (getTabActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives asynchronously in onRequestPermissionsResult under the same code.
            requestPermissions(permissions, 111);

        } else {
            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.SDfragment, new DeviceLocationFragment()).commit();
        }

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        if(viewCreated){
            if( isVisibleToUser){
                checkCameraPermission();
                getTabActivity().updateTab(1, false);
            }else{
                // On hiding, the container returns to the placeholder, so the next time the tab is
                // shown the permission check starts again from the same state.
                requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.SDfragment, new CameraPlaceholderFragment()).commit();
            }
        }
    }
}
