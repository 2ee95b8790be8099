package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.welrerio.wifi.COMM.StandInPair;
import com.welrerio.wifi.Common.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The custom symphony editor of two stand-in symphony controllers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ActivityCustomSymphonyEditTest {
    private StandInPair pair;

    @After
    public void tearDown() throws Exception {
        if (pair != null) pair.stop();
    }

    @Test
    public void typedNameStaysWhenAStepIsAdded() throws Exception {
        pair = new StandInPair(0xA1, 0xA1);
        // The editor gets its devices as the pair's MAC list, along with their type.
        Intent intent = new Intent(App.getInstance(), ActivityCustomSymphonyEdit.class)
                .putStringArrayListExtra("GROUP_DEVICE_MAC", pair.macs()).putExtra("DEVICE_TYPE", 0xA1);
        ActivityCustomSymphonyEdit screen = Robolectric.buildActivity(ActivityCustomSymphonyEdit.class, intent).setup().get();
        TextView name = screen.findViewById(ViewIds.nameInput);
        name.setText("Evening");
        screen.findViewById(ViewIds.addButton).performClick();
        // The apply control sits in the latest popup window shown, so it is reached through the
        // application shadow.
        shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(ResIds.symphonyApply).performClick();
        assertEquals("Evening", name.getText().toString());
    }
}
