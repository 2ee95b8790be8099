/*
 * Binds two scene groups into one row view in turn and checks that the reused row's Color16View
 * holds only the second group's single colour.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.view.Color16View;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.dao.SceneUtils;
import app.model2.SceneGroup;

/** The custom-mode list: each row's colour slots show its own group. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class Color16ListAdapterTest {

    @Test
    public void recycledRowShowsOnlyTheNewGroupsColors() {
        SceneGroup four = SceneUtils.createGradient("Four");
        SceneGroup one = SceneUtils.createGradient("One");
        // One yellow stop, so every slot after the first has no colour of its own.
        one.setItems(new ArrayList<>(Arrays.asList(SceneUtils.createColorStop(Color.YELLOW, 1, one.getUniId()))));
        Color16ListAdapter adapter = new Color16ListAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(four, one)));

        View row = adapter.getView(0, null, null);
        // Reusing the position-0 row as convertView makes the adapter rebind a used row instead of
        // inflating a new one.
        adapter.getView(1, row, null);

        int[] colors = ((Color16View) row.findViewById(ResIds.N7)).getColors();
        assertEquals(Color.YELLOW, colors[0]);
        // Zero here means nothing from the first group survived the rebind.
        assertEquals(0, colors[1]);
        assertEquals(0, colors[3]);
    }
}
