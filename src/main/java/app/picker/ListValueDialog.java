/*
 * Alert dialog that lists ListValueItem entries as radio buttons and reports the tapped one. The
 * constructor copies the passed list into its own items, then setupView inflates the layout,
 * attaches a ListValueAdapter over that copy and themes the background by the "AppTheme" setting.
 * Each row's click dismisses the dialog and forwards that row's item to the
 * OnValueSelectedListener, which may be null.
 */
package app.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

import java.util.ArrayList;

import app.user.AppSettings;

public class ListValueDialog extends AlertDialog {

    /**
     * Holds the same element references as the caller's list, but entries the caller adds or
     * removes afterwards do not change what the dialog shows.
     */
    private ArrayList items = new ArrayList();
    private ListView listView;
    private ListValueAdapter adapter;

    public interface OnValueSelectedListener {
        void onValueSelected(ListValueItem paramListValueItem);
    }

    private OnValueSelectedListener listener;

    public ListValueDialog(Context paramContext, ArrayList paramArrayList, OnValueSelectedListener paramContentValueChanged) {
        super(paramContext);
        this.listener = paramContentValueChanged;
        this.items.addAll(paramArrayList);
        setupView(paramContext);
    }

    /**
     * Static accessor the row click handlers use to reach the listener; it returns null when none
     * was given.
     */
    static OnValueSelectedListener getListener(ListValueDialog paramListValueDialog) {
        OnValueSelectedListener onValueSelectedListener=paramListValueDialog.listener;
        return onValueSelectedListener;
    }

    private void setupView(Context paramContext) {
        View localView = ((LayoutInflater)paramContext.getSystemService("layout_inflater")).inflate(ResourceIds.dialog_list_value, null);
        setView(localView);
        listView = (ListView) localView.findViewById(ResIds.value_list);
        adapter = new ListValueAdapter(paramContext, items);
        listView.setAdapter(adapter);
        // Values 2 and 3 select their themed backgrounds; any other value, including the default
        // 1, uses the default background.
        int i = AppSettings.getInstance().getInt("AppTheme", 1);
        if (2 == i) {
            localView.setBackgroundResource(ResourceIds.background_theme_2);
            return;
        }
        if (3 == i) {
            localView.setBackgroundResource(ResourceIds.background_theme_3);
            return;
        }else {
            localView.setBackgroundResource(ResourceIds.background_theme_default);
        }
    }

    private class ListValueAdapter extends BaseAdapter {
        Context context;
        /**
         * Set to the last checked item that getView renders, so it reflects only the rows drawn so
         * far, not the whole list.
         */
        ListValueItem selectedItem;
        LayoutInflater inflater;
        ArrayList items;

        ListValueAdapter(Context context, ArrayList items) {
            this.items = items;
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        }

        @Override
        public int getCount() {

            int count = this.items.size();
            return count;
        }

        @Override
        public Object getItem(int position) {

            Object item = this.items.get(position);
            return item;
        }

        @Override
        public long getItemId(int position) {

            // The position doubles as the id, so ids stay stable only while the list order stays
            // the same.
            return position;
        }

        @Override
        public View getView(int position, View convertview, ViewGroup viewGroup) {

            // A recycled row is reused when the list passes one, so every field below is reset on
            // each call rather than only when the row is inflated.
            if (convertview == null)
                convertview = this.inflater.inflate(ResourceIds.item_list_value, null);
            ((LinearLayout)convertview.findViewById(ResIds.value_item_extra)).setVisibility(View.GONE);
            RadioButton radio = (RadioButton)convertview.findViewById(ResIds.value_item_radio);

            final ListValueItem item = (ListValueItem)this.items.get(position);
            radio.setText(item.label);
            radio.setChecked(item.isChecked());
            if (item.isChecked())
                selectedItem = item;
            radio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the listener runs, and the listener receives
                    // the item captured for this row's position.
                    radio.setChecked(!radio.isChecked());
                    dismiss();
                    if (ListValueDialog.getListener(ListValueDialog.this) != null)
                        ListValueDialog.getListener(ListValueDialog.this).onValueSelected(item);
                }
            });
            // Row text color follows the same theme rule as the dialog background.
            int i = AppSettings.getInstance().getInt("AppTheme", 1);
            Context context1;
            if (2 == i) {
                context1 = this.context;
                radio.setTextColor(context1.getResources().getColor(ResourceIds.text_theme_2));
            } else if (3 == i) {
                context1 = this.context;
                radio.setTextColor(context1.getResources().getColor(ResourceIds.text_theme_3));
            } else {
                context1 = this.context;
                radio.setTextColor(context1.getResources().getColor(ResourceIds.text_theme_default));
            }
            return convertview;
        }
    }
}
