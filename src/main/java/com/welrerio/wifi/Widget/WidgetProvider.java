/*
 * Drives a home-screen widget whose grid lists stored devices, groups and scenes, and turns a tap
 * on a grid cell into a network action. buildRemoteViews connects the grid to WidgetService and
 * sends each cell tap back to onReceive as a COLLECTION_VIEW_ACTION broadcast carrying the widget
 * id and the tapped position. onReceive finds the stored WidgetInfo at that position and acts by
 * its type: it pings and power-toggles a device, switches a group or runs a scene. The group and
 * scene paths then ping each allowed device in turn. Changed open and online flags are saved
 * through WidgetConfigurationDao, and each path ends by hiding the loading view and rebuilding the
 * widget so the grid rereads them.
 */
package com.welrerio.wifi.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.Models.WidgetResponse;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;

import java.util.ArrayList;
import java.util.List;

import util.HexUtils;

import app.dao.WidgetConfigurationDao;

import app.model2.WidgetInfo;

public class WidgetProvider extends AppWidgetProvider {

    private static final String TAG = "WidgetProvider";
    /**
     * Overwritten by each buildRemoteViews call, so it holds only the views built most recently.
     */
    private RemoteViews remoteViews;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i("widget", "onUpdate: ");
        // Rebuilds the full views for each id the system passes; an empty array leads straight to
        // the superclass call.
        for (int appWidgetId : appWidgetIds) {
            Log.i("widget", "onUpdate widgetId: " + appWidgetId);

            updateWidget(appWidgetManager, appWidgetId, context);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Used at the end of every action path. It rebuilds the complete widget, which also replaces
     * the partial views that showLoading or hideLoading pushed.
     */
    private void refreshWidget(AppWidgetManager appWidgetManager, int appWidgetId, Context context) {
        updateWidget(appWidgetManager, appWidgetId, context);
    }

    private void updateWidget(AppWidgetManager appWidgetManager, int appWidgetId, Context context) {
        appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(appWidgetId, context));
    }

    private void showError(Context context, RequestErrorException ex) {
        Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Pushes a fresh layout with only the loading view made visible. Because updateAppWidget
     * replaces the whole view set, this layout carries no grid adapter or click template until
     * refreshWidget rebuilds them.
     */
    private void showLoading(AppWidgetManager appWidgetManager, int appWidgetId, Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.widgetLayout);
        views.setViewVisibility(ResIds.loadingView, View.VISIBLE);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private void hideLoading(AppWidgetManager appWidgetManager, int appWidgetId, Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), ResourceIds.widgetLayout);
        views.setViewVisibility(ResIds.loadingView, View.GONE);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Builds the complete widget: a grid filled by WidgetService and one click template shared by
     * all its cells. Each cell's fill-in intent adds that cell's position, so a tap reaches
     * onReceive with both the widget id and the position.
     */
    public RemoteViews buildRemoteViews(int appWidgetId, Context context) {
        remoteViews = new RemoteViews(context.getPackageName(), ResourceIds.widgetLayout);

        // Set up the intent that starts the WidgetService, which will
        // provide the views for this collection.
        Intent intent = new Intent(context, (Class<?>) WidgetService.class);

        // When intents are compared, the extras are ignored, so the widget id
        // is embedded into the data to keep the intents of different widgets apart.
        intent.setData(Uri.fromParts("content", String.valueOf(appWidgetId),
                null));

        // Setting the RemoteAdapter
        remoteViews.setRemoteAdapter(ResIds.widgetGrid,
                intent);

        // Setup the onClick
        Intent clickIntent = new Intent("com.welrerio.wifi.Widget.COLLECTION_VIEW_ACTION");
        // The explicit class makes the broadcast come back to this provider.
        clickIntent.setClass(context, WidgetProvider.class);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Using the widget id as the request code keeps one PendingIntent per widget; with a
        // shared code, FLAG_UPDATE_CURRENT would overwrite the widget id extra of the other
        // widgets. The intent must be mutable so the fill-in intent of a grid cell can merge its
        // position extra into it.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context,
                appWidgetId, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        remoteViews.setPendingIntentTemplate(ResIds.widgetGrid, clickPendingIntent);

        return remoteViews;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i(TAG, "onDeleted: ");

        WidgetConfigurationDao dao = WidgetConfigurationDao.getInstance();

        // Removes the stored item list of each deleted widget so its configuration does not
        // outlive it.
        for (int id : appWidgetIds) {
            dao.deleteByWidgetId(id);
        }

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("widget", "onReceive : " + intent.getAction());
        // A null action returns before super.onReceive, so no standard widget callback is
        // dispatched for it.
        if (action == null) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        WidgetConfigurationDao dao = WidgetConfigurationDao.getInstance();
        // Falls back to 0 when the extra is missing.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        Log.i("widget", "id" + appWidgetId);
        if (action.equals("com.welrerio.wifi.Widget.COLLECTION_VIEW_ACTION")) {

            showLoading(appWidgetManager, appWidgetId, context);

            App app = App.getInstance();
            app.restoreServerUrl();

            // Position of the tapped cell, as set by WidgetService.getViewAt. It indexes the list
            // returned by queryByWidgetId, so it relies on that query returning items in the order
            // the grid was built from. For example, tapping the third cell gives 2 and selects the
            // third stored item.
            int uniId = intent.getIntExtra("com.welrerio.wifi.Widget.COLLECTION_VIEW_EXTRA", 0);
            ArrayList<WidgetInfo> widgetItems = dao.queryByWidgetId(appWidgetId);
            WidgetInfo widgetInfo = widgetItems.get(uniId);
            // Type 1 is handled as a single device, 2 as a group and 3 as a scene, matching the
            // layouts chosen in WidgetService. Any other type only clears the loading view.
            if (widgetInfo.getType() == 1) {
                pairDevice(widgetInfo, dao, appWidgetManager, context);
            } else if (widgetInfo.getType() == 2) {
                toggleDevice(widgetInfo, dao, appWidgetManager, context);
            } else if (widgetInfo.getType() == 3) {
                loadDeviceStatus(widgetInfo, dao, appWidgetManager, context);
            } else {
                hideLoading(appWidgetManager, appWidgetId, context);
            }

        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {

            // After an options change, the full rebuild runs 2500 ms later on the main handler.
            App.getMainHandler().postDelayed(() -> refreshWidget(appWidgetManager, appWidgetId, context), 2500);
        }

        // Delegated for every non-null action, so standard widget broadcasts still reach onUpdate
        // and onDeleted.
        super.onReceive(context, intent);
    }
    /**
     * Runs the scene on the server. On success, the response's allow list decides which devices
     * are pinged again; on failure, the error is shown and the widget is redrawn from the stored
     * flags.
     */
    private void loadDeviceStatus(WidgetInfo widgetInfo, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager, Context context) {
        WelrerioService.manipulateScene(widgetInfo.getChildId())
                .subscribe(r -> loadAllowedDevices(dao, widgetInfo, context, appWidgetManager, r),
                        new ErrorConsumer()
                        {
                            @Override
                            public void onError(RequestErrorException e) {
                                showError(context, e);
                                hideLoading(appWidgetManager, widgetInfo.getWidgetId(), context);
                                refreshWidget(appWidgetManager, widgetInfo.getWidgetId(), context);
                            }
                        });
    }

    /**
     * Keeps only the stored single-device items named in the response's allow list, then waits
     * 1500 ms before pinging them.
     */
    private void loadAllowedDevices(WidgetConfigurationDao dao, WidgetInfo widgetInfo, Context context, AppWidgetManager appWidgetManager, WidgetResponse r) {
        ArrayList<WidgetInfo> widgetItems = dao.queryByWidgetId(widgetInfo.getWidgetId());
        ArrayList<WidgetInfo> filterList = filterAllowedDevices(r.allow, widgetItems);

        App.getMainHandler().postDelayed(() -> finishBatchWithError(r, context, filterList, widgetInfo, dao, appWidgetManager), 1500);
    }

    /**
     * Shows any error text the server returned with an otherwise successful response, then starts
     * the sequential ping at index 0. An empty filter list goes straight to hiding the loading
     * view and redrawing.
     */
    private void finishBatchWithError(WidgetResponse r, Context context, ArrayList<WidgetInfo> filterList, WidgetInfo widgetInfo, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager) {
        if (!TextUtils.isEmpty(r.errorInfo)) {
            Toast.makeText(context, r.errorInfo, Toast.LENGTH_SHORT).show();
        }
        processDeviceList(filterList, 0, widgetInfo.getWidgetId(), dao, appWidgetManager, context);
    }

    // Queries each device of the list in turn to refresh its state, then redraws the widget.
    private void processDeviceList(ArrayList<WidgetInfo> filterList, int index, int widgetId, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager, Context context) {
        // Each request starts only from the success or failure callback of the one before it, so
        // at most one ping is in flight and the index advances by one per device. Example: a list
        // of three whose second ping fails pings indices 0, 1 and 2, saves state for 0 and 2, and
        // redraws once at index 3.
        if (index < filterList.size()) {
            WidgetInfo widgetInfo = filterList.get(index);
            WelrerioService.sendRequestCommand2(widgetInfo.getChildId(), ProtocolCommands.buildPingCommand(), 14)
                    .subscribe(r -> connectAndContinue(widgetInfo, dao, filterList, index, widgetId, appWidgetManager, context, r),
                            new ErrorConsumer()
                            {
                                @Override
                                public void onError(RequestErrorException e) {
                                    // A failed ping skips the device without changing its stored
                                    // flags.
                                    processDeviceList(filterList, index + 1, widgetId, dao, appWidgetManager, context);
                                }
                            });
        } else {
            hideLoading(appWidgetManager, widgetId, context);
            refreshWidget(appWidgetManager, widgetId, context);
        }
    }

    private void connectAndContinue(WidgetInfo widgetInfo, WidgetConfigurationDao dao, ArrayList<WidgetInfo> filterList, int index, int widgetId, AppWidgetManager appWidgetManager, Context context, String response) {
        // Decodes the hex ping reply into a DeviceState, lets a device object built from its count
        // read the on/off flag, and stores that flag as open with online set to true before moving
        // to the next index.
        byte[] data = HexUtils.hexToBytes(response);
        DeviceState state = ProtocolCommands.ResponseParser.parseState(data, true);

        BaseDeviceInfo device = DeviceFactory.createDevice(state.getCount(), null);
        device.setDeviceState(state);
        widgetInfo.setOpen(device.isStateFlagSet());
        widgetInfo.setOnline(true);
        dao.save(widgetInfo);
        processDeviceList(filterList, index + 1, widgetId, dao, appWidgetManager, context);
    }

    /**
     * First pings the device to learn its current on/off state, then sendPowerCommand switches it.
     * A failed ping marks the item offline, which WidgetService draws with the placeholder icon.
     */
    private void pairDevice(WidgetInfo widgetInfo, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager, Context context) {
        WelrerioService.sendRequestCommand2(widgetInfo.getChildId(), ProtocolCommands.buildPingCommand(), 14)
                .subscribe(r -> connectDevice(widgetInfo, dao, appWidgetManager, context, r),
                        new ErrorConsumer()
                        {
                            @Override
                            public void onError(RequestErrorException e) {
                                widgetInfo.setOnline(false);
                                dao.save(widgetInfo);
                                showError(context, e);
                                hideLoading(appWidgetManager, widgetInfo.getWidgetId(), context);
                                refreshWidget(appWidgetManager, widgetInfo.getWidgetId(), context);
                            }
                        });
    }

    /**
     * Decodes the state the same way as connectAndContinue. The saved open flag is then the basis
     * for the power command that follows, so the command targets the opposite of the state just
     * read.
     */
    private void connectDevice(WidgetInfo widgetInfo, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager, Context context, String response) {
        byte[] data = HexUtils.hexToBytes(response);
        DeviceState state = ProtocolCommands.ResponseParser.parseState(data, true);

        BaseDeviceInfo device = DeviceFactory.createDevice(state.getCount(), null);
        device.setDeviceState(state);
        widgetInfo.setOpen(device.isStateFlagSet());
        widgetInfo.setOnline(true);
        dao.save(widgetInfo);
        sendPowerCommand(widgetInfo, dao, appWidgetManager, context);
    }

    private void sendPowerCommand(WidgetInfo widgetInfo, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager, Context context) {
        // Requests the opposite of the freshly read state: an open device gets a command with
        // false as the first argument.
        byte[] command = ProtocolCommands.buildPowerCommand(!widgetInfo.isOpen(), false);
        ArrayList<SODataCommandItem> items = new ArrayList<>();
        SODataCommandItem item = new SODataCommandItem();
        item.macAddress = widgetInfo.getChildId();
        item.hexData = HexUtils.bytesToHex(command);
        // The batch holds a single item addressed by the device's child id.
        items.add(item);
        WelrerioService.sendCommandBatch2(items)
                .subscribe(r -> onPowerCommandDone(widgetInfo, dao, appWidgetManager, context, r),
                        new ErrorConsumer()
                        {
                            @Override
                            public void onError(RequestErrorException e) {
                                showError(context, e);
                                hideLoading(appWidgetManager, widgetInfo.getWidgetId(), context);
                                refreshWidget(appWidgetManager, widgetInfo.getWidgetId(), context);
                            }
                        });
    }

    private void onPowerCommandDone(WidgetInfo widgetInfo, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager, Context context, Boolean r) {
        // The stored open flag is flipped only after the server accepts the batch, so a failed
        // command leaves it as the ping read it.
        widgetInfo.setOpen(!widgetInfo.isOpen());
        dao.save(widgetInfo);
        hideLoading(appWidgetManager, widgetInfo.getWidgetId(), context);
        refreshWidget(appWidgetManager, widgetInfo.getWidgetId(), context);
    }

    private void toggleDevice(WidgetInfo widgetInfo, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager, Context context) {
        // Asks the server to switch the group to the opposite of its stored open flag.
        WelrerioService.manipulateGroup(widgetInfo.getChildId(), !widgetInfo.isOpen())
                .subscribe(r -> toggleDeviceState(widgetInfo, dao, context, appWidgetManager, r),
                        new ErrorConsumer()
                        {
                            @Override
                            public void onError(RequestErrorException e) {
                                showError(context, e);
                                hideLoading(appWidgetManager, widgetInfo.getWidgetId(), context);
                                refreshWidget(appWidgetManager, widgetInfo.getWidgetId(), context);
                            }
                        });
    }

    private void toggleDeviceState(WidgetInfo widgetInfo, WidgetConfigurationDao dao, Context context, AppWidgetManager appWidgetManager, WidgetResponse r) {
        // The group's flag is flipped without reading the group state back. The single devices in
        // the response's allow list are then pinged after 1500 ms, as in the scene path.
        widgetInfo.setOpen(!widgetInfo.isOpen());
        dao.save(widgetInfo);
        ArrayList<WidgetInfo> widgetItems = dao.queryByWidgetId(widgetInfo.getWidgetId());
        ArrayList<WidgetInfo> filterList = filterAllowedDevices(r.allow, widgetItems);
        App.getMainHandler().postDelayed(() -> finishToggleWithError(r, context, filterList, widgetInfo, dao, appWidgetManager), 1500);
    }

    /**
     * Same steps as finishBatchWithError, for the group path: it shows any server error text, then
     * pings the allowed devices from index 0.
     */
    private void finishToggleWithError(WidgetResponse r, Context context, ArrayList<WidgetInfo> filterList, WidgetInfo widgetInfo, WidgetConfigurationDao dao, AppWidgetManager appWidgetManager) {
        if (!TextUtils.isEmpty(r.errorInfo)) {
            Toast.makeText(context, r.errorInfo, Toast.LENGTH_SHORT).show();
        }
        processDeviceList(filterList, 0, widgetInfo.getWidgetId(), dao, appWidgetManager, context);
    }

    /**
     * Returns matches in the order of the allow list, comparing ids without regard to case and
     * taking only type 1 items. A null list gives an empty result, and a repeated id adds its
     * match twice. Example: allow ["AA", "bb"] with items aa of type 1 and BB of type 2 returns
     * only aa.
     */
    private ArrayList<WidgetInfo> filterAllowedDevices(List<String> allow, ArrayList<WidgetInfo> sourceList) {
        ArrayList<WidgetInfo> filterList = new ArrayList<>();
        if (allow == null) {
            return filterList;
        }
        for (String id : allow) {
            for (WidgetInfo info : sourceList) {
                if (info.getType() == 1 && id.equalsIgnoreCase(info.getChildId())) {
                    filterList.add(info);
                }
            }
        }
        return filterList;
    }

}
