/*
 * Fills one row per waybill map with the send time, send address and price, plus a button labelled
 * with the service type. The type code, from "1" to "4", picks the button's text and background.
 * It also decides whether a second time field, showing the same from_time value, is visible. Row
 * views are looked up once and kept in a Holder stored as the view tag.
 */
package com.elvatix.qexpress.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.elvatix.qexpress.R;
import com.elvatix.qexpress.tools.Tools;

import java.util.HashMap;
import java.util.List;

/**
 * 快递界面 运单
 */
public class ToSendArecordAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Each map is one waybill, keyed by the server's field names.
	 */
	private List<HashMap<String, Object>> list;
	public ToSendArecordAdapter(Context context,List<HashMap<String, Object>> list){
		this.context = context;
		this.list = list;
	}
	/**
	 * Only replaces the reference; the caller must call notifyDataSetChanged to redraw.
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
		// Returns the position, not the waybill map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Rows are inflated only when there is no recycled view to reuse.
		if (convertView==null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.ac_tosendarecord_item, null);
			holder.s_time = (TextView) convertView.findViewById(R.id.s_time);
			holder.s_address = (TextView) convertView.findViewById(R.id.s_address);
			holder.money = (TextView) convertView.findViewById(R.id.money);
			holder.xsd_time = (TextView) convertView.findViewById(R.id.xsd_time);
			holder.s_isState = (TextView) convertView.findViewById(R.id.s_isState);
			holder.btn_state = (Button) convertView.findViewById(R.id.btn_state);
			convertView.setTag(holder);
		}else{
			holder =(Holder) convertView.getTag();
		}
		HashMap<String, Object> map = list.get(position);
		// s_time and xsd_time both format from_time; xsd_time is shown only for type "2", the
		// time-limited service.
		holder.s_time.setText(Tools.TimeToStr(Tools.formatString(map.get("from_time"))));
		holder.s_address.setText(Tools.formatString(map.get("from_address")));
		// The price is prefixed with the fullwidth yuan sign.
		holder.money.setText("￥"+Tools.formatString(map.get("price")));
		holder.xsd_time.setText(Tools.TimeToStr(Tools.formatString(map.get("from_time"))));
		String s_isState = Tools.formatString(map.get(""));
		
		if ("".equals(s_isState)) {
			holder.s_isState.setText("");
		}else if ("".equals(s_isState)) {
			holder.s_isState.setText("");
		}else if ("".equals(s_isState)) {
			holder.s_isState.setText("");
		}
		//返回的服务类型：1:普通件 2:限时达 3:定价发 4:预约
		String type = Tools.formatString(map.get("type"));
		if ("1".equals(type)) {
			holder.btn_state.setBackgroundResource(R.drawable.btn);
			holder.btn_state.setText("普通件");
			holder.xsd_time.setVisibility(View.GONE);
		}else if ("2".equals(type)) {
			holder.btn_state.setText("限时达");
			holder.btn_state.setBackgroundResource(R.drawable.btn_xsd);
			holder.xsd_time.setVisibility(View.VISIBLE);
		}else if ("3".equals(type)) {
			holder.btn_state.setBackgroundResource(R.drawable.btn);
			holder.btn_state.setText("定价发");
			holder.xsd_time.setVisibility(View.GONE);
		}else if ("4".equals(type)) {
			holder.btn_state.setBackgroundResource(R.drawable.btn);
			holder.btn_state.setText("预约");
			holder.xsd_time.setVisibility(View.GONE);
		}
		return convertView;
	}
	class Holder{
		TextView s_time;//时间
		TextView s_address;//地址
		TextView money;//金额
		TextView xsd_time;//限时达时间
		TextView s_isState;//是否成功
		
		/**
		 * Shows the service type label, with the btn_xsd background used only for type "2".
		 */
		Button btn_state;
	}
}
