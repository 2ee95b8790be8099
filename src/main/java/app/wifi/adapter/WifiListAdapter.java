/*
 * Feeds an expandable list with Wi-Fi network rows taken from two lists it holds by reference.
 * When ungrouped there is one group with a hidden title, backed by the second list. When grouped,
 * group 0 shows the first list and group 1 the second, each under its own title. getChildrenCount,
 * getChild and getChildView all choose the list by this same rule. After setGrouped or any change
 * to the lists, the adapter's owner needs to call notifyDataSetChanged so the view re-reads the
 * counts.
 */
package app.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.StringIds;

import java.util.ArrayList;

/**
 * WIFI列表适配器
 */
public class WifiListAdapter extends BaseExpandableListAdapter {

    /**
     * Read only while grouped is true, as the children of group 0.
     */
    private ArrayList firstList;// 分组时第一组的列表
    /**
     * Starts false and switches the adapter between one and two groups.
     */
    private boolean grouped;// 是否进行分组
    private Context context;
    private final LayoutInflater inflater;
    /**
     * Backs group 1 when grouped, and the only group otherwise.
     */
    private ArrayList secondList; // 第二组（未分组时唯一显示）的列表

    @Override
    public boolean hasStableIds() {
        // Ids are positions rather than item identities, so they change whenever the lists change.
        return false;
    }

    // 子项是否可选中
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * @param flist 分组时第一组的列表
     * @param slist 第二组（未分组时唯一显示）的列表
     */
    public WifiListAdapter(Context context, ArrayList flist, ArrayList slist) {
        this.firstList = flist;
        this.secondList = slist;
        this.grouped = false;
        this.context = context;
        // Fetched once here and used by both view methods.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (this.grouped){
            if(groupPosition==0){
                return this.firstList.get(childPosition);
            }
            return this.secondList.get(childPosition);
        }
        return this.secondList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child position alone is the id, so children of different groups share ids.
        return (long) childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        BLERouterWifiInfo info;
        // A new row is inflated on every call and the recycled view is ignored. Because of that,
        // settings such as the hidden secure icon never carry over from another item.
        View row = this.inflater.inflate(LayoutIds.wifiListItem, (ViewGroup) null);
        if (this.grouped){
            if(groupPosition==0){
                info = (BLERouterWifiInfo) this.firstList.get(childPosition);
            }else{
                info = (BLERouterWifiInfo) this.secondList.get(childPosition);
            }
        }else{
            info = (BLERouterWifiInfo) this.secondList.get(childPosition);
        }
        TextView textView = (TextView) row.findViewById(ResIds.wifiNameText);
        ImageView imageView = (ImageView) row.findViewById(ResIds.wifiSignalIcon);
        ImageView imageView2 = (ImageView) row.findViewById(ResIds.wifiSecureIcon);
        // Both lists must hold only BLERouterWifiInfo items, because rows cast them directly.
        textView.setText(info.getS());
        // 按信号强度选择图标: 最好->良好->一般->较差
        if (info.getR() > -60) {
            imageView.setImageResource(ResourceIds.wifiSignalStrong);
        } else if (info.getR() > -70) {
            imageView.setImageResource(ResourceIds.wifiSignalGood);
        } else if (info.getR() > -80) {
            imageView.setImageResource(ResourceIds.wifiSignalFair);
        } else {
            imageView.setImageResource(ResourceIds.wifiSignalWeak);
        }
        // When getA is 0 the secure icon is set not to draw, and any other value leaves it as the
        // layout defines it.
        if (info.getA() == 0) {
            imageView2.setWillNotDraw(true);
        }
        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (this.grouped){
            if(groupPosition == 0){
                return this.firstList.size();
            }
            return this.secondList.size();
        }
        return this.secondList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Groups carry no data object, and getGroupView picks the title from the position alone.
        return null;
    }

    @Override
    public int getGroupCount() {
        if (this.grouped) {
            return 2;
        }
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        // Group headers are also inflated fresh on each call.
        View row = this.inflater.inflate(LayoutIds.wifiListGroup, (ViewGroup) null);
        TextView textView = (TextView) row.findViewById(ResIds.groupTitleText);
        if (this.grouped) {
            if (groupPosition == 0) {
                textView.setText(StringIds.firstGroupTitle);
            } else {
                textView.setText(StringIds.secondGroupTitle);
            }
        } else {
            // In the single-group mode the header stays but its title is hidden.
            textView.setVisibility(View.GONE);
        }
        return row;
    }
}
