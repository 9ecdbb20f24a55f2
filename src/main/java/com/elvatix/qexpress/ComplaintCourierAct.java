/*
 * Sends a complaint about a courier for one order. The order id comes from the launching intent,
 * the text from et_content, and submit posts both to HttpUtil.complaint together with a time, a
 * token and the stored session id. A response status of "1" shows a success tip and closes the
 * screen. Any other status shows the server's msg, and a failed request shows a network-error
 * toast. Empty text is rejected locally before any request.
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
 * 投诉快递员
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.ac_ccourer)
public class ComplaintCourierAct extends BaseActivity {
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	Button btn_submit;
	@InjectView
	EditText et_content;
	private SharedPreferences sp;
	private String order_id = "";

	@Override
	public void initView() {
		setTitle("投诉快递员");
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// If the intent has no order_id extra, this becomes null and is sent as such.
		order_id = getIntent().getStringExtra("order_id");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			String content = et_content.getText().toString().trim();
			// trim never returns null, so only the empty check matters here.
			if (content != null && !"".equals(content)) {
				complaint(order_id, content);
			} else {
				T.showToast(mContext, "请填写投诉内容");
			}
			break;

		default:
			break;
		}
	}

	private void complaint(String order_id, String content) {
		// Message 0 is sent before the request and message 1 in both callbacks, so the start is
		// matched by an end message whether the request succeeds or fails.
		ac_mHandler.sendEmptyMessage(0);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						// formatString turns the parsed status into a string so the comparison
						// with "1" does not depend on whether the JSON held a number or text.
						if ("1".equals(Tools.formatString(data
								.get(HttpUtil.STATUS)))) {
							T.showTips(R.drawable.tips_success, "提交成功！",
									mContext);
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
		// Dropping the last 3 digits of a 13-digit millisecond count divides it by 1000, so the
		// first 10 characters are whole seconds.
		String time = String.valueOf(System.currentTimeMillis()).substring(0,
				10);
		// LinkedHashMap keeps the parameters in insertion order.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("order_id", order_id);
		params.put("content", content);
		params.put(HttpUtil.TIME, time);
		// The token is the MD5 of the seconds string followed by HttpUtil.KEY, so it changes every
		// second; if no session id is stored, an empty string is sent.
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.complaint, params);
	}

}
