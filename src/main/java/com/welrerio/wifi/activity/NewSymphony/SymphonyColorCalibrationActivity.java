/*
 * Runs a two-step colour-order check with a device and writes the resulting order back to it. On
 * start it pings the first device, reads its sort index from byte 9 of the reply, and sends the
 * first colour of that order. The user marks which of red, green or blue the device shows. Next
 * sends the second colour, and Complete infers the third pick. The three picks are matched against
 * six fixed orders, and the matching index is sent before the activity closes. Across Next, Prev
 * and Complete, step, selectedOption, selectionHistory and the visible radios must change
 * together.
 */
package com.welrerio.wifi.activity.NewSymphony;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.welrerio.wifi.ActivityCMDBase;
import com.welrerio.wifi.COMM.Protocol.ColorCommands;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.StringIds;

public class SymphonyColorCalibrationActivity extends ActivityCMDBase {

    Button nextButton;
    BaseDeviceInfo device;
    Button completeButton;
    Button prevButton;
    Toolbar toolbar;
    RadioGroup optionRadioGroup;
    RadioButton option0Radio;
    RadioButton option1Radio;
    RadioButton option2Radio;
    /**
     * Permutation built from the device's sort index; entry k is the option whose colour is sent
     * at step k. It is null when the index is outside 0 to 5.
     */
    int[] sortMapping;

    private String logTag = SymphonyColorCalibrationActivity.class.getSimpleName();
    private final int noValue = -1;
    private final int option0Value = 0;
    private final int option1Value = 1;
    private final int option2Value = 2;
    private final int option3Value = 3;
    private final int option4Value = 4;
    private final int option5Value = 5;
    private final int unsetSort = -1;
    private final int sort0 = 0;
    private final int sort1 = 1;
    private final int sort2 = 2;
    /**
     * Sort index read from the device, -1 until the ping reply arrives.
     */
    int sortType = -1;
    /**
     * 0 or 1 while the user is picking; Complete advances it to 3.
     */
    int step = 0;
    /**
     * Set by the radio click listeners; -1 means nothing is picked.
     */
    int selectedOption = -1;
    /**
     * Option picked at each of the three steps, with -1 meaning not yet picked.
     */
    int[] selectionHistory = {-1, -1, -1};

    /**
     * Maps sort index 0 to 5 to its colour permutation, using the same table resolveSortIndex
     * reverses. For example, index 3 gives {1, 2, 0}, which is green, then blue, then red,
     * matching SORT_GBR.
     */
    private int[] buildSortPermutation(int sortIndex) {
        if (sortIndex != 0) {
            if (sortIndex != 1) {
                if (sortIndex != 2) {
                    if (sortIndex != 3) {
                        if (sortIndex != 4) {
                            if (sortIndex != 5) {
                                return  null;
                            }
                            return new int[]{option2Value, option1Value, 0};
                        }
                        return new int[]{option2Value, 0, 1};
                    }
                    return new int[]{1, option2Value, 0};
                }
                return new int[]{1, 0, option2Value};
            }
            return new int[]{0, option2Value, 1};
        }
        return new int[]{0, 1, option2Value};
    }

    /**
     * Finds the index whose permutation equals the three recorded picks, the inverse of
     * buildSortPermutation. For example, picks {2, 0, 1} give 4. Any -1 or repeated entry gives
     * -1.
     */
    private int resolveSortIndex() {
        int[] history = selectionHistory;
        int first = history[0];
        if (first == 0 && history[1] == 1 && history[2] == 2) {
            return 0;
        }
        if (first == 0 && history[1] == 2 && history[2] == 1) {
            return 1;
        }
        if (first == 1 && history[1] == 0 && history[2] == 2) {
            return 2;
        }
        if (first == 1 && history[1] == 2 && history[2] == 0) {
            return 3;
        }
        if (first == 2 && history[1] == 0 && history[2] == 1) {
            return 4;
        }
        if (first == 2 && history[1] == 1 && history[2] == 0) {
            return 5;
        }
        return -1;
    }

    /**
     * Looks up the option for stepIndex and turns it into a colour: 0 is red, 1 is green, 2 is
     * blue. A null permutation or any other value gives -1, which as an ARGB int is opaque white.
     */
    private int getColorForSelection(int[] permutation, int stepIndex) {
        int color;
        int option = permutation != null ? permutation[stepIndex] : -1;
        if (option != 0) {
            if (option != 1) {
                if (option != option2Value) {
                    color = -1;
                } else {
                    color = Color.BLUE;
                }
            } else {
                color = Color.GREEN;
            }
        } else {
            color = Color.RED;
        }
        Log.i(logTag, "getSendRGBColorInt: " + Integer.toHexString(color));
        return color;
    }

    /**
     * Label used only in logs, in the same index order as buildSortPermutation.
     */
    private String sortTypeName(int sortIndex) {
        if (sortIndex != 0) {
            if (sortIndex != 1) {
                if (sortIndex != 2) {
                    if (sortIndex != option3Value) {
                        if (sortIndex != 4) {
                            if (sortIndex != 5) {
                                return "SORT_NULL";
                            }
                            return "SORT_BGR";
                        }
                        return "SORT_BRG";
                    }
                    return "SORT_GBR";
                }
                return "SORT_GRB";
            }
            return "SORT_RBG";
        }
        return "SORT_RGB";
    }

    /**
     * Each radio click stores its option in selectedOption, and the three buttons drive the step
     * logic.
     */
    private  void bindViews() {
        prevButton = findViewById(ResIds.btn_prev);
        nextButton = findViewById(ResIds.btn_next);
        completeButton = findViewById(ResIds.btn_complete);
        toolbar = findViewById(ResIds.toolbar);
        optionRadioGroup = findViewById(ResIds.radio_group);
        option0Radio = findViewById(ResIds.radio_red);
        option1Radio = findViewById(ResIds.radio_green);
        option2Radio = findViewById(ResIds.radio_blue);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        option0Radio.setOnClickListener((View view)-> selectedOption = 0);
        option1Radio.setOnClickListener((View view)-> selectedOption = 1);
        option2Radio.setOnClickListener((View view)-> selectedOption = 2);
        prevButton.setOnClickListener((View view)-> onBtnPrevClick(view));
        nextButton.setOnClickListener((View view)-> onBtnNextClick(view));
        completeButton.setOnClickListener((View view)-> onBtnCompleteClick(view));
    }

    /**
     * With an option picked, hides only that radio so it cannot be picked again in a later step.
     * With none picked, as after Prev, it makes all three radios visible again. Either way it
     * clears selectedOption and the group's check.
     */
    private void resetOptionSelection() {
        if (selectedOption != -1) {
            if  (selectedOption != 0) {
                if (selectedOption != 1) {
                    if (selectedOption == option2Value) {
                        option2Radio.setVisibility(View.GONE);
                    }
                } else {
                    option1Radio.setVisibility(View.GONE);
                }
            } else {
                option0Radio.setVisibility(View.GONE);
            }
        } else {
            if (option0Radio.getVisibility() == View.GONE) {
                option0Radio.setVisibility(View.VISIBLE);
            }
            if (option1Radio.getVisibility() == View.GONE) {
                option1Radio.setVisibility(View.VISIBLE);
            }
            if (option2Radio.getVisibility() == View.GONE) {
                option2Radio.setVisibility(View.VISIBLE);
            }
        }
        selectedOption = -1;
        optionRadioGroup.clearCheck();
    }

    /**
     * Queries the device and, on a reply, stores its sort index and permutation and sends the step
     * 0 colour. A null reply or a failure only dismisses the loading dialog.
     */
    private  void startCalibration() {
        BaseDeviceInfo deviceInfo = device;
        if (deviceInfo == null) {
            Log.e(logTag, "startCalibrateAction: no device!");
            return;
        }
        showLoadingDialog();
        requestDeviceData(this, deviceInfo, ProtocolCommands.buildPingCommand(), 9, new ActivityCMDBase.ResultCallback() {
            @Override
            public void onFailure(String message, int code) {
                SymphonyColorCalibrationActivity.this.dismissLoadingDialog();
                Log.e(SymphonyColorCalibrationActivity.this.logTag, "onError: " + message);
            }

            public void handleResponse(byte[] response) {
                SymphonyColorCalibrationActivity.this.dismissLoadingDialog();
                if (response != null) {
                    // Only values 0 to 5 yield a permutation; any other value leaves sortMapping
                    // null.
                    SymphonyColorCalibrationActivity.this.sortType = response[9];
                    SymphonyColorCalibrationActivity.this.sortMapping = SymphonyColorCalibrationActivity.this.buildSortPermutation(SymphonyColorCalibrationActivity.this.sortType);
                    Log.i(SymphonyColorCalibrationActivity.this.logTag, "sendQueryCommand Success: sortType:" + SymphonyColorCalibrationActivity.this.sortTypeName(SymphonyColorCalibrationActivity.this.sortType));
                    SymphonyColorCalibrationActivity.this.sendRawCommand(ColorCommands.buildHsvCommand(SymphonyColorCalibrationActivity.this.getColorForSelection(SymphonyColorCalibrationActivity.this.sortMapping, 0), 30));
                }
            }

            // Casts the generic result to the raw reply bytes and passes them to handleResponse.
            @Override
            public void onSuccess(Object o) {
                handleResponse((byte[]) o);
            }
        });
    }

    /**
     * Records the step 1 pick, then fills the third pick with whichever radio is still visible.
     * Example: picking green then blue leaves red, so the history is {1, 2, 0} and the index is 3.
     * If no order matches, it logs and keeps the screen open; otherwise it sends the index and
     * finishes.
     */
    public void onBtnCompleteClick(View  view) {
        if (optionRadioGroup.getCheckedRadioButtonId() == -1) {
            Toast.makeText(this, getResources().getText(StringIds.select_option_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        // step is 1 here, because Complete becomes visible only after Next.
        selectionHistory[step] = selectedOption;
        step++;
        resetOptionSelection();
        // Only one radio is still visible after two resets.
        if (option0Radio.getVisibility() == View.VISIBLE) {
            selectedOption = 0;
        } else if (option1Radio.getVisibility() == View.VISIBLE) {
            selectedOption = 1;
        } else if (option2Radio.getVisibility() == View.VISIBLE) {
            selectedOption = 2;
        }
        selectionHistory[step] = selectedOption;
        step++;
        resetOptionSelection();
        int sortIndex = resolveSortIndex();
        if (sortIndex == -1) {
            Log.e(logTag, "onBtnCompleteClick: SORT_NULL");
            return;
        }
        Log.i(logTag, "complete: " + sortTypeName(sortIndex));
        sendRawCommand(ProtocolCommands.buildIndexCommand(sortIndex));
        finish();
    }

    /**
     * Stores the step 0 pick, hides that radio and sends the colour for step 1. It then swaps Next
     * for Prev and Complete.
     */
    public void onBtnNextClick(View  view) {
        // The check-state guard keeps -1 from being recorded as a pick.
        if (optionRadioGroup.getCheckedRadioButtonId() == -1) {
            Toast.makeText(this, getResources().getText(StringIds.select_option_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        selectionHistory[step] = selectedOption;
        step++;
        resetOptionSelection();
        sendRawCommand(ColorCommands.buildHsvCommand(getColorForSelection(sortMapping, step), 30));
        nextButton.setVisibility(View.GONE);
        prevButton.setVisibility(View.VISIBLE);
        completeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Goes back from step 1 to step 0: clears the step 0 pick, shows all radios again through
     * resetOptionSelection's -1 path, and resends the step 0 colour.
     */
    public void onBtnPrevClick(View  view) {
        step--;
        selectionHistory[step] = noValue;
        selectedOption = noValue;
        resetOptionSelection();
        sendRawCommand(ColorCommands.buildHsvCommand(getColorForSelection(sortMapping, step), 30));
        nextButton.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.GONE);
        completeButton.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle  bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activity_symphony_color_calibration);
        bindViews();
        // Calibration uses the first device only; startCalibration logs and stops if it is null.
        this.device = (BaseDeviceInfo) getDeviceInfos().get(0);
        startCalibration();
    }
}
