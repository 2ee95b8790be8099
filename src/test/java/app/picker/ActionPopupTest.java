/*
 * Shows an ActionPopup over a set-up activity's decor view and checks that dismissPopup closes the
 * PopupWindow it opened.
 */
package app.picker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;

import com.welrerio.wifi.Common.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ActionPopupTest {
    @Test
    public void dismissPopupClosesTheShownWindow() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Both action callbacks stay empty because the test only shows and dismisses the popup.
        ActionPopup popup = new ActionPopup(screen) {
            @Override
            public void onPrimaryAction() {
            }

            @Override
            public void onSecondaryAction() {
            }
        };
        popup.showPopup(screen.getWindow().getDecorView());
        // The test reaches the window through the application shadow, which records the latest
        // popup window shown.
        PopupWindow window = shadowOf(App.getInstance()).getLatestPopupWindow();
        assertTrue(window.isShowing());

        popup.dismissPopup();
        assertFalse(window.isShowing());
    }
}
