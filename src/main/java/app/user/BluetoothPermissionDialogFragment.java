/*
 * Shows a dialog anchored to the bottom of the screen that guides the user through granting the
 * Bluetooth runtime permissions and turning the adapter on, and closes it once both are in place.
 * On API 31 and up the fragment builds the nested dialog and gives it a callback. Taps in the
 * dialog go to that callback, which either requests permissions under request code 9 or starts the
 * system enable screen. Each time the fragment resumes, refreshState reads permission and adapter
 * state again, then dismisses the dialog or redraws its two rows. Below API 31 only the system
 * enable request is started.
 */
package app.user;

import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welrerio.wifi.R;

/**
 * 自定义蓝牙权限检测 DialogFragment
 */
public class BluetoothPermissionDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // API 31 is where the BLUETOOTH_SCAN, BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE runtime
        // permissions apply, so only there is the custom dialog with a permission row built.
        if (Build.VERSION.SDK_INT >= 31) {
            return new BluetoothPermissionDialog(this.getContext(), new BluetoothPermissionDialog.Callback() {
                @Override
                public void onPermissionsRequested() {
                    // Request code 9 matches the check in onRequestPermissionsResult, and calling
                    // the fragment's requestPermissions sends the result back to this fragment.
                    requestPermissions(new String[]{"android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, 9);
                }

                @Override
                public void onEnableBluetoothRequested() {
                    startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
                }
            });
        }
        //请求打开蓝牙.
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        startActivity(intent);
        // Below API 31 the fragment closes itself right after launching the system prompt, so the
        // user sees only that prompt.
        dismiss();
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grants need no handling here: refreshState, run from onResume, picks up the new
        // permission state and redraws or dismisses the dialog.
        if (requestCode == 9) {
            for (int result : grantResults) {
                // The first non-granted entry ends the handling, and the
                // rationale check always uses permissions[0].
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // Denied without rationale: send the user to the app's settings page
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                        // Opens the system settings details page for this app's own package, where
                        // the user can grant the permission by hand.
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivity(intent);
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The instanceof check limits refreshing to the custom dialog, which is only created on
        // API 31 and up.
        if (getDialog() != null && getDialog() instanceof BluetoothPermissionDialog) {
            ((BluetoothPermissionDialog) getDialog()).refreshState();
        }
    }

    public static class BluetoothPermissionDialog extends Dialog implements View.OnClickListener {
        public LinearLayout contentLayout;
        public ImageView closeButton;
        public TextView statusText;
        public ImageView statusIcon;
        public ImageView actionIcon;
        /**
         * True only when the adapter is on and, on API 31 and up, both checked permissions are
         * granted.
         */
        private boolean bluetoothEnabled;
        /**
         * On API 31 and up, true when BLUETOOTH_SCAN and BLUETOOTH_CONNECT are both granted; below
         * that refreshState always sets it true.
         */
        private boolean permissionsGranted;
        public TextView actionText;
        public ImageView logoIcon;
        public Context context;
        public TextView titleText;
        /**
         * onClick calls this without a null check, so it must be non-null.
         */
        private final BluetoothPermissionDialog.Callback listener;
        public LinearLayout footerLayout;

        public BluetoothPermissionDialog(Context context, BluetoothPermissionDialog.Callback listener) {
            super(context);
            this.context = context;
            this.listener = listener;
            // The views are bound here, but their state is first set when refreshState runs, so
            // until then the layout shows what the XML defines.
            initViews(context);
        }

        private void onCloseClicked(View view) {
            dismiss();
        }

        /**
         * Example: on API 33 with both permissions granted but the adapter off, permissionsGranted
         * is true and bluetoothEnabled false, so updateActions marks the permission row done and
         * makes the Bluetooth row clickable.
         */
        void refreshState() {
            if (Build.VERSION.SDK_INT >= 31) {
                //Android 12, 需要请求BLUETOOTH_SCAN/CONNECT/ADVERTISE
                boolean scan = ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED;
                boolean connect = ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
                permissionsGranted = scan && connect;
                // The || short-circuits, so the adapter is read only when the permissions are
                // granted; a missing permission gives false without touching the adapter.
                if (!permissionsGranted || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    //权限未获取或蓝牙开关未开启
                    bluetoothEnabled = false;
                } else {
                    //蓝牙开关已经打开
                    bluetoothEnabled = true;
                }
            } else {
                //检测蓝牙是否开启
                permissionsGranted = true;
                // Below API 31 these permissions do not apply, so only the adapter switch decides
                // the result.
                bluetoothEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
            }

            // The flow ends as soon as both conditions hold; otherwise the rows are redrawn to
            // show what is still pending.
            if (bluetoothEnabled && permissionsGranted) {
                //蓝牙已经打开且权限已经获取
                dismiss();
            } else {
                updateActions();
            }
        }

        public void initViews(Context context) {
            setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_bluetooth_permission, null));
            // Full width, wrap-content height, a transparent background and bottom gravity make
            // the layout show as a sheet along the bottom of the screen.
            this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            this.getWindow().setGravity(Gravity.BOTTOM);
            this.setCancelable(true);
            this.setCanceledOnTouchOutside(true);
            this.titleText = findViewById(R.id.tv_blue_title);
            this.logoIcon =  findViewById(R.id.img_blue_logo);
            this.statusIcon = findViewById(R.id.img_blue_status);
            this.statusText = findViewById(R.id.tv_blue_status);
            this.actionText = findViewById(R.id.tv_blue_action);
            this.actionIcon = findViewById(R.id.img_blue_action);
            this.closeButton = findViewById(R.id.img_blue_close);
            this.contentLayout = findViewById(R.id.ll_blue_content);
            this.footerLayout = findViewById(R.id.ll_blue_footer);
            // The close icon only dismisses and starts no request.
            closeButton.setOnClickListener((view) -> onCloseClicked(view));
        }

        void updateActions() {
            // Without permissions only the permission row is shown and clickable, and the
            // Bluetooth row stays hidden until permissions are granted.
            if (!permissionsGranted) {
                actionText.setText(R.string.grant_permission);
                actionText.setTextColor(context.getColor(R.color.state_pending));
                actionIcon.setImageResource(R.drawable.ic_state_pending);
                actionIcon.setColorFilter(context.getColor(R.color.state_pending));
                actionText.setOnClickListener(this);
                actionIcon.setOnClickListener(this);
                statusIcon.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
            } else {
                actionText.setText(R.string.state_ok);
                actionText.setTextColor(context.getColor(R.color.state_ok));
                actionIcon.setImageResource(R.drawable.ic_state_ok);
                actionIcon.setColorFilter(context.getColor(R.color.state_ok));
                // Removing the listeners makes the finished permission row inert, so a tap cannot
                // start another request.
                actionText.setOnClickListener(null);
                actionIcon.setOnClickListener(null);

                statusIcon.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(bluetoothEnabled ? R.string.state_ok : R.string.enable_bluetooth);
                statusText.setTextColor(bluetoothEnabled ? context.getColor(R.color.state_ok) : context.getColor(R.color.state_pending));
                statusIcon.setImageResource(bluetoothEnabled ? R.drawable.ic_state_ok : R.drawable.ic_state_pending);
                statusIcon.setColorFilter(bluetoothEnabled ? context.getColor(R.color.state_ok) : context.getColor(R.color.state_pending));
                // The Bluetooth row is clickable only while the adapter is off.
                statusIcon.setOnClickListener(bluetoothEnabled ? null : this);
                statusText.setOnClickListener(bluetoothEnabled ? null : this);
            }
        }

        @Override
        public void onClick(View view) {
            // Views are compared by identity, so each pair of views maps to one callback method,
            // and taps from any other view do nothing.
            if (view == actionIcon || view == actionText) {
                listener.onPermissionsRequested();
            } else if (view == statusText || view == statusIcon) {
                listener.onEnableBluetoothRequested();
            }
        }

        /**
         * A plain Dialog cannot receive permission results, so the two requests are handed to the
         * host through this interface.
         */
        public interface Callback {
            void onPermissionsRequested();

            void onEnableBluetoothRequested();
        }
    }
}
