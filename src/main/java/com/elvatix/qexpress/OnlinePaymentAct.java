/*
 * Computes the amount due live from the typed fare, the added price passed in by the caller and an
 * optional voucher picked in QTicketActivity, and shows it in money. Submitting posts the order
 * id, the typed fare, the added price and the voucher id, signed like the other requests. Status
 * "1" finishes the screen. Status "2" clears the stored user, opens LoginActivity, tells
 * MainActivity through its exit callback and finishes. Any other status shows the server's msg.
 */
package com.elvatix.qexpress;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 支付: the fare typed by the user, the added price and a voucher make the total. The user pays
 * the courier directly; the server only records the payment.
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.ac_online_payment)
public class OnlinePaymentAct extends BaseActivity {

	/**
	 * Request code for the voucher picker, matched in onActivityResult.
	 */
	private static final int REQUEST_VOUCHER = 0;

	@InjectView
	EditText et_money;
	@InjectView
	TextView tv_addprice;
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	RelativeLayout rl_qj;
	@InjectView
	TextView qt_price;
	@InjectView
	TextView money;
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	Button btn_submit;

	private SharedPreferences sp;
	private SharedPreferences.Editor edit;
	private String order_id = "";
	private int addMoney = 0;
	/**
	 * Stays empty, and is sent empty, when no voucher is chosen.
	 */
	private String voucher_id = "";
	/**
	 * Subtracted from the total; 0 until a voucher comes back.
	 */
	private double voucherPrice = 0;

	@Override
	public void initView() {
		setTitle("支付");
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		edit = sp.edit();
		// CourierActivity starts this screen without extras.
		order_id = Tools.formatString(getIntent().getStringExtra("order_id"));
		// Defaults to 0 when the extra is absent.
		addMoney = getIntent().getIntExtra("addMoney", 0);
		tv_addprice.setText(addMoney + "元");
		qt_price.setText("未使用");
		// Recomputes the total after every edit of the fare.
		et_money.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showTotal();
			}
		});
		// Shows the total once before any typing, which is then the added price alone.
		showTotal();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_qj:
			// QTicketActivity returns the picked unused voucher as "id" and price "p".
			Intent i = new Intent(mContext, QTicketActivity.class);
			startActivityForResult(i, REQUEST_VOUCHER);
			break;
		case R.id.btn_submit:
			String price = et_money.getText().toString().trim();
			// The fare is sent as typed; the server gets the separate parts, not the computed
			// total.
			if (!"".equals(price)) {
				pay(price);
			} else {
				T.showToast(mContext, "请输入运费");
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick keeps any voucher chosen before.
		if (requestCode == REQUEST_VOUCHER && resultCode == RESULT_OK && data != null) {
			voucher_id = Tools.formatString(data.getStringExtra("id"));
			// An unparsable or missing price counts as 0.
			voucherPrice = toDouble(data.getStringExtra("p"));
			qt_price.setText("-" + format(voucherPrice) + "元");
			showTotal();
		}
	}

	/** total = fare + added price - voucher, not below 0 */
	private void showTotal() {
		// e.g. fare "12.5", added price 3 and voucher 5 give 10.5; with a voucher of 20 the sum
		// would be -4.5, so 0 is shown.
		double total = toDouble(et_money.getText().toString().trim()) + addMoney - voucherPrice;
		if (total < 0) {
			total = 0;
		}
		money.setText(format(total) + "元");
	}

	/**
	 * Empty, null and non-numeric input all give 0, since parseDouble's exceptions are caught.
	 */
	private double toDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	private String format(double d) {
		// Up to two decimals with no trailing zeros: 10.50 shows as 10.5 and 10.0 as 10.
		return new DecimalFormat("0.##").format(d);
	}

	private void pay(String price) {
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
							T.showTips(R.drawable.tips_success, "支付成功", mContext);
							finish();
						} else if ("2".equals(Tools.formatString(data.get(HttpUtil.STATUS)))) {
							// Cleared first, so the login screen starts with no session id in the
							// preferences.
							clearPersonInfo();
							T.showTips(R.drawable.tips_warning,
									Tools.formatString(data.get("msg")), mContext);
							startAct(LoginActivity.class);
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
		params.put("order_id", order_id);
		params.put("price", price);
		params.put("add_price", String.valueOf(addMoney));
		params.put("voucher_id", voucher_id);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.pay, params);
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
		// Removes every key in "userInfo", so the next request sends an empty sessionid.
		edit.clear();
		edit.commit();
	}

}
