/*
 * Books a parcel pickup: the user picks a sending and a receiving address through AddressActivity,
 * courier lists to accept or refuse through ExpressActivity, and a time window on three wheels in
 * a bottom dialog, then submits everything as one order request. ExpressActivity reaches this
 * screen through the static callBackData and hands lists back through onBackList, which stores the
 * names and comma-ended ids in text views. The wheels share state: startHourItems, endHourItems,
 * position and index are kept in step by updateStartHours, updateEndHours and onChanged.
 * showSelectedResult turns that state into start_time and end_time, which sendOrder converts and
 * posts. A time must be confirmed in the dialog before submitting, because the submit button
 * checks that sub_time no longer shows its placeholder.
 */
package com.elvatix.qexpress;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.elvatix.kankan.wheel.widget.OnWheelChangedListener;
import com.elvatix.kankan.wheel.widget.WheelView;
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
 * The layout is placed inside rl_body_main, and views are injected into the annotated fields;
 * fields with an OnClick binder send their clicks to onClick(View).
 */
@InjectLayer(value = R.layout.ac_subscril, parent = R.id.rl_body_main)
public class SubscribeActivity extends BaseActivity implements
		OnWheelChangedListener, ExpressActivity.onCallBackData {

	/**
	 * Each showDialogTime call fills these with new views, so they stay null until the dialog
	 * first opens, and setUpData and onChanged depend on them.
	 */
	private WheelView wheel_day, wheel_hour, wheel_min;
	/**
	 * Index into startHourItems of the chosen start hour; it is set back to 0 whenever the start
	 * list is rebuilt.
	 */
	private int position = 0;
	/**
	 * Index into endHourItems of the chosen end hour, read by showSelectedResult.
	 */
	private int index = 0;
	private String[] endHourItems = null;
	/**
	 * Current clock hour as a label such as "15点", refreshed on every updateEndHours call.
	 */
	private String hour = null;
	private String[] startHourItems = null;
	private String xxsd = "";
	/**
	 * Strings such as "2024-01-05 15:00" are written by showSelectedResult and turned into numbers
	 * by Tools.getStringTimeToLong in sendOrder; they are empty until a time is confirmed.
	 */
	private String end_time = "";
	private String start_time = "";
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;
	/**
	 * These are rebuilt from tv_lists3 and tv_lists4 on each submit, so their contents between
	 * submits do not reach the request.
	 */
	JSONArray acceptIds = new JSONArray();
	JSONArray refuseIds = new JSONArray();

	/**
	 * ll_time also routes here, but onClick has no case for its id, so its clicks do nothing.
	 */
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	Button btn_qd;

	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	RelativeLayout ll_seleted, ll_no;

	@InjectView
	EditText et_content;

	@InjectView
	RelativeLayout rl_canel;

	@InjectView
	TextView tv_lists1, tv_lists2, tv_lists3, tv_lists4;

	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	TextView tv_toAddress, sub_time, tv_getAddress;

	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	LinearLayout ll_time;

	private String address;

	@Override
	public void initView() {
		setTitle("预约");
		// The same "userInfo" file supplies the session id in sendOrder and is wiped by
		// clearPersonInfo.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		edit = sp.edit();
		sub_time.setText("选择取件时间");
		// This publishes the current instance so that ExpressActivity can fetch it with
		// getCallBackData and call onBackList.
		callBackData = this;
		Intent intent = getIntent();
		// The sending address is preset from the "location" extra only when it is non-empty;
		// otherwise the layout's text stays.
		address = intent.getStringExtra("location");
		if (address != null && !"".equals(address)) {
			tv_getAddress.setText(address);
		}
	}

	public void onClick(View v) {
		// One bundle serves every branch, and each case puts only the keys it needs.
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.ll_seleted:
			bundle.putString("flag", "2");
			bundle.putString("tag", "yes");
			// The "list" key is omitted when nothing has been chosen, so ExpressActivity gets no
			// list at all rather than an empty one.
			if (acceptExpressList != null && acceptExpressList.size() > 0) {
				bundle.putSerializable("list", (Serializable) acceptExpressList);
			}
			bundle.putString("key", tv_lists1.getText().toString().trim());
			startAct(ExpressActivity.class, bundle);
			break;
		case R.id.tv_getAddress:
			String myaddress = tv_getAddress.getText().toString().trim();
			Intent i = new Intent();
			// Type "1" marks the sending address; the result comes back to onActivityResult with
			// request code 0.
			bundle.putString("type", "1");
			
			if(!Tools.isNull(myaddress)){
				bundle.putString("myaddress", myaddress);
			}
			
			i.setClass(mContext, AddressActivity.class);
			i.putExtras(bundle);
			startActivityForResult(i, 0);
			break;
		case R.id.tv_toAddress:
			Intent in = new Intent();
			// Type "2" marks the receiving address and returns with request code 1; unlike the
			// sending case, no current text is passed along.
			bundle.putString("type", "2");
			in.setClass(mContext, AddressActivity.class);
			in.putExtras(bundle);
			startActivityForResult(in, 1);
			break;
		case R.id.sub_time:
			showDialogTime();
			break;
		case R.id.ll_no:
			bundle.putString("flag", "2");
			bundle.putString("tag", "no");
			if (refuseExpressList != null && refuseExpressList.size() > 0) {
				bundle.putSerializable("list", (Serializable) refuseExpressList);
			}
			bundle.putString("key", tv_lists2.getText().toString().trim());
			startAct(ExpressActivity.class, bundle);
			break;
		case R.id.btn_qd:
			if (Tools.isNull(tv_toAddress)) {
				T.showToast(mContext, "请输入发件地址");
				return;
			}
			// The placeholder text stays until showSelectedResult runs, so this check ensures
			// start_time and end_time have been filled.
			if (sub_time.getText().toString().equals("选择取件时间")) {
				T.showToast(mContext, "请选择预约时间");
				return;
			}
			sendOrder();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This local variable shadows the field, so results from AddressActivity never change the
		// field.
		String address = null;
		switch (requestCode) {
		// A missing intent or an empty "address" leaves the shown text unchanged, for example when
		// the user backs out.
		case 0:
			if (data != null) {
				address = data.getStringExtra("address");
				if (address != null && !"".equals(address)) {
					tv_getAddress.setText(address);
				}
			}
			break;
		case 1:
			if (data != null) {
				address = data.getStringExtra("address");
				if (address != null && !"".equals(address)) {
					tv_toAddress.setText(address);
				}
			}
			break;
		default:
			break;
		}

	}

	private void showDialogTime() {
		// A new dialog and new wheels are built on every open, so earlier wheel positions are not
		// kept between openings.
		final Dialog dialog = new Dialog(mContext, R.style.Theme_dialog);
		View inflate = LayoutInflater.from(mContext)
				.inflate(R.layout.pop_sub_main, null);
		wheel_day = (WheelView) inflate.findViewById(R.id.wheel_day);
		wheel_hour = (WheelView) inflate.findViewById(R.id.wheel_hour);
		wheel_min = (WheelView) inflate.findViewById(R.id.wheel_min);
		TextView tv_submit = (TextView) inflate.findViewById(R.id.tv_submit);
		TextView tv_canel = (TextView) inflate.findViewById(R.id.tv_canel);
		tv_canel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		tv_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is read first, because setUpData then rebuilds the lists and resets
				// the hour wheel to item 0; in the other order the confirmed time would always be
				// the first start hour.
				showSelectedResult();
				setUpData();
				dialog.dismiss();
			}
		});

		// The wheels are filled before the listeners are attached, so this first fill does not
		// pass through onChanged.
		setUpData();
		wheel_day.addChangingListener(this);
		wheel_hour.addChangingListener(this);
		wheel_min.addChangingListener(this);
		// The content spans the full screen width and sits at the bottom of the window.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				MyApplication.screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setContentView(inflate, params);
		dialog.show();
	}

	private void setUpData() {
		// initSubDatas refills mDayDatas and the hour and slot maps before the adapters are built
		// from them.
		initSubDatas();
		wheel_day.setViewAdapter(new ArrayWheelAdapter<String>(mContext,
				mDayDatas));
		// 设置可见条目数量
		wheel_day.setVisibleItems(7);
		wheel_hour.setVisibleItems(7);
		wheel_min.setVisibleItems(7);
		updateStartHours();
		// updateStartHours has already called updateEndHours; this second call recomputes the same
		// end list for position 0.
		updateEndHours();
	}

	private void updateStartHours() {
		// The day label comes from the day wheel's current item, and every later branch compares
		// against this name.
		mCurrentDayName = mDayDatas[wheel_day.getCurrentItem()];
		if ("今天".equals(mCurrentDayName)) {
			// For today only the hours still left are offered: at 15:xx, time[0] is "15", so the
			// list has 24 - 15 = 9 items, "15点" to "23点".
			String[] time = Tools.toTime();
			int hour = Integer.parseInt(time[0]);
			startHourItems = new String[24 - hour];
			for (int i = hour; i < 24; i++) {
				startHourItems[i - hour] = i + "点";
			}
		} else {
			// For other days the list is 0点 to 23点, so item n has the label n点; showSelectedResult
			// relies on this when it uses the index as the hour.
			startHourItems = new String[] { "0点", "1点", "2点", "3点", "4点", "5点", "6点",
					"7点", "8点", "9点", "10点", "11点", "12点", "13点", "14点",
					"15点", "16点", "17点", "18点", "19点", "20点", "21点", "22点",
					"23点" };
		}
		if (startHourItems == null) {
			startHourItems = new String[] { "" };
		}
		wheel_hour.setViewAdapter(new ArrayWheelAdapter<String>(this, startHourItems));
		// The hour wheel goes back to its first entry whenever the day changes or the dialog is
		// reopened, so the end wheel is rebuilt next to stay in step with it.
		wheel_hour.setCurrentItem(0);
		position = 0;
		updateEndHours();
	}

	private void updateEndHours() {
		// The first entry of the hour map for the chosen day decides which slot list gives the
		// end hours when the special case below does not apply.
		mCurrentHourName = mHourDatasMap.get(mCurrentDayName)[0];
		// The current hour is rebuilt as a label and parsed back into h for the switch below.
		String[] time = Tools.toTime();
		hour = time[0] + "点";
		int h = Integer.parseInt(hour.replace("点", ""));
		// The switch applies only when today is chosen and the chosen start label is the current
		// hour. At 15:xx with position 0, "15点" matches, and the end hours become 16点 to 23点.
		if (hour.equals(startHourItems[position]) && "今天".equals(mCurrentDayName)) {
			switch (h) {
			case 0:
				endHourItems = new String[] { "1点", "2点", "3点", "4点", "5点", "6点",
						"7点", "8点", "9点", "10点", "11点", "12点", "13点",
						"14点", "15点", "16点", "17点", "18点", "19点", "20点",
						"21点", "22点", "23点" };
				break;
			case 1:
				endHourItems = new String[] { "2点", "3点", "4点", "5点", "6点", "7点",
						"8点", "9点", "10点", "11点", "12点", "13点", "14点",
						"15点", "16点", "17点", "18点", "19点", "20点", "21点",
						"22点", "23点" };
				break;
			case 2:
				endHourItems = new String[] { "3点", "4点", "5点", "6点", "7点", "8点",
						"9点", "10点", "11点", "12点", "13点", "14点", "15点",
						"16点", "17点", "18点", "19点", "20点", "21点", "22点",
						"23点" };
				break;
			case 3:
				endHourItems = new String[] { "4点", "5点", "6点", "7点", "8点", "9点",
						"10点", "11点", "12点", "13点", "14点", "15点", "16点",
						"17点", "18点", "19点", "20点", "21点", "22点", "23点" };
				break;
			case 4:
				endHourItems = new String[] { "5点", "6点", "7点", "8点", "9点", "10点",
						"11点", "12点", "13点", "14点", "15点", "16点", "17点",
						"18点", "19点", "20点", "21点", "22点", "23点" };
				break;
			case 5:
				endHourItems = new String[] { "6点", "7点", "8点", "9点", "10点", "11点",
						"12点", "13点", "14点", "15点", "16点", "17点", "18点",
						"19点", "20点", "21点", "22点", "23点" };
				break;
			case 6:
				endHourItems = new String[] { "7点", "8点", "9点", "10点", "11点",
						"12点", "13点", "14点", "15点", "16点", "17点", "18点",
						"19点", "20点", "21点", "22点", "23点" };
				break;
			case 7:
				endHourItems = new String[] { "8点", "9点", "10点", "11点", "12点",
						"13点", "14点", "15点", "16点", "17点", "18点", "19点",
						"20点", "21点", "22点", "23点" };
				break;
			case 8:
				endHourItems = new String[] { "9点", "10点", "11点", "12点", "13点",
						"14点", "15点", "16点", "17点", "18点", "19点", "20点",
						"21点", "22点", "23点" };
				break;
			case 9:
				endHourItems = new String[] { "10点", "11点", "12点", "13点", "14点",
						"15点", "16点", "17点", "18点", "19点", "20点", "21点",
						"22点", "23点" };
				break;
			case 10:
				endHourItems = new String[] { "11点", "12点", "13点", "14点", "15点",
						"16点", "17点", "18点", "19点", "20点", "21点", "22点",
						"23点" };
				break;
			case 11:
				endHourItems = new String[] { "12点", "13点", "14点", "15点", "16点",
						"17点", "18点", "19点", "20点", "21点", "22点", "23点" };
				break;
			case 12:
				endHourItems = new String[] { "13点", "14点", "15点", "16点", "17点",
						"18点", "19点", "20点", "21点", "22点", "23点" };
				break;
			case 13:
				endHourItems = new String[] { "14点", "15点", "16点", "17点", "18点",
						"19点", "20点", "21点", "22点", "23点" };
				break;
			case 14:
				endHourItems = new String[] { "15点", "16点", "17点", "18点", "19点",
						"20点", "21点", "22点", "23点" };
				break;
			case 15:
				endHourItems = new String[] { "16点", "17点", "18点", "19点", "20点",
						"21点", "22点", "23点" };
				break;
			case 16:
				endHourItems = new String[] { "17点", "18点", "19点", "20点", "21点",
						"22点", "23点" };
				break;
			case 17:
				endHourItems = new String[] { "18点", "19点", "20点", "21点", "22点",
						"23点" };
				break;
			case 18:
				endHourItems = new String[] { "19点", "20点", "21点", "22点", "23点" };
				break;
			case 19:
				endHourItems = new String[] { "20点", "21点", "22点", "23点" };
				break;
			case 20:
				endHourItems = new String[] { "21点", "22点", "23点" };
				break;
			case 21:
				endHourItems = new String[] { "22点", "23点" };
				break;
			case 22:
				endHourItems = new String[] { "23点" };
				break;
			// At 23 the only end offered is 0点, which showSelectedResult dates to the next day.
			case 23:
				endHourItems = new String[] { "0点" };
				break;
			}
		} else {
			// In all other cases the end list comes from the slot map, keyed by the day's first
			// hour entry; if that key is missing, the empty fallback below is used.
			endHourItems = mSlotDatasMap.get(mCurrentHourName);
		}
		if (endHourItems == null) {
			endHourItems = new String[] { "" };
		}
		wheel_min.setViewAdapter(new ArrayWheelAdapter<String>(this, endHourItems));
		// When the start hour is the current hour, the first end item is chosen. Otherwise the
		// item whose index equals the start hour is chosen; for example, start "5点" on tomorrow
		// selects item 5.
		int startHour = Integer.parseInt(startHourItems[position].replace("点", ""));
		int currentHour = Integer.parseInt(hour.replace("点", ""));
		if (startHour == currentHour) {
			wheel_min.setCurrentItem(0);
		} else {
			wheel_min.setCurrentItem(startHour);
		}
		// The end hour that showSelectedResult reads is the one the wheel now shows.
		this.index = wheel_min.getCurrentItem();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A new day rebuilds the start hours, which also resets position to 0 and rebuilds the end
		// hours.
		if (wheel == wheel_day) {
			updateStartHours();
		} else if (wheel == wheel_hour) {
			// position keeps the start-hour index. showSelectedResult and updateEndHours read
			// startHourItems[position] from it.
			position = newValue;
			updateEndHours();
		} else if (wheel == wheel_min) {
			// index follows the end wheel so that showSelectedResult reads the end label that is
			// shown.
			index = newValue;
			String endLabel = endHourItems[index];
			String startLabel = startHourItems[position];
			endLabel = endLabel.replace("点", "");
			startLabel = startLabel.replace("点", "");
			int endHour = Integer.parseInt(endLabel);
			int startHour = Integer.parseInt(startLabel);
			// The slot name and value are taken only when the end hour is later than the start
			// hour. Otherwise the end wheel is moved to the item whose index equals the start
			// hour.
			if (endHour > startHour) {
				mCurrentSlotName = mSlotDatasMap.get(mCurrentHourName)[newValue];
				mCurrentSlotValue = mSlotValueMap.get(mCurrentSlotName);
			} else {
				wheel_min.setCurrentItem(startHour);
			}
		}
	}

	/**
	 * This writes the visible summary into sub_time and fills start_time and end_time from the
	 * current day, position and index; a day label other than the three handled leaves them
	 * unchanged.
	 */
	private void showSelectedResult() {
		String dateString = "";
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		// On "今天" both hours come from the wheel arrays. For example, "15点" and "17点" give
		// start_time "<date> 15:00" and end_time "<date> 17:00" once "点" is removed. The "0点"
		// offered after 23点 ends on the next day.
		if ("今天".equals(mCurrentDayName)) {
			calendar.setTime(date);
			// Adding 0 days keeps today's date; the next-day step for "0点" is applied further down
			// on the same calendar.
			calendar.add(Calendar.DATE, 0);
			date = calendar.getTime();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			dateString = formatter.format(date);
			sub_time.setText("今天 " + dateString + "  " + startHourItems[position] + "~"
					+ endHourItems[index]);
			xxsd = dateString + " " + startHourItems[position] + ":" + endHourItems[index];
			start_time = dateString + " " + startHourItems[position] + ":00";
			calendar.add(Calendar.DATE, "0点".equals(endHourItems[index]) ? 1 : 0);
			end_time = formatter.format(calendar.getTime()) + " " + endHourItems[index] + ":00";
			start_time = start_time.replace("点", "");
			end_time = end_time.replace("点", "");
			xxsd = xxsd.replace("点", "");
		} else {
			// For "明天" and "后天" the start hour is the hour wheel's item index, with no label, and
			// the end hour is the end wheel's label. The date is moved forward 1 or 2 days.
			if ("明天".equals(mCurrentDayName)) {
				calendar.setTime(date);
				calendar.add(Calendar.DATE, 1);
				date = calendar.getTime();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				dateString = formatter.format(date);
				// On these days the start list is 0点 to 23点, so the item index n matches the label
				// n点 and the hour is written without its label.
				sub_time.setText("明天 " + dateString + "  " + wheel_hour.getCurrentItem()
						+ "点~" + endHourItems[index]);
				start_time = dateString + " " + wheel_hour.getCurrentItem() + ":00";
				end_time = dateString + " " + endHourItems[index] + ":00";
				end_time = end_time.replace("点", "");
			} else if ("后天".equals(mCurrentDayName)) {
				calendar.setTime(date);
				calendar.add(Calendar.DATE, 2);
				date = calendar.getTime();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				dateString = formatter.format(date);
				sub_time.setText("后天 " + dateString + "  " + wheel_hour.getCurrentItem()
						+ "点~" + endHourItems[index]);
				start_time = dateString + " " + wheel_hour.getCurrentItem() + ":00";
				end_time = dateString + " " + endHourItems[index] + ":00";
				end_time = end_time.replace("点", "");
			}
			// xxsd combines the date, the start index and the slot name, with "分" stripped. It
			// is not sent in the order request.
			xxsd = dateString + " " + wheel_hour.getCurrentItem() + ":"
					+ mCurrentSlotName;
			xxsd = xxsd.replace("分", "");
			System.out.println(xxsd);
		}
	}

	/**
	 * The field holds whichever instance last ran initView; getCallBackData returns it to
	 * ExpressActivity.
	 */
	public static ExpressActivity.onCallBackData callBackData;

	public static ExpressActivity.onCallBackData getCallBackData() {
		return callBackData;
	}

	private List<ExpressEntity> acceptExpressList;
	private List<ExpressEntity> refuseExpressList;

	@Override
	public void onBackList(List<ExpressEntity> e, String tag) {
		// sb collects company names separated by spaces, and sbs collects ids each followed by a
		// comma, so ids 3 and 7 give "3,7,".
		StringBuffer sb = new StringBuffer();
		StringBuffer sbs = new StringBuffer();
		// With "yes", the names go to tv_lists2 and the ids to tv_lists3; with "no", they go to
		// tv_lists1 and tv_lists4. Any other tag changes nothing.
		if ("yes".equals(tag)) {
			acceptExpressList = e;
			if (acceptExpressList != null && acceptExpressList.size() > 0) {
				for (int i = 0; i < acceptExpressList.size(); i++) {
					ExpressEntity expressEntity = acceptExpressList.get(i);
					sb.append(expressEntity.getCompany_name());
					sb.append(" ");
					sbs.append(expressEntity.getId());
					sbs.append(",");
				}
				// The ids stay only in the text view here; sendOrder parses them back into the
				// array.
				acceptIds = new JSONArray();
				tv_lists2.setText(sb.toString());
				tv_lists3.setText(sbs.toString());
			} else {
				acceptIds = new JSONArray();
				tv_lists2.setText("");
				tv_lists3.setText("");
			}

		} else if ("no".equals(tag)) {
			refuseExpressList = e;
			if (refuseExpressList != null && refuseExpressList.size() > 0) {
				for (int i = 0; i < refuseExpressList.size(); i++) {
					ExpressEntity expressEntity = refuseExpressList.get(i);
					sb.append(expressEntity.getCompany_name());
					sb.append(" ");
					sbs.append(expressEntity.getId());
					sbs.append(",");
				}
				refuseIds = new JSONArray();
				tv_lists1.setText(sb.toString());
				tv_lists4.setText(sbs.toString());
			} else {
				tv_lists1.setText("");
				tv_lists4.setText("");
				refuseIds = new JSONArray();
			}
		}
	}

	private void sendOrder() {
		// Message 0 is sent before the request, and message 1 is sent from both the success and
		// the failure callback.
		ac_mHandler.sendEmptyMessage(0);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSuccesed(final ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if ("1".equals(Tools.formatString(data
								.get(HttpUtil.STATUS)))) {
							// On status "1" the "data" map is wrapped in SerializableMaps and
							// returned to the caller as "maps" with RESULT_OK.
							HashMap<String, String> datas = (HashMap<String, String>) data.get("data");
							System.out.println(""+datas.size());
							Intent result = new Intent();
							Bundle extras = new Bundle();
							SerializableMaps maps = new SerializableMaps();
							maps.setMap(datas);
							extras.putSerializable("maps", maps);
							result.putExtras(extras);
							setResult(RESULT_OK, result);
							finish();
						} else if ("2".equals(Tools.formatString(data
								.get(HttpUtil.STATUS)))) {
							// Status "2" wipes the stored user, shows the server's message and
							// sends the user to LoginActivity, closing this screen.
							clearPersonInfo();
							T.showTips(R.drawable.tips_warning,
									Tools.formatString(data.get("msg")),
									mContext);
							startAct(LoginActivity.class);
							finish();
						} else {
							// Any other status shows the server's "msg" and keeps the form so it
							// can be submitted again.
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
		// 需要发送的N个字段: the id arrays are rebuilt from the texts on each submit, so a submit
		// after a failed one sends each id once.
		refuseIds = new JSONArray();
		acceptIds = new JSONArray();
		String acceptIdText = tv_lists3.getText().toString();
		String refuseIdText = tv_lists4.getText().toString();
		if (acceptIdText != null && !"".equals(acceptIdText)) {
			// The text is cut at its last comma and then split: "3,7," gives "3,7" and then
			// ["3","7"], sent as the JSON text ["3","7"].
			String[] acceptIdArray = acceptIdText.substring(0, acceptIdText.lastIndexOf(",")).split(",");
			for (int i = 0; i < acceptIdArray.length; i++) {
				acceptIds.put(acceptIdArray[i]);
			}
		} 
		if (refuseIdText != null && !"".equals(refuseIdText)) {
			String[] refuseIdArray = refuseIdText.substring(0, refuseIdText.lastIndexOf(",")).split(",");
			for (int i = 0; i < refuseIdArray.length; i++) {
				refuseIds.put(refuseIdArray[i]);
			}
		} 
		// The first ten digits of the current millisecond count give the time in whole seconds;
		// this value is used both as the time field and inside the token.
		String time = String.valueOf(System.currentTimeMillis()).substring(
				0, 10);
		params.put("type", "4");
		params.put("from_address", tv_getAddress.getText().toString().trim());
		params.put("to_address", tv_toAddress.getText().toString().trim());
		// These convert the "yyyy-MM-dd H:00" strings built by showSelectedResult, so they depend
		// on a confirmed time.
		params.put("from_time", "" + Tools.getStringTimeToLong(start_time));
		params.put("end_time", "" + Tools.getStringTimeToLong(end_time));
		// price is always sent empty from this screen.
		params.put("price", "");
		// Empty lists are sent as an empty string rather than "[]".
		if (refuseIds != null && refuseIds.length()>0) {
			params.put("refuse_express", refuseIds.toString());
		} else {
			params.put("refuse_express", "");
		}
		if (acceptIds != null && acceptIds.length()>0) {
			params.put("accept_express", acceptIds.toString());
		} else {
			params.put("accept_express", "");
		}
		params.put("comment", et_content.getText().toString().trim());
		params.put("lng", "" + MyApplication.Longitude);
		params.put("lat", "" + MyApplication.Latitude);
		params.put(HttpUtil.TIME, time);
		// The token is the MD5 of the same seconds string followed by HttpUtil.KEY, so time and
		// token must come from one value.
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		// If no session has been stored, an empty session id is sent.
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.order, params);
	}

	private void clearPersonInfo() {
		// Saving a UserInfo with every field set to "" under "user_info" replaces the cached user,
		// and the "userInfo" preferences, including "sessionid", are then cleared.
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
