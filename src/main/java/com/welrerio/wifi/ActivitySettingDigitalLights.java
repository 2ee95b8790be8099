/*
 * Shows two seek bars for a digital light's count and delay, starting them at the values from the
 * passed state. On save it sends one settings frame to the device by both the local and the remote
 * path. The labels follow the bars as they move. The result is set only after sending finishes.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.RawBytesItems;
import com.welrerio.wifi.Device.DeviceState;

/**
 * Settings of a digital light: the count and delay its state reports. Opened by
 * DigitalLightTimerFragment with the current Device_State; RESULT_OK after sending tells it to
 * read the state again.
 */
public class ActivitySettingDigitalLights extends ActivityCMDBase {
    private TextView countText;
    private TextView delayText;
    private SeekBar countBar;
    private SeekBar delayBar;

    /**
     * Same six-byte 0x31 frame as ActivityTabForDigitalLights, with 0x00 marking the settings.
     */
    private byte[] buildSettingsCommand(int count, int delay) {
        // Each value is cast to one byte, so a bar value above 255 keeps only its low 8 bits.
        byte[] command = new byte[6];
        command[0] = 0x31;
        command[1] = (byte) count;
        command[2] = (byte) delay;
        command[3] = 0x00;
        // 0x0F is the frame's trailing flag byte.
        command[4] = 0x0F;
        // The checksum covers bytes 0..4. Count 10 and delay 5 give 0x31 + 10 + 5 + 0 + 0x0F = 79,
        // which is 0x4F.
        command[5] = ProtocolCommands.computeChecksum(command, 5);
        return command;
    }

    private void showValues() {
        // The labels show the raw bar positions, which are the same numbers that are sent.
        countText.setText(getString(R.string.digitalLightCount) + ": " + countBar.getProgress());
        delayText.setText(getString(R.string.digitalLightDelay) + ": " + delayBar.getProgress());
    }

    private void save() {
        byte[] data = buildSettingsCommand(countBar.getProgress(), delayBar.getProgress());
        updateLoadingDialog(getString(R.string.saving));
        // The same bytes go to both the local and the remote target.
        sendCommandsAsync(new RawBytesItems(getLocalDeviceInfos(), data), new RawBytesItems(getRemoteDeviceInfos(), data), new ActivityBase.DoneCallback() {
            @Override
            public void onDone() {
                dismissLoadingDialog();
                // Set only after the send completes, so leaving earlier by the back arrow returns
                // no result.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_digital_lights);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.digitalLightSettingsTitle);
        countText = (TextView) findViewById(R.id.digitalCountText);
        delayText = (TextView) findViewById(R.id.digitalDelayText);
        countBar = (SeekBar) findViewById(R.id.digitalCountBar);
        delayBar = (SeekBar) findViewById(R.id.digitalDelayBar);
        DeviceState state = (DeviceState) getIntent().getSerializableExtra("Device_State");
        // Without a state the bars keep the values from the layout.
        if (state != null) {
            countBar.setProgress(state.getCount());
            delayBar.setProgress(state.getDelay());
        }
        // Called once before the listener is attached, so the labels are right before the user
        // moves anything.
        showValues();
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showValues();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // One listener serves both bars and refreshes both labels on any change.
        countBar.setOnSeekBarChangeListener(listener);
        delayBar.setOnSeekBarChangeListener(listener);
        findViewById(R.id.digitalSaveButton).setOnClickListener(view -> save());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
