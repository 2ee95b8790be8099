/*
 * Shows each element of a list of NamedItem objects as a single text row holding its name. getView
 * reuses a recycled row when one is given and inflates item_text otherwise. Every element must be
 * a NamedItem, or the cast in getView fails.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResId;

import app.geo.NamedItem;

import java.util.List;

public class TextItemAdapter extends BaseAdapter {
    private Context context;
    private List items;
    private final LayoutInflater inflater;

    public TextItemAdapter(Context context, List list) {
        this.context = context;
        this.items = list;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int i) {
        return this.items.get(i);
    }

    public long getItemId(int i) {
        return (long) i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // Only a missing view is inflated; a recycled row just gets its text replaced.
        if (view == null) {
            view = this.inflater.inflate(LayoutIds.item_text, null);
        }

        ((TextView) view.findViewById(ResId.item_text)).setText(((NamedItem) this.items.get(i)).getName());
        return view;
    }
}
