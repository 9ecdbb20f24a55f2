/*
 * Lets the user cancel an order, identified by the "order_id" extra, by picking one of three
 * reasons. The reasons act as a single choice: both the row click handler and the checkbox
 * listener clear the other two boxes and switch the icons between the grey and blue drawables.
 * Confirming sends a cancel request and finishes when the server returns status "1". The right
 * button opens ComplaintCourierAct for the same order.
 */
package com.elvatix.qexpress;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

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

@InjectLayer(value = R.layout.ac_future, parent = R.id.rl_body_main)
public class FutureActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Each row container is bound to onClick, so a tap on the row toggles its checkbox.
	 */
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	RelativeLayout rl_cb1;
	/** 已和快递协商，取消订单 */
	@InjectView
	CheckBox cb1;
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	RelativeLayout rl_cb2;
	/** 快递员被堵在路上，不能及时取件 */
	@InjectView
	CheckBox cb2;
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	RelativeLayout rl_cb3;
	/** 快递员抢错单 */
	@InjectView
	CheckBox cb3;
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	Button btn_yes;

	private SharedPreferences sp;
	/**
	 * Read in initView, then forwarded both to the complaint screen and to the cancel request.
	 */
	private String order_id = "";

	@Override
	public void initView() {
		setTitle("未来取件");

		setRightVisible();
		setRightButtonSrc("投诉");

		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		order_id = getIntent().getStringExtra("order_id");

		// Because these listeners are set, the setChecked calls in onClick also trigger
		// onCheckedChanged. Both paths leave the same single box checked.
		cb1.setOnCheckedChangeListener(this);
		cb2.setOnCheckedChangeListener(this);
		cb3.setOnCheckedChangeListener(this);
	}


	@Override
	public void rightClick() {
		super.rightClick();
		Bundle bundle = new Bundle();
		// The complaint screen gets the same order id under the same key.
		bundle.putString("order_id", order_id);
		startAct(ComplaintCourierAct.class, bundle);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_cb1:
			// Tapping the row of a checked box unchecks it, which leaves no reason chosen.
			if (cb1.isChecked()) {
				cb1.setChecked(false);
				cb1.setButtonDrawable(R.drawable.wlqj_an_hui);
			} else {
				cb1.setChecked(true);
				cb1.setButtonDrawable(R.drawable.wlqj_an_lan);
			}
			// The other two boxes are cleared whether this box was turned on or off.
			cb2.setChecked(false);
			cb2.setButtonDrawable(R.drawable.wlqj_an_hui);
			cb3.setChecked(false);
			cb3.setButtonDrawable(R.drawable.wlqj_an_hui);
			break;
		case R.id.rl_cb2:
			if (cb2.isChecked()) {
				cb2.setChecked(false);
				cb2.setButtonDrawable(R.drawable.wlqj_an_hui);
			} else {
				cb2.setChecked(true);
				cb2.setButtonDrawable(R.drawable.wlqj_an_lan);
			}
			cb1.setChecked(false);
			cb1.setButtonDrawable(R.drawable.wlqj_an_hui);
			cb3.setChecked(false);
			cb3.setButtonDrawable(R.drawable.wlqj_an_hui);
			break;
		case R.id.rl_cb3:
			if (cb3.isChecked()) {
				cb3.setChecked(false);
				cb3.setButtonDrawable(R.drawable.wlqj_an_hui);
			} else {
				cb3.setChecked(true);
				cb3.setButtonDrawable(R.drawable.wlqj_an_lan);
			}
			cb1.setChecked(false);
			cb1.setButtonDrawable(R.drawable.wlqj_an_hui);
			cb2.setChecked(false);
			cb2.setButtonDrawable(R.drawable.wlqj_an_hui);
			break;
		case R.id.btn_yes:
			// The reason text is used only to test that a box is checked. The request carries the
			// order id and the auth fields, not the text.
			String content = "";
			if (cb1.isChecked()) {
				content = "已和快递员友好协商，取消订单";
			} else if (cb2.isChecked()) {
				content = "快递员被堵在路上，不能及时来取件";
			} else if (cb3.isChecked()) {
				content = "快递员抢错单";
			}
			if (!"".equals(content)) {
				cancelOrder(order_id);
			} else {
				// With no box checked, nothing is sent.
				T.showToast(mContext, "请选择投取消订单的原因");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Also enforces single choice when a box is tapped directly. Only a box that becomes checked
	 * clears the others; one being cleared only turns grey, so it can't clear the new choice.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!isChecked) {
			buttonView.setButtonDrawable(R.drawable.wlqj_an_hui);
			return;
		}
		switch (buttonView.getId()) {
		case R.id.cb1:
			cb2.setChecked(false);
			cb2.setButtonDrawable(R.drawable.wlqj_an_hui);
			cb3.setChecked(false);
			cb3.setButtonDrawable(R.drawable.wlqj_an_hui);
			if (isChecked) {
				buttonView.setButtonDrawable(R.drawable.wlqj_an_lan);
			} else {
				buttonView.setButtonDrawable(R.drawable.wlqj_an_hui);
			}
			break;
		case R.id.cb2:
			cb1.setChecked(false);
			cb1.setButtonDrawable(R.drawable.wlqj_an_hui);
			cb3.setChecked(false);
			cb3.setButtonDrawable(R.drawable.wlqj_an_hui);
			if (isChecked) {
				buttonView.setButtonDrawable(R.drawable.wlqj_an_lan);
			} else {
				buttonView.setButtonDrawable(R.drawable.wlqj_an_hui);
			}
			break;
		case R.id.cb3:
			cb1.setChecked(false);
			cb1.setButtonDrawable(R.drawable.wlqj_an_hui);
			cb2.setChecked(false);
			cb2.setButtonDrawable(R.drawable.wlqj_an_hui);
			if (isChecked) {
				buttonView.setButtonDrawable(R.drawable.wlqj_an_lan);
			} else {
				buttonView.setButtonDrawable(R.drawable.wlqj_an_hui);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 取消订单--未来取件
	 */
	private void cancelOrder(String order_id) {
		// Message 0 goes out before the request, and both callbacks answer it with message 1.
		ac_mHandler.sendEmptyMessage(0);

		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);

						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
						// The screen closes only on status "1". Any other status shows the
						// server's "msg" and stays open.
						if ("1".equals(Tools.formatString(data.get(HttpUtil.STATUS)))) {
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

		// A 13-digit millisecond time cut to 10 digits gives whole seconds, and the token hashes
		// that with HttpUtil.KEY.
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps insertion order, so the parameters go in the order id, time, token,
		// sessionid.
		params.put("id", order_id);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));

		controller.getData(HttpUtil.cancelOrder, params);
	}

}
