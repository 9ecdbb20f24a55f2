/*
 * Backs a list of notices with one inform_item per map, filling in the title, the content and a
 * formatted creation time, and reuses rows through a holder stored in the view's tag.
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
 * 通知信息: rows keyed title, content and create_time (Unix seconds).
 */
public class InformAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, Object>> list;

	public InformAdapter(Context context, List<HashMap<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Only replaces the list; the view refreshes after notifyDataSetChanged.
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
		// Returns the position rather than the notice map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// First use inflates the row and caches its three text views; later binds reuse them.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.inform_item, null);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		HashMap<String, Object> map = list.get(position);
		holder.tv_title.setText(Tools.formatString(map.get("title")));
		holder.tv_content.setText(Tools.formatString(map.get("content")));
		// The seconds value is passed to Tools.TimeToStr as text.
		holder.tv_time.setText(Tools.TimeToStr(Tools.formatString(map.get("create_time"))));
		return convertView;
	}

	class Holder {
		TextView tv_title;//标题
		TextView tv_content;//内容
		TextView tv_time;//时间
	}
}
