/*
 * Collects the requirements for one courier order and posts them to the order endpoint. The order
 * data is the pickup and destination addresses, a service type, an optional deadline, a price, and
 * lists of couriers to accept or refuse. The addresses come back from AddressActivity through
 * onActivityResult. The courier lists come back through the static callBackData hook, when
 * ExpressActivity calls onBackList; that method writes the names and comma-terminated id strings
 * into the tv_lists views. The radio group sets type, and type 2 opens a bottom dialog of three
 * linked wheels: changing the day rebuilds the hours, and changing the hour rebuilds the minutes.
 * On a successful submit, sendOrder hands the server's data map back to the calling screen with
 * RESULT_OK and closes this one.
 */
package com.elvatix.qexpress;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.elvatix.kankan.wheel.widget.OnWheelChangedListener;
import com.elvatix.kankan.wheel.widget.WheelView;
import com.elvatix.qexpress.ExpressActivity.onCallBackData;
import com.elvatix.qexpress.app.ui.BaseActivity;
import com.elvatix.qexpress.application.MyApplication;
import com.elvatix.qexpress.entity.ExpressEntity;
import com.elvatix.qexpress.entity.UserInfo;
import com.elvatix.qexpress.http.data.BaseGetDataController;
import com.elvatix.qexpress.http.data.OnDataGetListener;
import com.elvatix.qexpress.http.util.HttpUtil;
import com.elvatix.qexpress.json.utils.JsonUtil;
import com.elvatix.qexpress.tools.MD5Util;
import com.elvatix.qexpress.tools.SerializableMaps;
import com.elvatix.qexpress.tools.T;
import com.elvatix.qexpress.tools.Tools;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;

/**
 * 寄件要求页面
 * 
 */
@InjectLayer(value = R.layout.ac_sendask, parent = R.id.rl_body_main)
public class SendAskForActivity extends BaseActivity implements
		OnCheckedChangeListener, OnWheelChangedListener, onCallBackData {
	/**
	 * Static, so ExpressActivity can reach this screen without holding a reference. It is assigned
	 * in initView and stays null until then.
	 */
	public static onCallBackData callBackData; // 接口
	/**
	 * Set only by onBackList with tag "yes". It is sent back to ExpressActivity as "list" only
	 * when it is non-empty, so an earlier choice can be shown again.
	 */
	private List<ExpressEntity> acceptList;// 接口中的返回的快递公司的List，那些愿意接这单
	private List<ExpressEntity> refuseList;// 接口中的返回的快递公司的List，那些不愿意接这单
	private WheelView wheel_day;
	private WheelView wheel_hour;
	private WheelView wheel_min;
	private String[] minuteItems = null;
	private String[] hourItems;
	private String hour = null;
	/**
	 * Position of the selected minute in minuteItems. updateMinutes resets it to 0 each time it
	 * rebuilds that list.
	 */
	private int index = 0;
	private String address;//缓存拿到的地址
	private SharedPreferences sp;
	private Editor edit;
	@InjectView
	TextView defate_num;
	@InjectView(binders = @InjectBinder(method = "onClick", listeners = OnClick.class))
	TextView tv_getAddress, tv_toAddress;
	@InjectView
	RadioGroup rgbs; // 寄件要求的单复选框
	// 普通 寄件要求
	@InjectView(binders = @InjectBinder(method = "onClick", listeners = OnClick.class))
	RelativeLayout ll_no, ll_seleted;
	// 限时达 寄件要求
	@InjectView(binders = @InjectBinder(method = "onClick", listeners = OnClick.class))
	LinearLayout ll_xsd;
	@InjectView
	TextView xsd_time;
	// 单据覆盖
	@InjectView
	LinearLayout ll_djf;
	@InjectView
	TextView price;
	@InjectView
	EditText et_content;// 用户输入的备注
	@InjectView(binders = @InjectBinder(method = "onClick", listeners = OnClick.class))
	Button btn_qd, btn_dj, btn_pt, btn_xs;
	/**
	 * Position of the selected hour in hourItems, used by updateMinutes and showSelectedResult.
	 * updateHours resets it to 0.
	 */
	private int position;
	@InjectView
	TextView tv_lists1, tv_lists2, tv_lists3, tv_lists4;
	@InjectView(binders = @InjectBinder(method = "onClick", listeners = OnClick.class))
	ImageView iv_sub, iv_add, iv_xsd, iv_dj; // 减、加和类型选中图标
	/**
	 * Service type sent as "type": 1 for the plain radio button, 2 for the time-limited one and 3
	 * for the one that shows ll_djf. It starts at 1, matching the plain option.
	 */
	private int type = 1;
	/**
	 * Starts at 5 like the price text and moves with the add and subtract buttons.
	 */
	int iprice = 5;
	/**
	 * Deadline in "yyyy-MM-dd H:mm" form, written only when the time dialog is confirmed.
	 * sendOrder converts it with Tools.getStringToGetTime into from_time.
	 */
	private String xxsd = "";// 限时达下单
	JSONArray refuseIds = new JSONArray();
	JSONArray acceptIds = new JSONArray();
    
	/**
	 * Both counters start at 5, the lower bound the subtract button enforces. An optional
	 * "location" extra prefills the pickup address.
	 */
	@Override
	public void initView() {
		setTitle("寄件要求");
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);//存储用户的个人信息
		edit = sp.edit();
		defate_num.setText("5");
		price.setText("5");
		callBackData = this;
		rgbs.setOnCheckedChangeListener(this);
		address = getIntent().getStringExtra("location");
		if(address != null && !"".equals(address)){
			tv_getAddress.setText(address);
		}
		
	}

	/**
	 * One handler for every view bound through InjectBinder. The same Bundle is filled differently
	 * for each view id.
	 */
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.iv_sub: // 减
			// The bound is checked on the shown price, not on iprice. For example, price 7 becomes
			// 6: iprice goes 7 to 6 into price, and defate_num gets num minus 1.
			int num = Integer.parseInt(price.getText().toString().trim());
			if (num <= 5) {
				T.showToast(mContext, "不得低于5块钱~");
				return;
			}
			num = num - 1;
			if (iprice > 0) {
				iprice = iprice - 1;
			}
			defate_num.setText("" + num);
			price.setText("" + iprice);
			break;
		case R.id.iv_add://加
			// Mirror of the subtract case with an upper bound of 40. For example, price 39 becomes
			// 40, and the next press shows the toast.
			int number = Integer.parseInt(price.getText().toString().trim());
			if (number >= 40) {
				T.showToast(mContext, "不得高于40块钱~");
				return;
			}
			number = number + 1;
			if (iprice < 40) {
				iprice = iprice + 1;
			}
			defate_num.setText("" + number);
			price.setText("" + iprice);
			break;
		case R.id.tv_getAddress:
			// 选择地址
			String myaddress = tv_getAddress.getText().toString().trim();
			Intent i = new Intent();
			// Type "1" marks a pickup-address request, and request code 0 routes the result to
			// tv_getAddress in onActivityResult.
			bundle.putString("type", "1");
			if (!Tools.isNull(myaddress)) {
				bundle.putString("myaddress", myaddress);
			}
			i.setClass(mContext, AddressActivity.class);
			i.putExtras(bundle);
			startActivityForResult(i, 0);
			break;
		case R.id.tv_toAddress:
			// 输入详细地址
			Intent in = new Intent();
			// Type "2" with request code 1 routes the result to tv_toAddress instead.
			bundle.putString("type", "2");
			in.setClass(mContext, AddressActivity.class);
			in.putExtras(bundle);
			startActivityForResult(in, 1);
			break;
		case R.id.ll_no:
			// The tag returns unchanged in onBackList and decides which list and which text views
			// the chosen couriers fill.
			bundle.putString("flag", "1");// 不愿意接这单的快递公司
			bundle.putString("tag", "no");
			if (refuseList != null && refuseList.size() > 0) {
				bundle.putSerializable("list", (Serializable) refuseList);
			}
			bundle.putString("key", tv_lists2.getText().toString().trim());
			startAct(ExpressActivity.class, bundle);
			break;
		case R.id.ll_seleted:// 要求接单的快递公司
			bundle.putString("flag", "1");// 愿意接这单的快递公司
			bundle.putString("tag", "yes");
			if (acceptList != null && acceptList.size() > 0) {
				bundle.putSerializable("list", (Serializable) acceptList);
			}
			bundle.putString("key", tv_lists1.getText().toString().trim());
			startAct(ExpressActivity.class, bundle);
			break;
		case R.id.ll_xsd:
			showDialogTime();
			break;
		case R.id.btn_qd: // 提交订单
			// Checks run in order and stop at the first missing value with a toast. A deadline is
			// required only when type is 2.
			if (Tools.isNull(tv_getAddress)) {
				T.showToast(mContext, "请选择发件地址");
				return;
			}
			if (Tools.isNull(tv_toAddress)) {
				T.showToast(mContext, "请填写目的地");
				return;
			}
			if (type == 2) {// 点击了限时达
				if (Tools.isNull(xsd_time)) {
					T.showToast(mContext, "请选择限时达时间");
					return;
				}
			}
			sendOrder();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 0 and 1 match the two address launches in onClick. A missing or empty
		// address leaves the field as it was.
		switch (requestCode) {
		case 0:
			if (data != null) {
				String address = data.getStringExtra("address");
				if (address != null && !"".equals(address)) {
					tv_getAddress.setText(address);
				}
			}
			break;
		case 1:
			if (data != null) {
				String address = data.getStringExtra("address");
				if (address != null && !"".equals(address)) {
					tv_toAddress.setText(address);
				}
			}
			break;
		default:
			break;
		}
	}

	private void sendOrder() {
		// Messages 0 and 1 bracket the request. Both callbacks send 1, so whatever message 0
		// starts is ended on success and on failure.
		ac_mHandler.sendEmptyMessage(0);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						// Status "1" returns the data map to the caller. "2" clears the stored
						// login and opens LoginActivity. Any other status only shows the server's
						// msg.
						if ("1".equals(Tools.formatString(data.get(HttpUtil.STATUS)))) {
							HashMap<String, String> datas = (HashMap<String, String>) data
									.get("data");
							System.out.println("" + datas.size());
							Intent result = new Intent();
							Bundle extras = new Bundle();
							// The map is wrapped in SerializableMaps so it can travel as a Bundle
							// extra under "map".
							SerializableMaps maps = new SerializableMaps();
							maps.setMap(datas);
							extras.putSerializable("map", maps);
							result.putExtras(extras);
							setResult(RESULT_OK, result);
							finish();

						} else if ("2".equals(Tools.formatString(data
								.get(HttpUtil.STATUS)))) {
							// Clearing first means the login screen starts without the old
							// sessionid in the preferences.
							clearPersonInfo();
							T.showTips(R.drawable.tips_warning,
									Tools.formatString(data.get("msg")), mContext);
							startAct(LoginActivity.class);
							finish();
						} else {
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
		// Both arrays are rebuilt from the id texts on each submit, so a submit after a failed one
		// sends each id once.
		refuseIds = new JSONArray();
		acceptIds = new JSONArray();
		String acceptIdText = tv_lists3.getText().toString();// 接口中的返回参数的快递公司的ID
		String refuseIdText = tv_lists4.getText().toString(); // 不愿意接的单的快递公司
		if (acceptIdText != null && !"".equals(acceptIdText)) {
			// onBackList writes every id followed by a comma, so cutting at the last comma drops
			// the trailing one. For example, "3,7," becomes "3,7", which gives the ids 3 and 7.
			String[] acceptIdArray = acceptIdText.substring(0, acceptIdText.lastIndexOf(",")).split(",");
			for (int i = 0; i < acceptIdArray.length; i++) {
				acceptIds.put(acceptIdArray[i]);
			}
		}
		if (refuseIdText != null && !"".equals(refuseIdText)) {
			// Same trailing-comma rule as above for the refused ids held in tv_lists4; these go
			// into refuseIds and become refuse_express.
			String[] refuseIdArray = refuseIdText.substring(0, refuseIdText.lastIndexOf(",")).split(",");
			for (int i = 0; i < refuseIdArray.length; i++) {
				refuseIds.put(refuseIdArray[i]);
			}
		}
		// Keeps the first 10 of the 13 digits of the millisecond clock, which is the time in whole
		// seconds. The same string is used for both TIME and the TOKEN hash.
		String time = String.valueOf(System.currentTimeMillis()).substring(0,
				10);
		params.put("type", String.valueOf(type));
		params.put("from_address", tv_getAddress.getText().toString().trim());
		params.put("to_address", tv_toAddress.getText().toString().trim());
		// from_time and price are always present, sent empty when the chosen type does not use
		// them.
		if (type==2) {//点击限时达时
			params.put("from_time", Tools.getStringToGetTime(xxsd));
		}else{
			params.put("from_time", "");
		}
		if (type==3) {//点击单据覆盖
			params.put("price", price.getText().toString().trim());
		}else{
			params.put("price", "");
		}
		// Empty courier lists are sent as an empty string rather than as "[]".
		if (refuseIds != null&&refuseIds.length()>0) {
			params.put("refuse_express", refuseIds.toString());
		}else{
			params.put("refuse_express", "");
		}
		if (acceptIds != null&&acceptIds.length()>0) {
			params.put("accept_express", acceptIds.toString());
		}else{
			params.put("accept_express", "");
		}
		params.put("comment", et_content.getText().toString().trim());
		params.put("lng", MyApplication.Longitude + "");
		params.put("lat", MyApplication.Latitude + "");
		params.put(HttpUtil.TIME, time);
		// The token is the MD5 of the time string followed by HttpUtil.KEY.
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.order, params);
	}

	/**
	 * Overwrites the saved "user_info" object with blank fields, then wipes every key in the
	 * userInfo preferences, including sessionid. It is called when the server answers with status
	 * 2.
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

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each option sets type and shows only its own panel and marker icon. ll_xsd shows for
		// type 2, ll_djf for type 3, and type 1 hides both.
		switch (checkedId) {
		case R.id.btn_pt:
			type = 1;
			ll_djf.setVisibility(View.GONE);
			iv_xsd.setVisibility(View.GONE);
			iv_dj.setVisibility(View.GONE);
			ll_xsd.setVisibility(View.GONE);
			break;
		case R.id.btn_xs:
			type = 2;
			ll_djf.setVisibility(View.GONE);
			iv_xsd.setVisibility(View.VISIBLE);
			iv_dj.setVisibility(View.GONE);
			ll_xsd.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_dj:
			type = 3;
			ll_djf.setVisibility(View.VISIBLE);
			iv_xsd.setVisibility(View.GONE);
			iv_dj.setVisibility(View.VISIBLE);
			ll_xsd.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	// 限时达时间的选择
	private void showDialogTime() {
		// A new dialog and wheel set are built each time it opens. The wheel fields are
		// reassigned, so onChanged compares against the wheels currently shown.
		final Dialog dialog = new Dialog(mContext, R.style.Theme_dialog);
		View rootView = LayoutInflater.from(mContext).inflate(
				R.layout.pop_sub_main, null);
		wheel_day = (WheelView) rootView.findViewById(R.id.wheel_day);
		wheel_hour = (WheelView) rootView.findViewById(R.id.wheel_hour);
		wheel_min = (WheelView) rootView.findViewById(R.id.wheel_min);
		TextView tv_submit = (TextView) rootView.findViewById(R.id.tv_submit);
		TextView tv_canel = (TextView) rootView.findViewById(R.id.tv_canel);
		tv_canel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The choice is read before setUpData resets every wheel to its first entry. Swapping
		// these two calls would always record the first entries.
		tv_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectedResult();// 展示设置的数据
				setUpData();//重新加载数据
				dialog.dismiss();
			}
		});
		// Fills the three wheels before they are shown, starting from the first day.
		setUpData();
		// 点击监听
		wheel_day.addChangingListener(this);
		wheel_hour.addChangingListener(this);
		wheel_min.addChangingListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				MyApplication.screenWidth, LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setContentView(rootView, params);
		dialog.show();
	}

	/**
	 * Builds the deadline text from the three wheels. For today the hour and minute labels come
	 * from hourItems and minuteItems, and the "点" and "分" markers are removed, e.g.
	 * "2024-05-01 14点:30分" becomes "2024-05-01 14:30". For later days the hour wheel index is used
	 * directly, which matches the label because that list starts at 0点.
	 */
	private void showSelectedResult() {// 时间选择器完毕后的时间格式化
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		String dateString = "";
		if ("今天".equals(mCurrentDayName)) {
			calendar.setTime(date);
			calendar.add(Calendar.DATE, 0);// 当天日期
			date = calendar.getTime();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			dateString = formatter.format(date);
			xsd_time.setText(dateString + "  " + hourItems[position]
					+ minuteItems[index] + "前");
			xxsd = dateString + " " + hourItems[position] + ":" + minuteItems[index];
			xxsd = xxsd.replace("点", "").replace("分", "");
			System.out.println(xxsd);
		} else {
			if ("明天".equals(mCurrentDayName)) {
				calendar.setTime(date);
				calendar.add(Calendar.DATE, 1);// 把日期往后增加一天
				date = calendar.getTime(); // 这个时间就是日期往后推一天的结果
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				dateString = formatter.format(date);
			} else if ("后天".equals(mCurrentDayName)) {
				calendar.setTime(date);
				calendar.add(Calendar.DATE, 2);// 把日期往后增加两天
				date = calendar.getTime(); // 这个时间就是日期往后推两天的结果
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				dateString = formatter.format(date);
			}
			// For later days the minute text comes from mCurrentSlotName, which only onChanged
			// sets, when the minute wheel moves.
			xsd_time.setText(dateString + "  " + wheel_hour.getCurrentItem()
					+ "点" + mCurrentSlotName + "前");
			xxsd = dateString + " " + wheel_hour.getCurrentItem() + ":"
					+ mCurrentSlotName;
			xxsd = xxsd.replace("分", "");
			System.out.println(xxsd);
		}

	}

	/**
	 * Refreshes the day list through initTimeDatas and then rebuilds the hours. updateHours
	 * already rebuilds the minutes, and updateMinutes runs again here.
	 */
	private void setUpData() {
		initTimeDatas();
		wheel_day.setViewAdapter(new ArrayWheelAdapter<String>(mContext,
				mDayDatas));
		// 设置可见条目数量
		wheel_day.setVisibleItems(7);
		wheel_hour.setVisibleItems(7);
		wheel_min.setVisibleItems(7);
		updateHours();
		updateMinutes();
	}

	// 更新时间
	private void updateHours() {
		// The day wheel's label picks which branch below builds the hour list. That label is also
		// what showSelectedResult checks.
		mCurrentDayName = mDayDatas[wheel_day.getCurrentItem()];
		if ("今天".equals(mCurrentDayName)) {
			String[] time = Tools.toTime();
			int hour = Integer.parseInt(time[0]);
			// Today only offers the hours from now to 23. For example, current hour 14 gives 10
			// entries, 14点 to 23点.
			hourItems = new String[24 - hour];
			for (int i = hour; i < 24; i++) {
				hourItems[i - hour] = i + "点";
			}

		} else {
			hourItems = new String[] { "0点", "1点", "2点", "3点", "4点", "5点",
					"6点", "7点", "8点", "9点", "10点", "11点", "12点", "13点",
					"14点", "15点", "16点", "17点", "18点", "19点", "20点",
					"21点", "22点", "23点" };
		}
		// Keeps the adapter from getting a null array; the wheel shows one blank item instead.
		if (hourItems == null) {
			hourItems = new String[] { "" };
		}
		wheel_hour.setViewAdapter(new ArrayWheelAdapter<String>(this, hourItems));
		// Changing the day or reopening the dialog rebuilds the hour list and jumps back to its
		// first entry, so the minute list is rebuilt too in order to stay consistent with it.
		wheel_hour.setCurrentItem(0);
		position = 0;
		updateMinutes();
	}

	// 点击更新分钟
	private void updateMinutes() {
		// The hour name used to look up minute slots is always the first hour listed for the
		// selected day.
		mCurrentHourName = mHourDatasMap.get(mCurrentDayName)[0];
		String[] time = Tools.toTime();
		hour = time[0] + "点";
		int minute = Integer.parseInt(time[1]);
		// The list of minutes is cut short only when today's current hour is selected: it starts at
		// the ten-minute slot that holds the current minute, e.g. minute 37 gives 30分 to 50分.
		if (hour.equals(hourItems[position]) && "今天".equals(mCurrentDayName)) {
			// Integer division rounds the minute down to its ten-minute slot. For example, minute
			// 5 gives 0, so the full six-slot list is kept.
			switch (minute / 10 * 10) {
			case 0:
				minuteItems = new String[] { "00分", "10分", "20分", "30分", "40分", "50分" };
				break;
			case 10:
				minuteItems = new String[] { "10分", "20分", "30分", "40分", "50分" };
				break;
			case 20:
				minuteItems = new String[] { "20分", "30分", "40分", "50分" };
				break;
			case 30:
				minuteItems = new String[] { "30分", "40分", "50分" };
				break;
			case 40:
				minuteItems = new String[] { "40分", "50分" };
				break;
			case 50:
				minuteItems = new String[] { "50分" };
				break;
			default:
				break;
			}
		} else {
			// Every other hour gets its minute slots from mSlotDatasMap under mCurrentHourName.
			minuteItems = mSlotDatasMap.get(mCurrentHourName);
		}

		if (minuteItems == null) {
			minuteItems = new String[] { "" };
		}
		wheel_min.setViewAdapter(new ArrayWheelAdapter<String>(this, minuteItems));
		// A rebuilt list always selects its first entry, so index has to be reset with it.
		wheel_min.setCurrentItem(0);
		index = 0;
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// The one listener is added to all three wheels, so the source is told apart by identity.
		if (wheel == wheel_day) {
			updateHours();
		} else if (wheel == wheel_hour) {
			// The new hour position must be stored before updateMinutes reads hourItems[position].
			position = newValue;
			updateMinutes();// 连带着更改分钟
		} else if (wheel == wheel_min) {
			index = newValue;
			// The minute label is taken from the full map list by index, not from minuteItems, so on
			// a shortened list for today the index points to a different entry.
			mCurrentSlotName = mSlotDatasMap.get(mCurrentHourName)[newValue];
			mCurrentSlotValue = mSlotValueMap.get(mCurrentSlotName);
		}

	}

	/**
	 * Static accessor for the hook set in initView. It returns null until a screen has
	 * initialised.
	 */
	public static onCallBackData getCallBackData() {
		return callBackData;
	}

	@Override
	public void onBackList(List<ExpressEntity> es, String tag) {
		StringBuffer sb = new StringBuffer();
		StringBuffer sbs = new StringBuffer();
		if ("yes".equals(tag)) {
			acceptList = es;
			if (acceptList != null && acceptList.size() > 0) {
				for (int i = 0; i < acceptList.size(); i++) {
					ExpressEntity e = acceptList.get(i);
					sb.append(e.getCompany_name()).append(" ");
					sbs.append(e.getId()).append(",");
				}
				// The JSON arrays are reset here, and sendOrder rebuilds them from the id text on
				// submit.
				acceptIds = new JSONArray();
				tv_lists3.setText(sbs.toString());
				tv_lists2.setText(sb.toString());
			} else {
				acceptIds = new JSONArray();
				tv_lists3.setText("");
				tv_lists2.setText("");
			}
		} else if ("no".equals(tag)) {
			refuseList = es;
			if (refuseList != null && refuseList.size() > 0) {
				for (int i = 0; i < refuseList.size(); i++) {
					ExpressEntity e = refuseList.get(i);
					sb.append(e.getCompany_name()).append(" ");
					sbs.append(e.getId()).append(",");
				}
				refuseIds = new JSONArray();
				tv_lists4.setText(sbs.toString());
				tv_lists1.setText(sb.toString());
			} else {
				refuseIds = new JSONArray();
				tv_lists4.setText("");
				tv_lists1.setText("");
			}
		}
	}
}
