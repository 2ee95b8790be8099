/*
 * Backs an expandable Wi-Fi list with two lists of WifiInfo objects. It shows either one group of
 * scanned networks or, once grouping is on, a saved group followed by a scanned group.
 * getChildrenCount, getChild and getChildView all map positions the same way, so group 0 reads
 * savedNetworks only when grouped is true. Each row shows the SSID, a signal icon picked from the
 * scan result's level, and a lock icon unless the security type is 0.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.StringIds;

import java.util.ArrayList;

public class WifiListAdapter extends BaseExpandableListAdapter {
   private Context context;
   private final LayoutInflater inflater;
   /**
    * Selects the layout: false gives one group of scanned networks, true gives two groups with the
    * saved networks first.
    */
   private boolean grouped;
   /**
    * Raw lists whose elements are cast to WifiInfo in getChildView, so each entry must be a
    * WifiInfo.
    */
   private ArrayList savedNetworks;
   private ArrayList scannedNetworks;

   public WifiListAdapter(Context context, ArrayList savedNetworks, ArrayList scannedNetworks) {
      this.savedNetworks = savedNetworks;
      this.scannedNetworks = scannedNetworks;
      this.grouped = false;
      this.context = context;
      // The string is the system service name for the layout inflater, and the result is kept for
      // inflating every row and header.
      this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
   }

   /**
    * Only changes the flag; the list view sees the new group count when it next queries the
    * adapter.
    */
   public void setGrouped(boolean grouped) {
      this.grouped = grouped;
   }

   @Override
   public Object getChild(int groupPosition, int childPosition) {
      return this.grouped?(groupPosition == 0?this.savedNetworks.get(childPosition):this.scannedNetworks.get(childPosition)):this.scannedNetworks.get(childPosition);
   }

   @Override
   public long getChildId(int groupPosition, int childPosition) {
      // Ids restart at 0 in each group, so they are not unique across groups, which matches
      // hasStableIds returning false.
      return (long)childPosition;
   }

   @Override
   public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
      convertView = this.inflater.inflate(LayoutIds.wifi_child_item, (ViewGroup)null);
      WifiInfo info;
      if(this.grouped) {
         if(groupPosition == 0) {
            info = (WifiInfo)this.savedNetworks.get(childPosition);
         } else {
            info = (WifiInfo)this.scannedNetworks.get(childPosition);
         }
      } else {
         info = (WifiInfo)this.scannedNetworks.get(childPosition);
      }

      TextView ssidView = (TextView)convertView.findViewById(ResIds.wifi_ssid);
      ImageView signalView = (ImageView)convertView.findViewById(ResIds.wifi_signal);
      ImageView lockView = (ImageView)convertView.findViewById(ResIds.wifi_lock);
      ssidView.setText(info.getSsid());
      // Signal icon chosen by RSSI level in dBm
      if(info.getScanResult().level > -60) {
         signalView.setImageResource(ResourceIds.ic_wifi_signal_4);
      } else if(info.getScanResult().level > -70) {
         signalView.setImageResource(ResourceIds.ic_wifi_signal_3);
      } else if(info.getScanResult().level > -80) {
         signalView.setImageResource(ResourceIds.ic_wifi_signal_2);
      } else {
         signalView.setImageResource(ResourceIds.ic_wifi_signal_1);
      }

      // Security type 0 stops the lock view from drawing; other types leave it as inflated.
      if(info.getSecurityType() == 0) {
         lockView.setWillNotDraw(true);
      }

      return convertView;
   }

   @Override
   public int getChildrenCount(int groupPosition) {
      return this.grouped?(groupPosition == 0?this.savedNetworks.size():this.scannedNetworks.size()):this.scannedNetworks.size();
   }

   @Override
   public Object getGroup(int groupPosition) {
      return null;
   }

   @Override
   public int getGroupCount() {
      // Two groups when grouped, otherwise one group whose header getGroupView hides.
      return this.grouped?2:1;
   }

   @Override
   public long getGroupId(int groupPosition) {
      return (long)groupPosition;
   }

   @Override
   public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      convertView = this.inflater.inflate(LayoutIds.wifi_group_item, (ViewGroup)null);
      TextView titleView = (TextView)convertView.findViewById(ResIds.group_title);
      if(this.grouped) {
         if(groupPosition == 0) {
            titleView.setText(StringIds.saved_networks);
         } else {
            titleView.setText(StringIds.scanned_networks);
         }
      } else {
         // The header takes no space when there is only one group.
         titleView.setVisibility(View.GONE);
      }

      return convertView;
   }

   @Override
   public boolean hasStableIds() {
      return false;
   }

   @Override
   public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
   }
}
