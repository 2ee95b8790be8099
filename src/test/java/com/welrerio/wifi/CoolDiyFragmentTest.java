package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.welrerio.wifi.COMM.StandInPair;
import com.welrerio.wifi.Common.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The cool white brightness tab of the bulb page of two stand-in CCT controllers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class CoolDiyFragmentTest {
    private StandInPair pair;

    @After
    public void tearDown() throws Exception {
        if (pair != null) pair.stop();
    }

    /**
     * Builds one MotionEvent at the view's centre shifted by dx and dy, dispatches it and recycles
     * it back to the pool.
     */
    private static void touch(View view, int action, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f + dx, view.getHeight() / 2f + dy, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void percentageFollowsTheWheelToWhereTheFingerLifts() throws Exception {
        pair = new StandInPair(0x62, 0x62);
        Intent intent = new Intent(App.getInstance(), ActivityTabForBulb.class)
                .putStringArrayListExtra("GROUP_DEVICE_MAC", pair.macs()).putExtra("DEVICE_TYPE", 0x62);
        ActivityTabForBulb page = Robolectric.buildActivity(ActivityTabForBulb.class, intent).setup().get();
        ((TabLayout) page.findViewById(ViewIds.tabLayout)).getTabAt(2).select();
        // Index 2 is the third tab, and the page's fragment list holds the matching fragment at
        // the same index.
        CoolDiyFragment cool = (CoolDiyFragment) page.fragments.get(2);
        // The wheel can be reached only once the fragment's view exists.
        StandInPair.await(() -> cool.getView() != null);
        View tab = cool.getView();
        View wheel = tab.findViewById(R.id.colorWheel);
        // pressed right of the centre (angle 90, half brightness), lifted below it (180, full)
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 0);
        touch(wheel, MotionEvent.ACTION_UP, 0, 100);
        // Only the lift point counts, so the press at half brightness must not be what the text
        // shows.
        assertEquals("100%", ((TextView) tab.findViewById(R.id.percentText)).getText().toString());
    }
}
