/*
 * Manual screen for starting and stopping two DeviceManager scans and logging what they find. Four
 * buttons start or stop the control scan and the new-device scan and update two status labels.
 * Control-scan hits arrive through a listener set in onCreate that logs each device name.
 * New-device results are read back from DeviceManager whenever a CountEvent is posted, which
 * reaches this activity only while it is registered on the event bus between onStart and onStop.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.Subscribe;
import app.core.EventBusFacade;
import app.dao.DeviceInfoHelper;

import com.example.blelibrary.scan.LEDNetWFDevice;
import org.greenrobot.eventbus.ThreadMode;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.Model.WifiInfo;

import java.util.ArrayList;

import scanner.DeviceManager;

public class TestDeviceScanActivity extends AppCompatActivity {

    private Button btnControlOn;
    private Button btnControlOff;
    private Button btnNewOn;
    private Button btnNewOff;
    private TextView controlStatusText;
    private TextView newStatusText;

    private void onControlOnClick(View view) {
        // Scans for the device ids stored by DeviceInfoHelper; the 8 is passed through as given.
        DeviceManager.getInstance().startControlScan(8, DeviceInfoHelper.listDeviceIds());
        controlStatusText.setText("Control:on");
    }

    private void onControlOffClick(View view) {
        DeviceManager.getInstance().stopControlScan();
        controlStatusText.setText("Control:off");
    }

    private void onNewOnClick(View view) {
        DeviceManager.getInstance().startNewDeviceScan();
        newStatusText.setText("New:on");
    }

    private void onNewOffClick(View view) {
        DeviceManager.getInstance().stopNewDeviceScan();
        newStatusText.setText("New:off");
    }

    private static void logDevice(LEDNetWFDevice device) {
        Log.i("TestDeviceScan", "ControlScan:" + device.getDeviceName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newDeviceSize(EventBusFacade.CountEvent event) {
        ArrayList<WifiInfo> def = DeviceManager.getInstance().getNewDevices();
        StringBuilder sb = new StringBuilder();
        for (WifiInfo data : def) {
            // BLE entries are logged by device name and others by SSID, so a BLE "A" and a Wi-Fi
            // "B" log as "NewScan:A|B|".
            if (data instanceof BleWifiInfo) {
                sb.append(((BleWifiInfo) data).getDeviceName());
            } else {
                sb.append(data.getSsid());
            }
            sb.append("|");
        }
        Log.i("TestDeviceScan", "NewScan:" + sb);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityTestDeviceScan);
        btnControlOn = (Button)findViewById(ViewIds.btnControlOn);
        btnControlOff = (Button)findViewById(ViewIds.btnControlOff);
        btnNewOn = (Button)findViewById(ViewIds.btnNewOn);
        btnNewOff = (Button)findViewById(ViewIds.btnNewOff);
        controlStatusText = (TextView)findViewById(ViewIds.controlStatusText);
        newStatusText = (TextView)findViewById(ViewIds.newStatusText);
        btnControlOn.setOnClickListener(v -> onControlOnClick(v));
        btnControlOff.setOnClickListener(v -> onControlOffClick(v));
        btnNewOn.setOnClickListener(v -> onNewOnClick(v));
        btnNewOff.setOnClickListener(v -> onNewOffClick(v));

        // A static method reference captures no activity state, and it is set once per creation.
        DeviceManager.getInstance().setControlScanListener(TestDeviceScanActivity::logDevice);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so events arrive only while the screen is started.
        EventBusFacade.register(this);
    }

    @Override
    protected void onStop() {
        EventBusFacade.unregister(this);
        super.onStop();
    }
}
