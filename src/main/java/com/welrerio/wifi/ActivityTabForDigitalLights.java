/*
 * Builds six-byte command frames for digital light devices, sends them through the base activity,
 * and hosts one timer fragment with the tab strip hidden. sendPowerCommand and
 * sendBrightnessCommand each build a frame and always send it to the local device list. They add a
 * remote batch only when the flag is set and remote devices exist. The options menu reaches the
 * timer fragment through fragments2, so initDevicePage must have run before the settings item is
 * chosen.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.RawBytesItems;

import java.util.ArrayList;

public class ActivityTabForDigitalLights extends ActivityTabBase {
    private ArrayList fragments2;


    /**
     * Byte 1 keeps only the low eight bits of value, so 300 is sent as 44. The checksum call gets
     * the frame and the count 5 and fills byte 5, so it must come after bytes 0 to 4 are set.
     */
    private byte[] buildSingleParamCommand(int value) {
        byte[] command = new byte[6];

        command[0] = 0x31;
        command[1] = (byte)value;
        command[2] = 0x00;
        command[3] = (byte)0xF0;
        command[4] = 0x0F;
        command[5] = ProtocolCommands.computeChecksum(command, 5);
        return command;
    }

    /**
     * Same layout as buildSingleParamCommand, except that byte 2 carries param2 and byte 3 is 0xFF
     * instead of 0xF0.
     */
    private byte[] buildDualParamCommand(int param1, int param2) {
        byte[] command = new byte[6];
        command[0] = 0x31;
        command[1] = (byte)param1;
        command[2] = (byte)param2;
        command[3] = (byte)0xFF;
        command[4] = 0x0F;
        command[5] = ProtocolCommands.computeChecksum(command, 5);
        return command;
    }

    @Override
    protected void initDevicePage(Bundle paramBundle) {



        this.fragments2 = new ArrayList();
        Bundle localBundle = new Bundle();


        // Create and show digital light timer fragment
        DigitalLightTimerFragment timerFragment = new DigitalLightTimerFragment();
        timerFragment.setArguments(localBundle);
        this.fragments2.add(timerFragment);
        addTab(this.fragments2.size(), StringIds.digitalLightsTab, ResourceIds.digitalLightsTabIcon, timerFragment);
    }

    @Override
    protected void onPowerStateChanged(boolean paramBoolean) {
    }

    @Override
    protected void onCreate(Bundle extras) {
        super.onCreate(extras);
        setTabsVisible(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(CandleResourceIds.digitalLightsMenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Index 0 is the timer fragment added in initDevicePage. After opening settings, the item
        // still falls through to super.
        if (id == ViewIds.menuDigitalSettings){
            ((DigitalLightTimerFragment)this.fragments2.get(0)).openSettings();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onTabChanged() {
    }

    public void sendPowerCommand(int command, boolean sendToLocal) {
        byte[] data = this.buildSingleParamCommand(command);
        ArrayList localDevices = getLocalDeviceInfos();
        ArrayList remoteDevices = getRemoteDeviceInfos();
        // remoteBytes 是可空引用：未发送远程时为 null。
        RawBytesItems remoteBytes = (sendToLocal && remoteDevices.size() > 0)
                ? new RawBytesItems(remoteDevices, data) : null;
        // Power frames pass false as the third argument and brightness frames pass true. A null
        // remoteBytes means only the local batch is sent.
        sendCommand(new RawBytesItems(localDevices, data), remoteBytes, false);
    }

    public void sendBrightnessCommand(int param1, int param2, boolean sendToLocal) {
        byte[] brightnessData = this.buildDualParamCommand(param1, param2);
        ArrayList localDevices = getLocalDeviceInfos();
        ArrayList remoteDevices = getRemoteDeviceInfos();
        // remoteBytes 是可空引用：未发送远程时为 null。
        RawBytesItems remoteBytes = (sendToLocal && remoteDevices.size() > 0)
                ? new RawBytesItems(remoteDevices, brightnessData) : null;
        sendCommand(new RawBytesItems(localDevices, brightnessData), remoteBytes, true);
    }
}
