/*
 * Binds a list of SceneGroup objects to rows showing the group's name, a count label, a mode label
 * and a strip of color swatches. Rows are reused through convertView. Each swatch slot i is filled
 * from the group's item numbered i+1, so the length of the view's color array decides how many
 * items are read.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.view.Color16View;

import java.util.ArrayList;

import app.dao.SceneUtils;
import app.model2.SceneGroup;
import app.model2.SceneItem2;

public class Color16ListAdapter extends BaseAdapter {
    /**
     * Raw list whose elements are cast to SceneGroup on every read, so any other element type
     * fails with ClassCastException.
     */
    ArrayList items;
    Context context;
    LayoutInflater inflater;

    public Color16ListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public SceneGroup getItem(int position) {
        return (SceneGroup) this.items.get(position);
    }

    public int getCount() {
        return this.items.size();
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(ResourceIds.m1, null);
        }

        Color16View c16v = (Color16View) convertView.findViewById(ResIds.N7);
        TextView title = (TextView) convertView.findViewById(ResIds.O7);
        TextView mode = (TextView) convertView.findViewById(ResIds.P7);
        TextView count = (TextView) convertView.findViewById(ResIds.Q7);
        SceneGroup item = (SceneGroup) this.items.get(position);

        if (item != null) {
            title.setText(item.getName());

            // The shown count is one more than getCount(), so a group reporting 3 displays the
            // label followed by 4.
            count.setText(context.getString(ResourceIds4.Da)+String.valueOf(item.getCount()+1));

            // Only three index values set the mode text; any other index leaves whatever text the
            // reused row already held.
            if (item.getIndex() == SceneUtils.defaultMode) {
                mode.setText(ResourceIds4.ya);
            } else if (item.getIndex() == SceneUtils.modeThree) {
                mode.setText(ResourceIds4.Ea);
            } else if (item.getIndex() == SceneUtils.modeOne) {
                mode.setText(ResourceIds4.ta);
            }

            int[] targets = c16v.getColors();

            for (int i = 0; i < targets.length; i++) {
                SceneItem2 si = item.findItem(i + 1);

                // A missing item paints the slot with 0; for example, slot 0 looks up item 1 and
                // gets 0 when findItem returns null.
                c16v.setColor(i, si != null ? si.getItemType() : 0);
            }
        }

        return convertView;
    }
}
