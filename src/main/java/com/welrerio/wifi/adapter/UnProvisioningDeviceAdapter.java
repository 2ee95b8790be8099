/*
 * Backs a list view of scanned devices that are not yet provisioned, each paired with a
 * provisioning status. addDevice adds a device once per MAC address, and updateStatus changes a
 * status in place; both run under the adapter's own lock and both refresh the list. getView turns
 * each scanned device into a row: the product id chooses the icon and name through DeviceFactory,
 * the scan RSSI chooses one of four signal icons, the display code is shown in hex and the status
 * chooses a status icon. isAllProvisioned reports whether every listed device has reached
 * PROVISIONED.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.blelibrary.scan.LEDNetWFDevice;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

import java.util.LinkedList;
import java.util.List;

public class UnProvisioningDeviceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Holds DeviceItem entries in insertion order; a position in this list is the adapter
     * position.
     */
    private List devices = new LinkedList();

    public enum ProvisioningStatus {
        NONE,
        PROVISIONING,
        PROVISIONED,
        FAILED,
        OVER_TIME
    }

    /**
     * Pairs a scanned device with its status. The device never changes, while the adapter replaces
     * the status through assignStatus.
     */
    public static class DeviceItem {
        private LEDNetWFDevice device;
        private ProvisioningStatus status;

        public DeviceItem(LEDNetWFDevice device, ProvisioningStatus status) {
            this.device = device;
            this.status = status;
        }

        static LEDNetWFDevice deviceOf(DeviceItem item) {
            return item.device;
        }

        static ProvisioningStatus statusOf(DeviceItem item) {
            return item.status;
        }

        static void assignStatus(DeviceItem item, ProvisioningStatus status) {
            item.status = status;
        }

        public LEDNetWFDevice getDevice() {
            return this.device;
        }

        public ProvisioningStatus getStatus() {
            return this.status;
        }
    }

    /**
     * Maps signal strength in dBm to one of four icon levels, with each threshold inclusive: -75
     * gives level 1, -60 and -50 give level 2, -30 gives level 3, and anything above -25, such as
     * -10, gives level 4.
     */
    private int rssiToIcon(int rssi) {
        if (rssi <= -75) {
            return ResourceIds.signalLevel1;
        }
        if (rssi <= -50) {
            return ResourceIds.signalLevel2;
        }
        if (rssi <= -25) {
            return ResourceIds.signalLevel3;
        }
        return ResourceIds.signalLevel4;
    }

    public UnProvisioningDeviceAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Ignores an item whose device has the same MAC address as one already listed, so repeated
     * scan results add no rows; the list refreshes only when an item is added.
     */
    public void addDevice(DeviceItem deviceItem) {
        synchronized (this) {
            for (DeviceItem deviceInList : (List<DeviceItem>) this.devices) {
                LEDNetWFDevice deviceItemInList = DeviceItem.deviceOf(deviceInList);
                LEDNetWFDevice deviceItemNew = DeviceItem.deviceOf(deviceItem);
                if (deviceItemInList.getMacAddress().equals(deviceItemNew.getMacAddress())) {
                    return;
                }
            }
            this.devices.add(deviceItem);
            notifyDataSetChanged();
        }
    }

    public DeviceItem getDeviceItem(int position) {
        return (DeviceItem) this.devices.get(position);
    }

    /**
     * Returns true for an empty list, since no item fails the check.
     */
    public boolean isAllProvisioned() {
        synchronized (this) {
            for (DeviceItem item : (List<DeviceItem>) this.devices) {
                if (item.getStatus() != ProvisioningStatus.PROVISIONED) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * A null target or status changes nothing. The status is written into the item passed in, so
     * the row changes only when that item is the same object held in the list.
     */
    public void updateStatus(DeviceItem target, ProvisioningStatus status) {
        synchronized (this) {
            if (target == null || status == null) {
                return;
            }
            DeviceItem.assignStatus(target, status);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.devices.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are cached in a ViewHolder stored as the tag;
        // recycled rows reuse the cached views.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(ResourceIds.itemUnprovisioningDevice, null);
            ViewHolder.setDeviceIcon(holder, (ImageView) convertView.findViewById(ResIds.deviceIcon));
            ViewHolder.setNameText(holder, (TextView) convertView.findViewById(ResIds.deviceNameText));
            ViewHolder.setMacText(holder, (TextView) convertView.findViewById(ResIds.deviceCodeText));
            ViewHolder.setSignalIcon(holder, (ImageView) convertView.findViewById(ResIds.signalIcon));
            ViewHolder.setStatusIcon(holder, (ImageView) convertView.findViewById(ResIds.statusIcon));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceItem target = (DeviceItem) this.devices.get(position);
        LEDNetWFDevice device = DeviceItem.deviceOf(target);
        // A temporary record named by the MAC address, with state 2, lets DeviceFactory build a
        // device model for the product id. That model supplies the row's icon and name.
        DeviceInfo dbInfo = new DeviceInfo();
        dbInfo.setState(2);
        dbInfo.setName(device.getMacAddress());
        BaseDeviceInfo deviceInfo = DeviceFactory.createDevice(device.getProductId(), dbInfo);
        ViewHolder.getSignalIcon(holder).setImageResource(rssiToIcon(device.getScanResult().getRssi()));
        ViewHolder.getDeviceIcon(holder).setImageResource(deviceInfo.getIconResId());
        ViewHolder.getDeviceIcon(holder).setColorFilter(Color.rgb(62, 161, 238));
        ViewHolder.getNameText(holder).setText(deviceInfo.getName());
        // The display code is shown as uppercase hex padded to at least two digits: 10 becomes A
        // and then 0A, while 300 stays 12C.
        String macText = Integer.toHexString(device.getDisplayCode()).toUpperCase();
        if (macText.length() <= 1) {
            macText = "0" + macText;
        }
        ViewHolder.getMacText(holder).setText(macText);
        // Every status case sets its own icon, so a recycled row never keeps the image from its
        // previous use.
        switch (DeviceItem.statusOf(target)) {
            case NONE:
                ViewHolder.getStatusIcon(holder).setImageResource(ResourceIds.statusNone);
                break;
            case PROVISIONING:
                ViewHolder.getStatusIcon(holder).setImageResource(ResourceIds.statusProvisioning);
                break;
            case PROVISIONED:
                ViewHolder.getStatusIcon(holder).setImageResource(ResourceIds.statusProvisioned);
                break;
            case FAILED:
                ViewHolder.getStatusIcon(holder).setImageResource(ResourceIds.statusFailed);
                break;
            case OVER_TIME:
                ViewHolder.getStatusIcon(holder).setImageResource(ResourceIds.statusOverTime);
                break;
        }
        return convertView;
    }

    /**
     * Caches a row's child views so that getView looks them up only once for each inflated row.
     */
    private static class ViewHolder {
        private ImageView deviceIcon;
        private ImageView signalIcon;
        private ImageView statusIcon;
        private TextView nameText;
        private TextView macText;

        static ImageView getDeviceIcon(ViewHolder holder) {
            return holder.deviceIcon;
        }

        static ImageView getSignalIcon(ViewHolder holder) {
            return holder.signalIcon;
        }

        static ImageView getStatusIcon(ViewHolder holder) {
            return holder.statusIcon;
        }

        static TextView getNameText(ViewHolder holder) {
            return holder.nameText;
        }

        static TextView getMacText(ViewHolder holder) {
            return holder.macText;
        }


        static void setDeviceIcon(ViewHolder holder,ImageView deviceIcon) {
            holder.deviceIcon = deviceIcon;
        }

        static void setSignalIcon(ViewHolder holder,ImageView signalIcon) {
            holder.signalIcon = signalIcon;
        }

        static void setStatusIcon(ViewHolder holder,ImageView statusIcon) {
            holder.statusIcon = statusIcon;
        }

        static void setNameText(ViewHolder holder,TextView nameText) {
            holder.nameText = nameText;
        }

        static void setMacText(ViewHolder holder,TextView macText) {
            holder.macText = macText;
        }
    }
}
