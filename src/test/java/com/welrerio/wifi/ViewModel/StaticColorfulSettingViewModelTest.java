/*
 * Builds a static colorful from false, wraps it in the editor's view model with 10, and removes
 * its first color through an indexed item with index -2. It then calls distributeColors and checks
 * that the color list stays empty and is not refilled.
 */
package com.welrerio.wifi.ViewModel;

import static org.junit.Assert.assertTrue;

import com.welrerio.wifi.Model.colorful.IndexedColorItem;
import com.welrerio.wifi.Model.colorful.StaticColorful;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The static colorful editor's model as its screen drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class StaticColorfulSettingViewModelTest {

    @Test
    public void distributingAfterTheLastColorIsRemovedLeavesTheListEmpty() {
        StaticColorful colorful = new StaticColorful(false);
        StaticColorfulSettingViewModel model = new StaticColorfulSettingViewModel(colorful, 10);
        model.removeColor(new IndexedColorItem(-2, colorful.getColors().get(0)));
        model.distributeColors();
        assertTrue(colorful.getColors().isEmpty());
    }
}
