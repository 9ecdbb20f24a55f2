/*
 * Lists courier companies with a check box each; the checked state lives on each ExpressEntity,
 * and the caller reads it back through getList.
 */
package com.elvatix.qexpress.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvatix.qexpress.R;
import com.elvatix.qexpress.entity.ExpressEntity;

import java.util.List;

/**
 * 快递公司选择: one cell per company; a tap on a cell toggles its checked flag.
 */
public class ExpressAdapter extends BaseAdapter {
	private Context context;
	private List<ExpressEntity> list;

	public ExpressAdapter(Context context, List<ExpressEntity> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Returns the adapter's own list, so toggled flags are visible to the caller.
	 */
	public List<ExpressEntity> getList() {
		return list;
	}

	public void setList(List<ExpressEntity> list) {
		this.list = list;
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
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.express_item, null);
			holder.company = (TextView) convertView.findViewById(R.id.company);
			holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ExpressEntity e = list.get(position);
		holder.company.setText(e.getCompany_name());
		// Set from the entity on every bind, so a recycled row shows this company's state, not the
		// state of the company it showed before.
		holder.cb.setChecked(e.isChecked());
		// Rebound each time so a recycled row toggles the entity now shown in it; the flag is
		// flipped first and the box follows it.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				e.setChecked(!e.isChecked());
				holder.cb.setChecked(e.isChecked());
			}
		});
		return convertView;
	}

	class Holder {
		TextView company;//公司名称
		CheckBox cb;//是否选中
	}
}
