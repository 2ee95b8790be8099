/*
 * Opens timer editors, lists and tab screens as Robolectric activities, saves timers through their
 * buttons, and checks what the two devices of a StandInPair hold. Each device is read both
 * directly through TimerCommands and through the list screens' own reads. Each test builds the
 * pair with one device type for both devices. The helpers share that pair: screen puts the pair's
 * MACs in the intent, open and loaded start activities from it, and save clicks a button and waits
 * for the editor to finish. Device tables are read off the main thread through
 * StandInPair.offMain, and waits for asynchronous work go through StandInPair.await.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.COMM.StandInPair;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.CloudSession;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ScheduleEntry;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.Model.TimerItem;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.view.WheelView.WheelView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import common.ApiResult;
import standin.cloud.CloudServer;
import stub.device.LedControllerStandIn;
import util.HexUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Timers saved from their editors reach both stand-in devices of a group and come back
 * through the list screens' own reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class TimerScreensTest {
    /**
     * Each test sets this, and screen reads its MACs, so it must exist before any screen opens.
     */
    private StandInPair pair;

    @After
    public void tearDown() throws Exception {
        // Null when a test fails before it builds its pair.
        if (pair != null) pair.stop();
    }

    /** The extras the timer lists give their editors and ActivityTabForSwitch its pages. */
    private Intent screen(Class<? extends Activity> page, int type) {
        Intent intent = new Intent(App.getInstance(), page);
        intent.putExtra("DEVICE_TITLE", "Two");
        intent.putExtra("DEVICE_TYPE", type);
        // Both devices of the pair are listed, so a save is written to each of them.
        intent.putStringArrayListExtra("GROUP_DEVICE_MAC", pair.macs());
        intent.putExtra("WIRING_TYPE", 0);
        // Starts with an empty timer list and an empty EditUniID, and the overload below replaces
        // both.
        intent.putExtra("TimerItems", new ArrayList<TimerDetailItem>());
        intent.putExtra("EditUniID", "");
        return intent;
    }

    private <T extends Activity> T open(Class<T> page, int type) {
        return Robolectric.buildActivity(page, screen(page, type)).setup().get();
    }

    /** An editor as a list opens it: with the list's timers, and the one to edit. */
    private <T extends Activity> T open(Class<T> page, int type, ArrayList<?> items, String uuid) {
        Intent intent = screen(page, type).putExtra("EditUniID", uuid);
        // The list is copied before it is put; the cast is unchecked, so items must hold
        // TimerDetailItem objects for the editor's reads to work.
        intent.putParcelableArrayListExtra("TimerItems", new ArrayList<>((ArrayList<TimerDetailItem>) items));
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    private static void save(Activity editor, int button) {
        editor.findViewById(button).performClick();
        // The editor finishing marks the save as done; reading a device before that could catch
        // the table before it is written.
        StandInPair.await(editor::isFinishing);
    }

    private ActivityCMDTimerList loaded(int type, int count) {
        ActivityCMDTimerList list = open(ActivityCMDTimerList.class, type);
        // Waits until the list's own read has filled timerItems with count entries, for example 2
        // once a second timer has been added.
        StandInPair.await(() -> list.timerItems.size() == count);
        return list;
    }

    /** What a timer table keeps of each timer, sorted (the list screen reorders its rows). */
    private static List<String> kept(List<?> timers) {
        // Each timer becomes a string of the fields its table stores, with duration narrowed to a
        // byte as the table keeps it (a duration of 300 becomes 44). The strings are sorted so
        // that two lists compare equal whatever order their rows are in.
        return timers.stream().map(o -> (TimerDetailItem) o).map(t -> Arrays.asList(t.enabled, t.year, t.month, t.day,
                t.hour, t.minute, t.weekBits, (byte) t.duration, t.param1, t.param2, t.param3, t.param4, t.active).toString())
                .sorted().collect(Collectors.toList());
    }

    @Test
    public void timerSwitchedOffInTheListReadsBackOffAndStillTurnsOn() throws Exception {
        pair = new StandInPair(0x33, 0x33);
        // A timer from the plain editor with its defaults and no list entries given.
        save(open(ActivityCMDTimerEditor.class, 0x33), ViewIds.timerSaveButton);

        ActivityCMDTimerList list = loaded(0x33, 1);
        ListView rows = list.findViewById(ResIds.c1);
        // Builds row 0 through the adapter with no view to reuse, and reads its on/off switch from
        // that view.
        CompoundButton onOff = rows.getAdapter().getView(0, null, rows).findViewById(ResIds.R8);
        assertTrue(onOff.isChecked());
        // The click toggles the switch and starts the write; the wait below ends once the dialog
        // shown during that write is dismissed.
        onOff.performClick();
        StandInPair.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Reads device 1, the second of the pair, so this confirms that the change reached both
        // devices and not only the first.
        ApiResult other = StandInPair.offMain(() -> TimerCommands.getTimers(pair.device(1)));
        assertFalse(((TimerDetailItem) ((ScheduleEntry) other.getData()).items.get(0)).enabled);

        ActivityCMDTimerList reloaded = loaded(0x33, 1);
        TimerDetailItem item = (TimerDetailItem) reloaded.timerItems.get(0);
        // Switching the timer off in the list clears enabled, while active stays true.
        assertFalse(item.enabled);
        assertTrue(item.active);
        ListView again = reloaded.findViewById(ResIds.c1);
        // The row's text must equal the string resource l0 once the timer is off.
        assertEquals(reloaded.getString(ResourceIds4.l0),
                ((TextView) again.getAdapter().getView(0, null, again).findViewById(ResIds.V8)).getText().toString());
    }

    /** A ceiling light's timer at full warm white reads back in the list as 100%. */
    @Test
    public void fullWarmWhiteTimerOfACeilingLightShowsAHundredPercent() throws Exception {
        pair = new StandInPair(225, 225);
        // A timer five minutes ahead, marked active, with duration 97 and param1 set to 255
        // (stored as -1 in a signed byte).
        TimerDetailItem full = TimerDetailItem.createAfterMinutes(5);
        full.setActive(true);
        full.duration = 97;
        full.param1 = (byte) 255;
        save(open(ActivityCMDTimerEditor.class, 225, new ArrayList<>(Arrays.asList(full)), full.uuid), ViewIds.timerSaveButton);

        ActivityCMDTimerList list = loaded(225, 1);
        ListView rows = list.findViewById(ResIds.c1);
        // The expected text fills the N0 template, with {WW} replaced by 100% and {CW} by 0%, so a
        // param1 of 255 must read as full.
        assertEquals(App.getStringRes(ResourceIds4.N0).replace("{WW}", "100%").replace("{CW}", "0%"),
                ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(ResIds.V8)).getText().toString());
    }

    @Test
    public void switchSlotAndCountdownAreWrittenForTwoChannels() throws Exception {
        pair = new StandInPair(0x95, 0x95);
        ActivityCMDTimerEditorSwitch editor = open(ActivityCMDTimerEditorSwitch.class, 0x95);
        // Clicking the second slot's text before saving puts that slot into the timer.
        editor.findViewById(ResIds.slot2Text).performClick();
        save(editor, ResIds.saveButton);
        // The first entry read back with the clock is the slot that was just saved.
        ApiResult clock = StandInPair.offMain(() -> TimerCommands.getTimersWithClock(pair.device(1), 100));
        TimerDetailItem slot = (TimerDetailItem) ((ScheduleEntry) clock.getData()).items.get(0);
        assertEquals(35, slot.duration);
        assertEquals(35, slot.param1);

        ActivityCMDTimerEditorDelay delay = open(ActivityCMDTimerEditorDelay.class, 0x95);
        ((WheelView) delay.findViewById(ViewIds.delayMinuteWheel)).setSelectedIndex(5);
        save(delay, ViewIds.delaySaveButton);
        // getEnabledTimers returns a plain list, and it must hold exactly one countdown.
        ArrayList<?> countdowns = (ArrayList<?>) StandInPair.offMain(() -> TimerCommands.getEnabledTimers(pair.device(1))).getData();
        assertEquals(1, countdowns.size());
        TimerDetailItem countdown = (TimerDetailItem) countdowns.get(0);
        // 0x23 is 35, the same value the slot above carried in both fields, but here param1 stays
        // 0.
        assertEquals(0x23, countdown.duration);
        assertEquals(0, countdown.param1);
        assertTrue(countdown.enabled);
    }

    /** A finger put down and lifted on the middle of the view, through its window as a person's tap comes. */
    private static void tap(View view) {
        // Touches the view's centre in window coordinates. For example, a 100×40 view at window
        // position (20, 300) is touched at (70, 320). The events go through the root view, so any
        // parent that intercepts touches sees them, unlike with performClick. The up event comes
        // 50 ms after the down event, and idling the main looper then runs the click that the view
        // posts on the up event.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSwitchSlotLeftOutAndThenTappedIsWritten() throws Exception {
        pair = new StandInPair(0x95, 0x95);
        ActivityCMDTimerEditorSwitch editor = open(ActivityCMDTimerEditorSwitch.class, 0x95);
        // Uses dispatched touches rather than performClick, so the slot is reached the way a
        // finger reaches it.
        tap(editor.findViewById(ResIds.slot2Text));
        save(editor, ResIds.saveButton);
        ApiResult clock = StandInPair.offMain(() -> TimerCommands.getTimersWithClock(pair.device(1), 100));
        TimerDetailItem slot = (TimerDetailItem) ((ScheduleEntry) clock.getData()).items.get(0);
        // The expected list mixes an Integer and a Byte because List.equals compares the boxed
        // values with equals, which is false between an Integer and a Byte holding the same
        // number.
        assertEquals(Arrays.asList(35, (byte) 35), Arrays.asList(slot.duration, slot.param1));
    }

    @Test
    public void aCountdownChannelTappedIsWritten() throws Exception {
        pair = new StandInPair(0x95, 0x95);
        ActivityCMDTimerEditorDelay delay = open(ActivityCMDTimerEditorDelay.class, 0x95);
        ((WheelView) delay.findViewById(ViewIds.delayMinuteWheel)).setSelectedIndex(5);
        // The second channel is picked by a dispatched tap after the wheel is set.
        tap(delay.findViewById(ViewIds.delayChannel2));
        save(delay, ViewIds.delaySaveButton);
        ArrayList<?> countdowns = (ArrayList<?>) StandInPair.offMain(() -> TimerCommands.getEnabledTimers(pair.device(1))).getData();
        TimerDetailItem countdown = (TimerDetailItem) countdowns.get(0);
        assertEquals(Arrays.asList(0x23, (byte) 0x23), Arrays.asList(countdown.duration, countdown.param1));
    }

    /**
     * A timer from the plain editor, then a sun timer added to what the list read, come
     * back from the list as written: each type's table is written in the entries its list reads.
     */
    private void twoTimersReadBackAsWritten(int type) throws Exception {
        pair = new StandInPair(type, type);
        // The first timer is written with an empty list, so the list then loads exactly one timer.
        save(open(ActivityCMDTimerEditor.class, type), ViewIds.timerSaveButton);
        // The sun editor is given the timers the list read and an empty edit id, so it saves its
        // own timer alongside the one already there.
        ActivityCMDTimerEditorSun sun = open(ActivityCMDTimerEditorSun.class, type, loaded(type, 1).timerItems, "");
        save(sun, ViewIds.btn_save);
        // The sun editor's result holds the full list it wrote, including the first timer.
        List<?> written = shadowOf(sun).getResultIntent().getParcelableArrayListExtra("TimerItems");
        // The list must read back two timers whose stored fields match what was written, whatever
        // order they come in.
        assertEquals(kept(written), kept(loaded(type, 2).timerItems));
    }

    @Test
    public void ceilingTableOf15ByteEntriesReadsBackAsWritten() throws Exception {
        twoTimersReadBackAsWritten(53);
    }

    @Test
    public void tableOf0x18With17ByteEntriesReadsBackAsWritten() throws Exception {
        twoTimersReadBackAsWritten(0x18);
    }

    @Test
    public void tableOf0xa1With14ByteEntriesReadsBackAsWritten() throws Exception {
        twoTimersReadBackAsWritten(0xa1);
    }

    /** The switch clock tab loads its timers, adds to them, and an Off timer edited keeps its channels. */
    @Test
    public void clockTabKeepsBothTimersAndAnEditedOffTimerItsChannels() throws Exception {
        pair = new StandInPair(0x96, 0x96);
        TimerDetailItem off = TimerDetailItem.createAfterMinutes(5);
        // Duration 36 and param2 36 are set, and param1 and param3 keep their zero values; the
        // editor opens on this timer through its uuid.
        off.duration = 36;
        off.param2 = 36;
        ArrayList<TimerDetailItem> mine = new ArrayList<>(Arrays.asList(off));
        save(open(ActivityCMDTimerEditorSwitch.class, 0x96, mine, off.uuid), ResIds.saveButton);

        // The clock tab must first show the one timer saved above.
        ClockTimerFragment tab = clockTab(1);
        tab.getView().findViewById(ViewIds.addTimerButton).performClick();
        // Robolectric records a started activity without launching it, so the editor is built from
        // the recorded intent and then saved.
        Intent add = shadowOf(tab.getActivity()).getNextStartedActivity();
        save(Robolectric.buildActivity(ActivityCMDTimerEditorSwitch.class, add).setup().get(), ResIds.saveButton);

        ListView again = clockTab(2).getView().findViewById(ViewIds.timerList);
        TimerDetailItem read = (TimerDetailItem) again.getAdapter().getItem(0);
        // The row whose duration is not 35 is taken as the edited timer, so the check does not
        // depend on which row comes first.
        read = read.duration == 35 ? (TimerDetailItem) again.getAdapter().getItem(1) : read;
        // The edited timer must keep duration 36 and param2 36, and param1 and param3 must stay 0.
        assertEquals(Arrays.asList(36, (byte) 0, (byte) 36, (byte) 0), Arrays.asList(read.duration, read.param1, read.param2, read.param3));
    }

    /** An action changed on the switch timer tab but not saved stays off the device when that timer is switched on. */
    @Test
    public void switchTimerTurnedOnSendsItsSavedActionNotAnUnsavedOne() throws Exception {
        pair = new StandInPair(0x96, 0x96);
        ActivityTabForSwitch page = open(ActivityTabForSwitch.class, 0x96);
        ((TabLayout) page.findViewById(ViewIds.tabLayout)).getTabAt(3).select();
        // Assumes that fragment index 3 of the page is the switch timer tab selected above.
        SwitchTimerFragment tab = (SwitchTimerFragment) page.fragments.get(3);
        // Waits for the tab's view and for at least one page inside its ViewPager.
        StandInPair.await(() -> tab.getView() != null && ((ViewPager) tab.getView().findViewById(ViewIds.mj)).getChildCount() > 0);
        View first = ((ViewPager) tab.getView().findViewById(ViewIds.mj)).getChildAt(0);
        // Action 1 is picked and saved with H2, and the wait ends when the save dialog is
        // dismissed.
        pickAction(first, 1);
        tab.getView().findViewById(ViewIds.H2).performClick();
        StandInPair.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Action 0 is then picked but not saved before q4 is clicked, so the device must still
        // receive the saved action, 36, with enabled true.
        pickAction(first, 0);
        first.findViewById(ViewIds.q4).performClick();
        StandInPair.await(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Device 1 is read unfiltered, so the first timer is the one q4 sent.
        ArrayList<?> timers = (ArrayList<?>) StandInPair.offMain(() -> TimerCommands.getUnfilteredTimers(pair.device(1))).getData();
        TimerItem sent = (TimerItem) timers.get(0);
        assertEquals(Arrays.asList(true, 36), Arrays.asList(sent.enabled, sent.action));
    }

    /** A switch reached only through the cloud shows its timers on the switch timer tab. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void switchTimerTabReadsTheTimersOfASwitchOnlineThroughTheCloud() throws Exception {
        CloudServer cloud = CloudSession.start("127.0.0.1", 1883);
        LedControllerStandIn remote = new LedControllerStandIn("127.0.0.1", 0, 0).setIdentity("ACCF23960009", "AK001-ZJ21411", 0x96, 10);
        // this build's flavour makes the BLE manager; the Wi-Fi screens run on the plain one
        Field current = ConnectionManager.class.getDeclaredField("_current");
        current.setAccessible(true);
        Object previous = current.get(null);
        ConnectionManager manager = new ConnectionManager();
        try {
            remote.start();
            cloud.setDeviceLink(remote);
            CloudSession.registerAndLogIn("sam@example.com", "secret6");
            SOModuleItem module = new SOModuleItem();
            module.macAddress = remote.getMacAddress();
            module.moduleID = remote.getModuleId();
            module.deviceType = 0x96;
            // Binds the remote device to the logged-in account with the type 0x96 that the screen
            // is opened with.
            CloudSession.value(WelrerioService.bindModule(module, null, "OpenRemote"));
            TimerItem timer = new TimerItem();
            timer.enabled = true;
            timer.action = 35;
            // The remote device sends a one-timer group command, hex-encoded and enabled with
            // action 35, to its own MAC, so it holds a timer before the app reads it.
            remote.send(remote.getMacAddress(), HexUtils.bytesToHex(ProtocolCommands.buildTimerGroupCommand(new ArrayList<>(Arrays.asList(timer)))));
            // The new manager is installed only after the device is set up, and then reloads the
            // remote device list.
            current.set(null, manager);
            manager.reLoadRemoteDeciceList();
            // Waits until the manager lists the device with a state and a status of
            // OnLineRemoteOnly.
            CloudSession.await(() -> {
                BaseDeviceInfo d = manager.findDeviceInfoByMacAddress(remote.getMacAddress());
                return d != null && d.getDeviceState() != null && d.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly;
            });

            Intent intent = new Intent(App.getInstance(), ActivityTabForSwitch.class).putExtra("DEVICE_TYPE", 0x96)
                    .putStringArrayListExtra("GROUP_DEVICE_MAC", new ArrayList<>(Arrays.asList(remote.getMacAddress())));
            ActivityTabForSwitch page = Robolectric.buildActivity(ActivityTabForSwitch.class, intent).setup().get();
            ((TabLayout) page.findViewById(ViewIds.tabLayout)).getTabAt(3).select();
            SwitchTimerFragment tab = (SwitchTimerFragment) page.fragments.get(3);
            StandInPair.await(() -> tab.getView() != null && ((ViewPager) tab.getView().findViewById(ViewIds.mj)).getChildCount() > 0);
            View first = ((ViewPager) tab.getView().findViewById(ViewIds.mj)).getChildAt(0);
            // q4 on the first page must be checked, because the timer sent above was enabled.
            assertTrue(((CompoundButton) first.findViewById(ViewIds.q4)).isChecked());
        } finally {
            // Cleanup runs in reverse: the manager is closed and the old one restored, then the
            // device and the server are stopped.
            manager.Close();
            current.set(null, previous);
            remote.stop();
            cloud.stop();
        }
    }

    /** The digital light's timer tab, left while its timers still load, sets no clock ticking once they come. */
    @Test
    public void digitalLightTabLeftWhileItsTimersLoadStartsNoClock() throws Exception {
        pair = new StandInPair(0xd1, 0xd1);
        ActivityController<ActivityTabForDigitalLights> page = Robolectric.buildActivity(ActivityTabForDigitalLights.class,
                screen(ActivityTabForDigitalLights.class, 0xd1)).setup();
        DigitalLightTimerFragment tab = (DigitalLightTimerFragment) page.get().fragments.get(0);
        // Pausing and stopping right after setup leaves the tab while its timers are still
        // loading.
        page.pause().stop();
        // The load is over once a dialog has been shown and then dismissed.
        StandInPair.await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // Waits 1.5 s of real time so that a late callback has had its chance to post before the
        // check.
        Thread.sleep(1500);
        // No message with what = 1 may be queued on the tab's clock handler.
        assertFalse(tab.clockHandler.hasMessages(1));
    }

    /** Chooses On (0) or Off (1) as the action of a switch timer page. */
    private static void pickAction(View page, int choice) {
        page.findViewById(ViewIds.F9).performClick();
        // The picker opens as a popup window, and its list is found through the application's
        // latest popup.
        ListView choices = shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(ViewIds.picker_list);
        choices.performItemClick(null, choice, 0);
    }

    /** The switch page with its clock tab chosen, once it shows count timers. */
    private ClockTimerFragment clockTab(int count) {
        // Each call opens a new switch page and selects its tab at index 1.
        ActivityTabForSwitch page = open(ActivityTabForSwitch.class, 0x96);
        ((TabLayout) page.findViewById(ViewIds.tabLayout)).getTabAt(1).select();
        ClockTimerFragment tab = (ClockTimerFragment) page.fragments.get(1);
        // Waits until the tab's timer list adapter holds exactly count rows.
        StandInPair.await(() -> tab.getView() != null
                && ((ListView) tab.getView().findViewById(ViewIds.timerList)).getAdapter().getCount() == count);
        return tab;
    }
}
