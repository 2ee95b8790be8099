/*
 * Lists Wi-Fi entries by name. BLE entries show the device name with its WF00/WF01 parts removed
 * and a "(BLE + Wi-Fi)" suffix; plain entries show their SSID. getView inflates a new
 * item_wifi_info row on every call instead of reusing convertView, then casts the element at that
 * position to WifiInfo.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResId;

import java.util.ArrayList;

public class WifiInfoAdapter extends BaseAdapter {
    private Context context;
    private ArrayList items = new ArrayList();
    private final LayoutInflater inflater;

    public WifiInfoAdapter(Context context, ArrayList tItems) {
        this.items = tItems;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
    	// Inflating fresh rows means no text from an earlier item can remain in a reused row.
    	convertView = inflater.inflate(LayoutIds.item_wifi_info, null);
        WifiInfo wifiInfo = (WifiInfo) items.get(i);
        TextView textView = (TextView) convertView.findViewById(ResId.wifi_name);
        if (wifiInfo instanceof BleWifiInfo) {
            BleWifiInfo bleWifiInfo = (BleWifiInfo) wifiInfo;
            // replace removes every occurrence of "WF00" and "WF01" anywhere in the name, not only
            // at its start.
            String s = bleWifiInfo.getDeviceName().replace("WF00", "").replace("WF01", "");
            String sb = bleWifiInfo.isHasWifiSignal() ? s + "(BLE + Wi-Fi)" : s + "(BLE + Wi-Fi)";
            textView.setText(sb);
        } else {
            textView.setText(wifiInfo.getSsid());
        }
        return convertView;
    }

}
