/*
 * Logs a user in with a phone number and an SMS code: btn_code checks the number and asks the
 * server to send a code, and btn_login checks both fields and posts them. Each request is signed
 * with a seconds timestamp and an MD5 token, carries the session id stored in the "userInfo"
 * preferences, and sends handler message 0 before it starts and 1 in either callback. A status of
 * "1" from login stores the user in the preferences and the application cache, fires
 * MainActivity's login callback if one is registered, and closes the screen.
 */
package com.elvatix.qexpress;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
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
 * 登录: phone number and the code the server sends.
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.ac_login)
public class LoginActivity extends BaseActivity {

	@InjectView
	EditText et_input;
	@InjectView
	EditText et_code;
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	Button btn_code;
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	Button btn_login;

	private SharedPreferences sp;
	private SharedPreferences.Editor edit;

	@Override
	public void initView() {
		setTitle("登录");
		// Shared by both requests, which read sessionid from it, and by saveUser, which writes
		// through edit.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		edit = sp.edit();
	}

	public void onClick(View v) {
		String phone = et_input.getText().toString().trim();
		switch (v.getId()) {
		case R.id.btn_code:
			// Exactly eleven digits after trimming; a ten-digit number or one with inner spaces is
			// rejected here.
			if (phone.matches("\\d{11}")) {
				sendCode(phone);
			} else {
				T.showToast(mContext, "请输入正确的手机号");
			}
			break;
		case R.id.btn_login:
			String code = et_code.getText().toString().trim();
			if (!phone.matches("\\d{11}")) {
				T.showToast(mContext, "请输入正确的手机号");
			} else if ("".equals(code)) {
				T.showToast(mContext, "请输入验证码");
			} else {
				login(phone, code);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 获取验证码
	 */
	private void sendCode(String mobile) {
		ac_mHandler.sendEmptyMessage(0);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						// Status is compared as text, so any value other than "1" shows the
						// server's msg.
						if ("1".equals(Tools.formatString(data
								.get(HttpUtil.STATUS)))) {
							T.showToast(mContext, "验证码已发送");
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
		// Seconds since the epoch, taken as text: a 13-digit millisecond count keeps its first 10
		// digits.
		String time = String.valueOf(System.currentTimeMillis()).substring(0,
				10);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("mobile", mobile);
		params.put(HttpUtil.TIME, time);
		// The token is the MD5 of the same time string plus the key, so time and token must come
		// from one value.
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		// Empty before the first successful login.
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.sendCode, params);
	}

	/**
	 * 登录
	 */
	private void login(String mobile, String code) {
		ac_mHandler.sendEmptyMessage(0);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if ("1".equals(Tools.formatString(data
								.get(HttpUtil.STATUS)))) {
							// The login payload is the nested "data" object of the response.
							HashMap<String, Object> user = (HashMap<String, Object>) data
									.get("data");
							saveUser(user);
							T.showToast(mContext, "登录成功");
							// The callback is optional; without it the screen just closes.
							if (MainActivity.getLoginSucessCallBack() != null) {
								MainActivity.getLoginSucessCallBack().onLoginSucess();
							}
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
		params.put("mobile", mobile);
		params.put("code", code);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.login, params);
	}

	/**
	 * Session, nickname and avatar go into "userInfo"; the whole user is cached as "user_info".
	 */
	private void saveUser(HashMap<String, Object> user) {
		edit.putString("sessionid", field(user, "sessionid"));
		edit.putString("nickname", field(user, "nickname"));
		edit.putString("avatar", field(user, "avatar"));
		// commit writes synchronously, so the new session id is in place before finish runs.
		edit.commit();

		UserInfo info = new UserInfo();
		info.setId(field(user, "id"));
		info.setNickname(field(user, "nickname"));
		info.setAvatar(field(user, "avatar"));
		info.setUsername(field(user, "username"));
		info.setPassword(field(user, "password"));
		info.setReal_name(field(user, "real_name"));
		info.setMobile(field(user, "mobile"));
		info.setBirthday(field(user, "birthday"));
		info.setEmail(field(user, "email"));
		info.setStatus(field(user, "status"));
		info.setCreate_time(field(user, "create_time"));
		info.setUpdate_time(field(user, "update_time"));
		// UpdatePersonInfoActivity reads this cached object back under the same key.
		MyApplication.getInstance().saveObject(info, "user_info");
	}

	/** A JSON null arrives as "null"; it is stored as "". */
	private String field(HashMap<String, Object> user, String key) {
		String value = Tools.formatString(user.get(key));
		// e.g. a JSON null nickname becomes "" instead of showing the word null.
		return "null".equals(value) ? "" : value;
	}

	/**
	 * Implemented by MainActivity to open the drawer once logged in.
	 */
	public interface LoginSucessCallBack {
		void onLoginSucess();
	}

}
