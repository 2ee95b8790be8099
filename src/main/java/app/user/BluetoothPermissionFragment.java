/*
 * Guides the user through granting the Bluetooth runtime permissions and enabling the adapter,
 * using a dialog at the bottom of the screen hosted in an androidx DialogFragment. On API 31 and
 * up the fragment returns the nested dialog, whose taps reach the fragment through a callback. The
 * callback requests permissions under request code 9 or launches the system enable screen. Each
 * time the fragment resumes, refreshState reads the permission and adapter state again and either
 * dismisses the dialog or updates its rows. Below API 31 the default dialog is created, and the
 * fragment launches the enable request and dismisses itself in onStart.
 */
package app.user;

import android.app.Dialog;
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
import androidx.fragment.app.DialogFragment;

import com.welrerio.wifi.R;

public class BluetoothPermissionFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only API 31 and up get the custom dialog. Older levels fall through to the default
        // dialog and are handled in onStart.
        if (Build.VERSION.SDK_INT >= 31) {
            return new BluetoothPermissionDialog(this.getContext(), new BluetoothPermissionDialog.Callback() {
                @Override
                public void onPermissionsRequested() {
                    // Code 9 is what onRequestPermissionsResult filters on; using the fragment's
                    // requestPermissions sends the result to this fragment rather than the
                    // activity.
                    requestPermissions(new String[]{"android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, 9);
                }

                @Override
                public void onEnableBluetoothRequested() {
                    // Starts the system prompt for turning the adapter on; whether it was turned
                    // on is read again later in refreshState, not from this request.
                    startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
                }
            });
        }
        // Only reached below API 31, where this default dialog is dismissed again in onStart.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Does the same as onStart for API levels below 31.
        if (Build.VERSION.SDK_INT < 31) {
            startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This fragment creates no view, so onViewCreated does not run. Below API 31 the system
        // enable request is fired here and the fragment closes itself.
        if (Build.VERSION.SDK_INT < 31) {
            startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
            dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grants are not handled here; the dialog's refreshState, run from onResume, reads the new
        // state.
        if (requestCode == 9) {
            for (int result : grantResults) {
                // The first non-granted entry ends the handling, and the
                // rationale check uses permissions[0] whichever entry was denied.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // Denied without rationale: send the user to the app's settings page
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permissions[0])) {
                        // requireActivity throws instead of returning null if the fragment is no
                        // longer attached; this intent opens the app's own details page in system
                        // settings.
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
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
        // Only the custom dialog has refreshState, so the default dialog used below API 31 is
        // skipped.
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
         * Computed by refreshState; on API 31 and up it is false whenever the permissions are
         * missing, even if the adapter is on.
         */
        private boolean bluetoothEnabled;
        /**
         * Below API 31 refreshState always sets this true, so only the adapter decides there.
         */
        private boolean permissionsGranted;
        public TextView actionText;
        public ImageView logoIcon;
        public Context context;
        public TextView titleText;
        /**
         * Called from onClick without a null check, so a non-null callback is required.
         */
        private final Callback listener;
        public LinearLayout footerLayout;

        public BluetoothPermissionDialog(Context context, BluetoothPermissionDialog.Callback listener) {
            super(context);
            this.context = context;
            this.listener = listener;
            // Binds the views only; the visible state is first set when onResume triggers
            // refreshState.
            initViews(context);
        }

        private void onCloseClicked(View view) {
            dismiss();
        }

        /**
         * BLUETOOTH_ADVERTISE is requested but not checked here, so only SCAN and CONNECT decide
         * permissionsGranted. Example: SCAN granted and CONNECT denied gives false, so the
         * permission row stays clickable.
         */
        void refreshState() {
            if (Build.VERSION.SDK_INT >= 31) {
                boolean scan = ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED;
                boolean connect = ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
                permissionsGranted = scan && connect;
                // Because of short-circuit evaluation the adapter is queried only after both
                // permissions are confirmed.
                if (!permissionsGranted || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    bluetoothEnabled = false;
                } else {
                    bluetoothEnabled = true;
                }
            } else {
                permissionsGranted = true;
                // Below API 31 the outcome depends only on whether the adapter is switched on.
                bluetoothEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
            }

            // Both conditions together close the dialog; any pending step instead redraws the
            // rows.
            if (bluetoothEnabled && permissionsGranted) {
                dismiss();
            } else {
                updateActions();
            }
        }

        public void initViews(Context context) {
            setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_bluetooth_permission, null));
            // Spans the full width, sizes to its content, uses a transparent background and sits
            // at the bottom of the screen.
            this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            this.getWindow().setGravity(Gravity.BOTTOM);
            this.setCancelable(true);
            this.setCanceledOnTouchOutside(true);
            this.titleText = findViewById(R.id.tv_blue_title);
            this.logoIcon = findViewById(R.id.img_blue_logo);
            this.statusIcon = findViewById(R.id.img_blue_status);
            this.statusText = findViewById(R.id.tv_blue_status);
            this.actionText = findViewById(R.id.tv_blue_action);
            this.actionIcon = findViewById(R.id.img_blue_action);
            this.closeButton = findViewById(R.id.img_blue_close);
            this.contentLayout = findViewById(R.id.ll_blue_content);
            this.footerLayout = findViewById(R.id.ll_blue_footer);
            // Close dismisses without changing permission or adapter state.
            closeButton.setOnClickListener((view) -> onCloseClicked(view));
        }

        void updateActions() {
            // Missing permissions hide the Bluetooth row so that permissions are handled first,
            // and only the permission row takes taps.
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
                // With permissions granted the permission row turns inert, so tapping it again
                // requests nothing.
                actionText.setOnClickListener(null);
                actionIcon.setOnClickListener(null);

                statusIcon.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(bluetoothEnabled ? R.string.state_ok : R.string.enable_bluetooth);
                statusText.setTextColor(bluetoothEnabled ? context.getColor(R.color.state_ok) : context.getColor(R.color.state_pending));
                statusIcon.setImageResource(bluetoothEnabled ? R.drawable.ic_state_ok : R.drawable.ic_state_pending);
                statusIcon.setColorFilter(bluetoothEnabled ? context.getColor(R.color.state_ok) : context.getColor(R.color.state_pending));
                // The Bluetooth row takes taps only while the adapter is off; once it is on, its
                // listeners are cleared.
                statusIcon.setOnClickListener(bluetoothEnabled ? null : this);
                statusText.setOnClickListener(bluetoothEnabled ? null : this);
            }
        }

        @Override
        public void onClick(View view) {
            // Dispatch relies on view identity: the permission row's two views call
            // onPermissionsRequested and the Bluetooth row's two views call
            // onEnableBluetoothRequested.
            if (view == actionIcon || view == actionText) {
                listener.onPermissionsRequested();
            } else if (view == statusText || view == statusIcon) {
                listener.onEnableBluetoothRequested();
            }
        }

        /**
         * Lets the hosting fragment perform the permission and enable requests that the dialog
         * itself cannot receive results for.
         */
        public interface Callback {
            void onPermissionsRequested();

            void onEnableBluetoothRequested();
        }
    }
}
