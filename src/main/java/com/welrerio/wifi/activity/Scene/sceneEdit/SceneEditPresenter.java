/*
 * Presenter for the scene-editing screen. It holds the scene being edited, its per-device
 * SceneAction rows, and the rows removed in this session. Menus and pickers all end in one of the
 * set* methods, which overwrite modeType and value1–value5 on every action they receive and then
 * refresh the list/empty view and the menu. saveScene persists the edits: when logged in, it sends
 * the rows and deleted ids to the web service and rebuilds the local tables from the reply;
 * otherwise it writes straight to the local DAOs. Renames and picture changes save the SceneItem
 * separately, post a SceneChangedEvent and reload the title and icon.
 */
package com.welrerio.wifi.activity.Scene.sceneEdit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;

import app.picker.BrightnessPopup;
import app.picker.BrightnessPopup2;
import app.picker.CandleSettingsPopup;
import app.picker.CctPanel;
import app.picker.ColorWheelPopup;
import app.picker.ListSelectPanel;
import app.picker.RgbColorPanel;
import app.picker.SeekBarPopup2;
import app.picker.ValuePickerPopup;

import app.user.AppSettings;
import app.database.BaseDao;
import app.dao.ModeCatalog;
import app.dao.SceneDetailItemDao;
import app.dao.SceneItemInfoDao;
import app.dao.DeviceInfoHelper;
import app.dao.SceneUtils;
import app.dao.SymphonyUtils;
import app.model2.SceneAction;
import app.model2.SceneGroup;
import app.model2.DeviceGroup;
import app.model2.SceneItem2;
import app.device.ExtendedDevice;
import app.device.Readiness;

import org.greenrobot.eventbus.EventBus;
import event.SceneChangedEvent;
import remote.ErrorConsumer;
import json.JsonUtil;
import app.util.ColorUtils;
import util.FileNameUtils;
import util.HexUtils;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ColorEffectCommands;
import com.welrerio.wifi.COMM.Protocol.CommandPackageSegments;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.CeilingDeviceInfo;
import com.welrerio.wifi.Device.BaseType.StandardCCTDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.Type.ChristmasLight_0x10;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA6;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA9;
import com.welrerio.wifi.Device.Type.PlantLight_0x18;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.WebService.Models.SOSaveSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.Models.SoCustomMode;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.PictureService;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.activity.Scene.sceneIcon.SceneIconActivity;
import com.welrerio.wifi.flutter.bean.CustomPickerParams;
import com.welrerio.wifi.flutter.bean.MultiColorPickerParams;
import com.welrerio.wifi.flutter.bean.PlantLightPickerParams;

import command.BasePresenter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class SceneEditPresenter extends BasePresenter {
    /**
     * Scene being edited. onSceneUpdated and onSceneImageUploaded replace it with the copy
     * returned by the server, so later saves send the server's version.
     */
    private SceneItem sceneItem;
    /**
     * One SceneAction per device in the scene. The same list instance is handed to the activity in
     * loadSceneDevices, so setters that change its elements in place show up in the list once the
     * adapter redraws.
     */
    private ArrayList deviceItems = new ArrayList();
    /**
     * Rows the user removed. They stay in storage until saveScene, which deletes them locally by
     * uniId or sends their ids to the server.
     */
    private ArrayList deletedItems = new ArrayList();

    public SceneEditPresenter(SceneEditActivity sceneEditActivity, SceneItem sceneItem) {
        super(sceneEditActivity);
        this.sceneItem = sceneItem;
    }

    /**
     * Seeds a new action from the device's live state, so a freshly added device starts with what
     * it shows now. A missing device or a device with no state yet becomes a power-off entry.
     */
    private void applyDeviceState(SceneAction sceneAction, BaseDeviceInfo baseDeviceInfo) {
        boolean powerOn = false;
        if (baseDeviceInfo == null) {
            setPowerState(sceneAction, false);
            return;
        }
        DeviceState deviceState = baseDeviceInfo.getDeviceState();
        if (deviceState == null) {
            setPowerState(sceneAction, false);
        } else if (!baseDeviceInfo.isConnected()) {
            if (baseDeviceInfo.isStateFlagSet() && baseDeviceInfo.isConnected()) {
                powerOn = true;
            }
            setPowerState(sceneAction, powerOn);
        } else {
            // One-element list so the list-based setters can be reused for this single action;
            // those setters also toggle the list/empty view and refresh the menu.
            ArrayList actions = new ArrayList();
            actions.add(sceneAction);
            // Ceiling devices with the state flag set get mode 9 carrying white level, brightness
            // and extra flags, and return before any reset. Without the flag they are recorded as
            // off.
            if (baseDeviceInfo instanceof CeilingDeviceInfo) {
                if (baseDeviceInfo.isStateFlagSet()) {
                    sceneAction.modeType = 9;
                    sceneAction.value1 = baseDeviceInfo.getWhiteLevel();
                    sceneAction.value2 = baseDeviceInfo.getBrightness();
                    sceneAction.value3 = baseDeviceInfo.getExtraFlags();
                    return;
                }
                setPowerState(sceneAction, false);
            } else if (baseDeviceInfo instanceof StandardCCTDeviceInfo) {
                sceneAction.modeType = 10;
                sceneAction.value1 = baseDeviceInfo.getDeviceState().temperature.byteValue();
                sceneAction.value2 = baseDeviceInfo.getDeviceState().brightness.byteValue();
            } else {
                // Other devices: the reported status mode picks the scene mode, and the matching
                // setter fills the values (it sets modeType again itself).
                switch (baseDeviceInfo.getStatusModeType()) {
                    case StatusModeType_CCT:
                        sceneAction.modeType = 4;
                        setCctMode(actions, baseDeviceInfo.getWhiteLevel(), baseDeviceInfo.getBrightness());
                        return;
                    case StatusModeType_RGB:
                        sceneAction.modeType = 2;
                        // Masking with 255 turns the signed byte back into 0–255, for example byte
                        // -1 becomes 255 and byte 100 stays 100.
                        setRgbMode(actions, deviceState.red.byteValue() & 255, deviceState.green.byteValue() & 255, deviceState.blue.byteValue() & 255);
                        return;
                    case StatusModeType_Cool:
                        sceneAction.modeType = 7;
                        // Scales 0–255 brightness to a percent with truncation, e.g. 128 / 255 *
                        // 100 = 50.19, stored as 50.
                        setCoolMode(actions, (int) ((((float) baseDeviceInfo.getBrightness()) / 255.0f) * 100.0f));
                        return;
                    case StatusModeType_Warm:
                        sceneAction.modeType = 3;
                        // White level is passed as a 0–1 fraction; setWhiteBrightness multiplies
                        // it by 255 again before storing.
                        setWhiteBrightness(actions, ((float) baseDeviceInfo.getWhiteLevel()) / 255.0f);
                        return;
                    case StatusModeType_RGB_W_Both:
                        sceneAction.modeType = 8;
                        setRgbwMode(actions, deviceState.red.byteValue() & 255, deviceState.green.byteValue() & 255, deviceState.blue.byteValue() & 255, baseDeviceInfo.getWhiteLevel());
                        return;
                    default:
                        // Any status mode not listed above stores a plain power-on entry.
                        setPowerState(sceneAction, true);
                        return;
                }
            }
        }
    }

    /**
     * Writes mode 1 for on or 0 for off and zeroes every value, so no parameters from an earlier
     * mode linger. Unlike the list setters it does not refresh the UI.
     */
    private void setPowerState(SceneAction sceneAction, boolean value) {
        sceneAction.modeType = value ? 1 : 0;
        sceneAction.value4 = 0;
        sceneAction.value3 = 0;
        sceneAction.value2 = 0;
        sceneAction.value1 = 0;
        sceneAction.value5 = "";
    }

    /**
     * Mode 5 entry: value1 is the chosen item's value, value2 the brightness fraction as a
     * truncated percent (0.75 gives 75), and value3 the item's index.
     */
    private void setModeWithValue(List<SceneAction> list, int value1, float brightness, int value3) {
        Iterator<SceneAction> it = list.iterator();
        while (it.hasNext()) {
            SceneAction next = it.next();
            next.modeType = 5;
            next.value1 = value1;
            next.value2 = (int) (brightness * 100.0f);
            next.value3 = value3;
            next.value4 = 0;
            next.value5 = "";
        }
        updateSaveButtonState();
        refreshActivityUi();
    }

    /**
     * Power on/off for every action in the list; all values are cleared so the stored entry
     * carries only the mode.
     */
    private void setPowerForAll(List<SceneAction> list, boolean value) {
        Iterator<SceneAction> it = list.iterator();
        while (it.hasNext()) {
            SceneAction next = it.next();
            next.modeType = value ? 1 : 0;
            next.value4 = 0;
            next.value3 = 0;
            next.value2 = 0;
            next.value1 = 0;
            next.value5 = "";
        }
        updateSaveButtonState();
        refreshActivityUi();
    }

    /**
     * Mode 2 colour entry. value4 stores ColorUtils.getLightness of the colour times 100,
     * truncated to an int.
     */
    private void setRgbMode(List<SceneAction> list, int red, int green, int blue) {
        Iterator<SceneAction> it = list.iterator();
        while (it.hasNext()) {
            SceneAction next = it.next();
            next.modeType = 2;
            next.value1 = red;
            next.value2 = green;
            next.value3 = blue;
            next.value4 = (int) (ColorUtils.getLightness(red, green, blue) * 100.0f);
            next.value5 = "";
        }
        updateSaveButtonState();
        refreshActivityUi();
    }

    /**
     * Mode 8 entry with the three channels in value1–value3 and the white value unchanged in
     * value4.
     */
    private void setRgbwMode(List<SceneAction> list, int red, int green, int blue, int white) {
        Iterator<SceneAction> it = list.iterator();
        while (it.hasNext()) {
            SceneAction next = it.next();
            next.modeType = 8;
            next.value1 = red;
            next.value2 = green;
            next.value3 = blue;
            next.value4 = white;
            next.value5 = "";
        }
        updateSaveButtonState();
        refreshActivityUi();
    }

    /**
     * Mode 10 entry: value1 is the cold share in percent and value2 the warm+cold total. Example:
     * warm 30, cold 90 gives sum 120, value1 = 9000 / 120 = 75, value2 = 120. A zero sum stores 0
     * instead of dividing by zero. value5 is left as it was.
     */
    private void setRatioMode(List<SceneAction> list, int warm, int cold) {
        Iterator<SceneAction> it = list.iterator();
        while (it.hasNext()) {
            SceneAction next = it.next();
            next.modeType = 10;
            int sum = warm + cold;
            next.value1 = (sum == 0 ? 0 : (cold * 100) / sum);
            next.value2 = sum;
            next.value3 = 0;
            next.value4 = 0;
        }
        updateSaveButtonState();
        refreshActivityUi();
    }

    /**
     * Mode 3 entry from a 0–1 fraction scaled to 0–255 and truncated, e.g. 0.5 gives 127 (from
     * 127.5). The other values are cleared.
     */
    private void setWhiteBrightness(List<SceneAction> list, float brightness) {
        Iterator<SceneAction> it = list.iterator();
        while (it.hasNext()) {
            SceneAction next = it.next();
            next.modeType = 3;
            next.value1 = (int) (255.0f * brightness);
            next.value4 = 0;
            next.value3 = 0;
            next.value2 = 0;
            next.value5 = "";
        }
        updateSaveButtonState();
        refreshActivityUi();
    }

    /**
     * Integer picker whose result is stored through setCoolMode as the mode 7 percent in value1.
     */
    private void showIntPicker(final List<SceneAction> list) {
        BrightnessPopup brightnessPopup = new BrightnessPopup(this.activity) {
            @Override
            public void onBrightnessSet(int brightness) {
                SceneEditPresenter.this.setCoolMode(list, brightness);
            }
        };
        ((SceneEditActivity) this.activity).showPopup(brightnessPopup);
    }

    /**
     * Opens the activity's plant-light picker; its result is encoded by applyPlantParams as custom
     * mode type 6.
     */
    private void showPlantPicker(ArrayList actions) {
        ((SceneEditActivity) this.activity).startPlantLightPicker(params -> applyPlantParams(actions, params));
    }

    /**
     * CctPanel's warm and cold values go unchanged into setCctMode as value1 and value2 (mode 4).
     * showRatioDialog uses the same panel but converts through setRatioMode instead.
     */
    private void showRatioPicker(final List<SceneAction> list) {
        CctPanel cctPanel = new CctPanel(this.activity) {
            @Override
            public void applyWarmCold(int warm, int cold) {
                SceneEditPresenter.this.setCctMode(list, warm, cold);
            }
        };
        ((SceneEditActivity) this.activity).showPopup(cctPanel);
    }

    /**
     * Candle options come from a template device built from the first action's type with no live
     * instance. The list is non-empty here because showDeviceActionMenu returns early on an empty
     * list.
     */
    private void showCandlePicker(final ArrayList actions) {
        CandleSettingsPopup candleSettingsPopup = new CandleSettingsPopup(this.activity, DeviceFactory.createDevice(((SceneAction) actions.get(0)).deviceType, null).getSupportedType()) {
            @Override
            public void sendCandleCommand(int command, int effectMode, int brightness, int speed, boolean isRgb, int rgbOrTemp) {
                String cmdHex;
                if (isRgb) {
                    // RGB candle: the packed colour int is split into its three channels. Speed is
                    // inverted as 31 - speed, so speed 0 is sent as 31 and 31 as 0.
                    cmdHex = HexUtils.toHex(ProtocolCommands.buildColorTempCommand(true, Color.red(rgbOrTemp), Color.green(rgbOrTemp), Color.blue(rgbOrTemp), 31 - speed, brightness, effectMode));
                } else {
                    // Temperature candle: the temperature value goes in the first colour slot with
                    // fixed 100 and 0 in the next two slots.
                    cmdHex = HexUtils.toHex(ProtocolCommands.buildColorTempCommand(false, rgbOrTemp, 100, 0, 31 - speed, brightness, effectMode));
                }
                // The built command is stored as a custom mode whose value1 is the popup's command
                // argument, named with the candle string.
                SceneEditPresenter.this.setCustomMode(actions, command, App.getStringRes(ResourceIds4.candle), cmdHex);
            }
        };
        ((SceneEditActivity) this.activity).showPopup(candleSettingsPopup);
    }

    /**
     * The popup uses layout 1 only when the template is a power switch and the device feature is
     * enabled for the first action's target; otherwise it uses 2.
     */
    private void showRgbPicker(final ArrayList actions) {
        int modeType = 1;
        if (!(DeviceFactory.createDevice(((SceneAction) actions.get(0)).deviceType, null).isPowerSwitch() && AppSettings.getInstance().isDeviceFeatureEnabled(((SceneAction) actions.get(0)).targetUniId))) {
            modeType = 2;
        }
        SeekBarPopup2 seekBarPopup = new SeekBarPopup2(this.activity, modeType) {
            @Override
            public void onConfirm(float first, float second, float third) {
                SceneEditPresenter.this.setRgbMode2(actions, first, second, third);
            }
        };
        SceneAction sceneAction = (SceneAction) actions.get(0);
        // Preloads the sliders with the current 0–255 values as percentages: 255 gives 100, 128
        // gives 12800 / 255 = 50.
        seekBarPopup.setProgresses((sceneAction.value1 * 100) / 255, (sceneAction.value2 * 100) / 255, (sceneAction.value3 * 100) / 255);
        ((SceneEditActivity) this.activity).showPopup(seekBarPopup);
    }

    /**
     * Lists the saved effects that fit the first action's device type: symphony items loaded with
     * false for type 161, with true for types 162 and 163, and gradients for every other type.
     */
    private void showModePicker(final List<SceneAction> list) {
        final int deviceType = ((SceneAction) list.get(0)).deviceType;
        ArrayList items = new ArrayList();
        if (deviceType == 161) {
            ArrayList<DeviceGroup> loadAllSymphonyItems = SymphonyUtils.loadAllSymphonyItems(false);
            for (int index = 0; index < loadAllSymphonyItems.size(); index++) {
                ListValueItem listValueItem = new ListValueItem(index, loadAllSymphonyItems.get(index).getName());
                listValueItem.data = loadAllSymphonyItems.get(index);
                items.add(listValueItem);
            }
        } else if (deviceType == 162 || deviceType == 163) {
            ArrayList<DeviceGroup> loadAllSymphonyItems2 = SymphonyUtils.loadAllSymphonyItems(true);
            for (int index = 0; index < loadAllSymphonyItems2.size(); index++) {
                ListValueItem listValueItem2 = new ListValueItem(index, loadAllSymphonyItems2.get(index).getName());
                listValueItem2.data = loadAllSymphonyItems2.get(index);
                items.add(listValueItem2);
            }
        } else {
            ArrayList<SceneGroup> loadAllGradients = SceneUtils.loadAllGradients(null);
            for (int index = 0; index < loadAllGradients.size(); index++) {
                ListValueItem listValueItem3 = new ListValueItem(index, loadAllGradients.get(index).getName());
                listValueItem3.data = loadAllGradients.get(index);
                items.add(listValueItem3);
            }
        }
        // With nothing saved for this type, a toast is shown and no popup opens.
        if (items.size() == 0) {
            ((SceneEditActivity) this.activity).showToast(((SceneEditActivity) this.activity).getString(ResourceIds4.no_modes));
            return;
        }
        // The last flag is false for types 161–163 and true for the gradient list.
        ListSelectPanel listSelectPanel = new ListSelectPanel(this.activity, items, false, false, (deviceType == 161 || deviceType == 162 || deviceType == 163) ? false : true) {
            @Override
            public void applySelection(ListValueItem listValueItem, float brightness) {
                String name;
                String cmdHex;
                int type;
                // Each branch yields a display name, the command as hex, and the custom type
                // stored in value1: 2 for type 161, 3 for 162/163, 1 for gradients.
                if (deviceType == 161) {
                    DeviceGroup deviceGroup = (DeviceGroup) listValueItem.data;
                    name = deviceGroup.getName();
                    cmdHex = HexUtils.toHex(CommandPackageSegments.buildSegmentsShort(deviceGroup));
                    type = 2;
                } else if (deviceType == 162 || deviceType == 163) {
                    DeviceGroup deviceGroup2 = (DeviceGroup) listValueItem.data;
                    name = deviceGroup2.getName();
                    cmdHex = HexUtils.toHex(CommandPackageSegments.buildSegmentsLong(deviceGroup2));
                    type = 3;
                } else {
                    SceneGroup sceneGroup = (SceneGroup) listValueItem.data;
                    name = sceneGroup.getName();
                    // Gradient items are looked up by slot numbers 1–16 into a fixed 16-entry
                    // array; slots with no item keep 0.
                    int[] itemTypes = new int[16];
                    for (int slot = 0; slot < 16; slot++) {
                        SceneItem2 findItem = sceneGroup.findItem(slot + 1);
                        if (findItem != null) {
                            itemTypes[slot] = findItem.getItemType();
                        }
                    }
                    cmdHex = HexUtils.toHex(ProtocolCommands.buildColorArrayCommand(itemTypes, sceneGroup.getCount(), sceneGroup.getIndex(), false));
                    type = 1;
                }
                SceneEditPresenter.this.setCustomMode(list, type, name, cmdHex);
            }
        };
        ((SceneEditActivity) this.activity).showPopup(listSelectPanel);
    }

    /**
     * Multi-colour picker; the selected colours become custom mode type 4 named with the
     * multi-colour string.
     */
    private void showMultiColorPicker(final ArrayList actions) {
        ((SceneEditActivity) this.activity).startMultiColorPicker(new MultiColorPickerCallback() {
            @Override
            public void onColorsSelected(MultiColorPickerParams params) {
                SceneEditPresenter.this.setCustomMode(actions, 4, ((SceneEditActivity) SceneEditPresenter.this.activity).getString(ResourceIds4.multi_color), HexUtils.toHex(ColorEffectCommands.buildColorList(params.selectedColors)));
            }
        });
    }

    /**
     * Creates a row that links this scene (text holds the scene uniId) to the chosen device's MAC
     * and seeds it from live state. It only joins deviceItems; nothing is stored until saveScene.
     */
    private void addDevice(BaseDeviceInfo baseDeviceInfo) {
        SceneAction sceneAction;
        ((SceneEditActivity) this.activity).showLoading();
        sceneAction = new SceneAction();
        // A random UUID is the row id; deletion later removes the row by this id, both locally and
        // on the server.
        sceneAction.uniId = UUID.randomUUID().toString();
        sceneAction.text = this.sceneItem.getSceneUniId();
        sceneAction.targetUniId = baseDeviceInfo.getMacAddress();
        sceneAction.deviceType = baseDeviceInfo.getProtocolType();
        sceneAction.recDate = new Date();
        sceneAction.lastUpdateDate = new Date();
        sceneAction.targetType = 0;
        // Must run after deviceType and targetUniId are set, because it fills the mode and value
        // fields.
        applyDeviceState(sceneAction, baseDeviceInfo);
        this.deviceItems.add(sceneAction);
        ((SceneEditActivity) this.activity).hideLoading();
        updateSaveButtonState();
    }

    /**
     * Starts the custom picker with default params; its result is stored by applyCustomParams as
     * custom mode type 5.
     */
    private void showCustomPicker(ArrayList actions) {
        CustomPickerParams customPickerParams = new CustomPickerParams();
        ((SceneEditActivity) this.activity).startCustomPicker(customPickerParams, params -> applyCustomParams(actions, params));
    }

    /**
     * Picks the list of effects by device kind. When no live device is given, a template from the
     * first action's type is used, so the lists depend only on the type.
     */
    private void showDeviceValuePicker(final List<SceneAction> list, BaseDeviceInfo baseDeviceInfo) {
        ArrayList items;
        final BaseDeviceInfo device;
        if (baseDeviceInfo == null) {
            device = DeviceFactory.createDevice(list.get(0).deviceType, null);
        } else {
            device = baseDeviceInfo;
        }
        if (device.isSymphonyLamp()) {
            if (device instanceof ExtendedDevice) {
                ArrayList modeItems = new ArrayList();
                // Mode count: 227 when the 0xA6 check matches, 131 when the 0xA9 check matches,
                // otherwise 100. Entries are numbered from 1, so with 100 modes the values run 1
                // to 100.
                int modeCount = Ctrl_Mini_RGB_Symphony_new_0xA6.matches(device) ? 227 : Ctrl_Mini_RGB_Symphony_new_0xA9.matches(device) ? 131 : 100;
                for (int mode = 1; mode <= modeCount; mode++) {
                    modeItems.add(new ListValueItem(mode, ((SceneEditActivity) this.activity).getString(ResourceIds4.mode_prefix) + mode));
                }
                items = modeItems;
            } else {
                items = SymphonyUtils.buildSymphonyBuildItems(App.getInstance());
            }
        } else if (device instanceof ChristmasLight_0x10) {
            items = ModeCatalog.createItems(App.getInstance());
        } else {
            items = SceneUtils.buildSceneTypeItems(App.getInstance());
        }
        // The third argument is true only for ExtendedDevice.
        ListSelectPanel listSelectPanel = new ListSelectPanel(this.activity, items, device instanceof ExtendedDevice) {
            @Override
            public void applySelection(ListValueItem listValueItem, float brightness) {
                // ExtendedDevice choices also keep the item index in value3 through
                // setModeWithValue. Both other branches store through setBrightnessMode, where
                // value3 is 0.
                if (device instanceof ExtendedDevice) {
                    SceneEditPresenter.this.setModeWithValue(list, listValueItem.value, brightness, listValueItem.index);
                } else if (device instanceof ChristmasLight_0x10) {
                    SceneEditPresenter.this.setBrightnessMode(list, listValueItem.value, brightness);
                } else {
                    SceneEditPresenter.this.setBrightnessMode(list, listValueItem.value, brightness);
                }
            }
        };
        ((SceneEditActivity) this.activity).showPopup(listSelectPanel);
    }

    /**
     * Sets the title, then shows the icon. With an md5 it decodes the cached file on the
     * activity's schedulers; a decode failure falls back to a download (onSceneImageError), and a
     * failed download falls back to the abbreviation text. With no md5 the abbreviation is shown
     * at once.
     */
    private void refreshSceneImage() {
        ((SceneEditActivity) this.activity).setTitleText(this.sceneItem.getSceneName());
        if (!TextUtils.isEmpty(this.sceneItem.getFileMd5())) {
            final File iconDir = ((SceneEditActivity) this.activity).getIconDir();
            ((SceneEditActivity) this.activity).applySchedulers(Observable.create(emitter -> decodeSceneImage(iconDir, emitter)))
                    .subscribe(object -> onSceneImageLoaded(object), throwable -> onSceneImageError((Throwable) throwable));
        } else {
            ((SceneEditActivity) this.activity).showMessage(this.sceneItem.getAbbreviation(false));
        }
        updateSaveButtonState();
    }

    /**
     * Despite the name, this opens the RGB colour panel and stores the pick as a mode 2 colour.
     * The panel's flag comes from Readiness.isEnabled when the template implements it, and is true
     * otherwise.
     */
    private void showTemperatureDialog(final List<SceneAction> list) {
        BaseDeviceInfo baseDeviceInfo = DeviceFactory.createDevice(list.get(0).deviceType, null);
        boolean enabled = baseDeviceInfo instanceof Readiness ? ((Readiness) baseDeviceInfo).isEnabled() : true;
        RgbColorPanel rgbColorPanel = new RgbColorPanel(this.activity, enabled) {
            @Override
            public void onColorSelected(int red, int green, int blue) {
                SceneEditPresenter.this.setRgbMode(list, red, green, blue);
            }
        };
        ((SceneEditActivity) this.activity).showPopup(rgbColorPanel);
    }

    /**
     * Downloads the scene picture by scene id and md5; a successful download is shown and cached
     * by cacheSceneImage.
     */
    private void loadSceneImage() {
        ((SceneEditActivity) this.activity).applyLifecycle(PictureService.fetchSceneImage(this.sceneItem.getSceneUniId(), this.sceneItem.getFileMd5()))
                .subscribe(bitmap -> cacheSceneImage((Bitmap) bitmap), throwable -> onSceneImageDownloadError((Throwable) throwable));
    }

    /**
     * Colour wheel whose four channels are stored as a mode 8 entry.
     */
    private void showCustomColorPicker(final List<SceneAction> list) {
        ColorWheelPopup colorWheelPopup = new ColorWheelPopup(this.activity) {
            @Override
            public void onColorApplied(int red, int green, int blue, int white) {
                SceneEditPresenter.this.setRgbwMode(list, red, green, blue, white);
            }
        };
        ((SceneEditActivity) this.activity).showPopup(colorWheelPopup);
    }

    /**
     * Runs inside Observable.create and emits the cached bitmap, or an error when the cache has
     * none, which sends refreshSceneImage down the download path.
     */
    private void decodeSceneImage(File file, ObservableEmitter observableEmitter) {
        Bitmap bitmap = AppSettings.getInstance().loadBitmap(this.sceneItem.getFileMd5(), file);
        if (bitmap == null) {
            observableEmitter.onError(new Exception("Can't find picture!"));
        } else {
            observableEmitter.onNext(bitmap);
        }
    }

    private void onSceneImageLoaded(Object object) {
        Bitmap bitmap = (Bitmap) object;
        ((SceneEditActivity) this.activity).showIcon(bitmap);
    }

    /**
     * Same panel as showRatioPicker, but the warm/cold pair is converted to a cold percent and a
     * total by setRatioMode.
     */
    private void showRatioDialog(final List<SceneAction> list) {
        CctPanel cctPanel = new CctPanel(this.activity) {
            @Override
            public void applyWarmCold(int warm, int cold) {
                SceneEditPresenter.this.setRatioMode(list, warm, cold);
            }
        };
        ((SceneEditActivity) this.activity).showPopup(cctPanel);
    }

    /**
     * A local cache miss is not shown to the user; the picture is fetched from the server instead.
     */
    private void onSceneImageError(Throwable th) {
        loadSceneImage();
    }

    /**
     * Brightness popup whose 0–1 result is stored as mode 3 through setWhiteBrightness.
     */
    private void showBrightnessDialog(final ArrayList actions) {
        BrightnessPopup2 brightnessPopup2 = new BrightnessPopup2(this.activity) {
            @Override
            public void onBrightnessSelected(float brightness) {
                SceneEditPresenter.this.setWhiteBrightness(actions, brightness);
            }
        };
        ((SceneEditActivity) this.activity).showPopup(brightnessPopup2);
    }

    /**
     * Shows the downloaded bitmap and saves it under the scene's md5 in the icon directory, so the
     * next refreshSceneImage can decode it locally.
     */
    private void cacheSceneImage(Bitmap bitmap) {
        if (bitmap != null) {
            ((SceneEditActivity) this.activity).showIcon(bitmap);
            AppSettings.getInstance().saveBitmap(this.sceneItem.getFileMd5(), bitmap, ((SceneEditActivity) this.activity).getIconDir());
        }
    }

    /**
     * Both image sources failed, so the scene's abbreviation is shown in place of the picture.
     */
    private void onSceneImageDownloadError(Throwable th) {
        ((SceneEditActivity) this.activity).showMessage(this.sceneItem.getAbbreviation(false));
    }

    /**
     * The server reply is treated as the scene's current contents: local tables are rewritten from
     * it before the screen closes.
     */
    private void onSceneSaved(SOSceneItem sOSceneItem) {
        saveCloudScene(sOSceneItem);
        ((SceneEditActivity) this.activity).hideLoading();
        ((SceneEditActivity) this.activity).finish();
    }

    /**
     * Stores the server's copy of the scene locally. The event carries this.sceneItem, which this
     * method does not replace, unlike onSceneUpdated.
     */
    private void onSceneCreated(SOSceneItem sOSceneItem) {
        SceneUtils.saveScene(App.getInstance(), sOSceneItem.toSceneItem());
        EventBus.getDefault().post(new SceneChangedEvent(this.sceneItem));
        ((SceneEditActivity) this.activity).hideLoading();
        refreshSceneImage();
    }

    /**
     * After a remote rename, the server's copy becomes the edited scene before it is saved,
     * announced and redrawn.
     */
    private void onSceneUpdated(SOSceneItem sOSceneItem) {
        this.sceneItem = sOSceneItem.toSceneItem();
        SceneUtils.saveScene(App.getInstance(), this.sceneItem);
        EventBus.getDefault().post(new SceneChangedEvent(this.sceneItem));
        refreshSceneImage();
    }

    /**
     * After an upload, the server copy replaces the scene before the bitmap is cached and the md5
     * recorded locally.
     */
    private void onSceneImageUploaded(String md5, File file, Bitmap bitmap, SOSceneItem sOSceneItem) {
        this.sceneItem = sOSceneItem.toSceneItem();
        saveLocalScene(md5, file, bitmap);
        ((SceneEditActivity) this.activity).hideLoading();
    }

    /**
     * TextUtils.isEmpty rejects both null and "", so an empty rename only shows a toast.
     */
    private void applyNewName(String name) {
        if (!TextUtils.isEmpty(name)) {
            renameSceneRemote(name);
        } else {
            ((SceneEditActivity) this.activity).showToast(((SceneEditActivity) this.activity).getString(ResourceIds4.name_empty));
        }
    }

    /**
     * Plant-light settings are encoded to a hex command and stored as custom mode type 6.
     */
    private void applyPlantParams(ArrayList actions, PlantLightPickerParams plantLightPickerParams) {
        setCustomMode(actions, 6, App.getStringRes(ResourceIds4.plant_light), HexUtils.toHex(ProtocolCommands.buildPlantLightCommand(plantLightPickerParams)));
    }

    /**
     * The custom function's name becomes the display name, stored with custom type 5.
     */
    private void applyCustomParams(ArrayList actions, CustomPickerParams customPickerParams) {
        String name = customPickerParams.function.funName;
        setCustomMode(actions, 5, name, HexUtils.toHex(ColorEffectCommands.buildColorPicker(customPickerParams)));
    }

    /**
     * When logged in, the scene goes to the server and onSceneCreated saves the reply, with
     * loading shown until it returns. Offline, the scene is saved, announced and redrawn locally
     * at once.
     */
    private void saveSceneToCloud() {
        if (AppSettings.getInstance().isLoggedIn()) {
            ((SceneEditActivity) this.activity).showLoading();
            ((SceneEditActivity) this.activity).applyLifecycle(WelrerioService.saveScene2(this.sceneItem)).subscribe(sOSceneItem -> onSceneCreated((SOSceneItem) sOSceneItem), new ErrorConsumer() {
                @Override
                public void onRequestError(RequestErrorException requestErrorException) {
                    ((SceneEditActivity) SceneEditPresenter.this.activity).hideLoading();
                    ((SceneEditActivity) SceneEditPresenter.this.activity).showError(requestErrorException);
                }
            });
            return;
        }
        SceneUtils.saveScene(App.getInstance(), this.sceneItem);
        EventBus.getDefault().post(new SceneChangedEvent(this.sceneItem));
        refreshSceneImage();
    }

    /**
     * Caches the bitmap under its md5, points the scene at that md5 with png format, saves the
     * scene, redraws the icon, clears the activity's temp files and posts the change event.
     */
    private void saveLocalScene(String md5, File file, Bitmap bitmap) {
        AppSettings.getInstance().saveBitmap(md5, bitmap, file);
        this.sceneItem.setFileMd5(md5);
        this.sceneItem.setFileFormat("png");
        SceneUtils.saveScene(App.getInstance(), this.sceneItem);
        refreshSceneImage();
        ((SceneEditActivity) this.activity).deleteTempFiles();
        EventBus.getDefault().post(new SceneChangedEvent(this.sceneItem));
    }

    /**
     * When logged in, the new name is sent and the server reply is stored by onSceneUpdated.
     * Offline, the name is set and saved locally and the title updated directly.
     */
    private void renameSceneRemote(String name) {
        if (AppSettings.getInstance().isLoggedIn()) {
            ((SceneEditActivity) this.activity).applyLifecycle(WelrerioService.saveSceneWithName(this.sceneItem, name)).subscribe(sOSceneItem -> onSceneUpdated((SOSceneItem) sOSceneItem), new ErrorConsumer() {
                @Override
                public void onRequestError(RequestErrorException requestErrorException) {
                    ((SceneEditActivity) SceneEditPresenter.this.activity).showError(requestErrorException);
                }
            });
            return;
        }
        this.sceneItem.setSceneName(name);
        SceneUtils.saveScene(App.getInstance(), this.sceneItem);
        EventBus.getDefault().post(new SceneChangedEvent(this.sceneItem));
        ((SceneEditActivity) this.activity).setTitleText(name);
    }

    /**
     * Offline save. Each remaining row is written, along with the stored info of its device when
     * ConnectionManager knows that MAC. Removed rows are then deleted by uniId, and finally the
     * scene header is saved.
     */
    private void saveLocalChanges() {
        BaseDao sceneItemInfoDao = SceneItemInfoDao.getInstance();
        BaseDao sceneDetailItemDao = SceneDetailItemDao.getInstance();
        Iterator it = this.deviceItems.iterator();
        while (it.hasNext()) {
            SceneAction sceneAction = (SceneAction) it.next();
            sceneDetailItemDao.save(sceneAction);
            BaseDeviceInfo findDeviceInfoByMacAddress = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(sceneAction.targetUniId);
            if (findDeviceInfoByMacAddress != null) {
                DeviceInfoHelper.saveDevice(findDeviceInfoByMacAddress, App.getInstance(), true);
            }
        }
        Iterator it2 = this.deletedItems.iterator();
        while (it2.hasNext()) {
            sceneDetailItemDao.deleteById(((SceneAction) it2.next()).uniId);
        }
        sceneItemInfoDao.save(this.sceneItem);
    }

    /**
     * Replaces the scene's local data with the server reply: all detail rows under the scene id
     * and its header are deleted first, so rows missing from the reply also disappear locally.
     * Then the header and each returned row are saved.
     */
    private void saveCloudScene(SOSceneItem sOSceneItem) {
        BaseDao sceneItemInfoDao = SceneItemInfoDao.getInstance();
        SceneDetailItemDao sceneDetailItemDao = SceneDetailItemDao.getInstance();
        sceneDetailItemDao.deleteByMasterUniId(sOSceneItem.sceneUniId);
        sceneItemInfoDao.deleteById(sOSceneItem.sceneUniId);
        sceneItemInfoDao.save(sOSceneItem.toSceneItem());
        Iterator<SOSceneDetailItem> it = sOSceneItem.sceneItems.iterator();
        while (it.hasNext()) {
            SOSceneDetailItem detailItem = it.next();
            sceneDetailItemDao.save(detailItem.toSceneDetailItem(sOSceneItem.sceneUniId));
            BaseDeviceInfo findDeviceInfoByMacAddress = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(detailItem.targetUniId);
            if (findDeviceInfoByMacAddress != null) {
                DeviceInfoHelper.saveDevice(findDeviceInfoByMacAddress, App.getInstance(), true);
            }
        }
    }

    /**
     * The input dialog is prefilled with the current name; the entered text goes to applyNewName.
     */
    private void showRenameDialog(SceneItem item) {
        ((SceneEditActivity) this.activity).showInputDialog("", App.getStringRes(ResourceIds4.scene_name), item.getSceneName(), name -> applyNewName(name));
    }

    /**
     * Builds the action menu for a group of rows of one device type and applies the chosen action
     * to every row in the group.
     */
    private void showDeviceActionMenu(final ArrayList actions) {
        if (actions.size() == 0) {
            return;
        }
        // Build the menu from the connected device with the smallest version value
        BaseDeviceInfo baseDeviceInfo = null;
        // Starts at 255, so only a connected device reporting a version below 255 can be chosen.
        // Among those, the lowest version wins; e.g. versions 3 and 5 select the device with 3.
        int minVersion = 255;
        Iterator it = actions.iterator();
        while (it.hasNext()) {
            SceneAction sceneAction = (SceneAction) it.next();
            BaseDeviceInfo found = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(sceneAction.targetUniId);
            if (found != null && found.isConnected() && found.getVersionInfo().version < minVersion) {
                minVersion = found.getVersionInfo().version;
                baseDeviceInfo = found;
            }
        }
        // With no connected device in the group, a toast is shown and no menu opens.
        if (baseDeviceInfo == null) {
            ((SceneEditActivity) this.activity).showToast(App.getStringRes(ResourceIds4.no_connected_device));
            return;
        }
        ArrayList items = new ArrayList();
        // Values 0 and 1 are the off and on entries, labelled by describeMode for the chosen
        // device's protocol type.
        items.add(new ListValueItem(0, SceneAction.describeMode(baseDeviceInfo.getProtocolType(), 0)));
        items.add(new ListValueItem(1, SceneAction.describeMode(baseDeviceInfo.getProtocolType(), 1)));
        ArrayList extraItems = baseDeviceInfo.getExtraActionItems();
        // The candle entry (value 11) appears only when the device reports a candle type and has
        // candle enabled.
        if (baseDeviceInfo.getSupportedType() != CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE && baseDeviceInfo.isCandleEnabled()) {
            items.add(new ListValueItem(11, App.getStringRes(ResourceIds4.candle)));
        }
        if (extraItems != null) {
            // Device-specific entries are appended after the fixed ones; their values are routed
            // by the switch below.
            items.addAll(extraItems);
        }
        final BaseDeviceInfo selectedDevice = baseDeviceInfo;
        ValuePickerPopup valuePickerPopup = new ValuePickerPopup(this.activity) {
            @Override
            public void onItemSelected(int i, ListValueItem listValueItem) {
                int value = listValueItem.value;
                // Value 1001 opens the multi-colour picker; every other value goes through the
                // switch, and unknown values do nothing.
                if (value != 1001) {
                    switch (value) {
                        case 0:
                            SceneEditPresenter.this.setPowerForAll(actions, false);
                            break;
                        case 1:
                            SceneEditPresenter.this.setPowerForAll(actions, true);
                            break;
                        case 2:
                            SceneEditPresenter.this.showTemperatureDialog(actions);
                            break;
                        case 3:
                            SceneEditPresenter.this.showBrightnessDialog(actions);
                            break;
                        case 4:
                            SceneEditPresenter.this.showRatioPicker(actions);
                            break;
                        case 5:
                            SceneEditPresenter.this.showDeviceValuePicker(actions, selectedDevice);
                            break;
                        case 6: {
                            // Value 6 picks its picker from the template built from the first
                            // action's type: custom picker for ChristmasLight_0x10, plant picker
                            // for PlantLight_0x18, saved-mode list otherwise.
                            BaseDeviceInfo typeDevice = DeviceFactory.createDevice(((SceneAction) actions.get(0)).deviceType, null);
                            if (typeDevice instanceof ChristmasLight_0x10) {
                                SceneEditPresenter.this.showCustomPicker(actions);
                                break;
                            }
                            if (typeDevice instanceof PlantLight_0x18) {
                                SceneEditPresenter.this.showPlantPicker(actions);
                                break;
                            }
                            SceneEditPresenter.this.showModePicker(actions);
                            break;
                        }
                        case 7:
                            SceneEditPresenter.this.showIntPicker(actions);
                            break;
                        case 8:
                            SceneEditPresenter.this.showCustomColorPicker(actions);
                            break;
                        case 9:
                            SceneEditPresenter.this.showRgbPicker(actions);
                            break;
                        case 10:
                            SceneEditPresenter.this.showRatioDialog(actions);
                            break;
                        case 11:
                            SceneEditPresenter.this.showCandlePicker(actions);
                            break;
                        default:
                            break;
                    }
                } else {
                    SceneEditPresenter.this.showMultiColorPicker(actions);
                }
            }
        };
        valuePickerPopup.setItems(items);
        ((SceneEditActivity) this.activity).showPopup(valuePickerPopup);
    }

    /**
     * Mode 9 entry from three 0–1 slider fractions scaled to 0–255 and truncated (0.5 gives 127).
     * value4 is set to a fixed 3.
     */
    private void setRgbMode2(List<SceneAction> list, float first, float second, float third) {
        Iterator<SceneAction> it = list.iterator();
        while (it.hasNext()) {
            SceneAction next = it.next();
            next.modeType = 9;
            next.value1 = (int) (first * 255.0f);
            next.value2 = (int) (second * 255.0f);
            next.value3 = (int) (third * 255.0f);
            next.value4 = 3;
            next.value5 = "";
        }
        updateSaveButtonState();
        refreshActivityUi();
    }

    /**
     * Mode 7 entry: the percent goes in value1 and the other values are cleared.
     */
    private void setCoolMode(List<SceneAction> list, int percent) {
        Iterator<SceneAction> it = list.iterator();
        while (it.hasNext()) {
            SceneAction next = it.next();
            next.modeType = 7;
            next.value1 = percent;
            next.value4 = 0;
            next.value3 = 0;
            next.value2 = 0;
            next.value5 = "";
        }
        updateSaveButtonState();
        refreshActivityUi();
    }

    /**
     * Mode 4 entry: the two arguments are stored unchanged as value1 and value2.
     */
    private void setCctMode(List<SceneAction> list, int cctValue, int i) {
        Iterator<SceneAction> it = list.iterator();
        while (it.hasNext()) {
            SceneAction next = it.next();
            next.modeType = 4;
            next.value1 = cctValue;
            next.value2 = i;
            next.value3 = 0;
            next.value4 = 0;
            next.value5 = "";
        }
        updateSaveButtonState();
        refreshActivityUi();
    }

    /**
     * Builds one SoCustomMode and writes its JSON into value5 of every action, with the same type
     * repeated in value1. Mode 6 marks these custom entries.
     */
    private void setCustomMode(List<SceneAction> list, int type, String name, String cmdHex) {
        SoCustomMode soCustomMode = new SoCustomMode();
        soCustomMode.type = type;
        soCustomMode.name = name;
        soCustomMode.cmdHex = cmdHex;
        Iterator<SceneAction> it = list.iterator();
        while (it.hasNext()) {
            SceneAction next = it.next();
            next.modeType = 6;
            next.value1 = type;
            next.value2 = 0;
            next.value3 = 0;
            next.value4 = 0;
            next.value5 = JsonUtil.getInstance().toJson(soCustomMode);
        }
        updateSaveButtonState();
        refreshActivityUi();
    }

    /**
     * Mode 5 entry like setModeWithValue, but value3 is 0. Brightness is stored as a truncated
     * percent, e.g. 0.42 gives 42.
     */
    protected void setBrightnessMode(List<SceneAction> list, int value1, float brightness) {
        Iterator<SceneAction> it = list.iterator();
        while (it.hasNext()) {
            SceneAction next = it.next();
            next.modeType = 5;
            next.value1 = value1;
            next.value2 = (int) (brightness * 100.0f);
            next.value3 = 0;
            next.value4 = 0;
            next.value5 = "";
        }
        updateSaveButtonState();
        refreshActivityUi();
    }

    /**
     * Offers only devices not already in the scene, comparing MACs without regard to case. i
     * counts every known device, so item ids skip the devices already present.
     */
    void showAddDevicePicker() {
        ArrayList items = new ArrayList();
        int i = 0;
        // Offer only devices that are not yet part of the scene
        for (BaseDeviceInfo next : ConnectionManager.getCurrent().getAllDeviceModules()) {
            Iterator it = this.deviceItems.iterator();
            // Scans the scene rows: a matching MAC stops the scan without adding, and reaching the
            // end adds the device.
            while (true) {
                if (it.hasNext()) {
                    if (((SceneAction) it.next()).targetUniId.equalsIgnoreCase(next.getMacAddress())) {
                        break;
                    }
                } else {
                    items.add(new ListValueItem(i, next.getName(), next));
                    break;
                }
            }
            i++;
        }
        // When every known device is already in the scene, or none are known, a toast replaces the
        // popup.
        if (items.size() <= 0) {
            ((SceneEditActivity) this.activity).showToastRes(ResourceIds4.no_device);
            return;
        }
        ValuePickerPopup valuePickerPopup = new ValuePickerPopup(this.activity) {
            @Override
            public void onItemSelected(int i, ListValueItem listValueItem) {
                SceneEditPresenter.this.addDevice((BaseDeviceInfo) listValueItem.data);
                SceneEditPresenter.this.refreshActivityUi();
            }
        };
        valuePickerPopup.setItems(items);
        ((SceneEditActivity) this.activity).showPopup(valuePickerPopup);
    }

    /**
     * Groups the rows by deviceType in a SparseArray, whose keys stay sorted, so the menu lists
     * types in ascending order. Picking a type opens the action menu for all rows of that type.
     */
    void showDeviceTypeMenu() {
        SparseArray actionsByType = new SparseArray();
        Iterator it = this.deviceItems.iterator();
        while (it.hasNext()) {
            SceneAction sceneAction = (SceneAction) it.next();
            ArrayList typeActions = (ArrayList) actionsByType.get(sceneAction.deviceType);
            if (typeActions == null) {
                typeActions = new ArrayList();
            }
            typeActions.add(sceneAction);
            actionsByType.put(sceneAction.deviceType, typeActions);
        }
        if (actionsByType.size() <= 0) {
            ((SceneEditActivity) this.activity).showToast(((SceneEditActivity) this.activity).getString(ResourceIds4.no_device));
            return;
        }
        ArrayList menuItems = new ArrayList();
        for (int i = 0; i < actionsByType.size(); i++) {
            int deviceType = actionsByType.keyAt(i);
            // Rows with device type 0 are grouped but left out of the menu.
            if (deviceType != 0) {
                menuItems.add(new ListValueItem(deviceType, DeviceFactory.createDevice(deviceType, null).getDeviceTypeName()));
            }
        }
        // If type 0 was the only type present, the same toast is shown as for an empty scene.
        if (menuItems.size() <= 0) {
            ((SceneEditActivity) this.activity).showToast(((SceneEditActivity) this.activity).getString(ResourceIds4.no_device));
            return;
        }
        ValuePickerPopup valuePickerPopup = new ValuePickerPopup(this.activity) {
            @Override
            public void onItemSelected(int i, ListValueItem listValueItem) {
                // The grouped lists hold the same SceneAction objects as deviceItems, so setters
                // applied to the group change the rows shown in the list.
                ArrayList typeItems = (ArrayList) actionsByType.get(listValueItem.value);
                Objects.requireNonNull(typeItems);
                SceneEditPresenter.this.showDeviceActionMenu(typeItems);
            }
        };
        valuePickerPopup.setItems(menuItems);
        ((SceneEditActivity) this.activity).showPopup(valuePickerPopup);
    }

    /**
     * Called after each change so the activity can update its menu.
     */
    protected void refreshActivityUi() {
        ((SceneEditActivity) this.activity).showMenuItem();
    }

    /**
     * Appends the stored detail rows for this scene to deviceItems, hands that same list to the
     * activity, then loads the title and picture.
     */
    void loadSceneDevices() {
        this.deviceItems.addAll(SceneUtils.getSceneDetails(this.activity, this.sceneItem.getSceneUniId()));
        ((SceneEditActivity) this.activity).setListData(this.deviceItems);
        refreshSceneImage();
    }

    /**
     * Wraps a single tapped row in its own list so the same action menu serves one row or a whole
     * type group.
     */
    void applyItemAt(int position) {
        ArrayList actions = new ArrayList();
        actions.add((SceneAction) this.deviceItems.get(position));
        showDeviceActionMenu(actions);
    }

    /**
     * The position is captured when the menu opens. Confirming moves that row from deviceItems to
     * deletedItems, so saveScene deletes it from storage.
     */
    void showDeleteItemMenu(final int position) {
        ArrayList items = new ArrayList();
        items.add(new ListValueItem(0, App.getStringRes(ResourceIds4.delete)));
        ValuePickerPopup valuePickerPopup = new ValuePickerPopup(this.activity) {
            @Override
            public void onItemSelected(int i, ListValueItem listValueItem) {
                if (listValueItem.value == 0) {
                    SceneAction sceneAction = (SceneAction) SceneEditPresenter.this.deviceItems.get(position);
                    SceneEditPresenter.this.deviceItems.remove(sceneAction);
                    SceneEditPresenter.this.deletedItems.add(sceneAction);
                    ((SceneEditActivity) SceneEditPresenter.this.activity).notifyAdapterChanged();
                    SceneEditPresenter.this.refreshActivityUi();
                }
            }
        };
        valuePickerPopup.setItems(items);
        ((SceneEditActivity) this.activity).showPopup(valuePickerPopup);
    }

    /**
     * Logged in: every remaining row and the ids of removed rows are sent in one request;
     * onSceneSaved rewrites local data from the reply and closes the screen. Errors hide loading
     * and keep the screen open. Offline, changes are written locally and the screen closes.
     */
    void saveScene() {
        if (AppSettings.getInstance().isLoggedIn()) {
            ((SceneEditActivity) this.activity).showLoading();
            SOSaveSceneDetailItem sOSaveSceneDetailItem = new SOSaveSceneDetailItem();
            sOSaveSceneDetailItem.sceneUniId = this.sceneItem.getSceneUniId();
            ArrayList<SOSceneDetailItem> sceneItems = new ArrayList<>();
            Iterator it = this.deviceItems.iterator();
            while (it.hasNext()) {
                sceneItems.add(((SceneAction) it.next()).toSceneDetailItem());
            }
            ArrayList<String> deletedIds = new ArrayList<>();
            Iterator it2 = this.deletedItems.iterator();
            while (it2.hasNext()) {
                deletedIds.add(((SceneAction) it2.next()).uniId);
            }
            sOSaveSceneDetailItem.sceneItems = sceneItems;
            sOSaveSceneDetailItem.deleteSceneItems = deletedIds;
            ((SceneEditActivity) this.activity).applyLifecycle(WelrerioService.saveSceneDetailItem2(sOSaveSceneDetailItem)).subscribe(sOSceneItem -> onSceneSaved((SOSceneItem) sOSceneItem), new ErrorConsumer() {
                @Override
                public void onRequestError(RequestErrorException requestErrorException) {
                    ((SceneEditActivity) SceneEditPresenter.this.activity).hideLoading();
                    ((SceneEditActivity) SceneEditPresenter.this.activity).showError(requestErrorException);
                }
            });
            return;
        }
        saveLocalChanges();
        ((SceneEditActivity) this.activity).finish();
    }

    /**
     * Opens the icon chooser with request code 12345; the result comes back to the activity under
     * that code.
     */
    void openSceneIconPicker() {
        ((SceneEditActivity) this.activity).startActivityForResult(new Intent(this.activity, SceneIconActivity.class), 12345);
    }

    /**
     * An empty or null md5 is ignored; otherwise the icon is recorded as png and the scene saved
     * through saveSceneToCloud.
     */
    void applySceneIcon(String fileMd5) {
        if (!TextUtils.isEmpty(fileMd5)) {
            this.sceneItem.setFileMd5(fileMd5);
            this.sceneItem.setFileFormat("png");
            saveSceneToCloud();
        }
    }

    /**
     * Shows the list when the scene has at least one row, and the empty view when it has none.
     */
    protected void updateSaveButtonState() {
        if (this.deviceItems.size() > 0) {
            ((SceneEditActivity) this.activity).showListView();
        } else {
            ((SceneEditActivity) this.activity).showEmptyView();
        }
    }

    /**
     * Two-entry menu: 0 opens the rename dialog for the current scene, 1 hands off to the
     * activity's gallery option.
     */
    void showSceneNameMenu() {
        ArrayList items = new ArrayList(2);
        items.add(new ListValueItem(0, App.getStringRes(ResourceIds4.rename)));
        items.add(new ListValueItem(1, App.getStringRes(ResourceIds4.change_picture)));
        ValuePickerPopup valuePickerPopup = new ValuePickerPopup(this.activity) {
            @Override
            public void onItemSelected(int i, ListValueItem listValueItem) {
                int choice = listValueItem.value;
                if (choice == 0) {
                    SceneEditPresenter.this.showRenameDialog(SceneEditPresenter.this.sceneItem);
                } else if (choice == 1) {
                    ((SceneEditActivity) SceneEditPresenter.this.activity).onGalleryOptionClick();
                }
            }
        };
        valuePickerPopup.setItems(items);
        ((SceneEditActivity) this.activity).showPopup(valuePickerPopup);
    }

    /**
     * Decodes the cropped picture from the activity's crop file. If the file cannot be opened or
     * decoded, the bitmap is null and nothing further happens.
     */
    void loadSceneImageFromFile() {
        Bitmap bitmap;
        File cropFile = ((SceneEditActivity) this.activity).getCropFile();
        Uri fromFile = Uri.fromFile(cropFile);
        try {
            bitmap = BitmapFactory.decodeStream(((SceneEditActivity) this.activity).getContentResolver().openInputStream(fromFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bitmap = null;
        }
        if (bitmap != null) {
            // The crop file's md5 becomes the picture's key, both for the upload and for the local
            // cache.
            String md5 = FileNameUtils.getMd5(cropFile);
            File externalFilesDir = ((SceneEditActivity) this.activity).getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Logged in: the picture is uploaded first and cached locally only once the server
            // replies (onSceneImageUploaded). Offline, it is cached and the scene saved locally at
            // once.
            if (AppSettings.getInstance().isLoggedIn()) {
                ((SceneEditActivity) this.activity).showLoading();
                final Bitmap decodedBitmap = bitmap;
                ((SceneEditActivity) this.activity).applyLifecycle(PictureService.uploadSceneImage(this.sceneItem.getSceneUniId(), cropFile, md5, "png")).subscribe(sOSceneItem -> onSceneImageUploaded(md5, externalFilesDir, decodedBitmap, (SOSceneItem) sOSceneItem), new ErrorConsumer() {
                    @Override
                    public void onRequestError(RequestErrorException requestErrorException) {
                        ((SceneEditActivity) SceneEditPresenter.this.activity).hideLoading();
                        ((SceneEditActivity) SceneEditPresenter.this.activity).showError(requestErrorException);
                    }
                });
                return;
            }
            saveLocalScene(md5, externalFilesDir, bitmap);
        }
    }
}
