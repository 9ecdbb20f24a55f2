/*
 * Lets the user change the nickname: the field is prefilled from the "userInfo" preferences, and
 * the title-bar button posts the trimmed text with the usual time, token and session id. On status
 * "1" the new name is written to both the preferences and the cached UserInfo before the screen
 * closes. Status "2" clears the stored user and sends the user to LoginActivity; other statuses
 * show the server's msg.
 */
package com.elvatix.qexpress;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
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

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 修改个人信息: edits the nickname; the title comes from the "title" extra.
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.ac_update_info)
public class UpdatePersonInfoActivity extends BaseActivity {

	@InjectView
	EditText et_input;

	private SharedPreferences sp;
	private SharedPreferences.Editor edit;

	@Override
	public void initView() {
		// The caller supplies the title through the "title" extra.
		setTitle(getIntent().getStringExtra("title"));
		// Shows the right title-bar button and labels it as the save action.
		setRightVisible();
		setRightButtonSrc("保存");
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		edit = sp.edit();
		et_input.setText(sp.getString("nickname", ""));
	}

	@Override
	public void rightClick() {
		// The base handler runs first, then the input is checked.
		super.rightClick();
		String nickname = et_input.getText().toString().trim();
		if (!"".equals(nickname)) {
			updateNickname(nickname);
		} else {
			T.showToast(mContext, "请输入昵称");
		}
	}

	/**
	 * final so the success callback can store the same value it sent.
	 */
	private void updateNickname(final String nickname) {
		ac_mHandler.sendEmptyMessage(0);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if ("1".equals(Tools.formatString(data
								.get(HttpUtil.STATUS)))) {
							T.showTips(R.drawable.tips_success, "修改成功", mContext);
							// PersonInfoActivity.onResume and MainActivity read the nickname here.
							edit.putString("nickname", nickname);
							edit.commit();
							// The cached object is read, changed and saved back so it agrees with
							// the preferences.
							UserInfo u = (UserInfo) MyApplication.getInstance().readObject("user_info");
							u.setNickname(nickname);
							MyApplication.getInstance().saveObject(u, "user_info");
							finish();
						} else if ("2".equals(Tools.formatString(data.get(HttpUtil.STATUS)))) {
							clearPersonInfo();
							T.showTips(R.drawable.tips_warning,
									Tools.formatString(data.get("msg")), mContext);
							startAct(LoginActivity.class);
							// Tells MainActivity the user is logged out after the login screen has
							// been started.
							MainActivity.getLoginExitCallBack().onLoginExit();
							finish();
						} else {
							T.showToast(mContext, Tools.formatString(data.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);
						T.showToast(mContext, "网络错误");
					}
				});
		String time = String.valueOf(System.currentTimeMillis()).substring(0,
				10);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("nickname", nickname);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.updateNickname, params);
	}

	/**
	 * Blanks the cached user and wipes the preferences, as the other screens do on status "2".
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
		// clear drops every key, including sessionid, before commit writes the change.
		edit.clear();
		edit.commit();
	}

}
