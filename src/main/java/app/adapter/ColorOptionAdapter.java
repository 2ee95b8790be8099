/*
 * Feeds a list of ListValueItem rows into an AdapterView in one of two modes fixed at
 * construction. In plain mode each row is a radio button labelled with the item's label. In detail
 * mode the item's data is read as a SceneGroup, and the row also shows a 16-slot color strip, the
 * group name and a mode-plus-count line. Both modes set the radio button's checked state from the
 * item.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.R;
import com.welrerio.wifi.view.Color16View;

import java.util.ArrayList;

import app.dao.SceneUtils;

import app.model2.SceneGroup;

import app.model2.SceneItem2;

public class ColorOptionAdapter extends BaseAdapter {
    Context context;
    ArrayList items;
    LayoutInflater inflater;
    /**
     * When true, rows take the detail path and every item's data must be a SceneGroup, or the cast
     * in getView fails.
     */
    private boolean showDetails;

    public ColorOptionAdapter(Context context, ArrayList items, boolean showDetails) {
        this.items = items;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.showDetails = showDetails;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // In detail mode a fresh row is inflated on every call instead of reusing the recycled
        // view, so color slots left unset below keep the view's initial colors rather than another
        // row's.
        if (view == null || this.showDetails) {
            view = this.inflater.inflate(R.layout.list_item_option_color, (ViewGroup) null);
        }
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.rb_tv_group_to);
        Color16View color16View = (Color16View) view.findViewById(R.id.scene_list_item_color);
        TextView textView = (TextView) view.findViewById(R.id.tv_scene_name);
        TextView detailText = (TextView) view.findViewById(R.id.tv_scene_detail);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.scene_list_item_detail);
        linearLayout.setVisibility(this.showDetails ? View.VISIBLE : View.GONE);
        ListValueItem listValueItem = (ListValueItem) this.items.get(position);
        if (this.showDetails) {
            SceneGroup sceneGroup = (SceneGroup) listValueItem.data;
            String name = sceneGroup.getName();
            // Scene items are numbered from 1, color slots from 0
            for (int slot = 0; slot < 16; slot++) {
                SceneItem2 sceneItem = sceneGroup.findItem(slot + 1);
                if (sceneItem != null) {
                    color16View.setColor(slot, sceneItem.getItemType());
                }
            }
            int count = sceneGroup.getCount();
            int index = sceneGroup.getIndex();
            textView.setText(name);
            // The mode label comes from comparing the group's index with three SceneUtils
            // constants, and is empty for any other index; the number shown is the count plus one,
            // so a count of 2 reads as 3.
            detailText.setText((index == SceneUtils.defaultMode ? this.context.getString(R.string.scene_mode_auto) : index == SceneUtils.modeThree ? this.context.getString(R.string.scene_mode_music_3) : index == SceneUtils.modeOne ? this.context.getString(R.string.scene_mode_music_1) : "") + " , " + this.context.getString(R.string.Group_Connecting) + String.valueOf(count + 1));
        } else {
            radioButton.setText(listValueItem.label);
        }
        radioButton.setChecked(listValueItem.isChecked());
        return view;
    }
}
