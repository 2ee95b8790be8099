/*
 * Drives the main device list screen: an expandable list with a devices section and, outside AP
 * mode, a groups section. Its data comes from the live device list in ConnectionManager and from
 * groups and scenes loaded from the web service or from local storage. Taps and long presses
 * arrive through the adapter listener and lead to popups, dialogs and command sends. In remote
 * mode each edit (rename, delete, group membership) goes to the server first and is mirrored
 * locally only on success; otherwise it is written locally alone. The devices, groups and scenes
 * lists are changed in place because the adapter sections hold references to them, and
 * ConnectionManager observer callbacks plus EventBus events keep the list and network tip current.
 */
package com.welrerio.wifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.GroupListAdapter;
import util.HexUtils;
import color.ColorModeReader;
import app.dao.DeviceInfoDao;
import app.dao.DeviceInfoHelper;
import app.dao.GroupDeviceDao;
import app.dao.GroupInfoDao;
import app.dao.SceneDetailItemDao;
import app.dao.SceneItemInfoDao;
import app.dao.SceneUtils;
import app.dao.SymphonyUtils;
import app.device.ChristmasCapable;
import app.device.Device;
import app.device.ExtendedDevice;
import loader.DeviceLoader;
import app.model2.DeviceGroup;
import app.model2.GroupDevice;
import app.model2.LocalGroup;
import app.model2.SceneAction;
import app.model2.SceneGroup;
import app.model2.SceneItem2;
import remote.ErrorConsumer;
import json.JsonUtil;
import app.picker.DevicePickerPopup;
import app.picker.ModePopup;
import app.picker.ValuePickerPopup;
import request.DeviceRequest;
import common.ApiResult;
import app.user.AppSettings;
import app.user.DurationFormatter;
import app.user.Logger2;

import com.google.android.material.tabs.TabLayout;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.BasicCommands;
import com.welrerio.wifi.COMM.Protocol.BrightnessItems;
import com.welrerio.wifi.COMM.Protocol.BrightnessTempItems;
import com.welrerio.wifi.COMM.Protocol.ColorCommands;
import com.welrerio.wifi.COMM.Protocol.ColorDeviceItems;
import com.welrerio.wifi.COMM.Protocol.ColorFrameItems;
import com.welrerio.wifi.COMM.Protocol.ColorItems;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.Protocol.CommandPackagePowerOverDuraion;
import com.welrerio.wifi.COMM.Protocol.CommandPackageSegments;
import com.welrerio.wifi.COMM.Protocol.LevelItems;
import com.welrerio.wifi.COMM.Protocol.ModeItems;
import com.welrerio.wifi.COMM.Protocol.PowerItems;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.RawArrayTimingItems;
import com.welrerio.wifi.COMM.Protocol.SceneItems;
import com.welrerio.wifi.COMM.Protocol.WhiteCommandBuilder;
import com.welrerio.wifi.COMM.ble.BleControlManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Device.Type.Ctrl_RGBW_UFO_0x04;
import com.welrerio.wifi.Device.TypeNone;
import com.welrerio.wifi.Model.GroupLayoutItem;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.UserControl.ucPopupSymphonySetting;
import com.welrerio.wifi.UserControl.ucPopupWiringSetting;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.WebService.Models.SOGroupAddDelete;
import com.welrerio.wifi.WebService.Models.SOGroupDevices;
import com.welrerio.wifi.WebService.Models.SOGroupInfo;
import com.welrerio.wifi.WebService.Models.SOSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.Models.SoCustomMode;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditActivity;
import com.welrerio.wifi.activity.User.AccountManageActivity;
import com.welrerio.wifi.activity.User.LoginActivity;
import com.welrerio.wifi.flutter.event.GroupUpdateEvent;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainListFragment extends Fragment implements Observer {
    private static final String TAG = "com.welrerio.wifi.p5";

    /**
     * Section headers for the expandable list: index 0 is always devices and index 1, when
     * present, is groups, as built by rebuildGroupItems. The collapse and expand listeners look
     * items up here by list position.
     */
    ArrayList<GroupLayoutItem> groupItems = new ArrayList<>();
    private ActivityMain activity;
    private GroupListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ExpandableListView expandableListView;
    private List groupList;
    /**
     * Live lists behind the adapter sections: scenes holds SceneItem, groups LocalGroup and
     * devices BaseDeviceInfo. Code clears and refills them rather than reassigning them, so the
     * references held by GroupLayoutItem stay valid.
     */
    private ArrayList scenes = new ArrayList();
    private ArrayList groups = new ArrayList();
    private ArrayList devices = new ArrayList();
    /**
     * Set while the connection hint dialog is up, so repeated scheduled checks do not stack a
     * second copy; either dialog button clears it.
     */
    private boolean isDialogShowing = false;
    private View networkTipView;
    private TextView networkTipText;
    private TabLayout tabLayout;
    /**
     * View that every popup and the no-devices snackbar are anchored to.
     */
    private View anchorView;
    /**
     * Routes adapter gestures. Short taps open control screens or run scenes, long presses open
     * action menus or the timed power picker, and toggles send power commands.
     */
    protected GroupListAdapter.ActionListener adapterListener = new GroupListAdapter.ActionListener() {
        @Override
        public void onDevicePowerToggled(BaseDeviceInfo deviceInfo, boolean isOn) {
            setDevicePower(deviceInfo, isOn);
        }

        @Override
        public void onDeviceSelected(BaseDeviceInfo deviceInfo) {
            onDeviceClick(deviceInfo);
        }

        @Override
        public void onGroupToggleLongSelected(LocalGroup group, boolean isOn) {
            showPowerDurationPicker(group.getDevices(), isOn);
        }

        @Override
        public void onSceneLongSelected(SceneItem sceneItem) {
            showSceneActions(sceneItem);
        }

        @Override
        public void onGroupSelected(final LocalGroup group) {
            openGroupControl(group);
        }

        @Override
        public void onGroupLongSelected(LocalGroup group) {
            showGroupActions(group);
        }

        @Override
        public void onDeviceLongSelected(BaseDeviceInfo deviceInfo) {
            showDeviceMenu(deviceInfo);
        }

        @Override
        public void onSceneSelected(SceneItem sceneItem) {
            sendSceneCommands(sceneItem);
        }

        @Override
        public void onGroupToggled(LocalGroup group, boolean isOn) {
            setGroupPower(group, isOn);
        }

        @Override
        public void onDevicePowerLongToggled(BaseDeviceInfo deviceInfo, boolean isOn) {
            // Wraps the single device in a list because the duration picker and the power package
            // both work on lists.
            ArrayList singleDevice = new ArrayList();
            singleDevice.add(deviceInfo);
            showPowerDurationPicker(singleDevice, isOn);
        }
    };

    /**
     * Static accessor so RequestErrorHandler, a separate class, can reach the private activity
     * field.
     */
    static ActivityMain getMainActivity(MainListFragment fragment) {
        return fragment.activity;
    }

    /**
     * Offers the enabled groups in a picker. More than one entry in groups is needed because index
     * 0 is the synthetic all-devices group that loadGroups adds first; with only that group, the
     * user is sent to the add-group dialog instead.
     */
    private void addDeviceToGroup(final BaseDeviceInfo deviceInfo) {
        ArrayList groupOptions = new ArrayList();
        if (groups.size() > 1) {
            // Counts only enabled groups, so ListValueItem values are picker positions, not
            // indices into groups; the chosen group is read back from item.data.
            int index = 0;
            for (LocalGroup group : (ArrayList<LocalGroup>) groups) {
                if (group.isEnabled()) {
                    groupOptions.add(new ListValueItem(index, group.getGroupName(), group));
                    index++;
                }
            }
            ValuePickerPopup popup = new ValuePickerPopup(activity) {
                @Override
                public void onItemSelected(int position, ListValueItem item) {
                    LocalGroup selectedGroup = (LocalGroup) item.data;
                    addDeviceToGroupRemote(deviceInfo, selectedGroup);
                }
            };
            popup.setItems(groupOptions);
            popup.showPopup(anchorView);
        } else {
            activity.showAddGroupDialog(deviceInfo);
        }
    }

    private void addDeviceToGroupRemote(final BaseDeviceInfo deviceInfo, final LocalGroup group) {
        // In remote mode the server gets an add list holding only this device's MAC and an empty
        // delete list. The local binding is written only in the success callback, so a failed
        // request leaves local storage unchanged.
        if (AppSettings.getInstance().isRemoteEnabled()) {
            activity.showLoadingDialog();
            SOGroupAddDelete groupAddDelete = new SOGroupAddDelete();
            groupAddDelete.groupUniID = group.getUniId();
            groupAddDelete.groupName = group.getGroupName();
            groupAddDelete.deleteGroupDevices = new ArrayList<>();
            (groupAddDelete.addGroupDevices = new ArrayList<>()).add(deviceInfo.getMacAddress());
            WelrerioService.updateGroupAndDevices2(groupAddDelete).subscribe(response -> onDeviceAddedToGroup(deviceInfo, group, response), new ErrorConsumer() {
                @Override
                public void onRequestError(RequestErrorException exception) {
                    activity.dismissLoadingDialog();
                    activity.showRequestError(exception);
                }
            });
        } else {
            DeviceInfoHelper.bindDeviceToGroup(activity, deviceInfo, group);
            updateGroupDevices();
        }
    }

    /**
     * Mirrors the server change locally, then rebuilds every group's device list before closing
     * the loading dialog.
     */
    private void onDeviceAddedToGroup(BaseDeviceInfo deviceInfo, LocalGroup group, SOGroupInfo response) {
        DeviceInfoHelper.bindDeviceToGroup(activity, deviceInfo, group);
        updateGroupDevices();
        activity.dismissLoadingDialog();
    }

    /**
     * Picks the control screen for a group. With no online devices nothing happens, and one online
     * device opens its own type. With several, the distinct protocol types among connected devices
     * are collected: one type opens that type, while several first try a shared capability flag
     * from intersectDeviceFlags and otherwise let the user pick a type.
     */
    private void openGroupControl(final LocalGroup group) {
        final ArrayList globalDevices = group.getOnlineDevices();
        if (globalDevices == null || globalDevices.size() <= 0) {
            return;
        }
        if (globalDevices.size() == 1) {
            launchDeviceControl(group.getGroupName(), ((BaseDeviceInfo) globalDevices.get(0)).getProtocolType(), globalDevices, group);
        } else {
            // Deduplicated by protocol type; for example, connected devices of types A, A and B
            // give two entries, A and B.
            ArrayList<ListValueItem> listValueItems = new ArrayList<>();
            for (BaseDeviceInfo deviceInfo : (ArrayList<BaseDeviceInfo>) globalDevices) {
                if (deviceInfo.isConnected()) {
                    if (!containsDeviceType(listValueItems, deviceInfo.getProtocolType())) {
                        listValueItems.add(new ListValueItem(deviceInfo.getProtocolType(), deviceInfo.getDeviceTypeName()));
                    }
                }
            }
            if (listValueItems.size() > 1) {
                // Each recognised flag opens the control screen with that flag as its type;
                // launchDeviceControl then keeps only the devices whose matchesType accepts it.
                int commonType = intersectDeviceFlags(globalDevices);
                if (commonType == 33554432) {
                    launchDeviceControl(group.getGroupName(), 33554432, globalDevices, group);
                } else if (commonType == 67108864) {
                    launchDeviceControl(group.getGroupName(), 67108864, globalDevices, group);
                } else if (commonType == 16777216) {
                    launchDeviceControl(group.getGroupName(), 16777216, globalDevices, group);
                } else if (commonType == 134217728) {
                    launchDeviceControl(group.getGroupName(), 134217728, globalDevices, group);
                } else if (commonType == 268435456) {
                    launchDeviceControl(group.getGroupName(), 268435456, globalDevices, group);
                } else if (commonType == 536870912) {
                    launchDeviceControl(group.getGroupName(), 536870912, globalDevices, group);
                } else {
                    ValuePickerPopup valuePickerPopup = new ValuePickerPopup(activity) {
                        @Override
                        public void onItemSelected(int index, ListValueItem item) {
                            launchDeviceControl(group.getGroupName(), item.value, globalDevices, group);
                        }
                    };
                    valuePickerPopup.setItems(listValueItems);
                    valuePickerPopup.showPopup(anchorView);
                }
            } else if (listValueItems.size() == 1) {
                launchDeviceControl(group.getGroupName(), ((ListValueItem) listValueItems.get(0)).value, globalDevices, group);
            }
        }
    }

    /**
     * Lists only devices passing isValidDevice. The picker is given the group so it can show
     * current membership, and the confirmed selection is compared with the group in
     * saveGroupDevicesRemote.
     */
    private void addDevicesToGroup(final LocalGroup group) {
        ArrayList filteredDevices = new ArrayList();
        for (BaseDeviceInfo deviceInfo : (ArrayList<BaseDeviceInfo>) devices) {
            if (deviceInfo.isValidDevice()) {
                filteredDevices.add(deviceInfo);
            }
        }

        if (filteredDevices.size() > 0) {
            DevicePickerPopup popup = new DevicePickerPopup(activity) {
                @Override
                public void onConfirm(ArrayList selectedDevices) {
                    saveGroupDevicesRemote(group, selectedDevices);
                }
            };
            popup.setDevices(filteredDevices, group);
            popup.showPopup(anchorView);
        } else {
            activity.showToastResId(ResIds.noDeviceToAdd);
        }
    }

    private void showGroupActions(final LocalGroup group) {
        // Menu values 0, 1 and 2 mean delete, rename and edit membership. The handler dispatches
        // on item.value, not on position.
        ArrayList actionList = new ArrayList(2);
        actionList.add(new ListValueItem(0, getString(ResIds.menuDelete)));
        actionList.add(new ListValueItem(1, getString(ResIds.menuRename)));
        actionList.add(new ListValueItem(2, getString(ResIds.menuGroupDevices)));

        ValuePickerPopup popup = new ValuePickerPopup(activity) {
            @Override
            public void onItemSelected(int position, ListValueItem item) {
                if (item.value == 0) {
                    // Value 0 is delete, and loadGroupFromServer carries out the deletion.
                    loadGroupFromServer(group);
                } else if (item.value == 1) {
                    renameGroup(group);
                } else if (item.value == 2) {
                    addDevicesToGroup(group);
                }
            }
        };
        popup.setItems(actionList);
        popup.showPopup(anchorView);
    }

    /**
     * Linear scan for an entry whose value equals typeValue; null or empty input gives false.
     */
    private boolean containsDeviceType(ArrayList<ListValueItem> typeItems, int typeValue) {
        if (typeItems != null && typeItems.size() > 0) {
            for (ListValueItem item : typeItems) {
                if (typeValue == item.value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebinds every group's device list from the current devices. A group with recTime 0, such as
     * the synthetic all-devices group built in loadGroups, gets the whole list; the others get the
     * devices DeviceInfoHelper finds bound to their id.
     */
    private void updateGroupDevices() {
        for (LocalGroup group : (ArrayList<LocalGroup>) groups) {
            if (group.getRecTime() == 0L) {
                group.setDevices(devices);
            } else {
                ArrayList matchedDevices = DeviceInfoHelper.getDevicesInGroup(activity, group.getUniId(), devices);
                group.setDevices(matchedDevices);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes the request failure to ConnectionManager, whose network state drives the tip shown by
     * updateNetworkTip.
     */
    private void setConnectionError(RequestErrorException exception) {
        ConnectionManager.getCurrent().setState(exception);
    }

    /**
     * Offers six fixed durations. Each item's value is used both for its DurationFormatter label
     * and as the duration in CommandPackagePowerOverDuraion, so the label and the command agree.
     */
    private void showPowerDurationPicker(final ArrayList devices, final boolean isOn) {
        String title = isOn ? getString(ResIds.powerOnTimerTitle) : getString(ResIds.powerOffTimerTitle);
        ArrayList items = new ArrayList();
        items.add(new ListValueItem(10, DurationFormatter.format(getContext(), 10)));
        items.add(new ListValueItem(30, DurationFormatter.format(getContext(), 30)));
        items.add(new ListValueItem(120, DurationFormatter.format(getContext(), 120)));
        items.add(new ListValueItem(300, DurationFormatter.format(getContext(), 300)));
        items.add(new ListValueItem(600, DurationFormatter.format(getContext(), 600)));
        items.add(new ListValueItem(1800, DurationFormatter.format(getContext(), 1800)));

        ValuePickerPopup popup = new ValuePickerPopup(activity) {
            @Override
            public void onItemSelected(int position, ListValueItem item) {
                sendPowerOverDuration(devices, isOn, item.value);
            }
        };
        popup.setItems(items);
        popup.showWithMessage(anchorView, title);
    }

    private void renameGroup(final LocalGroup group) {
        // The dialog starts with the current name, and the entered text goes to validateGroupName.
        activity.showTextInputDialog("", getString(ResIds.renameGroupTitle), group.getGroupName(), text -> validateGroupName(group, text));
    }

    /**
     * A blank or whitespace-only name shows a toast and reopens the rename dialog, so the user is
     * asked again. Otherwise the trimmed name is saved; for example, "  Kitchen " becomes
     * "Kitchen".
     */
    private void validateGroupName(LocalGroup group, String text) {
        if (text.trim().equals("")) {
            Toast.makeText(activity, getString(ResIds.renameGroupTitle), Toast.LENGTH_SHORT).show();
            renameGroup(group);
        } else {
            renameGroupRemote(group, text.trim());
        }
    }

    /**
     * Remote mode sends the group id with the new name and no device lists. Failures go to
     * RequestErrorHandler, which closes the loading dialog and shows the error.
     */
    private void renameGroupRemote(final LocalGroup group, final String text) {
        if (AppSettings.getInstance().isRemoteEnabled()) {
            activity.showLoadingDialog();
            SOGroupAddDelete groupAddDelete = new SOGroupAddDelete();
            groupAddDelete.groupUniID = group.getUniId();
            groupAddDelete.groupName = text;
            WelrerioService.updateGroupAndDevices2(groupAddDelete).subscribe(response -> onGroupRenamed(group, text, response), new RequestErrorHandler(this));
        } else {
            renameGroupLocal(group, text);
        }
    }

    /**
     * Saves through GroupInfoDao, then reloads all groups, which rebuilds groups from scratch
     * rather than patching the renamed entry.
     */
    private void renameGroupLocal(LocalGroup group, String newName) {
        GroupInfoDao dao = GroupInfoDao.getInstance();
        group.setGroupName(newName);
        dao.save(group);
        loadGroups();
    }

    private void onGroupRenamed(final LocalGroup group, final String newName, SOGroupInfo response) {
        renameGroupLocal(group, newName);
        activity.dismissLoadingDialog();
    }

    /**
     * Deletes the group. In remote mode the server delete must succeed before local data is
     * removed; on failure the loading dialog closes, the error is shown, and the group stays.
     */
    private void loadGroupFromServer(final LocalGroup group) {
        if (AppSettings.getInstance().isRemoteEnabled()) {
            activity.showLoadingDialog();

            WelrerioService.deleteUserGroup2(group.getUniId()).subscribe(response -> onGroupDeleteResult(group, response), new ErrorConsumer() {

                @Override
                public void onRequestError(RequestErrorException exception) {
                    activity.dismissLoadingDialog();
                    activity.showRequestError(exception);
                }
            });
        } else {
            deleteGroupLocal(group);
        }
    }

    private void onGroupDeleteResult(final LocalGroup group, Boolean response) {
        activity.dismissLoadingDialog();
        deleteGroupLocal(group);
    }

    /**
     * Drops the group's local record through DeviceInfoHelper and reloads groups so the list no
     * longer shows it.
     */
    private void deleteGroupLocal(LocalGroup group) {
        DeviceInfoHelper.removeGroup(activity, group.getUniId());
        loadGroups();
    }

    private void showSceneActions(final SceneItem sceneItem) {
        // Same dispatch-by-value scheme as the group menu: 0 deletes, 1 renames and 2 opens the
        // scene editor.
        ArrayList actionList = new ArrayList(2);
        actionList.add(new ListValueItem(0, getString(ResIds.menuDelete)));
        actionList.add(new ListValueItem(1, getString(ResIds.menuRename)));
        actionList.add(new ListValueItem(2, getString(ResIds.menuEditScene)));

        ValuePickerPopup popup = new ValuePickerPopup(activity) {
            @Override
            public void onItemSelected(int position, ListValueItem item) {
                if (item.value == 0) {
                    deleteScene(sceneItem);
                } else if (item.value == 1) {
                    renameScene(sceneItem);
                } else if (item.value == 2) {
                    openSceneEdit(sceneItem);
                }
            }
        };
        popup.setItems(actionList);
        popup.showPopup(anchorView);
    }

    /**
     * The scene is passed as an Intent extra under "SceneItem". The activity, not this fragment,
     * starts it, so the result with request code 9 is delivered to the activity's
     * onActivityResult.
     */
    private void openSceneEdit(SceneItem sceneItem) {
        Intent intent = new Intent(activity, SceneEditActivity.class);
        intent.putExtra("SceneItem", sceneItem);
        activity.startActivityForResult(intent, 9);
    }

    private void renameScene(final SceneItem sceneItem) {
        // The entered name is checked in renameSceneRemote, which reopens this dialog on blank
        // input.
        activity.showTextInputDialog("", getString(ResIds.renameSceneTitle), sceneItem.getSceneName(), text -> renameSceneRemote(sceneItem, text));
    }

    /**
     * Hides the tip when isLoggedIn is true. Otherwise network state 1 shows the account message,
     * 2 the service message and 3 the stored exception's message; any other state hides the tip.
     */
    private void updateNetworkTip() {
        if (activity.isLoggedIn()) {
            networkTipView.setVisibility(View.GONE);
        } else {
            int networkState = ConnectionManager.getCurrent().getNetWorkState();
            Throwable exception = ConnectionManager.getCurrent().getException();

            if (networkState == 1) {
                networkTipView.setVisibility(View.VISIBLE);
                networkTipText.setText(activity.getString(ResIds.accountStateTip));
            } else if (networkState == 2) {
                networkTipView.setVisibility(View.VISIBLE);
                networkTipText.setText(activity.getString(ResIds.serviceStateTip));
            } else if (networkState == 3) {
                networkTipView.setVisibility(View.VISIBLE);
                networkTipText.setText(exception.getMessage());
            } else {
                networkTipView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Remote delete touches local storage only after the server succeeds. Without remote mode,
     * SceneUtils.exportSceneImage is called on the scene directly and scenes are reloaded.
     */
    private void deleteScene(final SceneItem sceneItem) {
        if (AppSettings.getInstance().isRemoteEnabled()) {
            activity.showLoadingDialog();
            WelrerioService.deleteScene2(sceneItem.getSceneUniId()).subscribe(response -> onSceneDeleteResult(sceneItem, response), new ErrorConsumer() {

                @Override
                public void onRequestError(RequestErrorException exception) {
                    activity.dismissLoadingDialog();
                    activity.showRequestError(exception);
                }
            });
        } else {
            SceneUtils.exportSceneImage(activity, sceneItem);
            loadScenes();
        }
    }

    private void onSceneDeleteResult(final SceneItem sceneItem, String response) {
        SceneUtils.exportSceneImage(activity, sceneItem);
        loadScenes();
        activity.dismissLoadingDialog();
    }

    /**
     * Blank names re-prompt through renameScene. Remote mode saves on the server and takes the
     * final name from the response. Local mode stores newName as typed, without trimming, and
     * refreshes widget scenes.
     */
    private void renameSceneRemote(final SceneItem sceneItem, final String newName) {
        if (newName.trim().equals("")) {
            Toast.makeText(activity, getString(ResIds.sceneNameEmpty), Toast.LENGTH_SHORT).show();
            renameScene(sceneItem);
        } else if (AppSettings.getInstance().isRemoteEnabled()) {
            activity.showLoadingDialog();
            WelrerioService.saveSceneWithName(sceneItem, newName).subscribe(response -> onSceneRenamed(sceneItem, response), new RequestErrorHandler(this));
        } else {
            sceneItem.setSceneName(newName);
            SceneUtils.saveScene(activity, sceneItem);
            adapter.notifyDataSetChanged();
            ConnectionManager.getCurrent().refreshWidgetScenes(sceneItem);
        }
    }

    private void onSceneRenamed(final SceneItem sceneItem, SOSceneItem response) {
        // Uses response.sceneName rather than the typed text, so local storage matches what the
        // server stored.
        sceneItem.setSceneName(response.sceneName);
        SceneUtils.saveScene(activity, sceneItem);
        adapter.notifyDataSetChanged();
        activity.dismissLoadingDialog();
        onScenesChanged(scenes);
        ConnectionManager.getCurrent().refreshWidgetScenes(sceneItem);
    }

    /**
     * Builds the long-press menu from the device's state. Rename is always offered; add-to-group
     * for valid devices; delete when the status is OffLine or OnLineRemoteOnly; wiring setting
     * when needsUpdate is true; symphony setting for symphony lamps. The handler dispatches on
     * item.value.
     */
    private void showDeviceMenu(final BaseDeviceInfo deviceInfo) {
        ArrayList actionList = new ArrayList(3);
        actionList.add(new ListValueItem(0, getString(ResIds.menuRename)));
        if (deviceInfo.isValidDevice()) {
            actionList.add(new ListValueItem(1, getString(ResIds.menuAddToGroup)));
        }
        if (deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OffLine &&
                deviceInfo.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            deviceInfo.getLocalStatus();
            BaseDeviceInfo.ConnectionStatusLocal localNotFound = BaseDeviceInfo.ConnectionStatusLocal.LocalNotFound;
        } else {
            actionList.add(new ListValueItem(2, getString(ResIds.menuDelete)));
        }
        if (deviceInfo.needsUpdate()) {
            actionList.add(new ListValueItem(6, getString(ResIds.menuWiringSetting)));
        }
        if (deviceInfo.isSymphonyLamp()) {
            actionList.add(new ListValueItem(5, getString(ResIds.menuSymphonySetting)));
        }
        deviceInfo.getConnectionStatus();
        ValuePickerPopup popup = new ValuePickerPopup(activity) {
            @Override
            public void onItemSelected(int position, ListValueItem item) {
                if (item.value == 0) {
                    renameDevice(deviceInfo);
                } else if (item.value == 1) {
                    addDeviceToGroup(deviceInfo);
                } else if (item.value == 2) {
                    // Asks for confirmation with the device name put into the {DeviceName}
                    // placeholder, then removes the device only from local records.
                    String confirmMessage = getString(ResIds.deleteDeviceConfirm).replace("{DeviceName}", deviceInfo.getName());
                    activity.showConfirmDialog(confirmMessage, null, confirmed -> {
                        if (confirmed) {
                            removeDeviceLocally(deviceInfo);
                        }
                    });
                } else if (item.value == 3) {
                    ArrayList singleDevice = new ArrayList();
                    singleDevice.add(deviceInfo);
                    showDevicePicker(singleDevice);
                } else if (item.value == 4) {
                    String confirmMessage = getString(ResIds.deleteDeviceConfirm).replace("{DeviceName}", deviceInfo.getName());
                    activity.showConfirmDialog(confirmMessage, getString(ResIds.deleteDeviceNote), confirmed -> {
                        if (confirmed) {
                            deleteDeviceRemote(deviceInfo);
                        }
                    });
                } else if (item.value == 5) {
                    // Extended devices open their own page with the MAC as an extra. Others are
                    // queried through sendCommandToDevice, with an empty payload and argument 12,
                    // so the symphony picker can start from the values in the reply.
                    final ArrayList symphonyDevices = new ArrayList();
                    symphonyDevices.add(deviceInfo);
                    if (deviceInfo instanceof ExtendedDevice) {
                        Intent intent = new Intent(activity, ((ExtendedDevice) deviceInfo).getDeviceClass());
                        intent.putExtra("mac", deviceInfo.getMacAddress());
                        startActivity(intent);
                    } else {
                        byte[] command = new byte[]{};
                        activity.updateLoadingDialog(getString(ResIds.loadingMessage));
                        activity.sendCommandToDevice(activity, deviceInfo, command, 12, new ActivityOtherBase.ResultCallback() {
                            public void handleResponse(byte[] data) {
                                activity.dismissLoadingDialog();
                                // Reads the reply as follows. Bytes 1 and 2 give the mode and are
                                // passed to bytesToInt as {data[2], data[1]}. The IC type comes
                                // from parseSymphonyIcType, with wiring 1 if that returns null.
                                // Byte 10 masked with 0xFF gives the color order; for example,
                                // (byte)0xF0 becomes 240 rather than -16.
                                byte rawMode = data[1];
                                byte rawColorOrder = data[2];
                                int mode = HexUtils.bytesToInt(new byte[]{rawColorOrder, rawMode});
                                SymphonyICTypeItem icTypeItem = ProtocolCommands.ResponseParser.parseSymphonyIcType(data);
                                int wiringType = 1;
                                if (icTypeItem != null) {
                                    wiringType = icTypeItem.id;
                                }
                                int colorOrder = data[10] & 0xFF;
                                showSymphonyPicker("", false, symphonyDevices, mode, wiringType, colorOrder);
                            }

                            @Override
                            public void onError(String error, int errorCode) {
                                activity.dismissLoadingDialog();
                                showSymphonyPicker("", false, symphonyDevices, 50, 0, 2);
                            }

                            @Override
                            public void onSuccess(Object result) {
                                handleResponse((byte[]) result);
                            }
                        });
                    }
                } else if (item.value == 6) {
                    // Devices with protocol type 0x25 use the mode picker and then open control;
                    // all others get the wiring popup.
                    if (deviceInfo.getProtocolType() == 0x25) {
                        ArrayList singleDevice = new ArrayList();
                        singleDevice.add(deviceInfo);
                        showIntegerPicker(deviceInfo.getName(), deviceInfo.getProtocolType(), true, singleDevice);
                    } else {
                        ucPopupWiringSetting packageSettingConfig = new ucPopupWiringSetting(MainListFragment.this.getActivity(), deviceInfo) {
                            @Override
                            public void onSave(SymphonyICTypeItem wiringType, ListItemValue sortingType) {
                                // Builds a five-byte frame: 98, wiring id, sorting value, 15, and
                                // then the checksum that computeChecksum works out over the first
                                // four bytes. Devices at version 11 or later get
                                // BasicCommands.buildSingleValue with the wiring id instead.
                                byte[] command = new byte[5];
                                command[0] = 98;
                                command[1] = (byte) wiringType.id;
                                command[2] = (byte) sortingType.getValue();
                                command[3] = 15;
                                command[4] = ProtocolCommands.computeChecksum(command, 4);

                                if (deviceInfo.isVersionAtLeast11()) {
                                    command = BasicCommands.buildSingleValue((byte) wiringType.id);
                                }
                                // Local wiring and sorting are updated right after the send
                                // starts, without waiting for any reply.
                                ArrayList devices = new ArrayList();
                                devices.add(deviceInfo);
                                activity.sendCommandToDevices(command, devices);
                                deviceInfo.setWiringType(wiringType.id);
                                deviceInfo.setSortingType(sortingType.getValue());
                                adapter.notifyDataSetChanged();
                            }
                        };
                        packageSettingConfig.showPopup(anchorView);
                    }
                } else if (item.value == 7) {
                    String title = getString(ResIds.bleRemoveTitle);
                    // The {DeviceName} placeholder in the message is replaced with the device name
                    // before the confirm dialog opens.
                    String message = getString(ResIds.bleRemoveMessage).replace("{DeviceName}", deviceInfo.getName());
                    activity.showCustomConfirmDialog(title, message, getString(ResIds.bleRemoveConfirm), getString(ResIds.bleRemoveCancel), confirmed -> {
                        if (confirmed) {
                            removeBle(deviceInfo);
                        }
                    });
                }
            }
        };
        popup.setItems(actionList);
        popup.showPopup(anchorView);
    }

    private void removeBle(BaseDeviceInfo deviceInfo) {
        BleControlManager.removeDevice(activity, deviceInfo);
    }

    /**
     * When remote mode is on and the device is remotely online, it is first unbound on the server.
     * The follow-up deleteDeviceAsync then skips reopening the loading dialog, which is still up.
     * All other cases go straight to deleteDeviceAsync.
     */
    private void deleteDeviceRemote(final BaseDeviceInfo deviceInfo) {
        if (AppSettings.getInstance().isRemoteEnabled()) {
            if (deviceInfo.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
                activity.updateLoadingDialog(getString(ResIds.loadingMessage));
                WelrerioService.removeDevice2(deviceInfo.getMacAddress()).subscribe(response -> onDeviceRemoved(deviceInfo, response), new ErrorConsumer() {
                    @Override
                    public void onRequestError(RequestErrorException exception) {
                        activity.dismissLoadingDialog();
                        Toast.makeText(activity, ResIds.deleteDeviceFailed, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                deleteDeviceAsync(deviceInfo, true);
            }
        } else {
            deleteDeviceAsync(deviceInfo, true);
        }
    }

    private void onDeviceRemoved(final BaseDeviceInfo deviceInfo, Boolean response) {
        deleteDeviceAsync(deviceInfo, false);
    }

    /**
     * Runs DeviceRequest.removeDevice off the main thread through AsyncTask and handles the result
     * on the main thread. Result code 0 counts as success and removes the device from
     * DeviceInfoHelper, the devices list and ConnectionManager; any other code only shows an error
     * toast. The loading dialog closes in both cases.
     */
    private void deleteDeviceAsync(final BaseDeviceInfo deviceInfo, boolean showLoading) {
        if (showLoading) {
            activity.updateLoadingDialog(getString(ResIds.loadingMessage));
        }
        new AsyncTask() {
            protected ApiResult requestDelete(String... deviceIds) {
                return DeviceRequest.removeDevice(deviceIds[0]);
            }

            protected void onDeleteResult(ApiResult result) {
                activity.dismissLoadingDialog();
                if (result.getCode() == 0) {
                    Toast.makeText(activity, ResIds.deleteDeviceSuccess, Toast.LENGTH_SHORT).show();
                    DeviceInfoHelper.removeDevice(deviceInfo.getMacAddress(), activity);
                    devices.remove(deviceInfo);
                    ConnectionManager.getCurrent().deleteDevice(deviceInfo);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(activity, ResIds.deleteDeviceError, Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(result);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return requestDelete((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onDeleteResult((ApiResult) result);
            }
        }.execute(new String[]{deviceInfo.getDeviceId()});
    }

    /**
     * Local-only removal: no request is made, the loading dialog opens and closes at once, and the
     * device is dropped from storage, the list and ConnectionManager.
     */
    private void removeDeviceLocally(final BaseDeviceInfo deviceInfo) {
        activity.updateLoadingDialog(getString(ResIds.loadingMessage));
        activity.dismissLoadingDialog();
        Toast.makeText(activity, ResIds.deleteDeviceSuccess, Toast.LENGTH_SHORT).show();
        DeviceInfoHelper.removeDevice(deviceInfo.getMacAddress(), activity);
        devices.remove(deviceInfo);
        ConnectionManager.getCurrent().deleteDevice(deviceInfo);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows ModePopup set to the first device's wiring type, so devices must not be empty. On
     * selection, only devices with isSubtypeL get the new wiring type and the mode command. When
     * requested, the control screen gets the full list and is started before the command is sent.
     */
    private void showIntegerPicker(final String title, final int propertyType, final boolean shouldOpenControl, final ArrayList<BaseDeviceInfo> devices) {
        new ModePopup(activity, devices.get(0).getWiringType()) {
            @Override
            public void onModeSelected(final int mode) {
                final ArrayList targetDevices = new ArrayList();
                for (BaseDeviceInfo device : devices) {
                    if (device.isSubtypeL()) {
                        device.setWiringType(mode);
                        targetDevices.add(device);
                    }
                }
                if (shouldOpenControl) {
                    openDeviceControl(title, propertyType, devices);
                } else {
                    adapter.notifyDataSetChanged();
                }
                if (targetDevices.size() > 0) {
                    byte[] modeCommand = ProtocolCommands.buildModeCommand(mode);
                    activity.sendCommandToDevices(modeCommand, targetDevices);
                }
            }
        }.showPopup(anchorView);
    }

    private void showDevicePicker(final ArrayList targetDevices) {
        // Changes the mode without opening control; title and type only matter when
        // shouldOpenControl is true, which it is not here.
        showIntegerPicker("", 0, false, targetDevices);
    }

    /**
     * Local source of groups: binds each stored group of the current user to matching entries of
     * devices, then appends them after the synthetic group through onGroupsLoaded.
     */
    private void loadDevicesWithGroups() {
        ArrayList userGroups = DeviceInfoHelper.listGroups(activity, ConnectionManager.getCurrent().getUserUniId());
        for (LocalGroup group : (ArrayList<LocalGroup>) userGroups) {
            ArrayList matchedDevices = DeviceInfoHelper.getDevicesInGroup(activity, group.getUniId(), devices);
            group.setDevices(matchedDevices);
        }
        onGroupsLoaded(userGroups);
    }

    /**
     * Appends rather than replaces, because loadGroups already cleared groups and added the
     * all-devices group. Clearing isGroupsLoading here lets the next loadGroups run. Widgets get
     * only the loaded groups, while the Flutter bus gets the whole list.
     */
    private void onGroupsLoaded(List data) {
        groups.addAll(data);
        adapter.notifyDataSetChanged();
        isGroupsLoading = false;
        ConnectionManager.getCurrent().refreshWidgetGroup(data);
        FlutterUtil.getFlutterEventBus().post(new GroupUpdateEvent(groups));
    }

    /**
     * Hook called after each scene list change. It is empty here, so subclasses can react.
     */
    protected void onScenesChanged(List data) {

    }

    /**
     * Remote success path for scenes. loadScenesLocal ends the same way, and each clears
     * isScenesLoading so the next loadScenes can run.
     */
    private void onScenesLoaded(List data) {
        scenes.clear();
        scenes.addAll(data);
        adapter.notifyDataSetChanged();
        isScenesLoading = false;
        onScenesChanged(scenes);
        ConnectionManager.getCurrent().refreshWidgetScenes(scenes);
    }

    /**
     * Compares the selection with current membership using equals; for example, members {A, B} and
     * selection {B, C} send add [C] and delete [A]. Local membership is replaced only after the
     * server accepts.
     */
    private void saveGroupDevicesRemote(LocalGroup group, final ArrayList selectedDevices) {
        if (AppSettings.getInstance().isRemoteEnabled()) {
            activity.showLoadingDialog();
            ArrayList<String> removedMacs = new ArrayList<>();
            ArrayList<String> addedMacs = new ArrayList<>();
            for (BaseDeviceInfo device : (ArrayList<BaseDeviceInfo>) selectedDevices) {
                if (!group.getDevices().contains(device)) {
                    addedMacs.add(device.getMacAddress());
                }
            }
            for (BaseDeviceInfo device : (ArrayList<BaseDeviceInfo>) group.getDevices()) {
                if (!selectedDevices.contains(device)) {
                    removedMacs.add(device.getMacAddress());
                }
            }
            SOGroupAddDelete groupAddDelete = new SOGroupAddDelete();
            groupAddDelete.groupName = group.getGroupName();
            groupAddDelete.groupUniID = group.getUniId();
            groupAddDelete.addGroupDevices = addedMacs;
            groupAddDelete.deleteGroupDevices = removedMacs;
            WelrerioService.updateGroupAndDevices2(groupAddDelete).subscribe(response -> onGroupDevicesSaved(group, selectedDevices, response), new RequestErrorHandler(this));
        } else {
            saveGroupDevicesLocal(group, selectedDevices);
        }
    }

    /**
     * Replaces the group's device list and saves the binding. It is called directly in local mode
     * and after server success in remote mode.
     */
    private void saveGroupDevicesLocal(LocalGroup group, ArrayList selectedDevices) {
        group.setDevices(selectedDevices);
        DeviceInfoHelper.bindGroupDevices(activity, group);
        adapter.notifyDataSetChanged();
    }

    private void onGroupDevicesSaved(LocalGroup group, ArrayList selectedDevices, SOGroupInfo response) {
        saveGroupDevicesLocal(group, selectedDevices);
        activity.dismissLoadingDialog();
    }

    /**
     * Full reload. The swipe spinner stops at once, while adapter.setLoading(true) shows loading
     * until update sees LocalLoadingStatus_Finished. Discovery restarts, the device list is
     * rebuilt, and groups and scenes reload; each is skipped when isLoggedIn is true or a load is
     * running. Storing refreshTips hides the pull-to-refresh hint now and on later views.
     */
    public void refreshAll() {
        Log.i(TAG, "refresh");
        activity.isLoggedIn();
        DeviceLoader deviceLoader = new DeviceLoader(activity);
        swipeRefreshLayout.setRefreshing(false);
        ConnectionManager.getCurrent().startLoadDevices(deviceLoader.getParams());
        ConnectionManager.getCurrent().checkMqttLoginInfoIsExpired();
        refreshDevices();
        loadGroups();
        loadScenes();
        adapter.setLoading(true);
        AppSettings.getInstance().putBoolean("refreshTips", true);
        refreshTipsLayout.setVisibility(View.GONE);
    }

    /**
     * Refills devices from ConnectionManager and sorts by protocol type, then name. For example,
     * (0x44, "B"), (0x04, "Z") and (0x44, "A") sort to 0x04 "Z", 0x44 "A", 0x44 "B". With one
     * device or none, and isLoggedIn true, a hint check is scheduled.
     */
    public void refreshDevices() {
        devices.clear();
        devices.addAll(ConnectionManager.getCurrent().getAllAvailableDevice());
        // 按设备类型排序
        Collections.sort(devices, (o1, o2) -> {
            BaseDeviceInfo d1 = (BaseDeviceInfo) o1;
            BaseDeviceInfo d2 = (BaseDeviceInfo) o2;
            if (d1.getProtocolType() != d2.getProtocolType()) {
                return d1.getProtocolType() - d2.getProtocolType();
            } else {
                return d1.getName().compareTo(d2.getName());
            }
        });

        if (devices.size() <= 1) {
            if (activity.isLoggedIn()) {
                scheduleDeviceRefresh();
            }
        }
        ConnectionManager.getCurrent().refreshWidgetDevices(devices);
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks 3000 ms later, so devices found in the meantime can prevent the hint. Handler() binds
     * to the calling thread's looper.
     */
    private void scheduleDeviceRefresh() {
        new Handler().postDelayed(() -> showConnectionHintDialog(), 3000L);
    }

    /**
     * Shows the hint when checking is not skipped and there are no devices, or the first device is
     * still Connecting or OffLine. isDialogShowing keeps it to one dialog at a time.
     */
    private void showConnectionHintDialog() {
        if (activity.isLoggedIn()) {
            boolean isCheckSkipped = DeviceLoader.isCheckSkipped(activity);
            if (!isCheckSkipped) {
                if (devices.size() == 0 || ((BaseDeviceInfo) devices.get(0)).getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.Connecting || ((BaseDeviceInfo) devices.get(0)).getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OffLine) {
                    if (!isDialogShowing) {
                        isDialogShowing = true;
                        new AlertDialog.Builder(activity).setTitle("").setMessage(ResIds.connectionHintMessage).setCancelable(false).setPositiveButton("", (dialog, which) -> {
                            isDialogShowing = false;
                        }).setNeutralButton(getString(ResIds.howToSolveButton), (dialog, which) -> {
                            onHowToSolveClick(dialog, which);
                        }).show();
                    }
                }
            }
        }
    }

    private void onHowToSolveClick(DialogInterface dialog, int which) {
        startActivity(new Intent(activity, ActivityHowToSolveAdd.class));
        isDialogShowing = false;
    }

    private void checkCountry() {
        LoginResponse loginResponse = AppSettings.getInstance().getLoginResponse();
        if (loginResponse == null || !loginResponse.serverCode.equalsIgnoreCase("")) {
            Locale.getDefault().getCountry();
        }
    }

    /**
     * Returns at once when isLoggedIn is true. Otherwise the check-and-set of isGroupsLoading
     * under groupLoadLock lets only one load run. onGroupsLoaded clears the flag, and both the
     * success path and the fallback path reach it.
     */
    public void loadGroups() {
        if (activity.isLoggedIn()) {

            return;
        }
        // Load group list

        synchronized (groupLoadLock) {
            if (isGroupsLoading) {
                return;
            }
            isGroupsLoading = true;
        }

        // groups is rebuilt with a synthetic first entry that has a random id, recTime 0 and is
        // disabled. Being disabled keeps it out of the add-to-group picker, and recTime 0 makes
        // updateGroupDevices give it every device.
        groups.clear();
        LocalGroup tempGroup = new LocalGroup();
        tempGroup.setUniId(UUID.randomUUID().toString());
        tempGroup.setGroupName(getString(ResIds.allDevicesGroupName));
        tempGroup.setDescription("");
        tempGroup.setRecTime(0L);
        tempGroup.setEnabled(false);
        tempGroup.setDevices(ConnectionManager.getCurrent().getAllDeviceModules());
        groups.add(tempGroup);
        if (AppSettings.getInstance().isRemoteEnabled()) {
            // parseGroups runs in map before the subscriber. On failure the local groups are used
            // and the error is recorded in ConnectionManager.
            WelrerioService.getUserGroupList2().map(this::parseGroups).subscribe(list -> onGroupsLoaded(list), new ErrorConsumer() {
                                                                                  @Override
                                                                                  public void onRequestError(RequestErrorException exception) {
                                                                                      loadDevicesWithGroups();
                                                                                      setConnectionError(exception);
                                                                                  }
                                                                              }
            );
        } else {
            loadDevicesWithGroups();
        }
    }

    /**
     * Load-in-progress flags for scenes and groups. Each is set under its lock in the matching
     * load method and cleared when that load finishes.
     */
    private boolean isScenesLoading = false;
    private boolean isGroupsLoading = false;
    private final Object sceneLoadLock = new Object();
    private final Object groupLoadLock = new Object();

    /**
     * Reads the user's scenes from local storage; it also serves as the fallback when the remote
     * load fails.
     */
    private void loadScenesLocal() {
        scenes.clear();
        scenes.addAll(SceneUtils.getScenesByGroup(activity, ConnectionManager.getCurrent().getUserUniId()));
        adapter.notifyDataSetChanged();
        isScenesLoading = false;
        onScenesChanged(scenes);
        ConnectionManager.getCurrent().refreshWidgetScenes(scenes);
    }

    /**
     * Replaces the user's stored groups with the server list: every local group and its device
     * links are deleted, then each server group is saved with its devices. A member is found by
     * looking its MAC up in DeviceInfoDao and matching that record's name against the MACs in
     * devices, so devices not currently in that list are left out. ConnectionManager's state is
     * set to 0 afterwards.
     */
    public List parseGroups(List data) {
        String uid = ConnectionManager.getCurrent().getUserUniId();
        ArrayList<LocalGroup> groupArrayList = new ArrayList();
        GroupInfoDao infoDao = GroupInfoDao.getInstance();
        GroupDeviceDao deviceDao = GroupDeviceDao.getInstance();
        DeviceInfoDao deviceInfoDao = DeviceInfoDao.getInstance();
        for (LocalGroup localGroup : (ArrayList<LocalGroup>) infoDao.queryByUserUniId(uid)) {
            deviceDao.deleteByGroupUuid(localGroup.getUniId());
            infoDao.deleteById(localGroup.getUniId());
        }
        for (SOGroupInfo groupInfo : (List<SOGroupInfo>) data) {
            LocalGroup group = new LocalGroup();
            group.setUniId(groupInfo.uniID);
            group.setExpanded(groupInfo.expanded);
            group.setGroupName(groupInfo.groupName);
            group.setRecTime(groupInfo.recDate.getTime());
            group.setDescription("");
            group.setUserId(uid);
            infoDao.save(group);
            // Groups without a device list keep whatever device list a new LocalGroup starts with.
            if (groupInfo.userGroupDevices != null) {
                ArrayList devices = new ArrayList();
                for (SOGroupDevices groupDevices : groupInfo.userGroupDevices) {
                    GroupDevice groupDevice = new GroupDevice();
                    groupDevice.setMacAddress(groupDevices.macAddress);
                    groupDevice.setUniId(groupDevices.uniID);
                    groupDevice.setName(groupDevices.groupUniID);
                    deviceDao.save(groupDevice);
                    DeviceInfo deviceInfo = deviceInfoDao.findByUniId(groupDevices.macAddress);
                    if (deviceInfo != null) {
                        for (BaseDeviceInfo baseDeviceInfo : (ArrayList<BaseDeviceInfo>) this.devices) {
                            if (deviceInfo.getName().equals(baseDeviceInfo.getMacAddress())) {
                                devices.add(baseDeviceInfo);
                            }
                        }
                    }
                }
                group.setDevices(devices);
            }
            groupArrayList.add(group);
        }
        ConnectionManager.getCurrent().setState(0);
        return groupArrayList;
    }

    /**
     * Same replace-all sync for scenes: deletes the user's stored scenes and their details, saves
     * each server scene with its detail items keyed by sceneUniId, and returns the converted
     * SceneItem list.
     */
    private List syncScenes(List list) {
        SceneItemInfoDao dao3 = SceneItemInfoDao.getInstance();
        SceneDetailItemDao dao2 = SceneDetailItemDao.getInstance();
        String uniId = ConnectionManager.getCurrent().getUserUniId();
        ArrayList items = dao3.queryByUserUniId(uniId);
        for (SceneItem sceneItem : (ArrayList<SceneItem>) items) {
            dao2.deleteByMasterUniId(sceneItem.getSceneUniId());
            dao3.deleteById(sceneItem.getSceneUniId());
        }
        List result = new ArrayList();
        for (SOSceneItem soSceneItem : (List<SOSceneItem>) list) {
            SceneItem sceneItem = soSceneItem.toSceneItem();
            dao3.save(sceneItem);
            result.add(sceneItem);
            for (SOSceneDetailItem soSceneDetailItem : soSceneItem.sceneItems) {
                dao2.save(soSceneDetailItem.toSceneDetailItem(soSceneItem.sceneUniId));
            }
        }
        ConnectionManager.getCurrent().setState(0);
        return result;
    }

    /**
     * Same guards as loadGroups: skipped when isLoggedIn is true or while isScenesLoading is set.
     * Remote failures fall back to stored scenes.
     */
    public void loadScenes() {
        if (activity.isLoggedIn()) {
            return;
        }
        synchronized (sceneLoadLock) {
            if (isScenesLoading) {
                return;
            }
            isScenesLoading = true;
        }
        if (AppSettings.getInstance().isRemoteEnabled()) {
            WelrerioService.loadScenes().map(this::syncScenes).subscribe(list -> onScenesLoaded(list), new ErrorConsumer() {

                                                                                  @Override
                                                                                  public void onRequestError(RequestErrorException exception) {
                                                                                      loadScenesLocal();
                                                                                      setConnectionError(exception);
                                                                                  }
                                                                              }
            );
        } else {
            loadScenesLocal();
        }
    }

    private void renameDevice(final BaseDeviceInfo device) {
        // The dialog starts with the current name, and the entered text is trimmed before saving.
        String deviceName = device.getName();
        activity.showTextInputDialog("", getString(ResIds.renameDeviceTitle), deviceName, text -> renameDeviceWithName(device, text));
    }

    private void renameDeviceWithName(final BaseDeviceInfo device, final String newName) {
        registerDeviceName(device.getMacAddress(), newName.trim(), device);
    }

    /**
     * Splits the targets into locally online and remote-only devices and sends one timed power
     * package on each route. The completion toast is built from the on or off message.
     */
    private void sendPowerOverDuration(final ArrayList<BaseDeviceInfo> devices, final boolean isOn, final float duration) {
        final ArrayList localDevices = BaseDeviceInfo.filterLocalOnline(devices);
        final ArrayList remoteDevices = BaseDeviceInfo.filterRemoteOnly(devices);

        CommandPackagePowerOverDuraion localPower = new CommandPackagePowerOverDuraion(localDevices, isOn, duration);
        CommandPackagePowerOverDuraion remotePower = new CommandPackagePowerOverDuraion(remoteDevices, isOn, duration);

        ArrayList commands = new ArrayList();
        commands.add(localPower);

        ArrayList remoteCommands = new ArrayList();
        remoteCommands.add(remotePower);

        activity.updateLoadingDialog(getString(ResIds.loadingMessage));
        activity.sendCommandListsAsync(commands, remoteCommands, new ActivityBase.DoneCallback() {

            @Override
            public void onDone() {
                activity.dismissLoadingDialog();
                String durationText = DurationFormatter.format(getContext(), (int) duration);
                String confirmMessage = getString(ResIds.powerOnAfterDuration);
                if (!isOn) {
                    confirmMessage = getString(ResIds.powerOffAfterDuration);
                }
                // The braces are written as character classes because replaceAll takes a regex;
                // the formatted duration replaces {OverDuration}.
                confirmMessage = confirmMessage.replaceAll("[{]OverDuration[}]", durationText);
                Toast.makeText(getContext(), confirmMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the loading dialog first; saveDeviceName or the error handler closes it. Remote mode
     * renames on the server and updates locally on success. Local mode writes through
     * SceneUtils.saveDeviceName and then updates the same way.
     */
    private void registerDeviceName(String macAddress, String newName, BaseDeviceInfo device) {
        activity.showLoadingDialog();
        if (AppSettings.getInstance().isRemoteEnabled()) {
            SODeviceNameInfo nameInfo = new SODeviceNameInfo();
            nameInfo.deviceName = newName;
            nameInfo.macAddress = macAddress;
            WelrerioService.postUpdateDeviceName2(nameInfo).subscribe(response -> onDeviceNameRegistered(newName, device, response), new ErrorConsumer() {

                @Override
                public void onRequestError(RequestErrorException exception) {
                    activity.dismissLoadingDialog();
                    activity.showRequestError(exception);
                }
            });
        } else {
            SceneUtils.saveDeviceName(activity, macAddress, newName);
            saveDeviceName(newName, device);
            ConnectionManager.getCurrent().refreshWidgetDevices(device);
        }
    }

    private void onDeviceNameRegistered(String newName, BaseDeviceInfo device, Boolean response) {
        saveDeviceName(newName, device);
        ConnectionManager.getCurrent().refreshWidgetDevices(device);
    }

    /**
     * Closes the loading dialog, saves the name through DeviceInfoHelper, sets it as the custom
     * name and redraws the list.
     */
    private void saveDeviceName(String newName, BaseDeviceInfo device) {
        activity.dismissLoadingDialog();
        DeviceInfoHelper.saveDeviceName(device, newName, activity, null);
        device.setCustomName(newName);
        adapter.notifyDataSetChanged();
    }

    /**
     * The popup gets the lowest LED version among devices, starting from 999; for example,
     * versions 3 and 5 give 3, and an empty list leaves 999. On confirm, only symphony lamps with
     * device state get the mode and the IC command. With setupAfter, the control screen opens for
     * the first device's type.
     */
    private void showSymphonyPicker(String title, boolean setupAfter, ArrayList devices, int mode, int icType, int colorOrder) {
        int minVersion = 999;

        for (BaseDeviceInfo device : (ArrayList<BaseDeviceInfo>) devices) {
            if (minVersion > device.getLedVersion()) {
                minVersion = device.getLedVersion();
            }
        }

        new ucPopupSymphonySetting(activity, mode, icType, colorOrder, minVersion) {
            @Override
            public void onConfirm(int mode, SymphonyICTypeItem icType, int colorOrder) {
                ArrayList symphonyDevices = new ArrayList();
                for (BaseDeviceInfo device : (ArrayList<BaseDeviceInfo>) devices) {
                    if (device.isSymphonyLamp()) {
                        device.getDeviceState();
                        if (device.hasDeviceState()) {
                            ((Device) device).setMode(mode);
                            symphonyDevices.add(device);
                        }
                    }
                }
                if (setupAfter) {
                    openDeviceControl(title, ((BaseDeviceInfo) devices.get(0)).getProtocolType(), devices);
                } else {
                    adapter.notifyDataSetChanged();
                }
                if (symphonyDevices.size() > 0) {
                    byte[] command = ProtocolCommands.buildSymphonyIcCommand(mode, icType.type, colorOrder);
                    activity.sendCommandToDevices(command, symphonyDevices);
                }
            }
        }.showPopup(anchorView);
    }

    /**
     * Saves the section's collapsed state under a key built from its layout type;
     * rebuildGroupItems reads it back.
     */
    private void onGroupCollapsed(int groupPosition) {
        GroupLayoutItem item = groupItems.get(groupPosition);
        if (item != null) {
            AppSettings.getInstance().putBoolean("MainExpandableListViewIsExpandableOfIndex" + item.type, false);
        }
    }

    private void onGroupExpanded(int groupPosition) {
        GroupLayoutItem item = groupItems.get(groupPosition);
        if (item != null) {
            AppSettings.getInstance().putBoolean("MainExpandableListViewIsExpandableOfIndex" + item.type, true);
        }
    }

    private void onNetworkRetry(boolean isRetry) {
        if (isRetry) {
            refreshAll();
        }
    }

    /**
     * Handles a tap on the tip. State 1 offers logout followed by a full refresh, cancel, or
     * sign-in through LoginActivity with request code 6. States 2 and 3 offer a retry that runs
     * refreshAll. Any other state just hides the tip.
     */
    private void handleNetworkError() {
        int networkState = ConnectionManager.getCurrent().getNetWorkState();
        if (networkState == 1) {
            activity.showThreeChoiceDialog("", networkTipText.getText().toString(), activity.getString(ResIds.loginButton), activity.getString(StringIds.cancelButton), activity.getString(ResIds.logoutButton), new ActivityBase.ThreeChoiceCallback() {
                @Override
                public void onPositive() {
                    activity.showLoadingDialog();
                    // Logs out on the server, then reloads everything; a failure is only printed.
                    AccountManageActivity.logoutObservable(ConnectionManager.getCurrent().getUserUniId()).subscribe(response -> refreshAfterLogout(response), Throwable::printStackTrace);
                }

                private void refreshAfterLogout(Boolean response) {
                    activity.dismissLoadingDialog();
                    refreshAll();
                }

                @Override
                public void onNegative() {
                }

                @Override
                public void onNeutral() {
                    activity.startActivityForResult(new Intent(activity.getApplicationContext(), LoginActivity.class), 6);
                }
            });
        } else if (networkState == 2 || networkState == 3) {
            activity.showCustomConfirmDialog("", networkTipText.getText().toString(), activity.getString(ResIds.retryButton), activity.getString(StringIds.cancelButton), isRetry -> onNetworkRetry(isRetry));
        } else {
            networkTipView.setVisibility(View.GONE);
        }
    }

    public void refreshAdapter() {
        adapter.reloadTheme();
    }

    /**
     * Rebuilds the section headers: devices always, and groups only when isAp is false. Each is
     * expanded according to its saved flag, which defaults to true. The adapter is null on the
     * first call from initViews, so expansion is applied there instead.
     */
    public void rebuildGroupItems(boolean isAp) {

        groupItems.clear();
        // Keys end with the layout type, the same keys that onGroupCollapsed and onGroupExpanded
        // write.
        boolean isExpandableOfDevice = AppSettings.getInstance().getBoolean("MainExpandableListViewIsExpandableOfIndex" + GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices, true);
        groupItems.add(createGroupLayoutItem(getString(ResIds.devicesTitle), devices, isExpandableOfDevice, GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices, true));
        boolean isExpandableOfGroup = AppSettings.getInstance().getBoolean("MainExpandableListViewIsExpandableOfIndex" + GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group, true);
        AppSettings.getInstance().getBoolean("MainExpandableListViewIsExpandableOfIndex" + GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes, true);
        if (!isAp) {
            groupItems.add(createGroupLayoutItem(getString(ResIds.groupsTitle), groups, isExpandableOfGroup, GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group, true));
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Devices is always section 0 and groups section 1, so these fixed positions match
            // groupItems.
            if (isExpandableOfDevice) {
                expandableListView.expandGroup(0);
            } else {
                expandableListView.collapseGroup(0);
            }
            if (!isAp) {
                if (isExpandableOfGroup) {
                    expandableListView.expandGroup(1);
                } else {
                    expandableListView.collapseGroup(1);
                }
            }
        }
    }

    /**
     * item.items keeps a reference to the list passed in, so later in-place changes to devices or
     * groups appear on the next adapter refresh.
     */
    private GroupLayoutItem createGroupLayoutItem(String title, ArrayList childItems, boolean isExpanded, GroupLayoutItem.GroupLayoutType layoutType, boolean isVisible) {
        GroupLayoutItem item = new GroupLayoutItem();
        item.title = title;
        item.items = childItems;
        item.expanded = isExpanded;
        item.type = layoutType;
        item.selected = isVisible;
        return item;
    }

    /**
     * Registers for ConnectionManager changes before starting discovery, so notifications from the
     * load reach update. When device records are already stored, discovery waits for the
     * activity's location request callback; otherwise it starts at once.
     */
    public void initDataLoad() {
        DeviceLoader deviceLoader = new DeviceLoader(getContext());
        ConnectionManager.getCurrent().addObserver(this);
        if (DeviceInfoHelper.listDeviceInfos().size() > 0) {
            activity.requestLocation(() -> startDeviceLoad(deviceLoader));
        } else {
            ConnectionManager.getCurrent().startLoadDevices(deviceLoader.getParams());
        }
        activity.isLoggedIn();
    }

    private static void startDeviceLoad(DeviceLoader loader) {
        ConnectionManager.getCurrent().startLoadDevices(loader.getParams());
    }

    @Subscribe
    public void checkState(ConnectionManager.NetworkStateEvent event) {
        updateNetworkTip();
    }

    // 计算设备的Flag取交值
    private int intersectDeviceFlags(List<BaseDeviceInfo> deviceInfos) {
        // ANDs the flags of all devices, then returns the first recognised bit that survives,
        // checked in the order 0x2000000, 0x4000000, 0x1000000, 0x8000000, 0x10000000, 0x20000000.
        // For example, if every device has 0x6000000 set, the result is 0x2000000 (33554432). An
        // empty list, or no shared bit, gives 0.
        int flags = 0;
        for (int i = 0; i < deviceInfos.size(); i++) {
            if (i == 0) {
                flags = this.getDeviceTypeFlags(deviceInfos.get(i));
            } else {
                flags = flags & this.getDeviceTypeFlags(deviceInfos.get(i));
            }
        }
        if ((flags & 0x2000000) == 33554432) {
            return 33554432;
        } else if ((flags & 0x4000000) == 67108864) {
            return 67108864;
        } else if ((flags & 0x1000000) == 16777216) {
            return 16777216;
        } else if ((flags & 0x8000000) == 134217728) {
            return 134217728;
        } else if ((flags & 0x10000000) == 268435456) {
            return 268435456;
        } else if ((flags & 0x20000000) == 536870912) {
            return 536870912;
        } else {
            return 0;
        }
    }

    private int getDeviceTypeFlags(BaseDeviceInfo deviceInfo) {
        return deviceInfo.getTypeFlags();
    }

    /**
     * Runs after both sends finish: updates cached power for local and remote devices, refreshes
     * the group's device and group widgets, and redraws.
     */
    private void onGroupPowerDone(ArrayList<BaseDeviceInfo> devices, boolean isOn, ArrayList<BaseDeviceInfo> remoteDevices, LocalGroup group) {
        activity.dismissLoadingDialog();
        for (BaseDeviceInfo device : devices) {
            device.setPowerState(isOn);
        }
        for (BaseDeviceInfo device : remoteDevices) {
            device.setPowerState(isOn);
        }
        ConnectionManager.getCurrent().refreshWidgetDevices(group.getDevices());
        ConnectionManager.getCurrent().refreshWidgetGroup(group);
        adapter.notifyDataSetChanged();
    }

    /**
     * Locally online and remote-only members each get one PowerItems package; members in neither
     * set get no command and keep their cached state.
     */
    private void setGroupPower(final LocalGroup group, final boolean isOn) {
        final ArrayList devices = BaseDeviceInfo.filterLocalOnline(group.getDevices());
        final ArrayList remoteDevices = BaseDeviceInfo.filterRemoteOnly(group.getDevices());

        PowerItems localPower = new PowerItems(devices, isOn);
        PowerItems remotePower = new PowerItems(remoteDevices, isOn);

        ArrayList commands = new ArrayList();
        commands.add(localPower);

        ArrayList remoteCommands = new ArrayList();
        remoteCommands.add(remotePower);

        activity.updateLoadingDialog(getString(ResIds.loadingMessage));
        activity.sendCommandListsAsync(commands, remoteCommands, () -> onGroupPowerDone(devices, isOn, remoteDevices, group));
    }

    /**
     * Builds the basic power command, or for version 5 and later a color command carrying the
     * power type with fixed arguments. Locally connected devices are sent directly and updated
     * without waiting. Remote-only ones go through sendCommandBatch2 as a hex string and update on
     * the response. Other statuses send nothing.
     */
    private void setDevicePower(final BaseDeviceInfo device, final boolean isOn) {
        byte[] command = ProtocolCommands.buildPowerCommand(isOn, false);
        if (device.isVersionAtLeast5()) {
            int powerType;
            if (isOn) {
                powerType = CommandPackagePowerOverDuraion.PowerType.PowerType_PowerON.getValue();
            } else {
                powerType = CommandPackagePowerOverDuraion.PowerType.PowerType_PowerOFF.getValue();
            }
            command = ColorCommands.buildColorCommand(powerType, 0, 0, 0, 0, 0, 50, 0);
        }
        if (device.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) || device.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE)) {
            ConnectionManager.getCurrent().sendDataByDevice(device, command);
            device.setPowerState(isOn);
            ConnectionManager.getCurrent().refreshWidgetDevices(device);
            adapter.notifyDataSetChanged();
        } else if (device.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
            activity.updateLoadingDialog(activity.getString(ResIds.loadingMessage));

            ArrayList commands = new ArrayList();
            SODataCommandItem dataCommandItem = new SODataCommandItem();
            dataCommandItem.macAddress = device.getMacAddress();
            dataCommandItem.hexData = HexUtils.toHexString(command);
            commands.add(dataCommandItem);
            WelrerioService.sendCommandBatch2(commands).subscribe(response -> onDevicePowerDone(device, isOn, response), new ErrorConsumer() {

                        @Override
                        public void onRequestError(RequestErrorException exception) {
                            activity.dismissLoadingDialog();
                            adapter.notifyDataSetChanged();
                        }
                    }
            );
        }
    }

    private void onDevicePowerDone(BaseDeviceInfo device, boolean isOn, Boolean response) {
        activity.dismissLoadingDialog();
        // Updates cached power only if the server reports true and the device has state; the
        // widget and the list refresh either way.
        if (response && device.getDeviceState() != null) {
            device.setPowerState(isOn);
        }
        ConnectionManager.getCurrent().refreshWidgetDevices(device);
        adapter.notifyDataSetChanged();
    }

    /**
     * Replays a scene. Each action is matched to a device by the MAC in targetUniId, and unknown,
     * stateless or unreachable devices are skipped. modeType picks the package and also updates
     * the cached state, so the list shows the result before any reply. Packages are queued per
     * route. For devices where isStatePersistent is true, non-power actions are split into a
     * power-on sent now and the action itself in a second batch.
     */
    private void sendSceneCommands(final SceneItem item) {
        ArrayList actions = SceneUtils.getSceneDetails(activity, item.getSceneUniId());
        if (actions.size() <= 0) {
            return;
        }
        activity.updateLoadingDialog(getString(ResIds.loadingMessage));
        ArrayList localCommands = new ArrayList();
        ArrayList localExtraCommands = new ArrayList();
        ArrayList remoteCommands = new ArrayList();
        ArrayList remoteExtraCommands = new ArrayList();
        ArrayList targetDevices = new ArrayList();
        Iterator iterator = actions.iterator();
        while (iterator.hasNext()) {
            SceneAction action = (SceneAction) iterator.next();
            BaseDeviceInfo device = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(action.targetUniId);
            if (device == null || device.getDeviceState() == null) {
                continue;
            }
            if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi ||
                    device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE ||
                    device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                targetDevices.clear();
                targetDevices.add(device);
                CommandPackage commandPackage = null;
                switch (action.modeType) {
                    // modeType 0 and 1 are power off and power on; every case also sets the cached
                    // device state to match its package.
                    case 0:
                        commandPackage = new PowerItems(targetDevices, false);
                        device.setPowerState(false);
                        break;
                    case 1:
                        commandPackage = new PowerItems(targetDevices, true);
                        device.setPowerState(true);
                        break;
                    case 2:
                        int color = action.getColor();
                        // Protocol types 162 and 163 get a frame built with their ColorModeReader
                        // color mode; other devices get a plain color package.
                        if (device.getProtocolType() != 162 && device.getProtocolType() != 163) {
                            commandPackage = new ColorDeviceItems(targetDevices, color);
                        } else {
                            commandPackage = new ColorFrameItems(targetDevices, new ColorModeReader((ExtendedDevice) device).getColorMode(), color, 0, 0, true);
                        }
                        device.setPowerState(true);
                        device.setColor(color);
                        break;
                    case 3:
                        commandPackage = new BrightnessItems(targetDevices, action.value1);
                        device.setPowerState(true);
                        device.setWhiteValue(action.value1);
                        break;
                    case 4:
                        commandPackage = new BrightnessTempItems(targetDevices, action.value1, action.value2);
                        device.setPowerState(true);
                        device.setWhiteLevels(action.value1, action.value2);
                        break;
                    case 5:
                        // Tests the action's recorded deviceType. For 162 and 163, scene
                        // parameters are passed in the order value1, value3, value2. Otherwise
                        // value2 is scaled to a fraction; for example, 50 becomes 0.5.
                        if (action.deviceType != 162 && action.deviceType != 163) {
                            commandPackage = new LevelItems(targetDevices, action.value1, action.value2 / 100.0F);
                            device.setPowerState(true);
                            device.setStateByte((byte) action.value1);
                        } else {
                            commandPackage = new SceneItems(targetDevices, action.value1, action.value3, action.value2);
                            ((Ctrl_Mini_RGB_Symphony_new_0xa2) device).setSceneParams(action.value1, action.value3, action.value2);
                        }
                        break;
                    case 6:
                        // value5 holds one of three things: JSON (detected by a "{") whose cmdHex
                        // is sent as raw bytes, a gradient when value1 is 1, or symphony segment
                        // data. If a loader returns null, no package is queued, but the state byte
                        // is still set to 0x60.
                        if (action.value5.contains("{")) {
                            SoCustomMode customMode = (SoCustomMode) JsonUtil.getInstance().fromJson(action.value5, SoCustomMode.class);
                            commandPackage = new CommandPackage();
                            CommandPackage.CommandItem commandItem = new CommandPackage.CommandItem();
                            commandItem.device = device;
                            commandItem.data = HexUtils.fromHexString(customMode.cmdHex);
                            commandPackage._deviceCommandItems.add(commandItem);
                        } else if (action.value1 == 1) {
                            SceneGroup sceneGroup = SceneUtils.loadGradientWithColors(action.value5);
                            if (sceneGroup != null) {
                                // Fills up to 16 colors from items numbered 1 to 16; slots without
                                // an item stay 0.
                                int[] colors = new int[16];
                                for (int c = 0; c < 16; c++) {
                                    SceneItem2 sceneItem2 = sceneGroup.findItem(c + 1);
                                    if (sceneItem2 != null) {
                                        colors[c] = sceneItem2.getItemType();
                                    }
                                }
                                commandPackage = new RawArrayTimingItems(targetDevices, colors, sceneGroup.getCount(), sceneGroup.getIndex());
                            }
                        } else {
                            DeviceGroup symphony = SymphonyUtils.loadSymphonyItemWithColors(action.value5);
                            if (symphony != null) {
                                commandPackage = new CommandPackageSegments(targetDevices, symphony);
                            }
                        }
                        device.setStateByte((byte) 0x60);
                        break;
                    case 7:
                        commandPackage = new ColorItems(targetDevices, action.value1);
                        device.setPowerState(true);
                        device.setBrightness(action.value1);
                        break;
                    case 8:
                        color = action.getColor();
                        commandPackage = new WhiteCommandBuilder(targetDevices, color, action.value4);
                        device.setPowerState(true);
                        // Ctrl_RGBW_UFO_0x04 stores color and white together; other devices have
                        // them set separately.
                        if (device instanceof Ctrl_RGBW_UFO_0x04) {
                            ((Ctrl_RGBW_UFO_0x04) device).setRgbwParams(color, action.value4);
                        } else {
                            device.setWhiteValue(action.value4);
                            device.setColor(color);
                        }
                        break;
                    case 9:
                        commandPackage = new ModeItems(targetDevices, (byte) 3, action.value1, action.value2, action.value3, true);
                        device.setWhiteValue(action.value1);
                        device.setBrightness(action.value2);
                        device.onDataChanged(action.value3);
                        break;
                    case 10: {
                        int ratio = action.value1;
                        float level = action.value2;
                        // Splits level between two white channels by the ratio percent. For
                        // example, ratio 25 and level 80 give (int)(0.75 × 80) = 60 and (int)(0.25
                        // × 80) = 20. Truncation can make the sum one less than level: ratio 50
                        // and level 75 give 37 and 37.
                        int firstLevel = (int) ((100 - ratio) / 100.0F * level);
                        int secondLevel = (int) (ratio / 100.0F * level);
                        commandPackage = new BrightnessTempItems(targetDevices, firstLevel, secondLevel);
                        device.setPowerState(true);
                        device.setWhiteLevels(firstLevel, secondLevel);
                        break;
                    }
                    default:
                        break;
                }

                if (commandPackage != null) {
                    if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
                        // Power actions (modeType 0 and 1) and devices that are not
                        // state-persistent go into the first batch unchanged.
                        if (action.modeType == 0 || action.modeType == 1 || !device.isStatePersistent()) {
                            localCommands.add(commandPackage);
                        } else {
                            localCommands.add(new PowerItems(targetDevices, true));
                            localExtraCommands.add(commandPackage);
                        }
                    } else if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                        if (action.modeType == 0 || action.modeType == 1 || !device.isStatePersistent()) {
                            remoteCommands.add(commandPackage);
                        } else {
                            remoteCommands.add(new PowerItems(targetDevices, true));
                            remoteExtraCommands.add(commandPackage);
                        }
                    }
                }
            }
        }
        // Computed once, so the completion callback knows whether a second batch is pending.
        final boolean extraRequired = localExtraCommands.size() > 0 || remoteExtraCommands.size() > 0;

        activity.sendCommandListsAsync(localCommands, remoteCommands, () -> {
            refreshAfterDelay(extraRequired, localExtraCommands, remoteExtraCommands);
        });
    }

    /**
     * Waits 600 ms between the power-on batch and the deferred actions. Without extras, the
     * loading dialog closes right away.
     */
    private void refreshAfterDelay(boolean extraRequired, ArrayList localExtraCommands, ArrayList remoteExtraCommands) {
        if (extraRequired) {
            App.getMainHandler().postDelayed(() -> {
                refreshAfterCommand(localExtraCommands, remoteExtraCommands);
            }, 600L);
        } else {
            activity.dismissLoadingDialog();
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshAfterCommand(ArrayList localExtraCommands, ArrayList remoteExtraCommands) {
        activity.sendCommandListsAsync(localExtraCommands, remoteExtraCommands, () -> onRefreshDone());
    }

    private void onRefreshDone() {
        activity.dismissLoadingDialog();
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles a tap on a device. If connected: devices with extra capability and mapped wiring 0
     * must pick a mode first. Symphony lamps in mode 0 either open their own page, after the
     * generic control screen is also started, or pick symphony settings with defaults 50, 0, 2.
     * Anything else opens the control screen. OffLine with LocalFailed triggers a reconnect; any
     * other state shows an unavailable dialog.
     */
    private void onDeviceClick(final BaseDeviceInfo deviceInfo) {
        if (deviceInfo.isConnected()) {
            ArrayList deviceArrayList = new ArrayList<BaseDeviceInfo>();
            deviceArrayList.add(deviceInfo);
            String title = deviceInfo.getName();
            if (deviceInfo.hasExtraCapability() && deviceInfo.getMappedWiringType() == 0) {
                showIntegerPicker(title, deviceInfo.getProtocolType(), true, deviceArrayList);
                return;
            }
            if (deviceInfo.isSymphonyLamp()) {
                Device symphonyDevice = (Device) deviceInfo;
                if (deviceInfo.hasDeviceState() && symphonyDevice.getMode() == 0) {
                    if (deviceInfo instanceof ExtendedDevice) {
                        Intent intent = new Intent(getContext(), ((ExtendedDevice) deviceInfo).getDeviceClass());
                        intent.putExtra("mac", deviceInfo.getMacAddress());
                        openDeviceControl(title, deviceInfo.getProtocolType(), deviceArrayList);
                        startActivity(intent);
                    } else {
                        showSymphonyPicker(title, true, deviceArrayList, 50, 0, 2);
                    }
                    return;
                }
            }
            openDeviceControl(title, deviceInfo.getProtocolType(), deviceArrayList);
        } else if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OffLine && deviceInfo.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalFailed) {
            ConnectionManager.getCurrent().ReConnection(deviceInfo.getMacAddress());
        } else {
            new AlertDialog.Builder(getContext()).setTitle(ResIds.deviceUnavailableTitle).setMessage(ResIds.deviceUnavailableMessage).setNegativeButton(StringIds.cancelButton, (dialog, which) -> {
                dismissDialog(dialog, which);
            }).show();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
    }

    /**
     * Opens control without a group, so a ChristmasCapable device gets the Flutter screen for that
     * single device.
     */
    private void openDeviceControl(String title, int protocolType, ArrayList<BaseDeviceInfo> devices) {
        launchDeviceControl(title, protocolType, devices, null);
    }

    /**
     * Keeps the devices matching protocolType and sends their MACs; the last match supplies the
     * wiring extra and decides the screen. Types 134217728, 268435456 and 536870912 open
     * ActivityTabForRGB. Devices that are not ChristmasCapable open their page class unless none
     * matched or the match is TypeNone. ChristmasCapable devices open the Flutter control, per
     * group when a group is given. Request codes 8 and 11 tell the results apart in the activity.
     */
    private void launchDeviceControl(String title, int protocolType, ArrayList<BaseDeviceInfo> devices, LocalGroup group) {
        Logger2.log("aaa", "device type: " + Integer.toHexString(protocolType));
        Intent intent = new Intent();
        intent.putExtra("DEVICE_TITLE", title);
        intent.putExtra("DEVICE_TYPE", protocolType);
        ArrayList macAddresses = new ArrayList();
        ArrayList<BaseDeviceInfo> targetDevices = new ArrayList<>();
        BaseDeviceInfo selectedDevice = null;
        for (BaseDeviceInfo info : devices) {
            if (!info.matchesType(protocolType)) {
                continue;
            }

            macAddresses.add(info.getMacAddress());
            targetDevices.add(info);
            selectedDevice = info;
        }
        if (selectedDevice != null) {
            intent.putExtra("WIRING_TYPE", selectedDevice.getMappedWiringType());
        }
        intent.putExtra("GROUP_DEVICE_MAC", macAddresses);

        if (protocolType == 134217728 || protocolType == 268435456 || protocolType == 536870912) {
            intent.setClass(activity, ActivityTabForRGB.class);
            activity.startActivityForResult(intent, 8);
        } else if (!(selectedDevice instanceof ChristmasCapable)) {
            if (selectedDevice != null && !(selectedDevice instanceof TypeNone)) {
                intent.setClass(activity, selectedDevice.getPageClass());
                activity.startActivityForResult(intent, 8);
            }
        } else {
            Intent flutterIntent;
            if (group == null) {
                flutterIntent = FlutterUtil.createWifiControlIntent(getContext(), selectedDevice);
            } else {
                flutterIntent = FlutterUtil.createWifiControlIntent(getContext(), group, targetDevices);
            }
            activity.startActivityForResult(flutterIntent, 11);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Caches the host as ActivityMain; the cast throws if the fragment is attached to any
        // other activity.
        activity = (ActivityMain) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(ResourceIds.fragmentMainList, null);
    }

    @Override
    public void onDestroyView() {
        // Removes the ConnectionManager observer added in initDataLoad, so update no longer
        // touches the discarded views.
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().deleteObserver(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // The bus is registered only while the fragment is started, so checkState and apChange run
        // only then. The tip is redrawn because the state may have changed while stopped.
        super.onStart();
        EventBus.getDefault().register(this);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateNetworkTip();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views must exist before initDataLoad, because loading and observer callbacks update the
        // adapter and views built here.
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        Log.i(TAG, "onViewCreated");
        initDataLoad();
    }

    @Subscribe
    public void apChange(ConnectionManager.ApModeEvent event) {
        boolean isAp = event.isApMode;
        Log.e("Fragment", "apChange = " + isAp);
        // Rebuilds only when the mode and the sections disagree: AP mode with the groups section
        // present, or non-AP mode without it.
        if (isAp && groupItems.size() > 1 || (!isAp && groupItems.size() <= 1)) {
            rebuildGroupItems(isAp);
            refreshAll();
            updateNetworkTip();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        Log.i(TAG, "update");
        if (arg.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged)) {
            this.adapter.notifyDataSetChanged();
            this.updateGroupDevices();
        } else if (arg.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceListChanged)) {
            this.refreshDevices();
            this.updateGroupDevices();
        } else if (arg.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_IsLoadingChanged)) {
            ConnectionManager.LocalLoadingStatus loadingStatus = ConnectionManager.getCurrent().getLocalLoadingStatus();
            if (loadingStatus == ConnectionManager.LocalLoadingStatus.LocalLoadingStatus_Finished) {
                Log.i(TAG, " loadingStatus " + loadingStatus);
                adapter.setLoading(false);
                if (devices.size() < 1) {
                    DeviceLoader deviceLoader = new DeviceLoader(getContext());
                    if (activity.isLoggedIn() && "".equals(deviceLoader.getToken())) {
                        activity.showSnackbar(anchorView, ResIds.noDeviceFoundTip);
                    }
                }
            }
        }
    }

    private LinearLayout refreshTipsLayout;

    /**
     * Order matters: section headers exist before the adapter is built around groupItems, the
     * adapter exists before loadGroups and loadScenes notify it, and saved expansion is applied
     * after setAdapter. The result of isLoggedIn is passed as the AP flag.
     */
    private void initViews(View view) {
        boolean isAp = activity.isLoggedIn();
        rebuildGroupItems(isAp);
        groupList = new ArrayList<>();
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(ViewIds.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(ResIds2.refreshColor);
        anchorView = view.findViewById(ViewIds.listAnchor);
        GroupListAdapter adapterTemp = null;
        expandableListView = (ExpandableListView) view.findViewById(ViewIds.expandableListView);
        adapter = adapterTemp = new GroupListAdapter(activity, groupItems, adapterListener);
        expandableListView.setAdapter(adapterTemp);
        loadGroups();
        loadScenes();

        swipeRefreshLayout.setOnRefreshListener(() -> {
            refreshAll();
        });

        expandableListView.setOnGroupCollapseListener(groupPosition -> {
            onGroupCollapsed(groupPosition);
        });

        expandableListView.setOnGroupExpandListener(groupPosition -> {
            onGroupExpanded(groupPosition);
        });

        // Applies saved expansion here because rebuildGroupItems ran before the adapter existed.
        for (int i = 0; i < groupItems.size(); i++) {
            if (groupItems.get(i).expanded) {
                expandableListView.expandGroup(i);
            } else {
                expandableListView.collapseGroup(i);
            }
        }
        networkTipView = view.findViewById(ViewIds.networkTip);
        networkTipText = (TextView) view.findViewById(ViewIds.networkTipText);
        networkTipView.setOnClickListener(v -> {
            handleNetworkError();
        });

        tabLayout = (TabLayout) view.findViewById(ViewIds.tabLayout);
        checkCountry();
        showRefreshTips(view);
    }

    /**
     * Shows the refresh hint until refreshAll records refreshTips. The Timer fires on a background
     * thread, so hiding the hint after 2000 ms is posted to the main handler.
     */
    private void showRefreshTips(View view) {
        refreshTipsLayout = (LinearLayout) view.findViewById(ViewIds.refreshTipsLayout);
        boolean istips = AppSettings.getInstance().getBoolean("refreshTips", false);
        if (istips) {
            refreshTipsLayout.setVisibility(View.GONE);
        } else {
            refreshTipsLayout.setVisibility(View.VISIBLE);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    App.getMainHandler().post(() -> {
                        refreshTipsLayout.setVisibility(View.GONE);
                    });
                }
            }, 2000L);
        }
    }
}
