package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.ResourceIds;

import java.util.ArrayList;

/**
 * Generic PopupWindow that displays a list of {@link ListValueItem} entries.
 * Subclasses must implement {@link #onItemSelected(int, ListValueItem)} to
 * handle the user's selection.
 */
public abstract class ValuePickerPopup extends BasePopup {

    // ── Instance state ────────────────────────────────────────────────────────
    
    ArrayList items;                // list of selectable value items
    ValueListAdapter adapter;       // backs the list view

    // ── Views ────────────────────────────────────────────────────────────────
    
    TextView titleView;         // dialog title (tap to dismiss)
    ListView listView;          // list of items   (tap to select)
    TextView messageView;       // optional message

    // ── Constructor ───────────────────────────────────────────────────────────

    public ValuePickerPopup(Context ctx) {
        super(ctx);
        
        // Content must exist before bindViews() looks up its views.
        inflateContent(ResourceIds.popup_value_picker);
        
        bindViews();
    }

    // ── View binding ──────────────────────────────────────────────────────────

    private void bindViews() {
        // Bind view references
        titleView = (TextView) this.getContentView().findViewById(ViewIds.picker_title);
        listView = (ListView) this.getContentView().findViewById(ViewIds.picker_list);
        messageView = (TextView) this.getContentView().findViewById(ViewIds.picker_message);

        // Apply theme colors
        setTextColorsByTheme(this.getContext(), titleView);

        // Item click handler — dismiss popup and notify subclass
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            	// setItems() must run before any click, since the position indexes into items.
            	ListValueItem item = (ListValueItem) items.get(position);
                // The popup is dismissed before the subclass callback runs, so the callback can
                // open another popup.
                ValuePickerPopup.this.dismissPopup();
                ValuePickerPopup.this.onItemSelected(position, item);
            }
        });
        
        // Dismiss when the content view is tapped
        this.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the content area outside the list close the popup without a selection.
                ValuePickerPopup.this.dismissPopup();
            }
        });
        
        // Dismiss when touching the title
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ValuePickerPopup.this.popupWindow != null) {
                    ValuePickerPopup.this.popupWindow.dismiss();
                }
            }
        });
    }

    // ── Abstract callback ─────────────────────────────────────────────────────

    /**
     * Called when the user selects an item from the list.
     */
    public abstract void onItemSelected(int index, ListValueItem item);

    // ── Data ─────────────────────────────────────────────────────────────────

    /**
     * Sets the list of items to display.
     */
    public void setItems(ArrayList newItems) {
        // The adapter keeps the same list, so clicks and rows index the same entries; each call
        // replaces the adapter.
        this.items = newItems;
        this.adapter = new ValueListAdapter(this.getContext(), newItems);
        this.listView.setAdapter(adapter);
    }

    // ── Show / dismiss ────────────────────────────────────────────────────────

    /**
     * Shows the popup anchored to the given view with an optional message.
     */
    public void showWithMessage(View anchorView, String message) {
        // A new PopupWindow is built on every show.
        popupWindow = new PopupWindow(this.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

        // Show or hide the message label
        if (message == null || message.isEmpty()) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }

    /** Dismisses the popup if it has been created. */
    @Override
    public void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /** Shows the popup over the given anchor view with no message. */
    @Override
    public void showPopup(View anchor) {
        showWithMessage(anchor, null);   // delegate to showWithMessage with no message
    }

    // ── Adapter ──────────────────────────────────────────────────────────────

    /**
     * Simple list adapter that renders each {@link ListValueItem} as a single TextView
     * row using the theme-aware text color.
     */
    static class ValueListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList items;
        private int selectedIndex = -1;

        public ValueListAdapter(Context ctx, ArrayList items) {
            this.context = ctx;
            this.items = items;
        }

        @Override
        public ListValueItem getItem(int position) {
            return (ListValueItem) items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");

            // Recycled rows are reused, and only new ones are inflated.
            if (convertView == null) {
                convertView = inflater.inflate(ResourceIds.item_value_picker, null);
            }

            // Bind view and apply theme colors
            TextView labelView = (TextView) convertView.findViewById(ViewIds.item_label);
            // Theme colors are reapplied on every bind because the row may be recycled.
            BasePopup.setTextColorsByTheme(context, labelView);

            // Populate from data model
            ListValueItem item = (ListValueItem) getItem(position);
            // A null entry leaves the label text as it was.
            if (item != null) {
                labelView.setText(item.label);
            }

            return convertView;
        }
    }
}
