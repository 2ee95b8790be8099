/*
 * Shows the devices known to the current ConnectionManager as a list sorted by protocol type and
 * then name, and opens a popup menu for whichever device is tapped. From that menu the user can
 * open device details, open remote settings (with a login step first if needed), delete a device,
 * change wiring mode or show a QR share code. Deletion goes through the server, the local Wi-Fi or
 * BLE link, or both, depending on the device's status, and ends by dropping the local record and
 * refreshing the list. The activity observes ConnectionManager from onCreate until onDestroy, so
 * device state or list changes re-sort the list.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.adapter.DeviceAdapter;
import app.dao.DeviceInfoHelper;
import app.picker.ModePopup;
import app.picker.ValuePickerPopup;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;

import com.google.gson.Gson;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.ble.BleControlManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoActivity;
import com.welrerio.wifi.activity.User.LoginActivity;

import remote.ErrorConsumer;

import qrcode.QrCodeEncoder;

import app.user.AppSettings;

import share.ShareInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import wifi.atcommand.AtCommands;

import common.ApiResult;

public class ActivitySettingRouter extends ActivityOtherBase implements Observer {

    /**
     * Created in initViews and bound to deviceList, so initViews must run before any
     * refreshDeviceList call.
     */
    private DeviceAdapter adapter;
    /**
     * Same object as this, used inside the anonymous popup and task classes to reach the activity.
     */
    ActivitySettingRouter self = this;
    /**
     * Always the same list instance the adapter holds, so refreshes change its contents and never
     * replace it.
     */
    private ArrayList<BaseDeviceInfo> deviceList = new ArrayList<>();
    private static final String TAG = ActivitySettingRouter.class.getName();

    /**
     * View that the device menu and the mode popup are anchored to.
     */
    private View anchorView;
    /**
     * Device whose remote settings were requested before login, kept until onActivityResult can
     * reopen them.
     */
    private BaseDeviceInfo pendingDevice;

    /**
     * Deletes a device chosen through menu value 3. If remote access is disabled or the device is
     * not online remotely, only the local link is used. Otherwise the server removal runs first,
     * and local removal follows once it succeeds.
     */
    private void deleteRemoteDevice(final BaseDeviceInfo deviceInfo) {
        if (!AppSettings.getInstance().isRemoteEnabled() || deviceInfo.getRemoteStatus() != BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
            removeDeviceByConnection(deviceInfo, true);
        } else {
            updateLoadingDialog(getString(StringIds.loadingMessage));
            // The loading dialog shown above stays open. onRemoteDeleteConfirmed then calls
            // removeDeviceByConnection with showProgress false, and that step dismisses the
            // dialog.
            WelrerioService.removeDevice2(deviceInfo.getMacAddress()).subscribe(removed -> onRemoteDeleteConfirmed(deviceInfo, removed), new ErrorConsumer() {
                @Override
                public void onError(RequestErrorException requestErrorException) {
                    dismissLoadingDialog();
                    Toast.makeText(context, StringIds.requestFailed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Deletes a device chosen through menu value 2 (offline or remote-only). A device that is
     * offline over BLE only has its stored record and manager entry dropped. Any other device is
     * removed on the server first.
     */
    private void deleteDevice2(final BaseDeviceInfo deviceInfo) {
        if (deviceInfo.getBleStatus() == BaseDeviceInfo.ConnectionStatusBle.BleOffline) {
            DeviceInfoHelper.removeDevice(deviceInfo.getMacAddress(), context);
            ConnectionManager.getCurrent().deleteDevice(deviceInfo);
            Toast.makeText(context, StringIds.deleteSuccess, Toast.LENGTH_SHORT).show();
            refreshDeviceList();
            return;
        }

        updateLoadingDialog(getString(StringIds.loadingMessage));
        WelrerioService.removeDevice2(deviceInfo.getMacAddress()).subscribe(removed -> onDeviceDeleted(deviceInfo, removed), new ErrorConsumer() {
            @Override
            public void onError(RequestErrorException requestErrorException) {
                dismissLoadingDialog();
                Toast.makeText(context, StringIds.requestFailed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The device is passed whole under the "BaseDeviceInfo" extra, so BaseDeviceInfo must be
     * storable in an Intent.
     */
    private void openDeviceInfo(BaseDeviceInfo data) {
        Intent intent = new Intent(this, DeviceInfoActivity.class);
        intent.putExtra("BaseDeviceInfo", data);
        startActivity(intent);
    }

    /**
     * Reloads all device modules from ConnectionManager, or none if there is no current manager,
     * so the empty view appears.
     */
    private void refreshDeviceList() {
        deviceList.clear();
        // Called from onCreate, onStart, onActivityResult, Observer updates and every delete path.
        ArrayList<BaseDeviceInfo> deviceModules = ConnectionManager.getCurrent() != null ? ConnectionManager.getCurrent().getAllDeviceModules() : new ArrayList<>();
        deviceList.addAll(deviceModules);
        Collections.sort(deviceList, (info, info1) -> compareDevices(info, info1));
        adapter.notifyDataSetChanged();
    }

    /**
     * A logged-in user goes straight to ActivitySettingRemote. Otherwise a confirm dialog offers
     * login, and onLoginRequired takes the answer.
     */
    private void openRemoteSettings(final BaseDeviceInfo deviceInfo) {
        if (AppSettings.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, ActivitySettingRemote.class);
            intent.putExtra("BaseDeviceInfo", deviceInfo);
            startActivity(intent);
            return;
        }
        showConfirmDialog(self.getString(StringIds.loginRequiredTitle), self.getString(StringIds.loginRequiredMessage), confirmed -> onLoginRequired(deviceInfo, confirmed));
    }

    /**
     * Continues to local removal whatever Boolean the server returned. Only a request error,
     * handled in deleteRemoteDevice, stops it.
     */
    private void onRemoteDeleteConfirmed(BaseDeviceInfo deviceInfo, Boolean removed) {
        removeDeviceByConnection(deviceInfo, false);
    }

    /**
     * Runs after the server call succeeds. It dismisses the loading dialog, then removes the
     * device from local storage and from the manager before redrawing.
     */
    private void onDeviceDeleted(BaseDeviceInfo deviceInfo, Boolean removed) {
        dismissLoadingDialog();
        Toast.makeText(context, StringIds.deleteSuccess, Toast.LENGTH_SHORT).show();
        DeviceInfoHelper.removeDevice(deviceInfo.getMacAddress(), context);
        ConnectionManager.getCurrent().deleteDevice(deviceInfo);
        refreshDeviceList();
    }

    /**
     * Orders devices by protocol type ascending, then by name. For example, types 1 and 3 give 1 -
     * 3 = -2, so the type-1 device comes first. Two devices of type 2 named "A" and "B" compare by
     * name, which puts "A" first.
     */
    private static int compareDevices(BaseDeviceInfo info, BaseDeviceInfo info1) {
        return info.getProtocolType() != info1.getProtocolType() ? info.getProtocolType() - info1.getProtocolType() : info.getName().compareTo(info1.getName());
    }

    /**
     * Request code 6 ties the login result back to this flow in onActivityResult. Declining the
     * dialog leaves pendingDevice unchanged.
     */
    private void onLoginRequired(final BaseDeviceInfo deviceInfo, boolean result) {
        if (result) {
            pendingDevice = deviceInfo;
            startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 6);
        }
    }

    /**
     * Position indexes deviceList directly, so this relies on the adapter showing that list in the
     * same order.
     */
    private void onDeviceItemClick(AdapterView<?> parent, View view, int position, long id) {
        showDeviceMenu((BaseDeviceInfo) deviceList.get(position));
    }

    // Removes the device through the local link (Wi-Fi or BLE) it is currently online on.
    private void removeDeviceByConnection(final BaseDeviceInfo deviceInfo, boolean showProgress) {
        if (showProgress) {
            updateLoadingDialog(getString(StringIds.loadingMessage));
        }
        // Over Wi-Fi the module is reset with an AT command on a background thread, keyed by the
        // device alias. A result code of 0 counts as success, and only then is the device dropped
        // locally.
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            new AsyncTask() {
                protected ApiResult reload(final String... params) {
                    return AtCommands.reloadModule(params[0]);
                }

                protected void handleResult(ApiResult result) {
                    dismissLoadingDialog();
                    if (result.getCode() == 0) {
                        Toast.makeText(context, StringIds.deleteSuccess, Toast.LENGTH_SHORT).show();
                        DeviceInfoHelper.removeDevice(deviceInfo.getMacAddress(), context);
                        ConnectionManager.getCurrent().deleteDevice(deviceInfo);
                        refreshDeviceList();
                    } else {
                        Toast.makeText(self, StringIds.deleteFailed, Toast.LENGTH_LONG).show();
                    }
                    super.onPostExecute(result);
                }

                @Override
                protected void onPostExecute(Object result) {
                    handleResult((ApiResult) result);
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return reload((String[]) params);
                }
            }.execute(new String[]{deviceInfo.getAlias()});
            return;
        }

        // A BLE device is disconnected, then its record is removed and it is forgotten by
        // BleControlManager. No success check happens here.
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            BleControlManager.disconnect(deviceInfo.getMacAddress());

            dismissLoadingDialog();
            Toast.makeText(context, StringIds.deleteSuccess, Toast.LENGTH_SHORT).show();
            DeviceInfoHelper.removeDevice(deviceInfo.getMacAddress(), context);
            BleControlManager.forgetDevice(deviceInfo);
            refreshDeviceList();
        }
    }


    /**
     * The popup starts on the wiring type of the first device, so devices must not be empty.
     */
    private void showValuePicker(String title, int selectedValue, ArrayList devices) {
        new ModePopup(this, ((BaseDeviceInfo) devices.get(0)).getWiringType()) {
            @Override
            public void onModeSelected(int wiringType) {
                // Only devices whose isSubtypeL is true get the new wiring type and the mode
                // command. For example, with one L device and one non-L device, the command goes
                // to one device. If none qualify, nothing is sent, but the list is still redrawn.
                ArrayList list = new ArrayList<>();
                Iterator it = devices.iterator();
                while (it.hasNext()) {
                    BaseDeviceInfo next = (BaseDeviceInfo) it.next();
                    if (next.isSubtypeL()) {
                        next.setWiringType(wiringType);
                        list.add(next);
                    }
                }

                ActivitySettingRouter.this.adapter.notifyDataSetChanged();
                if (list.size() > 0) {
                    byte[] data = ProtocolCommands.buildModeCommand(wiringType);
                    self.sendCommandToDevices(data, list);
                }
            }
        }.showPopup(anchorView);

    }

    /**
     * Wraps the list for the wiring-mode popup; the title and selected-value arguments are passed
     * as "" and 0.
     */
    private void showGroupMenu(ArrayList list) {
        showValuePicker("", 0, list);
    }

    /**
     * Wires the list to deviceList through the adapter and shows the empty text view while the
     * list has no rows.
     */
    private void initViews() {
        ListView listView = (ListView) findViewById(ResIds.deviceListView);
        TextView empty = (TextView) findViewById(ResIds.emptyView);
        anchorView = findViewById(ResIds.popupAnchor);
        listView.setEmptyView(empty);
        adapter = new DeviceAdapter(this, deviceList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onDeviceItemClick(parent, view, position, id));
    }

    /**
     * Builds menu entries whose values choose the action in onItemSelected. Value 0 (details) is
     * always added. Value 1 (remote settings) is added only when the device is locally connected.
     * A device that is offline or remote-only gets delete value 2. One that is locally connected
     * or online over BLE gets delete value 3. For example, an OffLine device shows values 0 and 2.
     */
    public void showDeviceMenu(final BaseDeviceInfo device) {
        ArrayList menuList = new ArrayList(2);
        menuList.add(new ListValueItem(0, getString(StringIds.deviceInfoMenu)));
        if (device.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
            menuList.add(new ListValueItem(1, getString(StringIds.remoteSettingsMenu)));
        }
        if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OffLine || device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            menuList.add(new ListValueItem(2, getString(StringIds.deleteMenu)));
        } else if (device.getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected || device.getBleStatus() == BaseDeviceInfo.ConnectionStatusBle.BleOnline) {
            menuList.add(new ListValueItem(3, getString(StringIds.deleteMenu)));
            device.getBleStatus();
        }

        ValuePickerPopup valuePicker = new ValuePickerPopup(this) {

            // Each confirm handler ignores a negative answer and otherwise runs its delete path.
            private void confirmDeleteDevice(BaseDeviceInfo deviceInfo, boolean result) {
                if (!result) {
                    return;
                }
                deleteDevice2(deviceInfo);
            }

            private void confirmDeleteLocal(BaseDeviceInfo deviceInfo, boolean result) {
                if (!result) {
                    return;
                }
                deleteRemoteDevice(deviceInfo);
            }

            private void confirmRemoveBle(BaseDeviceInfo deviceInfo, boolean result) {
                if (!result) {
                    return;
                }
                BleControlManager.removeDevice(self, deviceInfo);
            }

            @Override
            public void onItemSelected(int index, ListValueItem listItem) {
                int action;
                action = listItem.value;
                if (action == 0) {
                    openDeviceInfo(device);
                    return;
                } else if (action == 1) {
                    openRemoteSettings(device);
                    return;
                } else if (action == 2) {
                    // Replaces the {DeviceName} placeholder in the confirm text with the device
                    // name. Value 3 adds a detail line to the dialog as well.
                    String msg = getString(StringIds.deleteConfirmMessage).replace("{DeviceName}", device.getName());
                    self.showConfirmDialog(msg, null, confirmed -> confirmDeleteDevice(device, confirmed));
                    return;
                } else if (action == 3) {
                    String msg = getString(StringIds.deleteConfirmMessage).replace("{DeviceName}", device.getName());
                    self.showConfirmDialog(msg, getString(StringIds.deleteConfirmDetail), confirmed -> confirmDeleteLocal(device, confirmed));
                } else if (action == 4) {
                    ArrayList items = new ArrayList();
                    items.add(device);
                    showGroupMenu(items);
                    return;
                } else if (action == 5) {
                    String msg = getString(StringIds.bleRemoveMessage).replace("{DeviceName}", device.getName());
                    showCustomConfirmDialog(getString(StringIds.bleRemoveTitle), msg, getString(StringIds.confirmButton), getString(StringIds.cancelButton), confirmed -> confirmRemoveBle(device, confirmed));
                } else if (action == 6) {
                    // Looks up the stored DeviceInfo by MAC address and serializes its port, name,
                    // MAC, module id and version to JSON. The JSON is drawn as a 250dp QR code
                    // with a logo and shown in a dialog, and it is also logged.
                    DeviceInfo dvc = DeviceInfoHelper.findDeviceInfo(device.getMacAddress(), App.getInstance());
                    ShareInfo sharedInfo = new ShareInfo(dvc.getPort(), dvc.getName(), dvc.getMac(),
                            dvc.getModuleType().moduleId, dvc.getVersion(), dvc.getName());
                    String name = new Gson().toJson(sharedInfo);
                    Bitmap logo = BitmapFactory.decodeResource(ActivitySettingRouter.this.getResources(), CoolDiyResourceIds.qrCodeLogo);
                    Bitmap bitmap = QrCodeEncoder.encode(name,
                            BGAQRCodeUtil.dp2px(ActivitySettingRouter.this, 250.0f), Color.parseColor("#000000"), logo);
                    Log.i(TAG, name);
                    ImageView imgv = new ImageView(ActivitySettingRouter.this);
                    imgv.setImageBitmap(bitmap);
                    imgv.setPadding(50, 50, 50, 50);
                    new AlertDialog.Builder(ActivitySettingRouter.this)
                            .setTitle("")
                            .setView(imgv)
                            .show();
                }

                return;
            }
        };
        valuePicker.setItems(menuList);
        valuePicker.showPopup(anchorView);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 6 is the login request from onLoginRequired. After a successful login, remote
        // settings are opened for the remembered device. Code 3 only triggers a redraw.
        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            if (pendingDevice != null) {
                openRemoteSettings(pendingDevice);
            }
        } else if (requestCode == 3) {
            refreshDeviceList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(ResourceIds.settingRouterLayout);
        Toolbar toolbar = (Toolbar) findViewById(ResIds.toolbar);
        // Registers as an observer only if a manager exists, the same condition onDestroy checks
        // before deregistering.
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().addObserver(this);
        }
        setSupportActionBar(toolbar);
        setTitle(getString(StringIds.routerSettingsTitle));
        // initViews must come before refreshDeviceList because the refresh notifies the adapter
        // that initViews creates.
        initViews();
        refreshDeviceList();
    }

    /**
     * Returns true without adding items, so no option items are shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloads on every start, so changes made in the activities opened from the menu appear on
        // return.
        refreshDeviceList();
    }

    @Override
    protected void onDestroy() {
        if (ConnectionManager.getCurrent() != null) {
            ConnectionManager.getCurrent().deleteObserver(this);
        }
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (arg.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged)) {
            refreshDeviceList();
        } else if (arg.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceListChanged)) {
            refreshDeviceList();
        }
    }
}
