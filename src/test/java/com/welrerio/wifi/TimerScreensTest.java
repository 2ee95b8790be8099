package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import com.welrerio.wifi.COMM.StandInPair;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.ScheduleEntry;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.view.WheelView.WheelView;

import java.util.ArrayList;

import common.ApiResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 14: timers saved from their editors reach both stand-in devices of a group and come back
 * through the list screens' own reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class TimerScreensTest {
    private StandInPair pair;

    @After
    public void tearDown() throws Exception {
        if (pair != null) pair.stop();
    }

    /** The extras the timer lists give their editors and ActivityTabForSwitch its pages. */
    private Intent screen(Class<? extends Activity> page, int type) {
        Intent intent = new Intent(App.getInstance(), page);
        intent.putExtra("DEVICE_TITLE", "Two");
        intent.putExtra("DEVICE_TYPE", type);
        intent.putStringArrayListExtra("GROUP_DEVICE_MAC", pair.macs());
        intent.putExtra("WIRING_TYPE", 0);
        intent.putExtra("TimerItems", new ArrayList<TimerDetailItem>());
        intent.putExtra("EditUniID", "");
        return intent;
    }

    private <T extends Activity> T open(Class<T> page, int type) {
        return Robolectric.buildActivity(page, screen(page, type)).setup().get();
    }

    private static void save(Activity editor, int button) {
        editor.findViewById(button).performClick();
        StandInPair.await(editor::isFinishing);
    }

    private ActivityCMDTimerList loadedList() {
        ActivityCMDTimerList list = open(ActivityCMDTimerList.class, 0x33);
        StandInPair.await(() -> list.timerItems.size() == 1);
        return list;
    }

    @Test
    public void timerSwitchedOffInTheListReadsBackOffAndStillTurnsOn() throws Exception {
        pair = new StandInPair(0x33, 0x33);
        save(open(ActivityCMDTimerEditor.class, 0x33), ViewIds.timerSaveButton);

        ActivityCMDTimerList list = loadedList();
        ListView rows = list.findViewById(ResIds.c1);
        CompoundButton onOff = rows.getAdapter().getView(0, null, rows).findViewById(ResIds.R8);
        assertTrue(onOff.isChecked());
        onOff.performClick();
        StandInPair.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        ApiResult other = StandInPair.offMain(() -> TimerCommands.getTimers(pair.device(1)));
        assertFalse(((TimerDetailItem) ((ScheduleEntry) other.getData()).items.get(0)).enabled);

        ActivityCMDTimerList reloaded = loadedList();
        TimerDetailItem item = (TimerDetailItem) reloaded.timerItems.get(0);
        assertFalse(item.enabled);
        assertTrue(item.active);
        ListView again = reloaded.findViewById(ResIds.c1);
        assertEquals(reloaded.getString(ResourceIds4.l0),
                ((TextView) again.getAdapter().getView(0, null, again).findViewById(ResIds.V8)).getText().toString());
    }

    @Test
    public void switchSlotAndCountdownAreWrittenForTwoChannels() throws Exception {
        pair = new StandInPair(0x95, 0x95);
        ActivityCMDTimerEditorSwitch editor = open(ActivityCMDTimerEditorSwitch.class, 0x95);
        editor.findViewById(ResIds.slot2Text).performClick();
        save(editor, ResIds.saveButton);
        ApiResult clock = StandInPair.offMain(() -> TimerCommands.getTimersWithClock(pair.device(1), 100));
        TimerDetailItem slot = (TimerDetailItem) ((ScheduleEntry) clock.getData()).items.get(0);
        assertEquals(35, slot.duration);
        assertEquals(35, slot.param1);

        ActivityCMDTimerEditorDelay delay = open(ActivityCMDTimerEditorDelay.class, 0x95);
        ((WheelView) delay.findViewById(ViewIds.delayMinuteWheel)).setSelectedIndex(5);
        save(delay, ViewIds.delaySaveButton);
        ArrayList<?> countdowns = (ArrayList<?>) StandInPair.offMain(() -> TimerCommands.getEnabledTimers(pair.device(1))).getData();
        assertEquals(1, countdowns.size());
        TimerDetailItem countdown = (TimerDetailItem) countdowns.get(0);
        assertEquals(0x23, countdown.duration);
        assertEquals(0, countdown.param1);
        assertTrue(countdown.enabled);
    }
}
