/*
 * Lists vouchers from maps, each showing its price and expiry date. A single flag set by the
 * caller styles every row, with 2 giving the grey expired look and any other value the coloured
 * one. Rows are reused through a holder stored in the view's tag.
 */
package com.elvatix.qexpress.adapter;

import android.content.Context;
import android.graphics.Color;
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
 * Q券: rows keyed price and end_time (Unix seconds). Flag 1 draws unused vouchers in colour,
 * flag 2 draws expired ones greyed.
 */
public class QTicketAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, Object>> list;
	/**
	 * Starts at 1, so rows draw in colour until setFlag says otherwise.
	 */
	private int flag = 1;

	public QTicketAdapter(Context context, List<HashMap<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	public void setList(List<HashMap<String, Object>> list) {
		this.list = list;
	}

	/** 1 未使用, 2 已过期 */
	public void setFlag(int flag) {
		// Applies to all rows at the next bind; the list redraws after notifyDataSetChanged.
		this.flag = flag;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.ac_qticket_item, null);
			holder.rl_bg = convertView.findViewById(R.id.rl_bg);
			holder.qt_price = (TextView) convertView.findViewById(R.id.qt_price);
			holder.yxq_time = (TextView) convertView.findViewById(R.id.yxq_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		HashMap<String, Object> map = list.get(position);
		// The price text gets a yuan sign in front, e.g. "5" shows as ￥5.
		holder.qt_price.setText("￥" + Tools.formatString(map.get("price")));
		holder.yxq_time.setText("有效期至：" + Tools.TimeToStr(Tools.formatString(map.get("end_time"))));
		// Both branches set the background and both colours, because a recycled row keeps the
		// style of whatever it showed before.
		if (flag == 2) {
			holder.rl_bg.setBackgroundResource(R.drawable.yhq_bg_hui);
			holder.qt_price.setTextColor(Color.parseColor("#757575"));
			holder.yxq_time.setTextColor(Color.parseColor("#757575"));
		} else {
			holder.rl_bg.setBackgroundResource(R.drawable.yhq_bg);
			holder.qt_price.setTextColor(Color.WHITE);
			holder.yxq_time.setTextColor(Color.WHITE);
		}
		return convertView;
	}

	class Holder {
		View rl_bg;//背景
		TextView qt_price;//金额
		TextView yxq_time;//有效期
	}
}
