/*
 * Loads the user's notification messages from the server and shows them in a list. Status "1"
 * fills the adapter, or shows a notice when the payload is the string "null". Status "2" logs the
 * user out: it blanks the saved user object, clears the "userInfo" preferences, opens
 * LoginActivity, calls MainActivity's logout callback and closes the screen.
 */
package com.elvatix.qexpress;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.elvatix.qexpress.adapter.InformAdapter;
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

@InjectLayer(value = R.layout.ac_inform, parent = R.id.rl_body_main)
public class InformActivity extends BaseActivity {

	@InjectView
	ListView lv;

	private InformAdapter adapter;
	/**
	 * Replaced by the response's "data" list, which is then given to the adapter.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	private SharedPreferences sp;
	/**
	 * Used only by clearPersonInfo to wipe the preferences.
	 */
	private SharedPreferences.Editor edit;

	@Override
	public void initView() {
		setTitle("通知信息");

		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		edit = sp.edit();

		// The request starts before the adapter is created, and the success callback uses that
		// adapter.
		getMessage();


		adapter = new InformAdapter(mContext, list);
		lv.setAdapter(adapter);

	}

	/**
	 * 通知信息
	 */
	private void getMessage() {
		ac_mHandler.sendEmptyMessage(0);

		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);

						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);

						if ("1".equals(Tools.formatString((data.get(HttpUtil.STATUS))))) {
							
							// The server reports an empty inbox as the literal string "null"
							// rather than a list.
							if(data.get("data").equals("null")){
								T.showToast(mContext, "暂无数据~");
						} else {

							/** 通知信息 **/
							list = (List<HashMap<String, Object>>) data
									.get("data");
							// An empty list leaves the adapter showing what it had before.
							if (list != null && list.size() > 0) {

								adapter.setList(list);
								adapter.notifyDataSetChanged();
							}
						}
							}else if("2".equals(Tools.formatString((data.get(HttpUtil.STATUS))))){
								// Stored credentials are cleared before the login screen opens.
								// Then MainActivity is notified and this screen finishes.
								clearPersonInfo();
								T.showTips(R.drawable.tips_warning,
										Tools.formatString(data.get("msg")), mContext);

							startAct(LoginActivity.class);
							MainActivity.getLoginExitCallBack().onLoginExit();
							finish();
							}else {
							T.showToast(mContext,
									Tools.formatString(data.get("msg")));
						}
				}

				@Override
				public void onGetDataFailed(ResponseEntity status) {
					ac_mHandler.sendEmptyMessage(1);

					T.showToast(mContext, "网络错误");
				}
			});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		// The seconds string comes from the first 10 digits of the millisecond time, and the token
		// is the MD5 of it joined to HttpUtil.KEY.
		String time = String.valueOf(System.currentTimeMillis()).substring(0,
				10);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));

		controller.getData(HttpUtil.getMessage, params);
	}

	/**
	 * 清空用户信息
	 */
	private void clearPersonInfo() {
		// Every field is set to an empty string, and the object is saved under "user_info" in
		// place of the logged-in user.
		UserInfo u = new UserInfo();
		u.setId("");
		u.setNickname("");
		u.setAvatar("");
		u.setUsername("");
		u.setPassword("");
		u.setReal_name("");
		u.setMobile("");
		u.setBirthday("");
		u.setEmail("");
		u.setStatus("");
		u.setCreate_time("");
		u.setUpdate_time("");

		MyApplication.getInstance().saveObject(u, "user_info");
		
		// clear() removes every key in "userInfo", including "sessionid", and commit() writes the
		// change at once.
		edit.clear();
		edit.commit();
	}

}
