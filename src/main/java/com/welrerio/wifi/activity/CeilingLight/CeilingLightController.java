/*
 * Drives a ceiling light screen for one or more devices. It keeps cached warm, cool and assist
 * levels, plus a light-on flag and an enabled flag, all seeded from the first device. Each user
 * action sends a command to the local and remote device lists through sendCommands, then writes
 * the same values into every device model that has a state, and last redraws the activity's icons
 * and sliders. Level changes go through refreshState, which derives the flags from the levels.
 * Power and enable toggles go through setLightOn and setStateEnabled, which may raise cached
 * levels before applyState draws them. Four named presets come from CeilingLightItem.getConfig and
 * are written back as JSON under the CEILING_LIGHT_CONFIG setting.
 */
package com.welrerio.wifi.activity.CeilingLight;

import android.content.Intent;

import com.welrerio.wifi.ActivityCMDTimerList;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.Protocol.ModeItems;
import com.welrerio.wifi.COMM.Protocol.PowerItems;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.CeilingDeviceInfo;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.Models.CeilingLightDetail;
import com.welrerio.wifi.WebService.Models.CeilingLightItem;

import app.device.PowerSwitch;
import json.JsonUtil;
import app.user.AppSettings;
import command.BaseCommandPresenter;

import java.util.ArrayList;
import java.util.Iterator;

public class CeilingLightController extends BaseCommandPresenter {
    /**
     * Read from the first device only when it is a power switch; otherwise it starts false.
     */
    private boolean lightOn;
    /**
     * Recomputed from the levels after each level change, and set directly by setStateEnabled on
     * enable toggles and power changes.
     */
    private boolean enabled;
    /**
     * True only while enabled and warm or cool is above zero; setLightOn uses it to decide whether
     * turning the light off also disables the whole state.
     */
    private boolean hasWarmOrCool;
    private int cool;
    private int warm;
    private int assist;
    /**
     * Preset table; the apply methods read it, and the save methods change it in place before
     * storing the whole object.
     */
    private CeilingLightItem config;

    public CeilingLightController(CeilingLightActivity activity, ArrayList devices) {
        super(activity, devices);
        loadConfig();
        // Needs a non-empty device list; the first device alone seeds the cached state, with cool
        // taken from brightness and warm from the white level.
        CeilingDeviceInfo device = (CeilingDeviceInfo) this.devices.get(0);
        if (device.isPowerSwitch()) {
            this.lightOn = ((PowerSwitch) device).isPowered();
        }
        this.enabled = device.isStateFlagSet();
        this.hasWarmOrCool = device.isCctMode();
        this.cool = device.getBrightness();
        this.warm = device.getWhiteLevel();
        this.assist = device.getExtraFlags();
        activity.setColorLayoutVisible(device.isPowerSwitch());
    }

    /**
     * Builds a four-byte frame. turnOn picks the on or off byte, and remote picks the byte for remote
     * (true) or local (false) delivery. The checksum is computed while the last byte is still
     * zero.
     */
    private byte[] toDeviceCommand(boolean turnOn, boolean remote) {
        byte[] frame = new byte[4];
        frame[0] = 115;
        frame[1] = turnOn ? (byte) 35 : (byte) 36; // 0x23 : 0x24
        frame[2] = remote ? (byte) -16 : (byte) 15; // 0xF0 : 0x0F
        frame[3] = ProtocolCommands.computeChecksum(frame, frame.length);
        return frame;
    }

    private void loadConfig() {
        this.config = CeilingLightItem.getConfig();
    }

    /**
     * Derives both flags from the cached levels, for example warm 0, cool 0, assist 40 gives
     * enabled true and hasWarmOrCool false. When enabled it only sets the icons and leaves the
     * sliders alone; when disabled it zeroes all three sliders but keeps the cached levels.
     */
    private void refreshState() {
        this.enabled = this.warm > 0 || this.cool > 0 || this.assist > 0;
        this.hasWarmOrCool = this.enabled && (this.warm > 0 || this.cool > 0);
        if (this.enabled) {
            ((CeilingLightActivity) this.activity).setMenuIcon(true);
            ((CeilingLightActivity) this.activity).setPowerIcon(this.lightOn);
            return;
        }
        ((CeilingLightActivity) this.activity).setMenuIcon(false);
        ((CeilingLightActivity) this.activity).setPowerIcon(false);
        ((CeilingLightActivity) this.activity).setAllProgress(0, 0, 0);
    }

    /**
     * Unlike refreshState, the enabled value comes from the caller. Cool and warm are pushed to
     * their sliders, while assist is shown through the power level only when the light is on.
     */
    private void applyState(boolean enabled) {
        this.hasWarmOrCool = enabled && (this.warm > 0 || this.cool > 0);
        if (enabled) {
            ((CeilingLightActivity) this.activity).setMenuIcon(true);
            ((CeilingLightActivity) this.activity).setPowerIcon(this.lightOn);
            ((CeilingLightActivity) this.activity).setColdProgress(this.cool);
            ((CeilingLightActivity) this.activity).setWarmProgress(this.warm);
            if (this.lightOn) {
                ((CeilingLightActivity) this.activity).updatePowerFromLevel(this.assist);
                return;
            }
            return;
        }
        ((CeilingLightActivity) this.activity).setMenuIcon(false);
        ((CeilingLightActivity) this.activity).setPowerIcon(false);
        ((CeilingLightActivity) this.activity).setAllProgress(0, 0, 0);
    }

    void setWarmCoolAssist(int warm, int cool, int assist) {
        // Mode 3 carries all three levels; the local and remote items differ only in their final
        // flag.
        sendCommands(new ModeItems(this.localDevices, (byte) 3, warm, cool, assist, false), new ModeItems(this.remoteDevices, (byte) 3, warm, cool, assist, true), true);
        Iterator<BaseDeviceInfo> it = this.devices.iterator();
        while (it.hasNext()) {
            CeilingDeviceInfo device = (CeilingDeviceInfo) it.next();
            if (device.getDeviceState() != null) {
                device.setWhiteValue(warm);
                device.setBrightness(cool);
                // Only power switch devices take the assist value here.
                if (device.isPowerSwitch()) {
                    ((PowerSwitch) device).onDataChanged(assist);
                }
            }
        }
        this.warm = warm;
        this.cool = cool;
        this.assist = assist;
        refreshState();
    }

    void setWarm(int warm) {
        // Mode 1 sends warm with cool and assist as zero, but the cached cool and assist stay as
        // they were, so refreshState still counts them.
        sendCommands(new ModeItems(this.localDevices, (byte) 1, warm, 0, 0, false), new ModeItems(this.remoteDevices, (byte) 1, warm, 0, 0, true), true);
        Iterator<BaseDeviceInfo> it = this.devices.iterator();
        while (it.hasNext()) {
            CeilingDeviceInfo device = (CeilingDeviceInfo) it.next();
            if (device.getDeviceState() != null) {
                device.setWhiteValue(warm);
            }
        }
        this.warm = warm;
        refreshState();
    }

    void setCool(int cool) {
        // Mode 2 sends only cool, with the other two levels as zero.
        sendCommands(new ModeItems(this.localDevices, (byte) 2, 0, cool, 0, false), new ModeItems(this.remoteDevices, (byte) 2, 0, cool, 0, true), true);
        Iterator<BaseDeviceInfo> it = this.devices.iterator();
        while (it.hasNext()) {
            CeilingDeviceInfo device = (CeilingDeviceInfo) it.next();
            if (device.getDeviceState() != null) {
                device.setBrightness(cool);
            }
        }
        this.cool = cool;
        refreshState();
    }

    void setAssist(int assist) {
        // Mode 4 sends only assist, with warm and cool as zero.
        sendCommands(new ModeItems(this.localDevices, (byte) 4, 0, 0, assist, false), new ModeItems(this.remoteDevices, (byte) 4, 0, 0, assist, true), true);
        Iterator<BaseDeviceInfo> it = this.devices.iterator();
        while (it.hasNext()) {
            CeilingDeviceInfo device = (CeilingDeviceInfo) it.next();
            if (device.getDeviceState() != null) {
                // Every device with a state gets the assist value here, not only power switches as
                // in setWarmCoolAssist.
                device.onDataChanged(assist);
            }
        }
        this.assist = assist;
        refreshState();
    }

    void applyFocusPreset() {
        CeilingLightDetail focus = this.config.focus;
        // While enabled, setWarmCoolAssist does not move the sliders, so the preset values are
        // pushed to all three afterwards.
        setWarmCoolAssist(focus.warm, focus.cool, focus.assist);
        ((CeilingLightActivity) this.activity).setAllProgress(focus.warm, focus.cool, focus.assist);
    }

    void applyMoviePreset() {
        CeilingLightDetail movie = this.config.movie;
        setWarmCoolAssist(movie.warm, movie.cool, movie.assist);
        ((CeilingLightActivity) this.activity).setAllProgress(movie.warm, movie.cool, movie.assist);
    }

    void applyNightLightPreset() {
        CeilingLightDetail nightLight = this.config.nightLight;
        setWarmCoolAssist(nightLight.warm, nightLight.cool, nightLight.assist);
        ((CeilingLightActivity) this.activity).setAllProgress(nightLight.warm, nightLight.cool, nightLight.assist);
    }

    void applyReadPreset() {
        CeilingLightDetail read = this.config.read;
        setWarmCoolAssist(read.warm, read.cool, read.assist);
        ((CeilingLightActivity) this.activity).setAllProgress(read.warm, read.cool, read.assist);
    }

    void refreshView() {
        if (this.enabled) {
            ((CeilingLightActivity) this.activity).setMenuIcon(true);
            ((CeilingLightActivity) this.activity).setPowerIcon(this.lightOn);
            ((CeilingLightActivity) this.activity).setAllProgress(this.warm, this.cool, this.assist);
            return;
        }
        ((CeilingLightActivity) this.activity).setMenuIcon(false);
        ((CeilingLightActivity) this.activity).setPowerIcon(false);
        ((CeilingLightActivity) this.activity).setAllProgress(0, 0, 0);
    }

    int getAssist() {
        return this.assist;
    }

    /**
     * Same first device that seeded the cached state in the constructor.
     */
    BaseDeviceInfo getDevice() {
        return (BaseDeviceInfo) this.devices.get(0);
    }

    /**
     * Sends a raw frame that targets the opposite of lightOn. An empty list builds no frame and
     * leaves its package without items, and devices with no state are skipped.
     */
    void togglePower() {
        CommandPackage pkgLocal = new CommandPackage();
        CommandPackage pkgRemote = new CommandPackage();
        if (this.localDevices.size() > 0) {
            byte[] command = toDeviceCommand(!this.lightOn, false);
            Iterator<BaseDeviceInfo> it2 = this.localDevices.iterator();
            while (it2.hasNext()) {
                BaseDeviceInfo device = it2.next();
                if (device.getDeviceState() != null) {
                    pkgLocal._deviceCommandItems.add(new CommandPackage.CommandItem(device, command));
                }
            }
        }
        if (this.remoteDevices.size() > 0) {
            byte[] remoteCommand = toDeviceCommand(!this.lightOn, true);
            Iterator<BaseDeviceInfo> it3 = this.remoteDevices.iterator();
            while (it3.hasNext()) {
                BaseDeviceInfo remoteDevice = it3.next();
                if (remoteDevice.getDeviceState() != null) {
                    pkgRemote._deviceCommandItems.add(new CommandPackage.CommandItem(remoteDevice, remoteCommand));
                }
            }
        }
        // Device models are updated only after the packages are handed to sendCommands.
        sendCommands(pkgLocal, pkgRemote, true);
        Iterator<BaseDeviceInfo> it4 = this.devices.iterator();
        while (it4.hasNext()) {
            BaseDeviceInfo device2 = it4.next();
            if (device2.getDeviceState() != null && device2.isPowerSwitch()) {
                ((PowerSwitch) device2).setPower(!this.lightOn);
            }
        }
        // lightOn flips last because every step above reads the old value to pick the target.
        setLightOn(!this.lightOn);
    }

    void openTimerList() {
        // Hands the title, device type, group MAC addresses and series to the timer list screen as
        // extras.
        Intent intent = new Intent(this.activity, ActivityCMDTimerList.class);
        intent.putExtra("DEVICE_TITLE", ((CeilingLightActivity) this.activity).getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", this.deviceType);
        intent.putExtra("GROUP_DEVICE_MAC", this.macAddresses);
        intent.putExtra("WIRING_TYPE", this.deviceSeries);
        ((CeilingLightActivity) this.activity).startActivity(intent);
    }

    void toggleEnabled() {
        // Sends the opposite of the current enabled flag, then mirrors it into each device model
        // that has a state.
        sendCommands(new PowerItems(this.localDevices, !this.enabled), new PowerItems(this.remoteDevices, !this.enabled), true);
        Iterator<BaseDeviceInfo> it = this.devices.iterator();
        while (it.hasNext()) {
            BaseDeviceInfo device = it.next();
            if (device.getDeviceState() != null) {
                device.setPowerState(!this.enabled);
            }
        }
        setStateEnabled(!this.enabled);
    }

    /**
     * Copies only warm and cool, so the preset's stored assist is kept. The whole config, with all
     * four presets, is serialized and stored on each save.
     */
    void saveFocusPreset() {
        CeilingLightDetail focus = this.config.focus;
        focus.warm = this.warm;
        focus.cool = this.cool;
        AppSettings.getInstance().putString("CEILING_LIGHT_CONFIG", JsonUtil.getInstance().toJson(this.config));
        ((CeilingLightActivity) this.activity).showToast(App.getStringRes(ResourceIds4.save_success));
    }

    void saveMoviePreset() {
        CeilingLightDetail movie = this.config.movie;
        movie.warm = this.warm;
        movie.cool = this.cool;
        AppSettings.getInstance().putString("CEILING_LIGHT_CONFIG", JsonUtil.getInstance().toJson(this.config));
        ((CeilingLightActivity) this.activity).showToast(App.getStringRes(ResourceIds4.save_success));
    }

    void saveNightLightPreset() {
        CeilingLightDetail nightLight = this.config.nightLight;
        nightLight.warm = this.warm;
        nightLight.cool = this.cool;
        AppSettings.getInstance().putString("CEILING_LIGHT_CONFIG", JsonUtil.getInstance().toJson(this.config));
        ((CeilingLightActivity) this.activity).showToast(App.getStringRes(ResourceIds4.save_success));
    }

    void saveReadPreset() {
        CeilingLightDetail read = this.config.read;
        read.warm = this.warm;
        read.cool = this.cool;
        AppSettings.getInstance().putString("CEILING_LIGHT_CONFIG", JsonUtil.getInstance().toJson(this.config));
        ((CeilingLightActivity) this.activity).showToast(App.getStringRes(ResourceIds4.save_success));
    }

    /**
     * Turning on with assist at zero raises the cached assist to 255 before enabling. Turning off
     * disables the state only when no warm or cool level remains; otherwise just the power icon is
     * cleared and the levels stay shown.
     */
    private void setLightOn(boolean lightOn) {
        this.lightOn = lightOn;
        if (lightOn) {
            if (this.assist == 0) {
                this.assist = 255;
            }
            setStateEnabled(true);
            return;
        }
        if (!this.hasWarmOrCool) {
            setStateEnabled(false);
        } else {
            ((CeilingLightActivity) this.activity).setPowerIcon(false);
        }
    }

    /**
     * Enabling fills in cached values so there is something to show. With all three at zero, warm
     * becomes 255. With warm and cool at zero and, say, assist 80 while the light is off, lightOn
     * becomes true, so applyState shows assist through the power level.
     */
    private void setStateEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            applyState(false);
            return;
        }
        if (this.warm == 0 && this.cool == 0 && this.assist == 0) {
            this.warm = 255;
        } else if (this.warm == 0 && this.cool == 0 && this.assist > 0 && !this.lightOn) {
            this.lightOn = true;
        }
        applyState(true);
    }
}
