/*
 * Sends scene commands to the current devices from a circular menu of 100 numbered entries and two
 * seek bars for light and speed. When the view is created, `applyDeviceState` copies the device's
 * stored mode, speed and light into the controls. After that, every menu choice, auto toggle-on
 * and seek-bar release calls `sendFunctionCommand`. That method sends either the selected mode or,
 * when `selectedMode` is -1, the menu's small-item list, to the local devices and also to the
 * remote ones if there are any. The small-item list is saved as JSON under `RBM_LIKE` and restored
 * the next time the view is created.
 */
package com.welrerio.wifi.activity.NewSymphony.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.welrerio.blev2.R;
import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.COMM.Protocol.SceneItems;
import com.welrerio.wifi.COMM.Protocol.StringListItems;
import app.user.AppPreferences;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.activity.NewSymphony.view.CircleMenu;

import java.util.ArrayList;

import json.JsonUtil;

public class FunctionModeFragment extends BaseFragment {
    private boolean loaded = false;
    private boolean busy = false;
    @BindView(R.id.cm)
    CircleMenu cm;
    /**
     * Holds a menu index, 255 for the big auto option, or -1 for the small-item list;
     * `sendFunctionCommand` reads it to choose the command type.
     */
    private int selectedMode;
    @BindView(R.id.root)
    ConstraintLayout root;
    @BindView(R.id.sb_light)
    SeekBar sb_light;
    @BindView(R.id.sb_speed)
    SeekBar sb_speed;
    private Unbinder unbinder;

    private void applyDeviceState() {
        // The cast requires the current device to be of this type; a null device makes the tab
        // activity finish instead.
        Ctrl_Mini_RGB_Symphony_new_0xa2 device = (Ctrl_Mini_RGB_Symphony_new_0xa2) getTabActivity().getCurrentDevice();
        if (device == null) {
            getTabActivity().finish();
        } else if (device.isSceneMode() && device.getSpeed() != 255) {
            // The device's speed doubles as the mode number: speed 5 sets `selectedMode` to 5 and
            // highlights menu position 4.
            this.selectedMode = device.getSpeed();
            if (device.getSpeed() != 255) {
                this.cm.setSelectedItem(device.getSpeed() - 1);
            }
            // The speed bar takes `getParamH` and the light bar takes `getRed`.
            this.sb_speed.setProgress(device.getParamH());
            this.sb_light.setProgress(device.getRed());
        }
    }


    private void sendSmallItemsCommand() {
        ArrayList<BaseDeviceInfo> mainDeviceList = getTabActivity().getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> otherDeviceList = getTabActivity().getRemoteDeviceInfos();
        // Both lists get the same small items and slider values; the remote command stays null
        // when there are no remote devices.
        StringListItems mainModeCommand = new StringListItems(mainDeviceList, cm.getSmallItems(), sb_light.getProgress(), sb_speed.getProgress());
        StringListItems otherModeCommand = null;
        if (otherDeviceList.size() > 0) {
            otherModeCommand = new StringListItems(otherDeviceList, cm.getSmallItems(), sb_light.getProgress(), sb_speed.getProgress());
        }
        // Unlike the single-mode path, this path updates no device's stored scene parameters.
        getTabActivity().sendCommand(mainModeCommand, otherModeCommand, true);
    }

    private void sendFunctionCommand() {
        // -1 means no single mode is selected; send the small-menu items instead
        if (this.selectedMode == -1) {
            sendSmallItemsCommand();
            return;
        }
        ArrayList<BaseDeviceInfo> mainDeviceList = getTabActivity().getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> otherDeviceList = getTabActivity().getRemoteDeviceInfos();
        SceneItems mainModeCommand = new SceneItems(mainDeviceList, selectedMode, sb_light.getProgress(), sb_speed.getProgress());
        SceneItems otherModeCommand = null;
        if (otherDeviceList.size() > 0) {
            otherModeCommand = new SceneItems(otherDeviceList, selectedMode, sb_light.getProgress(), sb_speed.getProgress());
        }
        getTabActivity().sendCommand(mainModeCommand, otherModeCommand, true);
        // After sending, each device's cached scene parameters are set to what was sent, so a
        // later `applyDeviceState` shows them; every device in both lists must be of this type, or
        // the cast throws.
        for (BaseDeviceInfo device : mainDeviceList) {
            ((Ctrl_Mini_RGB_Symphony_new_0xa2) device).setSceneParams(this.selectedMode, sb_light.getProgress(), sb_speed.getProgress());
        }
        for (BaseDeviceInfo device : otherDeviceList) {
            ((Ctrl_Mini_RGB_Symphony_new_0xa2) device).setSceneParams(this.selectedMode, sb_light.getProgress(), sb_speed.getProgress());
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_function_new, null);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears the bound views; calling the unbinder a second time would throw.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        ArrayList labels = new ArrayList<>();
        // Labels run from "1" to "100", one per menu entry.
        for (int number = 1; number <= 100; number++) {
            labels.add("" + number);
        }

        this.cm.setMenuItems(labels);
        // `RBM_LIKE` holds a JSON list of small-menu items and is written by `onLikeChanged`. An
        // empty string means nothing has been saved yet.
        String savedLikes = AppPreferences.getInstance().getString("RBM_LIKE", "");
        if (!TextUtils.isEmpty(savedLikes)) {
            // The stored JSON is parsed as a list of strings and copied into a new list before it
            // is handed to the menu.
            ArrayList likes = new ArrayList<>(JsonUtil.getInstance().parseList(savedLikes, String.class));
            cm.setSmallMenuItems(likes);
        }
        // Runs before the control listener is attached, so restoring the selection cannot reach
        // `onItemSelected` and send a command.
        applyDeviceState();
        cm.setOnControlListener(new CircleMenu.ControlListener() {
            @Override
            public void onItemSelected(int index) {
                FunctionModeFragment.this.selectedMode = index;
                FunctionModeFragment.this.sendFunctionCommand();
            }

            @Override
            public void onAutoChanged(boolean enabled, boolean big) {
                if (enabled) {
                    // Turning auto on picks 255 for the big menu or -1 for the small-item list;
                    // turning it off sends nothing.
                    FunctionModeFragment.this.selectedMode = big ? 255 : -1;
                    FunctionModeFragment.this.sendFunctionCommand();
                }
            }

            @Override
            public void onLikeChanged(ArrayList items, ArrayList likes) {
                // Saves `likes` as JSON, which the next `onViewCreated` restores.
                String likesJson = JsonUtil.getInstance().toJson(likes);
                AppPreferences.getInstance().putString("RBM_LIKE", likesJson);
            }
        });
        sb_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A command is sent only when the finger lifts, so one drag sends one command
                // rather than one per progress step.
                FunctionModeFragment.this.sendFunctionCommand();
            }
        });
        sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                FunctionModeFragment.this.sendFunctionCommand();
            }
        });
    }
}
