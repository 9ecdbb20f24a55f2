/*
 * Lists the user's shipment records. initView binds the adapter to the list, which starts empty,
 * and every onResume requests the records again, so coming back to this screen refreshes them. A
 * successful response replaces the adapter's list. Status "2" clears the stored login and sends
 * the user to LoginActivity.
 */
package com.elvatix.qexpress;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.elvatix.qexpress.adapter.OrderFormAdapter;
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
 * 寄件记录
 * 
 */
@InjectLayer(value = R.layout.ac_orderform, parent = R.id.rl_body_main)
public class OrderFormListActivity extends BaseActivity {

	@InjectView
	ListView lv;

	private SharedPreferences.Editor edit;
	private SharedPreferences sp;
	private OrderFormAdapter adapter;
	/**
	 * Each successful response replaces this list rather than adding to it.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	@Override
	public void initView() {
		setTitle("寄件记录");
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		edit = sp.edit();
		adapter = new OrderFormAdapter(mContext, list);
		lv.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on the first show and on every return, one request per resume.
		orderList();
	}

	private void orderList() {
		// Sends only time, token and session id. Message 0 before the request pairs with message 1
		// in either callback.
		ac_mHandler.sendEmptyMessage(0);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					@Override
					public void onGetDataSuccesed(final ResponseEntity res) {
						ac_mHandler.sendEmptyMessage(1);
						final String jsonStr = res.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get(HttpUtil.STATUS))
								.equals("1")) {
							list = (List<HashMap<String, Object>>) data
									.get("data");
							adapter.setList(list);
							adapter.notifyDataSetChanged();
						} else if (Tools.formatString(data
								.get(HttpUtil.STATUS)).equals("2")) {
							// Unlike the order details screen, this path shows the server's msg
							// rather than a fixed string before moving to LoginActivity.
							clearPersonInfo();
							T.showTips(R.drawable.tips_warning,Tools.formatString(data
									.get("msg")),mContext);
							startAct(LoginActivity.class);
							MainActivity.getLoginExitCallBack().onLoginExit();
							finish();
						} else {
							T.showToast(mContext, Tools.formatString(data
									.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(final ResponseEntity res) {
						ac_mHandler.sendEmptyMessage(1);
						T.showToast(mContext, "网络错误");
					}
				});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// Whole seconds: the millisecond count without its last three digits. The token hashes
		// these digits followed by HttpUtil.KEY.
		String time = (String.valueOf(System.currentTimeMillis())).substring(0,
				10);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.orderList, params);
	}

	/**
	 * Same reset as on the order details screen: an empty UserInfo is saved under "user_info" and
	 * all "userInfo" preferences are cleared, so later requests send an empty sessionid.
	 */
	private void clearPersonInfo() {
		UserInfo userInfo = new UserInfo();
		userInfo.setId("");
		userInfo.setNickname("");
		userInfo.setAvatar("");
		userInfo.setUsername("");
		userInfo.setPassword("");
		userInfo.setReal_name("");
		userInfo.setMobile("");
		userInfo.setBirthday("");
		userInfo.setEmail("");
		userInfo.setStatus("");
		userInfo.setCreate_time("");
		userInfo.setUpdate_time("");
		MyApplication.getInstance().saveObject(userInfo, "user_info");
		edit.clear();
		edit.commit();
	}

}
