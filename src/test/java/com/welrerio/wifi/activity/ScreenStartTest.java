/*
 * Starts each screen from the intent its caller builds and checks that it stays open, uses the
 * toolbar as its support action bar, and shows or starts what its controls promise. BLE lights
 * come from the flow the app uses: StartActivity leads to the BLE Flutter home, and a
 * refreshAppData message from the Dart side registers one light by MAC. Screens opened from Dart
 * are reached by a jumpPlatformPage message, and tap finds a control by its visible text. Tests
 * that need the cloud start a CloudServer, and tearDown closes the current ConnectionManager, the
 * server and BleDataSource's instance, whose static state would otherwise carry into the next
 * test.
 */
package com.welrerio.wifi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welrerio.wifi.ActivityAbout;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.CloudSession;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.CeilingDeviceInfo;
import com.welrerio.wifi.StartActivity;
import com.welrerio.wifi.activity.CeilingLight.CeilingLightActivity;
import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoActivity;
import com.welrerio.wifi.activity.ElectrificationReaction.ElectrificationReactionActivity;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditActivity;
import com.welrerio.wifi.activity.Scene.sceneIcon.SceneIconActivity;
import com.welrerio.wifi.activity.ShareDevice.ShareDeviceActivity;
import com.welrerio.wifi.activity.User.AccountManageActivity;
import com.welrerio.wifi.activity.User.ChangePasswordActivity;
import com.welrerio.wifi.flutter.WelrerioBleFlutterActivity;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.user.AppSettings;
import io.flutter.plugin.common.StandardMessageCodec;
import standin.cloud.CloudServer;

/**
 * Each BaseActivity screen, About and Account start from the intent their caller builds,
 * with the toolbar as their action bar and their controls shown and tappable by their words.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ScreenStartTest {
    /**
     * Appears in the device JSON sent to the home and is used to look the light up again.
     */
    private static final String MAC = "AA:BB:CC:00:00:01";
    private CloudServer server;

    @After
    public void tearDown() throws Exception {
        if (ConnectionManager.getCurrent() != null) ConnectionManager.getCurrent().Close();
        if (server != null) server.stop();
        BleDataSource.getInstance().destroy();
    }

    /** The BLE home as the launcher opens it once the consent is given. */
    private static WelrerioBleFlutterActivity bleHome() {
        // Stored before StartActivity is built, so it goes straight on to the BLE home, whose
        // intent is reused below.
        AppSettings.getInstance().putBoolean("agreePolicy", true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return Robolectric.buildActivity(WelrerioBleFlutterActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    /** Dart hands the home its BLE light of this product, as BleAppConfigPlugin.refreshAppData. */
    private static BaseDeviceInfo bleLight(WelrerioBleFlutterActivity home, int productId) {
        // productId is spliced into the JSON, so each test picks the light's class; 0xE1, for
        // example, yields a CeilingDeviceInfo.
        Map<String, Object> appData = new HashMap<>();
        appData.put("appDataJson", "{\"devices\":[{\"id\":\"d1\",\"mac\":\"" + MAC + "\",\"name\":\"Hall light\","
                + "\"entityType\":\"BLE\",\"productId\":" + productId + ",\"deviceType\":1,"
                + "\"property\":{\"moduleID\":\"AK001-ZJ21411\",\"lver\":10}}],\"groups\":[]}");
        // join blocks until the message has gone through, so the light is registered before
        // findDeviceInfoByMacAddress runs.
        home.getFlutterEngine().getDartExecutor().getDartSide()
                .send("dev.flutter.pigeon.BleAppConfigPlugin.refreshAppData", StandardMessageCodec.INSTANCE, appData).join();
        return ConnectionManager.getCurrent().findDeviceInfoByMacAddress(MAC);
    }

    /** Dart's LedWifiAppApi.jumpPlatformPage on the home; returns the intent the home started. */
    private static Intent jump(WelrerioBleFlutterActivity home, String action, String data) {
        // Pigeon passes arguments as a list, so the single message is wrapped in a one-element
        // list and sent with the API's own codec.
        Messages.PlatformPageMessage page = new Messages.PlatformPageMessage.Builder().setAction(action).setData(data).build();
        home.getFlutterEngine().getDartExecutor().getDartSide().send("dev.flutter.pigeon.flutter_control_pages.LedWifiAppApi.jumpPlatformPage",
                Messages.LedWifiAppApi.getCodec(), Collections.singletonList(page)).join();
        return shadowOf(home).getNextStartedActivity();
    }

    private static <T extends AppCompatActivity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the work posted during startup before the checks, so a screen that closes itself on
        // start is caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getSupportActionBar());
        return activity;
    }

    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** Taps the view showing text as a finger would: the nearest clickable view under it. */
    private static void tap(Activity activity, String text) {
        // The search starts at the decor view, so text anywhere in the window is found.
        View view = shown(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first in child order, returning the first match; any subtree that is not VISIBLE is
     * skipped, so hidden text never counts as shown.
     */
    private static View shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String started(Activity activity) {
        // Takes the started intent off the queue, so the next call sees only what the next tap
        // starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void deviceInfoShowsTheLightAndItsEntries() {
        BaseDeviceInfo light = bleLight(bleHome(), 0x33);
        DeviceInfoActivity activity = open(DeviceInfoActivity.class, intent(DeviceInfoActivity.class).putExtra("BaseDeviceInfo", light));
        assertNotNull(shown(activity.getWindow().getDecorView(), MAC));
        // No CloudServer runs in this test, so the firmware check started by this tap fails and is
        // reported in a dialog.
        tap(activity, "Firmware update");
        // no cloud here: the check's failure is told
        CloudSession.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void shareDeviceStarts() {
        BaseDeviceInfo light = bleLight(bleHome(), 0x33);
        ShareDeviceActivity activity = open(ShareDeviceActivity.class, intent(ShareDeviceActivity.class).putExtra("BaseDeviceInfo", light));
        assertNotNull(shown(activity.getWindow().getDecorView(), "Share"));
    }

    @Test
    public void electrificationReactionOffersOffAndOn() {
        BaseDeviceInfo light = bleLight(bleHome(), 0x33);
        ElectrificationReactionActivity activity = open(ElectrificationReactionActivity.class,
                intent(ElectrificationReactionActivity.class).putExtra("BaseDeviceInfo", light));
        View panel = activity.findViewById(com.welrerio.wifi.R.id.settings_panel);
        // The extra setting stays hidden until the On option is picked.
        assertEquals(View.GONE, panel.getVisibility());
        // picking "On" shows its extra setting
        tap(activity, activity.getString(com.welrerio.wifi.R.string.switchOn));
        assertNotNull(shown(activity.getWindow().getDecorView(), "Power on"));
    }

    @Test
    public void ceilingLightOpensFromDartWithItsTitle() {
        WelrerioBleFlutterActivity home = bleHome();
        // The product id 0xE1 makes the registered light a CeilingDeviceInfo, and DEVICE_TYPE 225
        // in the jump data is the same number.
        assertTrue(bleLight(home, 0xE1) instanceof CeilingDeviceInfo);
        Intent control = jump(home, "page_device_control", "{\"DEVICE_TYPE\":225,\"DEVICE_TITLE\":\"Hall\",\"GROUP_DEVICE_MAC\":[\"" + MAC + "\"]}");
        CeilingLightActivity activity = open(CeilingLightActivity.class, control);
        // The toolbar title is taken from DEVICE_TITLE in the jump data.
        assertEquals("Hall", activity.toolbar.getTitle());
        assertNotNull(shown(activity.getWindow().getDecorView(), "Cool"));
    }

    @Test
    public void sceneEditShowsTheScene() {
        // The scene goes in as an extra; no cloud is needed to show its name.
        SceneItem scene = new SceneItem("Evening", "");
        SceneEditActivity activity = open(SceneEditActivity.class, intent(SceneEditActivity.class).putExtra("SceneItem", scene));
        assertNotNull(shown(activity.getWindow().getDecorView(), "Evening"));
    }

    @Test
    public void sceneIconListsTheCloudIcons() throws Exception {
        // The icon list comes from the cloud, so this test logs in first.
        server = CloudSession.start("127.0.0.1", 1883);
        CloudSession.registerAndLogIn("icons@example.com", "secret4");
        SceneIconActivity activity = open(SceneIconActivity.class, intent(SceneIconActivity.class));
        CloudSession.await(() -> shown(activity.getWindow().getDecorView(),
                activity.getString(com.welrerio.wifi.R.string.change_picture)) != null);
    }

    @Test
    public void aboutFromTheHomeSendsTheBuildsVersion() throws Exception {
        WelrerioBleFlutterActivity home = bleHome();
        server = CloudSession.start("127.0.0.1", 1883);
        // Registered after the home exists and before About opens, so the update check finds this
        // entry.
        server.setAppVersion("ZGBLE", 1, "1.0", 1, "");
        ActivityAbout about = open(ActivityAbout.class, jump(home, "page_app_about", "{}"));
        // The shown version combines the version name and the build number, here 1.0 and build 1.
        assertNotNull(shown(about.getWindow().getDecorView(), "1.0 (Build 1)"));
        // the cloud's newest build is this one, so the check answers "latest"
        tap(about, about.getString(com.welrerio.wifi.R.string.check_update));
        // The check's answer comes back from the cloud, so the test waits for a toast before
        // comparing its text.
        CloudSession.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(about.getString(com.welrerio.wifi.R.string.already_latest_version), ShadowToast.getTextOfLatestToast());
        tap(about, about.getString(com.welrerio.wifi.R.string.privacy_policy));
        // The privacy policy opens in the app's own ActivityWeb.
        assertEquals(com.welrerio.wifi.ActivityWeb.class.getName(), started(about));
    }

    @Test
    public void accountOffersRegionPasswordAndSignOut() throws Exception {
        server = CloudSession.start("127.0.0.1", 1883);
        CloudSession.registerAndLogIn("acc@example.com", "secret4");
        AccountManageActivity activity = open(AccountManageActivity.class, intent(AccountManageActivity.class));
        // Each tap is followed by started(), which takes that tap's intent off the queue before
        // the next one.
        tap(activity, activity.getString(com.welrerio.wifi.R.string.change_password));
        assertEquals(ChangePasswordActivity.class.getName(), started(activity));
        tap(activity, activity.getString(com.welrerio.wifi.R.string.region));
        assertEquals(com.welrerio.wifi.activity.User.RegionActivity.class.getName(), started(activity));
        tap(activity, activity.getString(com.welrerio.wifi.R.string.logoutButton));
        // Signing out asks for confirmation in a dialog and starts no screen.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
