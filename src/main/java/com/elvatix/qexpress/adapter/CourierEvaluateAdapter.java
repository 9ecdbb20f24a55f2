/*
 * Feeds a list view with rating rows taken from maps, one inflated courier_item per row, and
 * reuses rows through a holder kept in the view's tag.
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
 * 快递员评价: rows keyed couName (who rated) and cou_content (the comment).
 */
public class CourierEvaluateAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, Object>> list;

	public CourierEvaluateAdapter(Context context, List<HashMap<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Only swaps the list; the view shows the new rows after notifyDataSetChanged.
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
		// Returns the position, not the row map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A new row is inflated and its text views are cached once; a recycled row gets them back
		// from its tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.courier_item, null);
			holder.couName = (TextView) convertView.findViewById(R.id.couName);
			holder.cou_content = (TextView) convertView.findViewById(R.id.cou_content);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Both texts are set on every bind, so a recycled row never keeps old content.
		HashMap<String, Object> map = list.get(position);
		holder.couName.setText(Tools.formatString(map.get("couName")));
		holder.cou_content.setText(Tools.formatString(map.get("cou_content")));
		return convertView;
	}

	class Holder {
		TextView couName;//评价人
		TextView cou_content;//评价内容
	}
}
