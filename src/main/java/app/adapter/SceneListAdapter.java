/*
 * Lists DeviceGroup entries with their name, a step-count line and a step button, highlighting the
 * row whose unique id matches the selected group. The caller supplies the click listener once, at
 * construction, and changes the highlight through setSelected. Because rows are reused, each
 * getView call rebinds both the colors and the button callback.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import app.model2.DeviceGroup;

import java.util.ArrayList;

public class SceneListAdapter extends BaseAdapter {
    Context context;
    ArrayList items;
    /**
     * Group to highlight; null means every row uses the normal colors.
     */
    DeviceGroup selected;
    LayoutInflater inflater;
    private OnStepClickListener listener;

    public interface OnStepClickListener {
        void onStepClick(DeviceGroup group2);
    }

    public SceneListAdapter(Context context, ArrayList items, OnStepClickListener onStepClickListener) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = onStepClickListener;
    }

    public DeviceGroup getItem(int position) {
        return (DeviceGroup) this.items.get(position);
    }

    /**
     * Only stores the group; rows change color the next time getView runs, which this method does
     * not trigger.
     */
    public void setSelected(DeviceGroup group) {
        this.selected = group;
    }

    public int getCount() {
        return this.items.size();
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final DeviceGroup group;
        if (convertView == null) {
            convertView = this.inflater.inflate(ResourceIds.n1, null);
        }
        TextView tvName = (TextView) convertView.findViewById(ResIds.g8);
        TextView tvInfo = (TextView) convertView.findViewById(ResIds.b8);
        ImageButton btnStep = (ImageButton) convertView.findViewById(ResIds.T7);
        group = (DeviceGroup) this.items.get(position);

        if (group != null) {
            tvName.setText(group.getName());
            // The braces sit in character classes so the regex matches the literal placeholder
            // {StepCount}; a group with 3 devices shows 3 in its place.
            tvInfo.setText(this.context.getString(ResourceIds4.A9).replaceAll("[{]StepCount[}]", String.valueOf(group.getDevices().size())));
        }

        // Ids are compared ignoring case, so ids abc and ABC both highlight the same row.
        if (this.selected == null || !this.selected.getUniId().equalsIgnoreCase(group.getUniId())) {
            tvName.setTextColor(this.context.getResources().getColor(ResourceIds.k));
            tvInfo.setTextColor(this.context.getResources().getColor(ResourceIds.c));
        } else {
            tvName.setTextColor(this.context.getResources().getColor(ResourceIds.l));
            tvInfo.setTextColor(this.context.getResources().getColor(ResourceIds.l));
        }

        // A new listener replaces the one set by the row's previous binding, so the button reports
        // the group that is shown now.
        btnStep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SceneListAdapter.this.listener.onStepClick(group);
            }
        });

        return convertView;
    }
}
