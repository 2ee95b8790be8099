/*
 * Supplies the cells of the widget grid that WidgetProvider builds, with one factory per adapter
 * intent. The factory reads the widget id from the intent's data and loads that widget's stored
 * items from WidgetConfigurationDao on create and on each data-set change. Each cell is drawn from
 * a fresh query of its item, so open and online flags saved by WidgetProvider show up. Every cell
 * carries its position as a fill-in extra, which WidgetProvider reads back to find the tapped
 * item.
 */
package com.welrerio.wifi.Widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.CoolDiyResourceIds;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

import java.io.File;
import java.util.ArrayList;

import utils.BitmapUtils;

import app.user.AppSettings;

import app.dao.WidgetConfigurationDao;

import app.model2.WidgetInfo;

public class WidgetService extends RemoteViewsService {

    private static final String TAG = "WidgetService";

    static String getTag() {
        return TAG;
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GridRemoteViewsFactory(this, intent);
    }

    private class GridRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        private Context context;
        private WidgetConfigurationDao store;
        /**
         * Snapshot of the widget's items; positions in this list are the cell positions and the
         * tap indices.
         */
        private ArrayList<WidgetInfo> widgetInfos;
        private int widgetId;

        public GridRemoteViewsFactory(Context context, Intent intent) {
            widgetInfos = new ArrayList<>();
            this.context = context;
            this.store = WidgetConfigurationDao.getInstance();
            // WidgetProvider encodes the id as the scheme-specific part of a content Uri, so
            // content:42 gives 42; a non-numeric part would make Integer.valueOf throw.
            String widgetIdText = intent.getData().getSchemeSpecificPart();
            widgetId = Integer.valueOf(widgetIdText);

            Log.i(getTag(), "GridRemoteViewsFactory: widgetId:" + widgetId);
        }

        @Override
        public int getCount() {
            Log.i(getTag(), "getCount: " + widgetInfos.size());
            return widgetInfos.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            Log.i(getTag(), "getViewAt: " + position);
            RemoteViews remoteViews;
            // The snapshot entry only supplies the uniId. The item is read again so the cell
            // reflects the latest saved flags rather than the snapshot.
            WidgetInfo info = widgetInfos.get(position);
            // The store is set to null in onDestroy, so it is fetched again here.
            if (store == null) {
                store = WidgetConfigurationDao.getInstance();
            }
            info = store.queryByUniId(info.getUniId());

            // Devices and groups share the item layout; every other type uses the scene layout.
            if (info.getType() == 1) {
                remoteViews = new RemoteViews(context.getPackageName(), ResourceIds.widgetItemLayout);
                bindDevice(info, remoteViews);
            } else if (info.getType() == 2) {
                remoteViews = new RemoteViews(context.getPackageName(), ResourceIds.widgetItemLayout);
                bindGroup(info, remoteViews);
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), ResourceIds.widgetSceneItemLayout);
                bindScene(info, remoteViews);
            }

            Intent fillIntent = new Intent();
            // Merged into the provider's click template; the provider uses this position to index
            // its own query of the widget's items.
            fillIntent.putExtra("com.welrerio.wifi.Widget.COLLECTION_VIEW_EXTRA", position);
            remoteViews.setOnClickFillInIntent(ResIds.itemRoot, fillIntent);

            return remoteViews;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Placeholder cell with the default icon and an empty name, shown until getViewAt
            // returns.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), ResourceIds.widgetItemLayout);
            remoteViews.setImageViewResource(ResIds.itemIcon, CoolDiyResourceIds.placeholderIcon);
            remoteViews.setInt(ResIds.itemIcon, "setColorFilter", 0);
            remoteViews.setTextViewText(ResIds.itemName, "");
            return remoteViews;
        }

        private void bindDevice(WidgetInfo info, RemoteViews remoteViews) {
            Log.i(getTag(), "initDevice: ");
            // Online devices show the device icon, tinted white when open and grey when closed.
            // Offline devices, as marked after a failed ping, show the placeholder with a filter
            // of 0.
            if (info.isOnline()) {
                remoteViews.setImageViewResource(ResIds.itemIcon, ResourceIds.deviceIcon); // device icon
                remoteViews.setInt(ResIds.itemIcon, "setColorFilter", info.isOpen() ? 0xFFFFFFFF : 0xFF888888);
            } else {
                remoteViews.setImageViewResource(ResIds.itemIcon, CoolDiyResourceIds.placeholderIcon);
                remoteViews.setInt(ResIds.itemIcon, "setColorFilter", 0);
            }
            remoteViews.setTextViewText(ResIds.itemName, info.getChildName());
        }

        private void bindGroup(WidgetInfo info, RemoteViews remoteViews) {
            remoteViews.setImageViewResource(ResIds.itemIcon, ResourceIds.groupIcon);
            // Groups have no online state: an open group gets a filter of 0 and a closed one gets
            // grey.
            remoteViews.setInt(ResIds.itemIcon, "setColorFilter", info.isOpen() ? 0 : 0xFF888888);
            remoteViews.setTextViewText(ResIds.itemName, info.getChildName());
        }

        private void bindScene(WidgetInfo info, RemoteViews remoteViews) {
            Log.i(getTag(), "initScene: ");
            remoteViews.setTextViewText(ResIds.itemName, info.getChildName());
            // valueKeep names a PNG in the app's external pictures folder. An empty value, a
            // missing folder or file, or an image that fails to load falls back to the letter
            // icon.
            if (TextUtils.isEmpty(info.getValueKeep())) {
                bindTextIcon(info, remoteViews);
            } else {
                String uuid = info.getValueKeep();
                File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File file = new File(folder, uuid + ".png");

                Bitmap bmpIcon = AppSettings.getInstance().loadImage(uuid, folder);
                if (folder == null || !file.exists() || bmpIcon == null) {
                    bindTextIcon(info, remoteViews);
                } else {
                    // A loaded image gets 16 dp rounded corners and replaces the letter icon.
                    Bitmap circleBitmap = BitmapUtils.roundCorners(bmpIcon, App.getInstance().dpToPx(16));
                    remoteViews.setImageViewBitmap(ResIds.sceneImageIcon, circleBitmap);
                    remoteViews.setViewVisibility(ResIds.sceneTextIcon, View.GONE);
                    remoteViews.setViewVisibility(ResIds.sceneImageIcon, View.VISIBLE);
                }
            }
        }

        // Shows the first letter of the name in place of a scene image.
        private void bindTextIcon(WidgetInfo info, RemoteViews remoteViews) {
            remoteViews.setViewVisibility(ResIds.sceneTextIcon, View.VISIBLE);
            remoteViews.setViewVisibility(ResIds.sceneImageIcon, View.GONE);
            // An empty name gives an empty icon text instead of failing in substring.
            String abbr = info.getChildName().length() > 0 ? info.getChildName().substring(0, 1) : "";
            remoteViews.setTextViewText(ResIds.sceneTextIcon, abbr);
        }

        @Override
        public void onCreate() {
            Log.i(getTag(), "onCreate: ");
            widgetInfos.clear();
            // Loads the snapshot when the factory is created.
            widgetInfos.addAll(store.queryByWidgetId(widgetId));
        }

        @Override
        public void onDataSetChanged() {
            Log.i(getTag(), "onDataSetChanged");
            widgetInfos.clear();
            if (store == null) {
                store = WidgetConfigurationDao.getInstance();
            }
            widgetInfos.addAll(store.queryByWidgetId(widgetId));
            for (WidgetInfo info : widgetInfos) {
                Log.i(getTag(), "onDataSetChanged: widgetInfo:" + info.toString());
            }
        }

        @Override
        public void onDestroy() {
            Log.i(getTag(), "onDestroy: ");
            widgetInfos.clear();
            // Clearing the store here is why getViewAt and onDataSetChanged fetch it again when it
            // is null.
            store = null;

        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which hasStableIds declares stable.
            return position;
        }

        /**
         * 2 because device and group items share one layout and scenes use another
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
