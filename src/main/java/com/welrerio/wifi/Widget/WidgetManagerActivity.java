/*
 * Lets the user pick devices, groups and scenes for one home-screen widget, stores each pick as a
 * WidgetInfo row keyed by the widget id, then refreshes that widget. onCreate reads the widget id,
 * restores earlier picks from the DAO and starts a chain of three requests: devices, then groups,
 * then scenes. Each of these adds a header and rows to sectionList before starting the next. The
 * adapter toggles entries in the shared selectedItems list. On confirm, addItem walks that list
 * one index at a time, waiting for each device ping reply before moving on, and finishAdding
 * returns the widget id, posts the widget update and closes.
 */
package com.welrerio.wifi.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dao.WidgetConfigurationDao;
import app.model2.WidgetInfo;
import app.user.AppSettings;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.MySection;
import com.welrerio.wifi.UserControl.ucPopupSymphonySetting;
import com.welrerio.wifi.UserControl.ucPopupSymphonySetting.ListItemValue;
import com.welrerio.wifi.WebService.Models.SOGroupInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import remote.ErrorConsumer;
import util.HexUtils;
import holder.ColorViewHolder;
import adapter.SectionListAdapter;

import java.util.ArrayList;
import java.util.List;

public class WidgetManagerActivity extends RxAppCompatActivity {

    /**
     * Binds sectionList rows: headers get a black title with the extra view hidden, and items get
     * a name and a check box. The box state is read from selectedItems on each bind, so a recycled
     * row shows the shared selection, not leftover view state.
     */
    private class DeviceSelectAdapter extends SectionListAdapter {

        public DeviceSelectAdapter(List list) {
            super(ResourceIds.list_item_select, ResourceIds.list_item_section, list);
        }

        /**
         * Flips the box and mirrors the change in selectedItems. Removal matches by tag rather
         * than by object, because items restored in loadSelectedItems are different objects from
         * the ones in sectionList. If several entries share a tag, only the last match is removed,
         * and the removal waits until after the loop so the list is not changed while it is being
         * iterated.
         */
        private void toggleSelection(CheckBox cb, final ucPopupSymphonySetting.ListItemValue item, View view) {
            boolean wasChecked = cb.isChecked();
            cb.setChecked(!wasChecked);
            if (!wasChecked) {
                selectedItems.add(item);
            } else {
                ucPopupSymphonySetting.ListItemValue delItem = null;
                for (ucPopupSymphonySetting.ListItemValue s : (ArrayList<ucPopupSymphonySetting.ListItemValue>) selectedItems) {
                    if(s.getTag().equals(item.getTag()))
                    {
                        delItem = s;
                    }
                }
                if(null!=delItem)
                    selectedItems.remove(delItem);
            }
        }

        //Adapter
        @Override
        protected void convert(ColorViewHolder holder, Object item) {
            bindItem(holder, (MySection) item);
        }

        @Override
        protected void convertHead(ColorViewHolder holder, SectionEntity entity) {
            bindHeader(holder, (MySection) entity);
        }

        protected void bindItem(ColorViewHolder holder, MySection entity) {
            ucPopupSymphonySetting.ListItemValue item = (ucPopupSymphonySetting.ListItemValue) entity.t;

            holder.setText(ResIds.text_item_name, item.getName());

            CheckBox cb = (CheckBox) holder.getView(ResIds.check_box);
            cb.setChecked(isSelected(item.getTag()));
            final DeviceSelectAdapter adapter = this;
            holder
                    .getView(ResIds.item_layout)
                    .setOnClickListener(v -> {
                        adapter.toggleSelection(cb, item, v);
                    });
        }

        protected void bindHeader(ColorViewHolder holder, MySection entity) {
            // Header rows never get a click listener, so only item rows can change the selection.
            holder.setText(ResIds.text_header, entity.header).setTextColor(ResIds.text_header, Color.BLACK).setVisible(ResIds.header_extra_view, false);
        }
    }

    private WidgetConfigurationDao dataManager;
    private int appWidgetId;
    /**
     * Raw list of ListItemValue shared by the adapter, onConfirm and addItem. The index passed to
     * addItem counts into this list, so its order sets the item numbers that are saved.
     */
    private ArrayList selectedItems = new ArrayList<ucPopupSymphonySetting.ListItemValue>();

    /**
     * Holds header sections (whose t is null) and item sections, in the order devices, groups,
     * scenes, as the load callbacks append them.
     */
    private ArrayList sectionList = new ArrayList<MySection>();
    /**
     * Kept after loading so isModuleOnline can read online state and addItem can read a scene's
     * file hash.
     */
    private ArrayList moduleList = new ArrayList<SOModuleItem>();
    private ArrayList groupList = new ArrayList<SOGroupInfo>();
    private ArrayList sceneList = new ArrayList<SOSceneItem>();

    private RemoteViews remoteViews;

    /**
     * Works in two passes. First it drops every selected tag no longer present in sectionList and
     * deletes its row, using the same "widgetId:tag" id that addItem saves under. Then it deletes
     * every stored row for this widget whose child id is not selected. Example: widget 7 has saved
     * rows for A and B and only A is still checked, so the second pass deletes row "7:B".
     */
    private void syncSelection()
    {
        ArrayList needRemove = new ArrayList();
        for (ucPopupSymphonySetting.ListItemValue value : (ArrayList<ucPopupSymphonySetting.ListItemValue>)selectedItems)
        {
            boolean isExist = false;
            for (MySection section : (ArrayList<MySection>)sectionList){
                // Header sections carry no ListItemValue and would fail the cast below.
                if(section.t == null)
                    continue;
                if(value.getTag().equals(((ucPopupSymphonySetting.ListItemValue)section.t).getTag()))
                {
                    isExist = true;
                    break;
                }
            }
            if(!isExist)
                needRemove.add(value);
        }
        for (ucPopupSymphonySetting.ListItemValue value : (ArrayList<ucPopupSymphonySetting.ListItemValue>)needRemove)
        {
            selectedItems.remove(value);
            dataManager.deleteById(appWidgetId + ":" + value.getTag());
        }
        List<WidgetInfo> widgetInfoListData = dataManager.queryByWidgetId(appWidgetId);
        for (WidgetInfo data: widgetInfoListData) {
            boolean isFind = false;
            for (ucPopupSymphonySetting.ListItemValue value: (ArrayList<ucPopupSymphonySetting.ListItemValue>) selectedItems) {
                if (value.getTag().equals(data.getChildId())){
                    isFind = true;
                    break;
                }
            }
            if (!isFind){
                dataManager.deleteById(data.getUniId());
            }
        }
    }

    /**
     * Matches by MAC address, ignoring case. A module missing from moduleList is treated as
     * online, so addItem will still try to ping it.
     */
    private boolean isModuleOnline(String moduleUniId)
    {
        for (SOModuleItem item :(ArrayList<SOModuleItem>)moduleList)
        {
            if(item.macAddress.equalsIgnoreCase(moduleUniId))
            {
                return item.isOnline;
            }
        }
        return true;
    }

    /**
     * Rebuilds the previous picks for this widget from stored rows. Types 1 and 2 keep their
     * value, and any other type becomes 3. This runs before the lists load, so selectedItems can
     * hold stale tags until syncSelection prunes them.
     */
    private void loadSelectedItems()
    {
        for (WidgetInfo data: (ArrayList<WidgetInfo>) dataManager.queryByWidgetId(appWidgetId)) {
            if(data.getType() == 1){
                selectedItems.add(new ucPopupSymphonySetting.ListItemValue(1, data.getChildName(), data.getChildId()));
            }else if(data.getType() == 2){
                selectedItems.add(new ucPopupSymphonySetting.ListItemValue(2, data.getChildName(), data.getChildId()));
            }else{
                selectedItems.add(new ucPopupSymphonySetting.ListItemValue(3, data.getChildName(), data.getChildId()));
            }
        }
    }

    /**
     * Linear scan by tag, run once for every row bind.
     */
    public Boolean isSelected(String id) {
        for (ucPopupSymphonySetting.ListItemValue item : (ArrayList<ucPopupSymphonySetting.ListItemValue>) selectedItems) {
            if (item.getTag().equals(id)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    RecyclerView recyclerView;

    /**
     * Must run before anything calls showMessage or showLoading, since both use these view fields.
     */
    private void initViews() {
        recyclerView = (RecyclerView) this.findViewById(ResIds.recycler_view);
        textMessage = (TextView) this.findViewById(ResIds.text_message);
        loadingView = (View) this.findViewById(ResIds.loading_view);
        btnConfirm = (Button) this.findViewById(ResIds.btn_confirm);
        btnCancel = (Button) this.findViewById(ResIds.btn_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                onCancel();
            }
        });
        this.btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                onConfirm();
            }
        });
    }

    private ErrorConsumer errorCallback = new ErrorConsumer() {
        @Override
        public void onError(RequestErrorException throwable) {
            showError(throwable);
        }
    };
    TextView textMessage;
    View loadingView;
    Button btnConfirm;
    Button btnCancel;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        this.setContentView(ResourceIds.activity_widget_manager);
        initViews();

        // With no extras, appWidgetId keeps its default of 0. With extras but no such key, it
        // becomes -1.
        Bundle localObject = getIntent().getExtras();
        if (localObject != null)
            appWidgetId = localObject.getInt(
                    "appWidgetId", -1);
        // 0 is RESULT_CANCELED, so leaving by cancel, back or an error reports a cancelled setup.
        // Only finishAdding sets RESULT_OK.
        setResult(0);
        dataManager = WidgetConfigurationDao.getInstance();
        loadSelectedItems();
        Log.i("widget", "widgetId: " + appWidgetId);

        App.getInstance().restoreServerUrl();
        loadDevices();
    }

    /**
     * Starts the load chain. When the user is not logged in, only the hint is shown and groups and
     * scenes are never requested. bindToLifecycle ends the subscription with the activity. An
     * error goes to errorCallback, which stops the chain.
     */
    private void loadDevices() {
        if (!AppSettings.getInstance().isLoggedIn()) {
            this.showMessage(this.getString(ResourceIds4.hint_login_required));
            return;
        }
        WelrerioService.getMyBindDevices2().compose(this.bindToLifecycle()).subscribe(res2 -> this.onDevicesLoaded(res2), this.errorCallback);
    }

    /**
     * Second step of the chain, called only from onDevicesLoaded.
     */
    private void loadGroups() {
        if (!AppSettings.getInstance().isLoggedIn()) {
            this.showMessage(this.getString(ResourceIds4.hint_login_required));
            return;
        }
        WelrerioService.getUserGroupList2().compose(this.bindToLifecycle()).subscribe(res2 -> this.onGroupsLoaded(res2), this.errorCallback);
    }

    /**
     * Last step of the chain, called only from onGroupsLoaded.
     */
    private void loadScenes() {
        if (!AppSettings.getInstance().isLoggedIn()) {
            this.showMessage(this.getString(ResourceIds4.hint_login_required));
            return;
        }
        WelrerioService.loadScenes().compose(this.bindToLifecycle()).subscribe(res2 -> this.onScenesLoaded(res2), this.errorCallback);
    }

    /**
     * Turns the hex ping reply into bytes and parses a DeviceState. It builds a device from the
     * state's count to read the on/off flag, saves the row as online, then continues with the next
     * index.
     */
    private void bindDeviceState(final WidgetInfo data, int index, String replyHex) {
        DeviceState state = ProtocolCommands.ResponseParser.parseState(HexUtils.hexToBytes(replyHex),true);
        BaseDeviceInfo deviceInfo = DeviceFactory.createDevice(state.getCount(), null);
        deviceInfo.setDeviceState(state);
        data.setOpen(deviceInfo.isStateFlagSet());
        data.setOnline(true);
        dataManager.save(data);
        addItem(index + 1);
    }

    /**
     * 递归实现添加控件
     */
    private void addItem(int index) {
        // Saves one selection per call and then calls itself with index + 1. A device continues
        // only from its ping callback, so rows are saved strictly in list order. The selection is
        // re-synced on every step. Example: with three items, calls 0, 1 and 2 save rows and call
        // 3 reaches finishAdding.
        syncSelection();
        Log.i("widget", "添加" + this.selectedItems.size() + "个");

        // An index past the end means every selection has been handled.
        if (index < this.selectedItems.size()) {
            final ListItemValue value = (ListItemValue) this.selectedItems.get(index);
            final WidgetInfo data = new WidgetInfo();
            data.setWidgetId(appWidgetId);
            data.setType(value.getValue());
            data.setChildId(value.getTag());
            data.setItemNo(index);
            data.setChildName(value.getName());
            // Same key format that syncSelection uses when deleting, so rows for one widget and
            // tag line up.
            data.setUniId(appWidgetId + ":" + value.getTag());
            // A type 1 entry is a device and is pinged through its MAC tag only when its module is
            // not known to be offline.
            if (value.getValue() == 1) { //device
                // 如果是设备
                if (this.isModuleOnline(value.getTag())) {
                    // 设备在线
                    WelrerioService.sendRequestCommand2(value.getTag(), ProtocolCommands.buildPingCommand(), 14).subscribe(res2 -> this.bindDeviceState(data, index, res2), new ErrorConsumer() {
                        // A failed ping still saves the device, as open and offline, so the widget
                        // keeps listing it and the chain goes on.
                        @Override
                        public void onError(RequestErrorException throwable) {
                            data.setOpen(true);
                            data.setOnline(false);
                            dataManager.save(data); // 离线也需要添加
                            addItem(index + 1);
                        }
                    });
                } else {
                    // A module already reported offline skips the ping and is saved with the same
                    // open, offline values as a failed ping.
                    data.setOpen(true);
                    data.setOnline(false);
                    dataManager.save(data); // 离线也需要添加
                    this.addItem(index + 1);
                }
            } else if (value.getValue() == 2) {
                // Groups are saved as closed and online without any request.
                data.setOpen(false);
                data.setOnline(true);
                dataManager.save(data);
                this.addItem(index + 1);
            } else if (value.getValue() == 3) {
                // Scenes copy the fileMd5 of the scene with a matching id into valueKeep. If no
                // scene matches, valueKeep stays unset.
                data.setOpen(true);
                data.setOnline(true);
                for (SOSceneItem item : (ArrayList<SOSceneItem>) this.sceneList) {
                    if (item.sceneUniId.equalsIgnoreCase(data.getChildId())) {
                        data.setValueKeep(item.fileMd5);
                        break;
                    }
                }
                dataManager.save(data);
                this.addItem(index + 1);
            } else {
                // An unknown type ends the chain here. finishAdding never runs, the result stays
                // cancelled, and cancel is shown again.
                this.showMessage("Unknown error!");
            }
        } else {
            this.finishAdding();
        }
    }

    /**
     * Returns RESULT_OK with the widget id. The update is posted to the main handler with zero
     * delay, so it runs after this callback returns, once finish() has been requested.
     */
    private void finishAdding(){
        Log.i("widget", "添加完成");
        this.setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId));
        Handler handler = App.getMainHandler();
        handler.postDelayed(this::updateWidget, 0);
        this.finish();
    }

    /**
     * The devices header is added only when the list is not empty. Each display name comes from a
     * device object built from the type, with the custom name, MAC, version and module type
     * applied. Groups are requested in every case, so an empty device list does not stop the
     * chain.
     */
    private void onDevicesLoaded(List<SOModuleItem> itmList) {
        this.moduleList.addAll(itmList);
        if (itmList.size() > 0) {
            this.sectionList.add(new MySection(true, this.getString(ResourceIds4.title_devices)));
            for (SOModuleItem item : itmList) {
                BaseDeviceInfo deviceInfo = DeviceFactory.createDevice(item.deviceType, null);
                deviceInfo.setCustomName(item.deviceName);
                deviceInfo.setMacAddress(item.macAddress);
                deviceInfo.setStateValue(item.ledVersionNum);
                deviceInfo.setModuleType(item.moduleID);
                ListItemValue itm = new ListItemValue(1, deviceInfo.getName(), item.macAddress);
                this.sectionList.add(new MySection(itm));
            }
        }
        this.loadGroups();
    }

    /**
     * Groups use type 2 with uniID as the tag, and loading then moves on to scenes.
     */
    private void onGroupsLoaded(List<SOGroupInfo> itmList) {
        this.groupList.addAll(itmList);
        if (itmList.size() > 0) {
            this.sectionList.add(new MySection(true, this.getString(ResourceIds4.title_groups)));
            for (SOGroupInfo item : itmList) {
                ListItemValue itm = new ListItemValue(2, item.groupName, item.uniID);
                this.sectionList.add(new MySection(itm));
            }
        }
        this.loadScenes();
    }

    /**
     * Scenes use type 3 with sceneUniId as the tag. This is the end of the chain, where the list
     * is built or the empty hint is shown.
     */
    private void onScenesLoaded(List<SOSceneItem> itmList) {
        this.sceneList.addAll(itmList);
        if (itmList.size() > 0) {
            this.sectionList.add(new MySection(true, this.getString(ResourceIds4.title_scenes)));
            for (SOSceneItem item : itmList) {
                ListItemValue itm = new ListItemValue(3, item.sceneName, item.sceneUniId);
                this.sectionList.add(new MySection(itm));
            }
        }
        // The adapter is created only once, after all three lists have loaded. If all three are
        // empty, only the no-items hint and cancel remain.
        if (this.sectionList.size() > 0) {
            // 这里开始显示数据，加载数据完成
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            DeviceSelectAdapter adapter = new DeviceSelectAdapter(this.sectionList);
            recyclerView.setAdapter(adapter);
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            btnConfirm.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            textMessage.setVisibility(View.VISIBLE);
            textMessage.setText(this.getString(ResourceIds4.hint_no_items));
            btnConfirm.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the list and confirm, leaving cancel as the only action alongside the text.
     */
    private void showMessage(String hint) {
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        textMessage.setVisibility(View.VISIBLE);
        textMessage.setText(hint);
        btnConfirm.setVisibility(View.GONE);
        btnCancel.setVisibility(View.VISIBLE);
    }

    /**
     * Shown as "code = <errorCode>:<message>".
     */
    private void showError(RequestErrorException e) {
        this.showMessage("code = " + e.getErrorCode() + ":" + e.getMessage());
    }

    /**
     * Also hides cancel, so the user cannot leave while rows are being saved.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        textMessage.setVisibility(View.GONE);
        btnConfirm.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
    }

    void onCancel() {
        this.finish();
    }

    /**
     * Needs at least one selection; otherwise a toast asks for one and nothing is saved.
     */
    void onConfirm() {
        if(selectedItems.size() > 0){
            this.showLoading();
            this.addItem(0);
        }else{
            Toast.makeText(this, this.getString(ResourceIds4.hint_select_items), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Also stores the views in the remoteViews field. The data URI carries the widget id so each
     * widget's service intent is distinct. The widget id is the request code, FLAG_UPDATE_CURRENT
     * refreshes extras on an existing PendingIntent, and FLAG_MUTABLE lets list items fill in the
     * template.
     */
    public RemoteViews buildRemoteViews(int appWidgetId, Context context) {
        //加载布局
        remoteViews = new RemoteViews(context.getPackageName(), ResourceIds.widget_layout);


        Intent intent = new Intent(context,WidgetService.class);
        intent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
        remoteViews.setRemoteAdapter(ResIds.widget_list,intent);

        Intent actionIntent = new Intent("com.welrerio.wifi.Widget.COLLECTION_VIEW_ACTION");
        actionIntent.setClass(context, WidgetProvider.class);
        actionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        remoteViews.setPendingIntentTemplate(ResIds.widget_list, pendingIntent);

        return remoteViews;
    }

    /**
     * Rebuilds the views for this widget and pushes them through AppWidgetManager.
     */
    private void updateWidget(){
        RemoteViews remoteViews = buildRemoteViews(appWidgetId, this);
        AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, remoteViews);
    }
}
