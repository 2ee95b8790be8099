/*
 * The last setup step for digital lights lets the user rename the device, pick an on or off state
 * and set a location. onCreate reads the "FromSSID" and "BaseDeviceInfo" extras and builds the
 * views. initViews records the current name as the baseline. onCreate then asks ConnectionManager
 * to reconnect to the device by MAC address. The OK button sends the on/off state, posts a rename
 * only if the name changed, then opens the Wi-Fi change screen and finishes without waiting for
 * the rename reply. Tapping the location text opens ActivityFindLocation; its result is shown and
 * sent to the device as a command on a background task.
 */
package com.welrerio.wifi.activity.DeviceSetup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.ActivityLauncher;
import app.dao.DeviceInfoHelper;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ActivityFindLocation;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Digital_Light_0xd1;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;
import common.ApiResult;

public class ActivitySetupRouterOKForDigitalLights extends ActivityBase {
    BaseDeviceInfo deviceInfo;

    private EditText nameInput;

    private String fromSsid;

    /**
     * Shows the nearby place name returned by the location picker, or a fallback text when none
     * came back.
     */
    private TextView locationText;
    private RadioButton offRadio;
    /**
     * applyLightMode reads only onRadio: checked means on (1), anything else means off (0).
     */
    private RadioButton onRadio;

    /**
     * 退出本界面，返回到WIFI更改界面。
     */
    private void ss() {
        // Called from the rename callbacks to leave for the Wi-Fi change screen. The success path
        // calls it only while the activity is not already finishing.
        Intent stent;
        stent = ActivityLauncher.createLaunchIntent(this, "zenggeblev2");
        stent.setAction("ACTION_WIFI_CHANGE");
        startActivity(stent);
        finish();
    }


    private void openLocationPicker(View view) {
        Intent intent = new Intent(this.context, ActivityFindLocation.class);
        // Request code 1713 is the one onActivityResult matches; replies under any other code are
        // ignored.
        startActivityForResult(intent, 1713);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A reply is used only if it is RESULT_OK and carries data. Missing coordinates
        // default to 0.0.
        if (requestCode == 1713 && resultCode == RESULT_OK && intent != null) {
            double latitude = intent.getDoubleExtra("Latitude", 0.0d);
            double longitude = intent.getDoubleExtra("Longitude", 0.0d);
            // A null place name shows the noNearbyName text instead, but the coordinates are still
            // sent below.
            String nearbyName = intent.getStringExtra("NearbyName");
            if (nearbyName != null) {
                locationText.setText(nearbyName);
            } else {
                locationText.setText(getString(ResourceIds4.noNearbyName));
            }
            // Sent even when the picker returned no coordinates, in which case both values are
            // 0.0.
            sendLocation(latitude, longitude);
        }

    }
    private void sendLocation(final double latitude, final double longitude) {
        // The dialog text changes to the sending message. onPostExecute closes it when the write
        // returns.
        updateLoadingDialog(getString(ResourceIds4.sendingLocation));

        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(Void... voidArr) {

                // The command is built and written inside doInBackground, so the device write runs
                // off the UI thread.
                byte[] command = ProtocolCommands.buildLocationCommand(latitude, longitude);
                return TimerCommands.writeCommand(deviceInfo, command);

            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {
                // The ApiResult is not inspected: the dialog closes the same way whether the write
                // succeeded or not.
                super.onPostExecute(apiResult);
                dismissLoadingDialog();

            }
        }.execute(new Void[0]);
    }
    private void applyLightMode() {
        // Only Digital_Light_0xd1 devices get an on/off command; for any other device type the
        // choice is dropped with no message.
        if (!(this.deviceInfo instanceof Digital_Light_0xd1)) {
            return;
        }
        Digital_Light_0xd1 b2 = (Digital_Light_0xd1) this.deviceInfo;
        if (this.onRadio.isChecked()) {
            // The state is stored on the device object first and then sent: 1 for on, and 0 for
            // off below.
            b2.setOnState(1);
            ConnectionManager.getCurrent().sendDataByDevice(this.deviceInfo, ProtocolCommands.buildRequestCommand(1));
            return;
        }
        b2.setOnState(0);
        ConnectionManager.getCurrent().sendDataByDevice(this.deviceInfo, ProtocolCommands.buildRequestCommand(0));
    }


    private void initViews() {
        TextView textView = (TextView) findViewById(ResIds.locationPickerText);
        this.locationText = (TextView) findViewById(ResIds.locationNameText);
        this.offRadio = (RadioButton) findViewById(ResIds.radioOff);
        this.onRadio = (RadioButton) findViewById(ResIds.radioOn);
        Button button = (Button) findViewById(ResIds.setupOkButton);
        this.nameInput = (EditText) findViewById(ResIds.deviceNameEdit);
        this.nameInput.setText(this.deviceInfo.getName());

        // Captured once when the screen opens. onClick compares the field against it to decide
        // whether a rename request is needed.
        final String name = this.deviceInfo.getName();

        // Stores the starting name through DeviceInfoHelper when the screen opens, passing true
        // where the save paths pass null.
        DeviceInfoHelper.saveDeviceName(this.deviceInfo, name, this.context, true);

        button.setOnClickListener(new View.OnClickListener() {

            private void updateDeviceName(String newName, Boolean bool) {

                // The success handler ignores the returned Boolean and saves the new name locally.
                DeviceInfoHelper.saveDeviceName(ActivitySetupRouterOKForDigitalLights.this.deviceInfo, newName, ActivitySetupRouterOKForDigitalLights.this.context, null);


                // onClick finishes the activity right after subscribing. A reply that arrives
                // after that sees isFinishing() true and skips ss(), but the name above is still
                // saved.
                if (!ActivitySetupRouterOKForDigitalLights.this.isFinishing()) {
                    ActivitySetupRouterOKForDigitalLights.this.ss();
                }
            }

            @Override
            public void onClick(View view) {
                // The light mode is applied on every OK tap, before and independent of any rename.
                ActivitySetupRouterOKForDigitalLights.this.applyLightMode();
                String newName = ActivitySetupRouterOKForDigitalLights.this.nameInput.getText().toString();
                // An unchanged name, e.g. "Lamp" left as "Lamp", sends no request. Unlike the
                // other setup screen, an emptied field differs from the baseline and is posted as
                // an empty name.
                if (!newName.equals(name)) {
                    SODeviceNameInfo sODeviceNameInfo = new SODeviceNameInfo();

                    sODeviceNameInfo.macAddress = ActivitySetupRouterOKForDigitalLights.this.deviceInfo.getMacAddress();
                    sODeviceNameInfo.deviceName = newName;
                    // The local name is updated only in the success callback. A failure shows a
                    // notice, then calls ss(), only while this screen is still open.
                    WelrerioService.postUpdateDeviceName2(sODeviceNameInfo).subscribe(bool -> updateDeviceName(newName, bool),
                            new ErrorConsumer() {

                                // The confirm flag is not checked: closing the notice always leads
                                // to ss().
                                private void onDialogConfirmed( boolean confirmed) {
                                    ActivitySetupRouterOKForDigitalLights.this.ss();
                                }

                                @Override
                                public void onRequestError(RequestErrorException requestErrorException) {
                                    if (ActivitySetupRouterOKForDigitalLights.this.isFinishing()) {
                                        return;
                                    }
                                    ActivitySetupRouterOKForDigitalLights.this.showNotice("", ActivitySetupRouterOKForDigitalLights.this.getString(ResourceIds4.renameFailed), confirmed -> onDialogConfirmed(confirmed));
                                }
                            });
                }
                // Runs right after subscribing, so the screen leaves without waiting for the
                // rename reply. It opens the same target as ss().
                Intent launchIntent = ActivityLauncher.createLaunchIntent(ActivitySetupRouterOKForDigitalLights.this, "zenggeblev2");
                launchIntent.setAction("ACTION_WIFI_CHANGE");
                ActivitySetupRouterOKForDigitalLights.this.startActivity(launchIntent);
                ActivitySetupRouterOKForDigitalLights.this.finish();
            }
        });
        textView.setOnClickListener(view -> {
            openLocationPicker(view);
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.activitySetupRouterOkDigitalLights);
        Toolbar toolbar = (Toolbar) findViewById(ResIds.toolbar);
        toolbar.setTitle(ResourceIds4.setupRouterOkTitle);
        setSupportActionBar(toolbar);

        this.fromSsid = getIntent().getStringExtra("FromSSID");
        this.deviceInfo = (BaseDeviceInfo) getIntent().getSerializableExtra("BaseDeviceInfo");
        // initViews must run after deviceInfo is set, because it reads the device name.
        initViews();

        // Runs after the views are built. It asks the shared ConnectionManager to reconnect to
        // this device by its MAC address.
        ConnectionManager.getCurrent().ReConnection(this.deviceInfo.getMacAddress());


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar shows only the home button.
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back key-down is consumed, so back cannot leave this screen. Other
        // keys get default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
         // The toolbar home button just finishes this screen. Unlike OK, it neither applies the
         // light mode nor opens the Wi-Fi change screen.
         if (menuItem.getItemId()!= android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();

        return true;
    }
}
