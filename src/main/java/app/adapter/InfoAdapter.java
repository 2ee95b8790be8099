/*
 * Shows ParamItem rows with a title, an optional tip line and an icon, and forwards row clicks to
 * a ClickListener set after construction. getView reuses convertView, so every visual property and
 * the click handler is reset on each bind. A row is clickable only when its item is both enabled
 * and checked; enabled also switches the title to the clickable color.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrerio.wifi.ColorRes;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.Model.ParamItem;

import java.util.ArrayList;

public class InfoAdapter extends BaseAdapter {
	private Context context;
	private ArrayList items;
	private ClickListener listener;

	public InfoAdapter(Context context, ArrayList items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null) {
			itemView = View.inflate(context, LayoutIds.item_info, null);
		}
		
		TextView tvTitle = (TextView)itemView.findViewById(ViewIds.tv_info_title);
		TextView tvTips = (TextView)itemView.findViewById(ViewIds.tv_info_tips);

		ImageView containerTipsIcon = (ImageView)itemView.findViewById(ViewIds.iv_info_icon);
		
		final ParamItem item = (ParamItem)items.get(position);

		containerTipsIcon.setVisibility(item.checked ? View.VISIBLE : View.GONE);
		
		tvTitle.setText(item.label);
		tvTitle.setTextColor(context.getResources().getColor(item.enabled ? ColorRes.text_clickable : ColorRes.text_normal));
		
		// The tip line shows the iconUrl text itself and is hidden when it is null or empty.
		if (!TextUtils.isEmpty(item.iconUrl)) {
			tvTips.setVisibility(View.VISIBLE);
			tvTips.setText(item.iconUrl);
		} else {
			tvTips.setVisibility(View.GONE);
		}
		
		View container = itemView.findViewById(ViewIds.layout_info_container);
		// Clearing first stops a recycled row from keeping the handler of the item it showed
		// before.
		container.setOnClickListener(null);
		if (item.enabled) {
			if(item.checked){
				container.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The listener is read at click time, so one set later through setListener
						// still receives clicks; without one, clicks do nothing.
						if (listener != null) {
							listener.onItemClick(item);
						}
					}	
				});
			}
		}
		return itemView;
	}
	
	public interface ClickListener {
		public void onItemClick(ParamItem item);
	}

	public void setListener(ClickListener listener) {
		this.listener = listener;
	}
}
