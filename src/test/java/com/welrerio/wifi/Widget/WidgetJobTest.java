package com.welrerio.wifi.Widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrerio.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.CloudSession;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOSaveSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneDetailItem;
import com.welrerio.wifi.WebService.WelrerioService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.dao.WidgetConfigurationDao;
import app.model2.WidgetInfo;
import standin.cloud.CloudServer;
import stub.device.LedControllerStandIn;

/** The home-screen widget placed, set up on its configure screen, tapped and refreshed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = WidgetJobTest.RecordingAppWidgetManager.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WidgetJobTest {
    /**
     * Bound as Porch with no device answering for it, so an action aimed at it fails, and the tap
     * test expects a toast naming this MAC.
     */
    private static final String OFFLINE_MAC = "AABBCCDDEE09";

    /** The host's side of notifyAppWidgetViewDataChanged: which widget and view were told to reload. */
    @Implements(AppWidgetManager.class)
    public static class RecordingAppWidgetManager extends ShadowAppWidgetManager {
        /**
         * A copy-on-write list lets the test read while another thread adds notices. It is static
         * and persists across tests, so a test clears it right before the call it watches.
         */
        static final List<int[]> notified = new CopyOnWriteArrayList<>();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
            // Each notice is stored as {widget id, view id}, and the test reads them back at index
            // 0 and 1.
            notified.add(new int[]{appWidgetId, viewId});
        }
    }

    private final Context context = App.getInstance();
    private CloudServer cloud;
    private LedControllerStandIn lamp;
    private LoginResponse login;

    @Before
    public void setUp() throws Exception {
        cloud = CloudSession.start("127.0.0.1", 1883);
        // The lamp uses type 0x33, the same type each bind and scene action gives.
        lamp = new LedControllerStandIn("127.0.0.1", 0, 0).setIdentity("ACCF23000001", "AK001-ZJ21411", 0x33, 10);
        lamp.start();
        cloud.setDeviceLink(lamp);
        // The login is kept for its user id in the scene and for building a connection manager
        // later.
        login = CloudSession.registerAndLogIn("wes@example.com", "secret5");
        // Both binds reuse the lamp's module ID, so only the MAC and the name differ between the
        // two modules.
        bind(lamp.getMacAddress(), "Lamp");
        bind(OFFLINE_MAC, "Porch");
    }

    @After
    public void tearDown() throws Exception {
        lamp.stop();
        cloud.stop();
    }

    @Test
    public void placedWidgetIsSetUpTappedAndRefreshed() throws Exception {
        String sceneId = CloudSession.value(WelrerioService.saveScene2(new SceneItem("Evening", login.userUniID))).sceneUniId;
        SOSaveSceneDetailItem actions = new SOSaveSceneDetailItem();
        actions.sceneUniId = sceneId;
        // The lamp gets mode 2 with 10, 20 and 30, which the grid tap on the scene must later turn
        // into the lamp's colour; the unbacked MAC gets mode 1.
        actions.sceneItems = List.of(action(lamp.getMacAddress(), 2, 10, 20, 30), action(OFFLINE_MAC, 1, 0, 0, 0));
        actions.deleteSceneItems = new ArrayList<>();
        CloudSession.value(WelrerioService.saveSceneDetailItem2(actions));
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = host.createWidget(WidgetProvider.class, R.layout.widget_layout);
        // Attaching the view to a host view gives it the parent that a launcher's holder would.
        new AppWidgetHostView(context).addView(host.getViewFor(widgetId)); // where a launcher holds it

        Activity screen = openConfigureScreen(widgetId).get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Waits for five rows to be shown; three of them are picked by name below.
        CloudSession.await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 5);
        for (String name : new String[]{"Lamp", "Porch", "Evening"}) {
            row(list, name).performClick();
        }
        screen.findViewById(R.id.btn_confirm).performClick();
        CloudSession.await(screen::isFinishing);
        // Idling runs the widget update posted when the screen finished, before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        GridView grid = host.getViewFor(widgetId).findViewById(R.id.widgetGrid);
        // The grid follows the pick order, so Lamp is at 0, Porch at 1 and the scene at 2.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Porch", itemName(grid, 1));

        assertFalse(lamp.isPowerOn());
        tap(grid, 0);
        CloudSession.await(lamp::isPowerOn);

        tap(grid, 2);
        // Waits on the third channel reaching 30, then checks all three channels at once.
        CloudSession.await(() -> lamp.getColor()[2] == 30);
        assertArrayEquals(new int[]{10, 20, 30}, lamp.getColor());
        // Advances the looper 1.5 s so that the toast for the action that could not reach the
        // unbacked MAC is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(OFFLINE_MAC));

        ConnectionManager.createConnectionManager(login);
        ConnectionManager manager = ConnectionManager.getCurrent();
        manager.reLoadRemoteDeciceList();
        // The lamp must be listed with a state before it can be renamed and refreshed.
        CloudSession.await(() -> lampIn(manager) != null && lampIn(manager).getDeviceState() != null);
        // Cleared right before the rename, so only notices from this refresh count.
        RecordingAppWidgetManager.notified.clear();
        lampIn(manager).setCustomName("Hall");
        manager.refreshWidgetDevices(lampIn(manager));
        CloudSession.await(() -> !RecordingAppWidgetManager.notified.isEmpty());

        assertEquals(widgetId, RecordingAppWidgetManager.notified.get(0)[0]);
        // The view id from the notice must resolve to the same grid object that the test has been
        // reading.
        assertSame(grid, host.getViewFor(widgetId).findViewById(RecordingAppWidgetManager.notified.get(0)[1]));
        // itemName rebuilds row 0 from the adapter, which must now show the new name.
        assertEquals("Hall", itemName(grid, 0));
    }

    @Test
    public void confirmingAnEmptyPickWritesNothingAndKeepsTheScreen() throws Exception {
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        Activity screen = openConfigureScreen(widgetId).get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        CloudSession.await(() -> list.getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.btn_confirm).performClick();

        // With nothing picked, confirming only shows the hint toast and writes no rows for this
        // widget.
        assertEquals(context.getString(R.string.hint_select_items), ShadowToast.getTextOfLatestToast());
        assertTrue(WidgetConfigurationDao.getInstance().queryByWidgetId(widgetId).isEmpty());
        assertFalse(screen.isFinishing());
        // The result stays cancelled, so a launcher would not keep the widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void reconfiguringOneWidgetKeepsAnotherWidgetsRowForTheSameItem() throws Exception {
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
        int first = host.createWidget(WidgetProvider.class, R.layout.widget_layout);
        int second = host.createWidget(WidgetProvider.class, R.layout.widget_layout);
        WidgetConfigurationDao dao = WidgetConfigurationDao.getInstance();
        for (int widgetId : new int[]{first, second}) {
            // Clears any rows that an earlier test left under the same widget id.
            dao.deleteByWidgetId(widgetId); // rows an earlier case left under the same id
            WidgetInfo lampRow = new WidgetInfo();
            lampRow.setWidgetId(widgetId);
            lampRow.setType(1);
            lampRow.setChildId(lamp.getMacAddress());
            lampRow.setChildName("Lamp");
            // The uniId takes the form widgetId:mac, which queryByUniId looks up again for the
            // first widget below.
            lampRow.setUniId(widgetId + ":" + lamp.getMacAddress());
            dao.save(lampRow);
        }

        Activity screen = openConfigureScreen(second).get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Three rows are expected here, because this test saves no scene.
        CloudSession.await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
        row(list, "Lamp").performClick();
        row(list, "Porch").performClick();
        screen.findViewById(R.id.btn_confirm).performClick();
        CloudSession.await(screen::isFinishing);

        // Reconfiguring the second widget must leave exactly one row for it, while the first
        // widget's lamp row, which shares the lamp's MAC, survives.
        assertEquals(1, dao.queryByWidgetId(second).size());
        assertNotNull(dao.queryByUniId(first + ":" + lamp.getMacAddress()));
    }

    /** As a launcher does: the configure activity named in the provider's widget_info, with the widget id. */
    private ActivityController<Activity> openConfigureScreen(int widgetId) throws Exception {
        PackageManager pm = context.getPackageManager();
        ActivityInfo receiver = pm.getReceiverInfo(new ComponentName(context, WidgetProvider.class), PackageManager.GET_META_DATA);
        XmlResourceParser xml = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // The empty loop steps past the start of the document to the root element, which carries
        // the provider's attributes.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        // The android:configure attribute names the configure activity that the launcher would
        // start.
        String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(context.getPackageName(), configure))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The activity class comes from the resolved ActivityInfo and is loaded by reflection to
        // build the controller.
        String activity = pm.resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity((Class<Activity>) Class.forName(activity), intent).setup();
    }

    private static View row(RecyclerView list, String name) {
        // Only attached child views are searched, so a row that is not laid out is not found, and
        // the loop then fails with the row's name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text_item_name);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String itemName(GridView grid, int position) {
        // getView is called with no view to reuse, so each call builds the item's current text
        // from the adapter.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.itemName)).getText().toString();
    }

    /** A tap on a grid item: the host sends the grid's click template filled in by the tapped row. */
    private void tap(GridView grid, int position) throws Exception {
        // The adapter item is the row's RemoteViews.
        RemoteViews row = (RemoteViews) grid.getAdapter().getItem(position);
        // With the collection-child flag set, apply stores a fill-in response in a tag rather than
        // a direct click. The grid's template PendingIntent is then sent with that fill intent
        // merged in, as a host does.
        ReflectionHelpers.callInstanceMethod(row, "addFlags",
                ClassParameter.from(int.class, ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
        int fillInTag = ReflectionHelpers.getStaticField(Class.forName("com.android.internal.R$id"), "fillInIntent");
        Object response = row.apply(context, grid).getTag(fillInTag);
        ((PendingIntent) grid.getTag()).send(context, 0, ReflectionHelpers.getField(response, "mFillIntent"));
        // Idles 100 ms of looper time so that the work the broadcast starts runs before the test
        // checks the lamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void bind(String mac, String name) {
        SOModuleItem module = new SOModuleItem();
        module.macAddress = mac;
        // Every bound module reuses the lamp's module ID and type 0x33, whatever its MAC.
        module.moduleID = lamp.getModuleId();
        module.deviceType = 0x33;
        module.deviceName = name;
        CloudSession.value(WelrerioService.bindModule(module, null, "OpenRemote"));
    }

    private static SOSceneDetailItem action(String mac, int mode, int v1, int v2, int v3) {
        SOSceneDetailItem item = new SOSceneDetailItem();
        item.targetUniId = mac;
        item.deviceType = 0x33;
        item.modeType = mode;
        item.value1 = v1;
        item.value2 = v2;
        item.value3 = v3;
        return item;
    }

    private BaseDeviceInfo lampIn(ConnectionManager manager) {
        // MACs are compared without regard to case, and the method returns null until the manager
        // lists the lamp, which the test's waits rely on.
        return manager.getAllDeviceModules().stream().filter(d -> lamp.getMacAddress().equalsIgnoreCase(d.getMacAddress())).findFirst().orElse(null);
    }
}
