/*
 * Fills a list of an order's trace entries from maps, one order_details_item per entry showing its
 * text and formatted time, with rows reused through a holder in the view tag.
 */
package com.elvatix.qexpress.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvatix.qexpress.R;
import com.elvatix.qexpress.tools.Tools;

import java.util.HashMap;
import java.util.List;

/**
 * 物流信息: the order's trace entries, keyed content and create_time (Unix seconds).
 */
public class OrderFormDetailsAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, Object>> list;

	public OrderFormDetailsAdapter(Context context, List<HashMap<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Swaps the list only; call notifyDataSetChanged to redraw.
	 */
	public void setList(List<HashMap<String, Object>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// The position itself is returned, not the entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Inflated with no parent; the holder caches both text views for recycled rows.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.order_details_item, null);
			holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			holder.tv_stateTime = (TextView) convertView.findViewById(R.id.tv_stateTime);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		HashMap<String, Object> map = list.get(position);
		holder.tv_state.setText(Tools.formatString(map.get("content")));
		// create_time goes to Tools.TimeToStr as a string.
		holder.tv_stateTime.setText(Tools.TimeToStr(Tools.formatString(map.get("create_time"))));
		return convertView;
	}

	class Holder {
		TextView tv_state;//物流状态
		TextView tv_stateTime;//时间
	}
}
