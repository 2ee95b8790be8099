/*
 * Opens ActivityWeb as a host screen and shows its number input dialog. It types a value one digit
 * at a time and checks the value the callback gets after the positive button.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.welrerio.wifi.Common.App;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ActivityBaseTest {

    @Test
    public void numberDialogTakesAValueTypedDigitByDigit() {
        Intent intent = new Intent(App.getInstance(), ActivityWeb.class)
                .putExtra("Title", "Help").putExtra("Url", "about:blank");
        ActivityWeb screen = Robolectric.buildActivity(ActivityWeb.class, intent).setup().get();
        AtomicInteger picked = new AtomicInteger();
        screen.showNumberInputDialog("", "", 20, 10, 100, picked::set);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the EditText the digits go into.
        EditText field = (EditText) shadowOf(dialog).getView();

        field.setText("");
        // Typed as 5 then 0, the field passes through a lone 5 before reading 50, and only the
        // final 50 may be taken.
        field.append("5");
        field.append("0");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything posted by the click before the value is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(50, picked.get());
    }
}
