/*
 * Walks the user through matching each output channel of the first listed device to one of up to
 * five colour options, one channel at a time. onCreate reads the device's channel list, shows a
 * radio option for each channel number from 1 to 5, and drives the first channel alone at full
 * level. Each Next records the option the user saw lit, hides that option and drives the following
 * channel, while Previous undoes the last pick. Complete fills in the remaining channels, sends
 * one mapping command built from the picks and closes the screen. The size of chosenValues, shared
 * by every step, is the index of the channel being previewed.
 */
package com.welrerio.wifi.activity.deviceSetting;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.device.ItemsHolder;

import com.welrerio.wifi.ActivityCMDBase;
import com.welrerio.wifi.COMM.Protocol.BasicCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;
import java.util.Iterator;

public class ColorCalibrationActivity extends ActivityCMDBase {
    Button prevButton;
    Button nextButton;
    Button completeButton;
    Toolbar toolbar;
    RadioGroup colorGroup;
    RadioButton radio1;
    RadioButton radio2;
    RadioButton radio3;
    RadioButton radio4;
    RadioButton radio5;
    /**
     * Channel numbers reported by the device, in the device's order; index i is the channel
     * previewed once i picks have been made.
     */
    ArrayList channels;
    /**
     * Option numbers picked so far, in order; entry i is the option the user matched to
     * channels.get(i). Next hides each picked radio, so an option is picked at most once on that
     * path.
     */
    ArrayList chosenValues;
    BaseDeviceInfo deviceInfo;

    private String tag = ColorCalibrationActivity.class.getSimpleName();

    /**
     * Resets to the first step, where only Next stays shown. Radio n is visible only when the
     * channel list holds the Integer n, so a device reporting [1,3,5] offers three options.
     */
    private void updateRadioVisibility() {
        prevButton.setVisibility(View.GONE);
        completeButton.setVisibility(View.GONE);
        if (channels.contains(1)) {
            radio1.setVisibility(View.VISIBLE);
        } else {
            radio1.setVisibility(View.GONE);
        }
        if (channels.contains(2)) {
            radio2.setVisibility(View.VISIBLE);
        } else {
            radio2.setVisibility(View.GONE);
        }
        if (channels.contains(3)) {
            radio3.setVisibility(View.VISIBLE);
        } else {
            radio3.setVisibility(View.GONE);
        }
        if (channels.contains(4)) {
            radio4.setVisibility(View.VISIBLE);
        } else {
            radio4.setVisibility(View.GONE);
        }
        if (channels.contains(5)) {
            radio5.setVisibility(View.VISIBLE);
        } else {
            radio5.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        prevButton = findViewById(ResIds.calibrationPrevButton);
        nextButton = findViewById(ResIds.calibrationNextButton);
        completeButton = findViewById(ResIds.calibrationCompleteButton);
        toolbar = findViewById(ResIds.calibrationToolbar);
        colorGroup = findViewById(ResIds.calibrationRadioGroup);
        radio1 = findViewById(ResIds.calibrationRadio1);
        radio2 = findViewById(ResIds.calibrationRadio2);
        radio3 = findViewById(ResIds.calibrationRadio3);
        radio4 = findViewById(ResIds.calibrationRadio4);
        radio5 = findViewById(ResIds.calibrationRadio5);
        // Leaving through the toolbar sends a status query to the device and closes the screen
        // without sending any mapping.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] stateCommand = BasicCommands.getStatusQuery();
                ColorCalibrationActivity.this.sendRawCommand(stateCommand);
                Log.i(ColorCalibrationActivity.this.tag, "退出预览");
                ColorCalibrationActivity.this.finish();
            }
        });
        radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorCalibrationActivity.this.selectedOption = 1;
            }
        });
        radio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorCalibrationActivity.this.selectedOption = 2;
            }
        });
        radio3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorCalibrationActivity.this.selectedOption = 3;
            }
        });
        radio4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorCalibrationActivity.this.selectedOption = 4;
            }
        });
        radio5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorCalibrationActivity.this.selectedOption = 5;
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorCalibrationActivity.this.onBtnPrevClick(v);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorCalibrationActivity.this.onBtnNextClick(v);
            }
        });
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorCalibrationActivity.this.onBtnCompleteClick(v);
            }
        });
    }

    // Sends the preview colour for the next channel still to be identified
    private void sendCurrentColorCommand() {
        // Worked example: channels [1,2,3,4] with one pick made reads channels.get(1), which is 2,
        // and sends buildSettings(0,255,0,0,0), so only the second position is driven.
        Integer c = (Integer) channels.get(chosenValues.size());
        // Channel values other than 2 to 5 keep this default, with the first position at 255.
        byte[] calibrateCMD = BasicCommands.buildSettings(255, 0, 0, 0, 0);
        if (c == 2) {
            calibrateCMD = BasicCommands.buildSettings(0, 255, 0, 0, 0);
        } else if (c == 3) {
            calibrateCMD = BasicCommands.buildSettings(0, 0, 255, 0, 0);
        } else if (c == 4) {
            calibrateCMD = BasicCommands.buildSettings(0, 0, 0, 255, 0);
        } else if (c == 5) {
            calibrateCMD = BasicCommands.buildSettings(0, 0, 0, 0, 255);
        }
        sendRawCommand(calibrateCMD);
    }

    /**
     * The first preview is sent only when a device is present; otherwise the screen stays idle and
     * only a log line is written.
     */
    private void startCalibrateAction() {
        if (this.deviceInfo == null) {
            Log.e(this.tag, "startCalibrateAction: no device!");
            return;
        }
        sendCurrentColorCommand();
    }

    public void onBtnCompleteClick(View view) {
        // Records the currently checked option as the final pick; if no option is checked, nothing
        // is added here.
        if (this.colorGroup.getCheckedRadioButtonId() == ResIds.calibrationRadio1) {
            this.chosenValues.add(Integer.valueOf(1));
        } else if (this.colorGroup.getCheckedRadioButtonId() == ResIds.calibrationRadio2) {
            this.chosenValues.add(Integer.valueOf(2));
        } else if (this.colorGroup.getCheckedRadioButtonId() == ResIds.calibrationRadio3) {
            this.chosenValues.add(Integer.valueOf(3));
        } else if (this.colorGroup.getCheckedRadioButtonId() == ResIds.calibrationRadio4) {
            this.chosenValues.add(Integer.valueOf(4));
        } else if (this.colorGroup.getCheckedRadioButtonId() == ResIds.calibrationRadio5) {
            this.chosenValues.add(Integer.valueOf(5));
        }
        // Appends, in channel order, every channel number not yet in the list. Picks can only be
        // numbers of visible radios, which are channel numbers, so the list ends with one entry
        // per channel.
        Iterator it = this.channels.iterator();
        while (it.hasNext()) {
            Integer c = (Integer) it.next();
            if (!this.chosenValues.contains(c)) {
                this.chosenValues.add(c);
            }
        }
        // Worked example: with channels [1,2,3,4], Next picks 3 and then 1, and option 2 is
        // checked on Complete, giving [3,1,2]; the loop adds 4, and the four-channel branch sends
        // buildTimedSettings(3,1,2,4,5). Channel counts other than 2 to 5 keep the order 1 to 5.
        byte[] buildTimedSettings = BasicCommands.buildTimedSettings(1, 2, 3, 4, 5);
        if (this.channels.size() == 5) {
            buildTimedSettings = BasicCommands.buildTimedSettings((Integer) this.chosenValues.get(0), (Integer) this.chosenValues.get(1), (Integer) this.chosenValues.get(2), (Integer) this.chosenValues.get(3), (Integer) this.chosenValues.get(4));
        } else if (this.channels.size() == 4) {
            buildTimedSettings = BasicCommands.buildTimedSettings((Integer) this.chosenValues.get(0), (Integer) this.chosenValues.get(1), (Integer) this.chosenValues.get(2), (Integer) this.chosenValues.get(3), Integer.valueOf(5));
        } else if (this.channels.size() == 3) {
            buildTimedSettings = BasicCommands.buildTimedSettings((Integer) this.chosenValues.get(0), (Integer) this.chosenValues.get(1), (Integer) this.chosenValues.get(2), Integer.valueOf(4), Integer.valueOf(5));
        } else if (this.channels.size() == 2) {
            // Two channels fill the last two positions
            buildTimedSettings = BasicCommands.buildTimedSettings(Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), (Integer) this.chosenValues.get(0), (Integer) this.chosenValues.get(1));
        }
        sendRawCommand(buildTimedSettings);
        finish();
    }

    public void onBtnNextClick(View view) {
        // -1 is the RadioGroup value for no checked button, so Next will not advance without a
        // pick.
        if (this.colorGroup.getCheckedRadioButtonId() == -1) {
            Toast.makeText(this, getResources().getText(ResourceIds4.selectOptionHint), Toast.LENGTH_SHORT).show();
            return;
        }
        // Previous becomes available because the list is about to hold at least one pick.
        this.prevButton.setVisibility(View.VISIBLE);
        if (this.colorGroup.getCheckedRadioButtonId() == ResIds.calibrationRadio1) {
            this.chosenValues.add(Integer.valueOf(1));
            this.radio1.setVisibility(View.GONE);
        } else if (this.colorGroup.getCheckedRadioButtonId() == ResIds.calibrationRadio2) {
            this.chosenValues.add(Integer.valueOf(2));
            this.radio2.setVisibility(View.GONE);
        } else if (this.colorGroup.getCheckedRadioButtonId() == ResIds.calibrationRadio3) {
            this.chosenValues.add(Integer.valueOf(3));
            this.radio3.setVisibility(View.GONE);
        } else if (this.colorGroup.getCheckedRadioButtonId() == ResIds.calibrationRadio4) {
            this.chosenValues.add(Integer.valueOf(4));
            this.radio4.setVisibility(View.GONE);
        } else if (this.colorGroup.getCheckedRadioButtonId() == ResIds.calibrationRadio5) {
            this.chosenValues.add(Integer.valueOf(5));
            this.radio5.setVisibility(View.GONE);
        }
        // Clearing the check makes each step start with nothing selected, which the -1 guard
        // relies on.
        this.colorGroup.clearCheck();
        // Completion appears once at most two channels remain unassigned. Example: with 5 channels it
        // appears after 3 picks, the fourth is picked on complete, and the fifth is filled
        // automatically.
        if (this.channels.size() - 2 <= this.chosenValues.size()) {
            this.nextButton.setVisibility(View.GONE);
            this.completeButton.setVisibility(View.VISIBLE);
        }
        // The list has grown by one, so this previews the next channel in the device's order.
        sendCurrentColorCommand();
    }

    /**
     * Previous is visible only while the list is non-empty, which the get(size - 1) below relies
     * on. Undoing the last pick shows its radio again and, because the list shrinks by one,
     * previews again the channel that pick answered.
     */
    public void onBtnPrevClick(View view) {
        this.nextButton.setVisibility(View.VISIBLE);
        this.completeButton.setVisibility(View.GONE);
        Integer c = (Integer) this.chosenValues.get(this.chosenValues.size() - 1);
        if (c == 1) {
            this.radio1.setVisibility(View.VISIBLE);
        } else if (c == 2) {
            this.radio2.setVisibility(View.VISIBLE);
        } else if (c == 3) {
            this.radio3.setVisibility(View.VISIBLE);
        } else if (c == 4) {
            this.radio4.setVisibility(View.VISIBLE);
        } else if (c == 5) {
            this.radio5.setVisibility(View.VISIBLE);
        }
        // c is an Integer, so this calls remove(Object) and removes that value, not the entry at
        // index c. Picks made through Next are unique, so the entry removed is the last one.
        this.chosenValues.remove(c);
        if (this.chosenValues.size() == 0) {
            this.prevButton.setVisibility(View.GONE);
        }
        sendCurrentColorCommand();
    }

    int selectedOption = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.activityColorCalibration);
        // Only the first device in the list is calibrated. It is cast to ItemsHolder, whose items
        // supply the channel numbers.
        this.deviceInfo = (BaseDeviceInfo) getDeviceInfos().get(0);
        this.channels = ((ItemsHolder) this.deviceInfo).getItems();
        this.chosenValues = new ArrayList();
        // Order matters: the layout must be set before views are looked up, and channels and
        // chosenValues must exist before visibility is set and the first channel is previewed.
        initViews();
        updateRadioVisibility();
        startCalibrateAction();
    }
}
