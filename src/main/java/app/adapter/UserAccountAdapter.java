/*
 * Lists user accounts by user name, one text row each, reusing recycled rows and inflating
 * item_user_account only when none is given. getItem returns the element already cast to
 * SOUserAccount, so every element must be one.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResId;

import java.util.List;

public class UserAccountAdapter extends BaseAdapter {
    Context context;
    List items;
    LayoutInflater inflater;

    public UserAccountAdapter(Context context, List list) {
        this.items = list;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Narrows the return type so callers get the account without casting. A non-account element
     * throws ClassCastException here.
     */
    public SOUserAccount getItem(int i) {
        return (SOUserAccount) this.items.get(i);
    }

    public int getCount() {
        return this.items.size();
    }

    public long getItemId(int i) {
        return (long) i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row keeps its layout and only its user-name text is rewritten below.
        if (view == null)
            view = inflater.inflate(LayoutIds.item_user_account,null);
        ((TextView) view.findViewById(ResId.user_name)).setText(((SOUserAccount)this.items.get(i)).userName);
        return view;
    }

}
