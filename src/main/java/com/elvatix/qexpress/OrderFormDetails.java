/*
 * Shows one order's tracking entries, addresses and price, plus a courier rating that the user
 * either submits or sees as already given. initView reads the order fields from the launching
 * Intent, picks a layout variant, then calls orderDetail, whose callback fills the adapter and
 * calls initSetDetails to choose between an editable and a read-only rating form. The submit
 * button sends the rating through evaluation. The play row drives the single MediaPlayer field
 * together with an animation on video_bg. list and newList hold the full and the two-entry
 * tracking lists that the more toggle swaps between.
 */
package com.elvatix.qexpress;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.elvatix.qexpress.adapter.OrderFormDetailsAdapter;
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
import com.elvatix.qexpress.view.MultiListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 查看订单
 */
@InjectLayer(value = R.layout.ac_order_details, parent = R.id.rl_body_main)
public class OrderFormDetails extends BaseActivity {

	@InjectView
	MultiListView lv;
	private OrderFormDetailsAdapter adapter;
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;
	/**
	 * Set from the Intent extra "comment" and passed to playVideo as the player's data source
	 * path.
	 */
	private String comment = "";
	@InjectView
	TextView exva_content;
	@InjectView
	RatingBar rb_bar1;
	@InjectView
	ImageView video_bg;
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class, method = "onClick") })
	RelativeLayout rl_iv;
	private MediaPlayer mPlayer;
	/**
	 * Order id from the Intent. orderDetail sends it as-is, but evaluation gets it through
	 * Integer.parseInt, so it must be a decimal integer string there or the submit tap throws.
	 */
	private String id = "";
	private String courier_id = "";
	private String type = "";
	/**
	 * Intent value shown unchanged in tv_score by both branches of initSetDetails.
	 */
	private String voice_second = "";
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class, method = "onClick") })
	Button btn_submit;
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class, method = "onClick") })
	TextView my_location, to_location, money, more;
	@InjectView
	EditText et_input;
	@InjectView
	LinearLayout ll_yes_exo, ll_myadd, ll_toadd, ll_evo, ll_saohua,ll_isVideo;
	@InjectView
	TextView defate, tv_score, evo_star, tv_content;
	private AnimationDrawable drawable;
	/**
	 * Full tracking list from the response; each successful orderDetail replaces it as a whole.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds the first two entries of list when list has more than two; otherwise nothing is put in
	 * it.
	 */
	private List<HashMap<String, Object>> newList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Only user touches on rb_bar1 update this, so a rating set from the server never reaches it;
	 * 0 means no star was chosen.
	 */
	private float star = 0;
	private String evalu = "";
	private boolean isExpanded = false;
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:// 评价
			// With no star chosen and Tools.isNull true for the input, the screen just closes
			// without a request. Otherwise a request is sent: an empty text with 2 stars still
			// posts, and the float rating is cast to int, so a rating of 3.5 would send 3.
			if (star == 0 && Tools.isNull(et_input)) {
				finish();
			} else {
				evaluation(et_input.getText().toString().trim(),(int)star, Integer.parseInt(id));
			}
			break;
		case R.id.rl_iv:// 播放视频
			// The animation must be set and started before playVideo, because playVideo's
			// completion and error paths call stop on drawable.
			video_bg.setImageResource(R.drawable.video_animation);
			drawable = (AnimationDrawable) video_bg.getDrawable();
			drawable.start();
			playVideo(comment);
			break;
		case R.id.more:// 展开/收起物流信息
			// This flips between the full list and the first-two list. isExpanded is true while
			// everything is shown.
			isExpanded=!isExpanded;
			if (isExpanded) {
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				more.setText("收起更多");
			}else {
				adapter.setList(newList);
				adapter.notifyDataSetChanged();
				more.setText("查看更多信息");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A new MediaPlayer is created on every tap, after the previous one is released. If
	 * setDataSource, prepare or start throws, the player is released, the animation started by the
	 * caller stops and the user is told.
	 */
	private void playVideo(String path) {
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// The completed player releases itself; one that fails is released below, one
					// still playing on the next tap or at destroy.
					drawable.stop();
					video_bg.setImageResource(R.drawable.yy_c);
					mp.stop();
					mp.release();
				}
			});
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			mPlayer.release();
			drawable.stop();
			video_bg.setImageResource(R.drawable.yy_c);
			T.showToast(mContext, "播放失败");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.release();
		}
	}

	/**
	 * Posts content, star and order_id, then time, token and session id, in the insertion order
	 * the LinkedHashMap keeps. On status "1" the screen closes; any other status shows the
	 * server's msg.
	 */
	private void evaluation(String content,Integer star,Integer id) {
		// Message 0 here pairs with the message 1 that both callbacks send first.
		ac_mHandler.sendEmptyMessage(0);
		BaseGetDataController controller = new BaseGetDataController(
				mContext, new OnDataGetListener() {
					@Override
					public void onGetDataSuccesed(final ResponseEntity res) {
						ac_mHandler.sendEmptyMessage(1);
						final String jsonStr = res.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if ("1".equals(Tools.formatString(data
								.get(HttpUtil.STATUS)))) {
							T.showTips(R.drawable.tips_success, "评价成功",mContext);
							finish();
						} else {
							T.showToast(mContext, Tools
									.formatString(data.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(final ResponseEntity res) {
						ac_mHandler.sendEmptyMessage(1);
						T.showToast(mContext, "网络错误");
					}
				});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// The first 10 digits of the 13-digit millisecond count are the whole seconds. The token
		// is the MD5 of those digits followed by HttpUtil.KEY.
		String time = (String.valueOf(System.currentTimeMillis())).substring(0,
				10);
		params.put("content", content);
		params.put("star", String.valueOf(star));
		params.put("order_id", String.valueOf(id));
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		// An empty string is sent when no session is stored, for example after clearPersonInfo.
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.evaluation, params);
	}

	@Override
	public void initView() {
		setTitle("查看订单");
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		editor = sp.edit();
		lv = (MultiListView) findViewById(R.id.lv);
		// getStringExtra returns null for absent extras, so type may be null; null or any value
		// other than "5" takes the else branch below.
		id = getIntent().getStringExtra("id");
		courier_id = getIntent().getStringExtra("courier_id");
		type = getIntent().getStringExtra("type");
		voice_second = getIntent().getStringExtra("voice_second");
		comment = getIntent().getStringExtra("comment");
		evalu = getIntent().getStringExtra("evalu");
		// Type "5" shows the play row and hides both address rows.
		if ("5".equals(type)) {
			rl_iv.setVisibility(View.VISIBLE);
			ll_myadd.setVisibility(View.GONE);
			ll_toadd.setVisibility(View.GONE);
		} else {
			rl_iv.setVisibility(View.GONE);
			ll_myadd.setVisibility(View.VISIBLE);
			ll_toadd.setVisibility(View.VISIBLE);
		}
		rb_bar1.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Ignores ratings set from code, such as the setRating call in initSetDetails.
				if (fromUser) {
					star = rating;
				}
			}
		});
		// The response handler calls adapter.setList, so adapter has to exist by the time the
		// response is handled.
		orderDetail(id);
		adapter = new OrderFormDetailsAdapter(this, newList);
		lv.setAdapter(adapter);
	}

	/**
	 * Fetches the order by id and routes on status. "1" fills the lists and the form. "2" clears
	 * the stored login, opens LoginActivity, calls MainActivity's exit callback and closes this
	 * screen. Any other status shows msg.
	 */
	private void orderDetail(String id) {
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
							HashMap<String, Object> hashMap = (HashMap<String, Object>) data
									.get("data");
							list = (List<HashMap<String, Object>>) hashMap
									.get("express");
							// With five entries, newList gets entries 0 and 1 and more appears.
							// With two or fewer, the full list is shown and defate is visible
							// instead.
							if (list.size()>2) {
								defate.setVisibility(View.GONE);
								more.setVisibility(View.VISIBLE);
								for (int i = 0; i < 2; i++) {
									newList.add(list.get(i));
								}
								adapter.setList(newList);
							}else {
								adapter.setList(list);
								defate.setVisibility(View.VISIBLE);
								more.setVisibility(View.GONE);
							}
							adapter.notifyDataSetChanged();
							// Only an evalu of "1" reads the response's evaluation map and gets
							// the read-only form; null or any other value gets the editable one.
							if (!"".equals(evalu)&&"1".equals(evalu)) {
								HashMap<String, Object> evalue = 
										(HashMap<String, Object>) hashMap
										.get("evaluation");
								initSetDetails(hashMap,evalue);
							}else {
								initSetDetails(hashMap,null);
							}
						} else if (Tools.formatString(data
								.get(HttpUtil.STATUS)).equals("2")) {
							clearPersonInfo();
							T.showTips(R.drawable.tips_warning,
									R.string.login_msg,mContext);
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
		String time = (String.valueOf(System.currentTimeMillis())).substring(0,
				10);
		params.put("id", id);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.orderDetail, params);
	}

	/**
	 * Saves over "user_info" a UserInfo whose fields are all empty strings, then clears every key
	 * in the "userInfo" preferences, sessionid included.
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
		editor.clear();
		editor.commit();
	}

	/**
	 * A non-null exva gives the read-only view: input and submit are hidden, its content and star
	 * are shown, and the bar is locked. Null gives the editable form. Both branches fill the
	 * addresses, the price prefixed with ￥, and voice_second.
	 */
	private void initSetDetails(HashMap<String, Object> hashMap, HashMap<String, Object> exva) {
		if (exva != null) {
			et_input.setVisibility(View.GONE);
			exva_content.setVisibility(View.VISIBLE);
			btn_submit.setVisibility(View.GONE);
			evo_star.setText("快递员评分");
			exva_content.setText("评价内容："+Tools.formatString(exva.get("content")));
			String sta = Tools.formatString(exva.get("star"));
			// exva's star must be numeric text or parseFloat throws. This setRating does not come
			// from the user, so the field star stays 0.
			rb_bar1.setRating(Float.parseFloat(sta));
			rb_bar1.setIsIndicator(true);
			my_location.setText(Tools.formatString(hashMap.get("from_address")));
			to_location.setText(Tools.formatString(hashMap.get("to_address")));
			money.setText("￥"+ Tools.formatString(hashMap.get("price")));
			tv_score.setText(voice_second);
		}else {
			et_input.setVisibility(View.VISIBLE);
			exva_content.setVisibility(View.GONE);
			btn_submit.setVisibility(View.VISIBLE);
			rb_bar1.setIsIndicator(false);
			evo_star.setText("对快递员的评价");
			my_location.setText(Tools.formatString(hashMap.get("from_address")));
			to_location.setText(Tools.formatString(hashMap.get("to_address")));
			money.setText("￥"+ Tools.formatString(hashMap.get("price")));
			tv_score.setText(voice_second);
		}
			

	}

}
