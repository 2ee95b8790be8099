/*
 * Drives a symphony-type device from a CircleMenu of numbered scenes plus brightness and
 * saturation seek bars. The menu holds 1..227 for the A6 type, 1..131 for A9 and 1..100 otherwise.
 * Favourites (the menu's small items) are kept as JSON in AppSettings under a key for each type.
 * On view creation the menu is filled, favourites are restored and the device's current scene is
 * read back. Each menu pick, auto toggle or seek-bar release then calls sendCommand. selectedMode
 * picks what is sent: -1 sends the favourites list, any other value sends that scene number.
 * Devices are split into local and remote lists, and the remote command is null when there are no
 * remote devices.
 */
package app.musicmode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.user.AppSettings;
import json.JsonUtil;

import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.COMM.Protocol.SceneItems;
import com.welrerio.wifi.COMM.Protocol.StringListItems;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.RGBNewSymphonyDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA6;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA9;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.activity.NewSymphony.view.CircleMenu;

import java.util.ArrayList;
import java.util.Iterator;

public class SymphonyControlFragment extends BaseFragment {
    SeekBar brightnessSeekBar;
    CircleMenu circleMenu;
    private boolean hasChanged = false;
    private boolean keepAlive = false;
    ConstraintLayout rootLayout;
    /**
     * This holds the menu index from onItemSelected, 255 for auto with group play, or -1 for auto
     * without it. It starts at 0 until a selection or restored state sets it.
     */
    private int selectedMode;
    SeekBar saturationSeekBar;

    /**
     * The current device is cast to the 0xa2 class. With no device the host activity is finished
     * and nothing else is read.
     */
    private void loadDeviceState() {
        RGBNewSymphonyDeviceInfo dev = (Ctrl_Mini_RGB_Symphony_new_0xa2) getTabActivity().getCurrentDevice();
        if (dev == null) {
            getTabActivity().finish();
            return;
        }
        // The controls are restored only in scene mode. A speed of 255, the value onAutoChanged
        // uses for group play, skips restoring.
        if (dev.isSceneMode() && dev.getSpeed() != 255) {
            this.selectedMode = dev.getSpeed();
            if (dev.getSpeed() != 255) {
                // The menu index is zero-based and the stored speed is not, so a speed of 5
                // selects item 4. The saturation bar takes paramH and the brightness bar takes the
                // red value.
                this.circleMenu.setSelectedItem(dev.getSpeed() - 1);
            }
            this.saturationSeekBar.setProgress(dev.getParamH());
            this.brightnessSeekBar.setProgress(dev.getRed());
        }
    }

    /**
     * Sends the favourite entries (getSmallItems) with the current brightness and saturation as
     * StringListItems. Unlike the scene path, it does not update the device objects' scene params.
     */
    private void sendGroupCommand() {
        ArrayList<BaseDeviceInfo> localDevs = getTabActivity().getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> remoteDevs = getTabActivity().getRemoteDeviceInfos();
        StringListItems localItems = new StringListItems(localDevs, this.circleMenu.getSmallItems(), this.brightnessSeekBar.getProgress(), this.saturationSeekBar.getProgress());
        StringListItems remoteItems = null;
        if (remoteDevs.size() > 0) {
            remoteItems = new StringListItems(remoteDevs, this.circleMenu.getSmallItems(), this.brightnessSeekBar.getProgress(), this.saturationSeekBar.getProgress());
        }
        getTabActivity().sendCommand(localItems, remoteItems, true);
    }

    /**
     * This is the single send path for every control. A value of -1 goes to the favourites
     * command, and anything else, including 255, is sent as a scene number.
     */
    private void sendCommand() {
        if (this.selectedMode == -1) {
            sendGroupCommand();
            return;
        }
        ArrayList<BaseDeviceInfo> localDevs = getTabActivity().getLocalDeviceInfos();
        ArrayList<BaseDeviceInfo> remoteDevs = getTabActivity().getRemoteDeviceInfos();
        SceneItems localItems = new SceneItems(localDevs, this.selectedMode, this.brightnessSeekBar.getProgress(), this.saturationSeekBar.getProgress());
        SceneItems remoteItems = null;
        if (remoteDevs.size() > 0) {
            remoteItems = new SceneItems(remoteDevs, this.selectedMode, this.brightnessSeekBar.getProgress(), this.saturationSeekBar.getProgress());
        }
        getTabActivity().sendCommand(localItems, remoteItems, true);
        // After sending, each local and then remote device object records the mode, brightness and
        // saturation. This keeps its cached state in line with what was sent, which
        // loadDeviceState reads back later.
        Iterator<BaseDeviceInfo> it = localDevs.iterator();
        while (it.hasNext()) {
            ((Ctrl_Mini_RGB_Symphony_new_0xa2) it.next()).setSceneParams(this.selectedMode, this.brightnessSeekBar.getProgress(), this.saturationSeekBar.getProgress());
        }
        Iterator<BaseDeviceInfo> it2 = remoteDevs.iterator();
        while (it2.hasNext()) {
            ((Ctrl_Mini_RGB_Symphony_new_0xa2) it2.next()).setSceneParams(this.selectedMode, this.brightnessSeekBar.getProgress(), this.saturationSeekBar.getProgress());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIds.fragment_symphony_control, (ViewGroup) null);
        this.brightnessSeekBar = (SeekBar) rootView.findViewById(ResIds.brightness_seek_bar);
        this.saturationSeekBar = (SeekBar) rootView.findViewById(ResIds.saturation_seek_bar);
        this.circleMenu = (CircleMenu) rootView.findViewById(ResIds.circle_menu);
        this.rootLayout = (ConstraintLayout) rootView.findViewById(ResIds.root_layout);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String likeValue;
        ArrayList<String> items = new ArrayList<>();
        BaseDeviceInfo dev = getTabActivity().getCurrentDevice();
        int itemCount;
        if (Ctrl_Mini_RGB_Symphony_new_0xA6.isTypeOf(dev)) {
            // Each device type has its own favourites key and menu size. onLikeChanged below picks
            // the same key with the same type checks.
            likeValue = AppSettings.getInstance().getString("RBM_LIKE_LITEWRX_A6", "");
            itemCount = 227;
        } else if (Ctrl_Mini_RGB_Symphony_new_0xA9.isTypeOf(dev)) {
            likeValue = AppSettings.getInstance().getString("RBM_LIKE_A9", "");
            itemCount = 131;
        } else {
            likeValue = AppSettings.getInstance().getString("RBM_LIKE", "");
            itemCount = 100;
        }
        // The menu labels are the strings "1" to itemCount; an A9 device gets "1" to "131".
        int index = 1;
        while (index <= itemCount) {
            items.add("" + index);
            index++;
        }
        this.circleMenu.setMenuItems(items);
        // Favourites are applied only when a non-empty JSON list of strings was saved; otherwise
        // the menu keeps its default.
        if (!TextUtils.isEmpty(likeValue)) {
            this.circleMenu.setSmallMenuItems(new ArrayList<>(JsonUtil.getInstance().parseList(likeValue, String.class)));
        }
        // The stored state is restored before the control listener is attached. If setSelectedItem
        // reports a selection, no command is sent for it yet.
        loadDeviceState();
        this.circleMenu.setOnControlListener(new CircleMenu.ControlListener() {
            @Override
            public void onItemSelected(int index) {
                SymphonyControlFragment.this.selectedMode = index;
                // userVisible comes from BaseFragment. While the fragment is hidden, a selection
                // only updates selectedMode, and the next visible change sends it.
                if (SymphonyControlFragment.this.userVisible) {
                    SymphonyControlFragment.this.sendCommand();
                }
            }

            @Override
            public void onAutoChanged(boolean isAuto, boolean groupPlay) {
                // Turning auto off does nothing. The auto paths send without the userVisible
                // check.
                if (isAuto) {
                    if (groupPlay) {
                        SymphonyControlFragment.this.selectedMode = 255;
                        SymphonyControlFragment.this.sendCommand();
                        return;
                    }
                    SymphonyControlFragment.this.selectedMode = -1;
                    SymphonyControlFragment.this.sendCommand();
                }
            }

            @Override
            public void onLikeChanged(ArrayList bigItems, ArrayList smallItems) {
                // Only the small (favourite) items are saved as JSON; bigItems is not stored. dev
                // is the device captured in onViewCreated, so the key matches the one used when
                // loading.
                String json = JsonUtil.getInstance().toJson(smallItems);
                if (Ctrl_Mini_RGB_Symphony_new_0xA6.isTypeOf(dev)) {
                    AppSettings.getInstance().putString("RBM_LIKE_LITEWRX_A6", json);
                } else if (Ctrl_Mini_RGB_Symphony_new_0xA9.isTypeOf(dev)) {
                    AppSettings.getInstance().putString("RBM_LIKE_A9", json);
                } else {
                    AppSettings.getInstance().putString("RBM_LIKE", json);
                }
            }
        });
        this.brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            // A command goes out only when the finger lifts, not on each progress step, so one
            // drag sends one command with the final value. The saturation bar below works the same
            // way.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SymphonyControlFragment.this.sendCommand();
            }
        });
        this.saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SymphonyControlFragment.this.sendCommand();
            }
        });
    }
}
