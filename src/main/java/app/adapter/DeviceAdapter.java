/*
 * Binds a list of BaseDeviceInfo objects to device rows that show the name, a MAC-and-firmware
 * line and three connection-status icons. getView inflates a new item_device row on every call
 * rather than reusing convertView, then fills it from the item at that position. getCount and
 * getItem read the same list passed to the constructor, so later changes to that list appear once
 * the owner notifies the adapter.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.DrawableIds;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResId;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {
    private Context context;
    /**
     * The starting empty list is replaced by the constructor argument, so the adapter holds the
     * caller's list rather than a copy.
     */
    private ArrayList items = new ArrayList();
    private final LayoutInflater inflater;

    public DeviceAdapter(Context context, ArrayList tItems) {
        this.items = tItems;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
    	// Because the row is inflated fresh each time, no visibility state can carry over from an
    	// earlier item.
    	convertView = this.inflater.inflate(LayoutIds.item_device, null);
        BaseDeviceInfo deviceInfo = (BaseDeviceInfo) items.get(i);
        TextView devTextView = (TextView) convertView.findViewById(ResId.device_name);
        TextView macTextView = (TextView) convertView.findViewById(ResId.device_mac);
        // The field names do not match the ids: the view found by local_status_icon shows the
        // local connection state, the one from remote_status_icon shows the remote state, and the
        // one from ble_status_icon shows the BLE state.
        ImageView blueTooth = (ImageView) convertView.findViewById(ResId.local_status_icon);
        ImageView local = (ImageView) convertView.findViewById(ResId.remote_status_icon);
        ImageView cloud = (ImageView) convertView.findViewById(ResId.ble_status_icon);
        devTextView.setText(deviceInfo.getMacAddress());
        // The second line is the MAC, then " , v", then the firmware version; firmware 12 gives
        // "<mac> , v12".
        StringBuilder sb = new StringBuilder();
        sb.append(deviceInfo.getMacAddress());
        sb.append(" , v");
        sb.append(deviceInfo.getFirmwareVersion());
        macTextView.setText(sb.toString());
        devTextView.setText(deviceInfo.getName());
        // While the device is connecting, all three icons are hidden and the image and visibility
        // updates below are skipped.
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.Connecting) {
            local.setVisibility(View.GONE);
            blueTooth.setVisibility(View.GONE);
            cloud.setVisibility(View.GONE);
            return convertView;
        }
        cloud.setImageResource(deviceInfo.getBleConnectionStatus() == BaseDeviceInfo.ConnectionStatusBle.BleOnline ? DrawableIds.ble_online : DrawableIds.ble_offline);
        blueTooth.setImageResource(deviceInfo.getLocalConnectionStatus() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected ? DrawableIds.local_connected : DrawableIds.local_disconnected);
        local.setImageResource(deviceInfo.getRemoteConnectionStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine ? DrawableIds.remote_online : DrawableIds.remote_offline);
        // Type value 0 shows the local and remote icons and hides BLE, 1 shows all three, and 2
        // shows only BLE. Any other value keeps the visibility from the freshly inflated layout.
        switch (deviceInfo.getConnectionType().getValue()) {
            case 0:
                local.setVisibility(View.VISIBLE);
                blueTooth.setVisibility(View.VISIBLE);
                cloud.setVisibility(View.GONE);
                break;
            case 1:
                local.setVisibility(View.VISIBLE);
                blueTooth.setVisibility(View.VISIBLE);
                cloud.setVisibility(View.VISIBLE);
                break;
            case 2:
                local.setVisibility(View.GONE);
                blueTooth.setVisibility(View.GONE);
                cloud.setVisibility(View.VISIBLE);
                break;
        }
        return convertView;
    }
}
