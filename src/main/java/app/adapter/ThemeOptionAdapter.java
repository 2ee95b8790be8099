/*
 * Lists ListValueItem options as text rows whose colors depend on whether each is checked and on
 * the app theme saved in AppSettings. getView picks background and text color from those two
 * inputs. selectItem moves the check and refreshes, and getSelectedItem reads it back.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.R;

import java.util.List;

import app.user.AppSettings;

public class ThemeOptionAdapter extends BaseAdapter {
    private Context context;
    private List items;
    private final LayoutInflater inflater;
    /**
     * Read once in the constructor with 1 as the default, so a theme saved later is not seen here.
     * Values 2 and 3 have their own colors, and every other value takes the default branch.
     */
    private final int themeId;

    public ThemeOptionAdapter(Context context, List list) {
        this.context = context;
        this.items = list;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.themeId = AppSettings.getInstance().getInt("AppTheme", 1);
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
        // Recycled rows are reused as they are; this works because both branches below reset the
        // background and text color, so no style carries over from another item.
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_option_theme, (ViewGroup) null);
        }
        TextView textView = (TextView) view.findViewById(R.id.tv_setting_push_value);
        ListValueItem listValueItem = (ListValueItem) this.items.get(position);
        textView.setText(((ListValueItem) this.items.get(position)).label);
        // A checked row gets a transparent background and stands out only by its text color;
        // unchecked rows get a theme background, for example bg_cir_cl2 for theme 3.
        if (listValueItem.isChecked()) {
            textView.setBackgroundColor(Color.TRANSPARENT);
            applyTextColor(textView, true);
        } else {
            applyTextColor(textView, false);
            int theme = this.themeId;
            if (theme == 2) {
                textView.setBackgroundResource(R.color.theme_effect_cl2);
            } else if (theme == 3) {
                textView.setBackgroundResource(R.color.bg_cir_cl2);
            } else {
                textView.setBackgroundResource(R.color.bg_cir_cl1);
            }
        }
        return view;
    }

    /**
     * Maps the checked flag and the theme to one of six colors: themes 2 and 3 each have a checked
     * and an unchecked color, and any other theme uses black when checked and text_32 otherwise.
     */
    private void applyTextColor(TextView textView, boolean checked) {
        if (checked) {
            int theme = this.themeId;
            if (theme == 2) {
                textView.setTextColor(this.context.getResources().getColor(R.color.theme_effect_cl1));
                return;
            } else if (theme == 3) {
                textView.setTextColor(this.context.getResources().getColor(R.color.theme_sygz_cl1));
                return;
            } else {
                textView.setTextColor(this.context.getResources().getColor(R.color.black));
                return;
            }
        }
        int theme = this.themeId;
        if (theme == 2) {
            textView.setTextColor(this.context.getResources().getColor(R.color.theme_zongse));
        } else if (theme == 3) {
            textView.setTextColor(this.context.getResources().getColor(R.color.theme_sygz_cl2));
        } else {
            textView.setTextColor(this.context.getResources().getColor(R.color.text_32));
        }
    }

    /**
     * Clears every item and then checks each one equal to the argument, so duplicate equal items
     * all end up checked, and with no match none is.
     */
    public void selectItem(ListValueItem listValueItem) {
        for (Object item : this.items) {
            ListValueItem listValueItem2 = (ListValueItem) item;
            listValueItem2.setChecked(false);
            if (listValueItem2.equals(listValueItem)) {
                listValueItem2.setChecked(true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the first checked item, or null when none is checked.
     */
    public ListValueItem getSelectedItem() {
        for (ListValueItem listValueItem : (List<ListValueItem>) this.items) {
            if (listValueItem.isChecked()) {
                return listValueItem;
            }
        }
        return null;
    }
}
