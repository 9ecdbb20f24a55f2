/*
 * Lists the user's Q vouchers in two tabs, fetching each tab from the voucher endpoint with flag
 * "1" or "2" whenever its radio button is checked. The field index records the selected tab, and
 * each reply is checked against it before its rows are shown. Choosing a row in tab 1 returns that
 * voucher to the launching activity; rows in tab 2 only show a toast. A reply status of "2" clears
 * the cached user and preferences, opens the login screen and tells the main screen.
 */
package com.elvatix.qexpress;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.elvatix.qexpress.adapter.QTicketAdapter;
import com.elvatix.qexpress.app.ui.BaseActivity;
import com.elvatix.qexpress.application.MyApplication;
import com.elvatix.qexpress.entity.UserInfo;
import com.elvatix.qexpress.http.data.BaseGetDataController;
import com.elvatix.qexpress.http.data.OnDataGetListener;
import com.elvatix.qexpress.http.util.HttpUtil;
import com.elvatix.qexpress.json.utils.JsonUtil;
import com.elvatix.qexpress.tools.MD5Util;
import com.elvatix.qexpress.tools.T;
import com.elvatix.qexpress.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 类名：QTicketActivity.java 类的说明：Q券
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.ac_qticket)
public class QTicketActivity extends BaseActivity implements
		OnCheckedChangeListener, OnItemClickListener {

	@InjectView
	RadioGroup rgbs;
	@InjectView
	RadioButton rb_a;
	@InjectView
	RadioButton rb_b;
	@InjectView
	ListView lv;

	private QTicketAdapter adapter;
	/**
	 * The rows shown by the adapter; onItemClick reads from this same list by position, so every
	 * reply that changes the adapter also reassigns or clears this field.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Currently selected tab, 1 or 2, starting at 1 to match the first request.
	 */
	private int index = 1;
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;

	@Override
	public void initView() {
		setTitle("我的Q券");
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		edit = sp.edit();
		rgbs.setOnCheckedChangeListener(this);
		// Request is sent before the adapter exists; this relies on the reply arriving after the
		// adapter is assigned below.
		getVoucher("1");
		adapter = new QTicketAdapter(mContext, list);
		// Flag 1 matches the tab requested above.
		adapter.setFlag(1);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	@SuppressWarnings("unchecked")
	private void getVoucher(String flag) {
		ac_mHandler.sendEmptyMessage(0);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);
						// An answer for a tab no longer selected is dropped.
						if (!flag.equals(String.valueOf(index))) {
							return;
						}
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if ("1".equals(Tools.formatString(data.get(HttpUtil.STATUS)))) {
							// The server's list replaces the field rather than filling it, and the
							// adapter is handed the new reference.
							list = (List<HashMap<String, Object>>) data.get("data");
							adapter.setList(list);
							adapter.notifyDataSetChanged();
						} else if ("2".equals(Tools.formatString(data.get(HttpUtil.STATUS)))) {
							clearPersonInfo();
							T.showTips(R.drawable.tips_warning,
									Tools.formatString(data.get("msg")), mContext);
							startAct(LoginActivity.class);
							MainActivity.getLoginExitCallBack().onLoginExit();
							finish();
						} else {
							// On an error status the rows already shown are emptied so they cannot
							// be picked under the current tab, then the server's message is shown.
							if (list != null && list.size() > 0) {
								list.clear();
								adapter.setList(list);
								adapter.notifyDataSetChanged();
							}
							T.showToast(mContext, Tools.formatString(data.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);
						T.showToast(mContext, "网络错误");
					}
				});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String time = String.valueOf(System.currentTimeMillis()).substring(0,
				10);
		// "flag" selects which tab's vouchers the server returns; the timestamp is whole seconds
		// and the token is its MD5 with HttpUtil.KEY appended.
		params.put("flag", flag);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.getVoucher, params);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_a:
			// index is set before the request, so for example tapping rb_b sets 2, requests "2",
			// and only a reply carrying "2" gets through the check in the callback.
			index = 1;
			rb_a.setTextColor(Color.WHITE);
			rb_b.setTextColor(Color.parseColor("#ff8c0f"));
			getVoucher("1");
			// The adapter redraws right away with the new flag, so the old rows appear under it
			// until the reply arrives.
			adapter.setFlag(1);
			adapter.notifyDataSetChanged();
			break;
		case R.id.rb_b:
			index = 2;
			rb_a.setTextColor(Color.parseColor("#ff8c0f"));
			rb_b.setTextColor(Color.WHITE);
			getVoucher("2");
			adapter.setFlag(2);
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		if (index == 1) {// 未使用
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			// position indexes the list field, which holds the same rows the adapter is showing.
			bundle.putString("id", Tools.formatString(list.get(position).get("id")));
			bundle.putString("p", Tools.formatString(list.get(position).get("price")));
			data.putExtras(bundle);
			// The caller gets the voucher id under "id" and its price under "p".
			this.setResult(RESULT_OK, data);
			finish();
		} else {
			// Rows in tab 2 cannot be chosen and give no result.
			T.showToast(mContext, "已过期不能使用");
		}
	}

	/**
	 * Overwrites the cached "user_info" with an all-empty UserInfo and clears every "userInfo"
	 * preference, including the session id.
	 */
	private void clearPersonInfo() {
		UserInfo info = new UserInfo();
		info.setId("");
		info.setNickname("");
		info.setAvatar("");
		info.setUsername("");
		info.setPassword("");
		info.setReal_name("");
		info.setMobile("");
		info.setBirthday("");
		info.setEmail("");
		info.setStatus("");
		info.setCreate_time("");
		info.setUpdate_time("");
		MyApplication.getInstance().saveObject(info, "user_info");
		edit.clear();
		edit.commit();
	}

}
