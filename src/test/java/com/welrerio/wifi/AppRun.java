/*
 * Drives the app through a scripted session. run() reads system properties, opens the first
 * activity, then applies each tap, typed text or Dart call in turn against the activity reached so
 * far. After every step settle() drains the main looper and waits out loading dialogs, follow()
 * opens any activity the current one started, and show() saves and prints what is visible. Text,
 * fields and taps are looked up through windowOf, so a showing dialog takes input ahead of the
 * activity underneath.
 */
package com.welrerio.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.picker.LoadingDialog;
import app.user.AppSettings;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.StandInDevice;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Common.CloudSession;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.StandardMessageCodec;
import stub.device.LedControllerStandIn;
import welrerio.wifi.library.model.Module;

/**
 * Starts the app under Robolectric, its host, as a person would: the launcher intent (or the screen named by
 * -Drun.screen=<activity class> with -Drun.extras=key=value,...; a value @mac is the device the manager holds,
 * [a;b] a list of strings),
 * then each tap named by -Drun.taps=text,text. -Drun.lights=productId,... opens the BLE home first and has Dart
 * hand it BLE lights of those products; a tap dart:page plays Dart's jumpPlatformPage(page, -Drun.data), a tap
 * =text types into the first field shown, and a tap names a menu item when no view shows its text.
 * -Drun.account=email:password starts the cloud stand-in and logs in with that account; -Drun.wifi=true starts
 * the Wi-Fi stand-in light (MAC ACCF23000001) and has the manager find and connect it.
 * Each screen it reaches is saved as target/screens/NN-Name.png (a dialog over it as NN-Name-dialog.png) and its
 * visible text printed; taps go to the dialog when one shows.
 * Run: mvn -B test -Dtest=AppRun [-Drun.screen=...] [-Drun.extras=...] [-Drun.account=...] [-Drun.lights=...] [-Drun.wifi=true] [-Drun.taps=...] [-Drun.data=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppRun {
    /**
     * Channel name on which Dart's jumpPlatformPage call is replayed.
     */
    private static final String JUMP = "dev.flutter.pigeon.flutter_control_pages.LedWifiAppApi.jumpPlatformPage";
    /**
     * Counts the screens shown across the run, so file names sort in the order screens were
     * reached.
     */
    private int shot;
    private LedControllerStandIn wifiLight;

    @Test
    public void run() throws Exception {
        String screen = System.getProperty("run.screen", "");
        String lights = System.getProperty("run.lights", "");
        Activity activity = null;
        // Lights force the launcher path even when a screen is named, because handLights casts the
        // activity the launcher leads to as a FlutterActivity.
        if (screen.isEmpty() || !lights.isEmpty()) {
            // with lights the consent is taken as given, so the launcher goes on to the BLE home
            if (!lights.isEmpty()) AppSettings.getInstance().putBoolean("agreePolicy", true);
            // follow() moves on to whatever the launcher started, or keeps the launcher when it
            // started nothing.
            activity = follow(open(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
            if (!lights.isEmpty()) handLights((FlutterActivity) activity, lights.split(","));
        }
        String account = System.getProperty("run.account", "");
        if (!account.isEmpty()) {
            // after the launcher, which sets the app's own server: the cloud stand-in, with this account registered and logged in (email:password)
            CloudSession.start("127.0.0.1", 1883);
            // Only the parts before and after the first colon are used, so a password with its own
            // colon is cut short.
            CloudSession.registerAndLogIn(account.split(":")[0], account.split(":")[1]);
        }
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (Boolean.getBoolean("run.wifi")) wifiLight();
        if (!screen.isEmpty()) {
            Intent intent = new Intent();
            // An empty run.extras splits into one empty entry, which the eq check skips along with
            // entries that have no key or no '='.
            for (String extra : System.getProperty("run.extras", "").split(",")) {
                int eq = extra.indexOf('=');
                if (eq <= 0) continue;
                String value = extra.substring(eq + 1);
                // "@mac": the device the manager holds, as the screens' callers pass it
                if (value.startsWith("@")) {
                    intent.putExtra(extra.substring(0, eq), device(value.substring(1)));
                } else if (value.startsWith("[")) {
                    // "[a;b]": a list of strings
                    intent.putStringArrayListExtra(extra.substring(0, eq),
                            new ArrayList<>(Arrays.asList(value.substring(1, value.length() - 1).split(";"))));
                } else {
                    intent.putExtra(extra.substring(0, eq), value);
                }
            }
            // A named class that is not an Activity fails here with ClassCastException from
            // asSubclass.
            activity = open(Class.forName(screen).asSubclass(Activity.class), intent);
        }
        for (String tap : System.getProperty("run.taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            if (tap.startsWith("dart:")) {
                // Dart's LedWifiAppApi.jumpPlatformPage on the Flutter screen, data from -Drun.data
                System.out.println("> dart jumpPlatformPage " + tap.substring(5));
                // The action is the text after "dart:", and the data comes from run.data,
                // defaulting to "{}".
                Messages.PlatformPageMessage page = new Messages.PlatformPageMessage.Builder()
                        .setAction(tap.substring(5)).setData(System.getProperty("run.data", "{}")).build();
                ((FlutterActivity) activity).getFlutterEngine().getDartExecutor().getDartSide().send(JUMP,
                        Messages.LedWifiAppApi.getCodec(), Collections.singletonList(page)).join();
                // A jump that stays on this screen takes no new shot, because follow only shows an
                // activity it opens.
                activity = follow(activity);
                continue;
            }
            if (tap.startsWith("=")) {
                // typed into the first text field shown
                System.out.println("> type \"" + tap.substring(1) + "\"");
                // firstField returns null when no visible field exists, and setText then throws
                // NullPointerException.
                firstField(windowOf(activity)).setText(tap.substring(1));
                continue;
            }
            // Views are searched first, and the options menu only when no visible view shows the
            // exact text.
            View target = find(windowOf(activity), tap);
            MenuItem item = target == null ? menuItem(activity, tap) : null;
            if (target == null && item == null) throw new AssertionError("No view or menu item shows \"" + tap + "\"");
            System.out.println("> tap \"" + tap + "\"");
            if (item != null) {
                shadowOf(activity).clickMenuItem(item.getItemId());
            } else {
                // as a finger does: the touch goes to the nearest clickable view under the text
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                target.performClick();
            }
            // Runs the work the click posted, so the toast and any started activity below are the
            // click's.
            settle();
            // The latest toast is not cleared between taps, so an earlier toast can be printed
            // again.
            if (ShadowToast.getLatestToast() != null) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            Activity next = follow(activity);
            // A tap that stays on this screen is shown again here, whereas a new activity was
            // already shown by open().
            if (next == activity) show(activity);
            activity = next;
        }
    }

    @After
    public void stopLight() {
        if (wifiLight != null) wifiLight.stop();
    }

    /** The Wi-Fi stand-in light on 127.0.0.2, handed to the manager as discovery does, once connected. */
    private void wifiLight() throws Exception {
        // The returned handle is kept so stopLight can stop it.
        wifiLight = StandInDevice.start(10);
        // Without a log-in no manager may exist yet, so one is made with no account.
        if (ConnectionManager.getCurrent() == null) ConnectionManager.createConnectionManager(null);
        Module module = new Module();
        module.setMacAddress(wifiLight.getMacAddress());
        module.setIp(StandInDevice.ADDRESS);
        module.setModuleId(wifiLight.getModuleId());
        // Hands the module to the manager as a discovery callback would, with no source attached.
        ConnectionManager.getCurrent().onFoundModule(null, module);
        // Waits until the manager holds the light and reports it locally connected.
        CloudSession.await(() -> device(wifiLight.getMacAddress()) != null
                && device(wifiLight.getMacAddress()).getLocalStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
        System.out.println("> Wi-Fi light " + wifiLight.getMacAddress() + " connected");
    }

    /** The device the manager holds with this MAC: a BLE light, else a Wi-Fi one. */
    private static BaseDeviceInfo device(String mac) {
        BaseDeviceInfo device = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac);
        for (BaseDeviceInfo wifi : ConnectionManager.getCurrent().getAllDeviceModules()) {
            // The lookup only assigns while device is still null, so a BLE match, or the first
            // Wi-Fi match, is kept.
            if (device == null && mac.equals(wifi.getMacAddress())) device = wifi;
        }
        return device;
    }

    /** Runs the main looper, and waits (10 s at most) while a loading dialog shows, as a person would. */
    private static void settle() throws InterruptedException {
        // 10 s deadline; the do-while idles the looper at least once even when no dialog shows.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The wait ends when the latest dialog is anything other than a showing LoadingDialog.
            if (!(dialog instanceof LoadingDialog) || !dialog.isShowing()) return;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Opens the activity this one started, if any. */
    private Activity follow(Activity activity) throws Exception {
        // getNextStartedActivity consumes the intent, so each started activity is followed only
        // once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An implicit intent with no component keeps the current activity.
        if (next == null || next.getComponent() == null) return activity;
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Dart hands the BLE home its lights (BleAppConfigPlugin.refreshAppData): products by number, MACs AA:BB:CC:00:00:0n. */
    private static void handLights(FlutterActivity home, String[] products) {
        StringBuilder devices = new StringBuilder();
        for (int i = 0; i < products.length; i++) {
            // With products ["0x33", "5"] this gives ids "1" and "2", MACs ending :01 and :02, and
            // productIds 51 and 5 through Integer.decode; a tenth light gets the suffix "010".
            devices.append(i == 0 ? "" : ",").append("{\"id\":\"").append(i + 1).append("\",\"mac\":\"AA:BB:CC:00:00:0").append(i + 1)
                    .append("\",\"name\":\"Light ").append(i + 1).append("\",\"entityType\":\"BLE\",\"productId\":")
                    .append(Integer.decode(products[i])).append(",\"deviceType\":1,\"property\":{\"moduleID\":\"AK001-ZJ21411\",\"lver\":10}}");
        }
        Map<String, Object> appData = new HashMap<>();
        // The whole device list travels as one JSON string under the single key appDataJson, with
        // an empty groups array.
        appData.put("appDataJson", "{\"devices\":[" + devices + "],\"groups\":[]}");
        home.getFlutterEngine().getDartExecutor().getDartSide()
                .send("dev.flutter.pigeon.BleAppConfigPlugin.refreshAppData", StandardMessageCodec.INSTANCE, appData).join();
        System.out.println("> dart refreshAppData " + devices);
    }

    private Activity open(Class<? extends Activity> type, Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume to visible before settling.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        show(activity);
        return activity;
    }

    /** An options menu item (action bar or overflow) with this title. */
    private static MenuItem menuItem(Activity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // getOptionsMenu is null until a menu is created, which the loop condition guards.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            // Only visible items count, and the title must equal the tap text exactly.
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    private static EditText firstField(View view) {
        // Depth-first search; only the field's own visibility is checked, not that of its parents.
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) return (EditText) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstField(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static View windowOf(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog wins over the activity beneath it.
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /** Saves the screen (and, over it, the dialog showing, if any) and prints their visible text. */
    private void show(Activity activity) {
        // %02d makes shot 3 "03-Name", and from shot 100 on three digits are used.
        String name = String.format("%02d-%s", ++shot, activity.getClass().getSimpleName());
        System.out.println("== screen " + name + (activity.isFinishing() ? " (finishing)" : ""));
        save(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   -- dialog over it:");
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static void save(View root, String name) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        for (String text : texts) System.out.println("   " + text);
        // A root that was never laid out has zero size, so its text is printed but no PNG is
        // written.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            // The directory is relative to the working directory of the test run.
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (java.io.IOException e) {
                // An IO failure is rethrown unchecked, which fails the run.
                throw new RuntimeException(e);
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // The first exact match in depth-first order is returned, with hidden subtrees skipped.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
