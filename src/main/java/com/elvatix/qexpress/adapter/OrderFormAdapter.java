/*
 * Fills one list row per order map with the company, recipient, addresses, send time, status and
 * evaluation labels, and wires the taps on that row. Rows whose type is "5" are voice orders: they
 * show a voice control in place of the addresses. Tapping that control starts a frame animation
 * and plays the "comment" path through a MediaPlayer. The animation and the player sit in adapter
 * fields so that playVideo's completion and failure paths can stop them. Tapping the row or the
 * status label opens CourierLocationActivity while the label reads the awaiting-pickup text;
 * otherwise a row tap opens OrderFormDetails, and the call icon dials the row's mobile number.
 */
package com.elvatix.qexpress.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvatix.qexpress.CourierLocationActivity;
import com.elvatix.qexpress.OrderFormDetails;
import com.elvatix.qexpress.R;
import com.elvatix.qexpress.tools.T;
import com.elvatix.qexpress.tools.Tools;

import java.util.HashMap;
import java.util.List;

/**
 * 发件列表
 */
public class OrderFormAdapter extends BaseAdapter {
	/**
	 * Used to inflate rows, show toasts and start every activity and call intent launched from the
	 * rows.
	 */
	private Context context;
	/**
	 * Each map is one order keyed by the server's field names, such as "status", "type",
	 * "from_time" and "comment".
	 */
	private List<HashMap<String, Object>> list;
	/**
	 * Shared by all rows, it holds the animation of the voice row tapped most recently, so that
	 * playVideo's callbacks can stop it.
	 */
	private AnimationDrawable drawable;
	private MediaPlayer mPlayer;
	public OrderFormAdapter(Context context,List<HashMap<String, Object>> list){
		this.context = context;
		this.list = list;
	}
	/**
	 * Only swaps the reference and does not call notifyDataSetChanged, so the caller must do that
	 * to redraw the list.
	 */
	public void setList(List<HashMap<String, Object>> list) {
		this.list = list;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the order map, so callers read the data from the
		// list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		// A row is inflated and its views looked up only once; recycled rows get their Holder back
		// from the view tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.orderform_item, null);
			holder.tv_expre = (TextView)convertView.findViewById(R.id.tv_expre);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_sendAddress = (TextView) convertView.findViewById(R.id.tv_sendAddress);
			holder.tv_sAddress = (TextView) convertView.findViewById(R.id.tv_sAddress);
			holder.tv_addressTime = (TextView)convertView.findViewById(R.id.tv_addressTime);
			holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			holder.tv_pj = (TextView) convertView.findViewById(R.id.tv_pj);
			holder.image_call = (ImageView) convertView.findViewById(R.id.image_call);
			holder.rl_iv = (RelativeLayout) convertView.findViewById(R.id.rl_iv);
			holder.video_bg = (ImageView) convertView.findViewById(R.id.video_bg);
			holder.tv_score = (TextView) convertView.findViewById(R.id.tv_score);
			holder.tv_express_num = (TextView) convertView.findViewById(R.id.tv_express_num);
			convertView.setTag(holder);
		}else {
			holder =(Holder) convertView.getTag();
		}
		// Declared final so the click listeners below capture this row's map; they are set again
		// on each call, so a recycled view always acts on its current order.
		final HashMap<String, Object> map = list.get(position);
		String companyName = Tools.formatString(map.get("company_name"));
		if (companyName != null && !"".equals(companyName)) {
			holder.tv_expre.setText(companyName);
		}else{
			holder.tv_expre.setText("未知");
		}
		String username = Tools.formatString(map.get("username"));
		final String courier_id = Tools.formatString(map.get("courier_id"));
		final String lng = Tools.formatString(map.get("lng"));//快递员经度
		final String lat = Tools.formatString(map.get("lat"));//快递员纬度
		final String type = Tools.formatString(map.get("type"));
		// Each branch sets every one of these visibilities, because a recycled view may still
		// carry the other kind of row's layout.
		if ("5".equals(type)) {
			holder.rl_iv.setVisibility(View.VISIBLE);
			holder.tv_sendAddress.setVisibility(View.GONE);
			holder.tv_sAddress.setVisibility(View.GONE);
			holder.tv_express_num.setVisibility(View.GONE);
            //语音时长
            holder.tv_score.setText(Tools.formatString(map.get("voice_second")));
		}else{
			holder.rl_iv.setVisibility(View.GONE);
			holder.tv_sendAddress.setVisibility(View.VISIBLE);
			holder.tv_sAddress.setVisibility(View.VISIBLE);
			holder.tv_express_num.setVisibility(View.VISIBLE);
		}
		if (username != null && !"".equals(username)) {
			holder.tv_name.setText(username);
		}else{
			holder.tv_name.setText("未知");
		}
		holder.tv_sendAddress.setText("收件地址："+Tools.formatString(map.get("to_address")));
		holder.tv_sAddress.setText("发件地址："+Tools.formatString(map.get("from_address")));
		String from_time = Tools.formatString(map.get("from_time"));
		// A from_time of "0" means there is no time, and the text is cleared so a recycled row
		// does not show an old time.
		if (!from_time.equals("0")) {
			holder.tv_addressTime.setText(Tools.TimeToStr(Tools.formatString(from_time)));
		}else{
			holder.tv_addressTime.setText("");
		}
		String status = Tools.formatString(map.get("status"));
		// The express number is shown only for status "2" and hidden for every other status listed
		// here. This overrides the visibility set by the type branch above, so a type "5" order
		// with status "2" still shows its number. Statuses "2" and "3" show the same picked-up
		// label.
		if ("0".equals(status)) {
			holder.tv_state.setText("未确定");
			holder.tv_express_num.setVisibility(View.GONE);
		}else if ("1".equals(status)) {
			holder.tv_state.setText("待取件");
			holder.tv_express_num.setVisibility(View.GONE);
		}else if ("2".equals(status)) {
			holder.tv_state.setText("已取件");
			holder.tv_express_num.setVisibility(View.VISIBLE);
			holder.tv_express_num.setText("快递单号："+Tools.formatString(map.get("express_num")));
		}else if ("3".equals(status)) {
			holder.tv_state.setText("已取件");
			holder.tv_express_num.setVisibility(View.GONE);
		}else if ("4".equals(status)) {
			holder.tv_express_num.setVisibility(View.GONE);
			holder.tv_state.setText("已完成");
		}
		//0用户和快递员都未评价,1用户已评价,2快递员已评价,3用户和快递员都已评价
		final String pj = Tools.formatString(map.get("evaluation_status"));
		final String mobile=Tools.formatString(map.get("mobile"));
		if ("0".equals(pj)) {
			holder.tv_pj.setText("未评价");
		}else if ("1".equals(pj)) {
			holder.tv_pj.setText("用户已评价");
		}else if ("2".equals(pj)) {
			holder.tv_pj.setText("快递员已评价");
		}else if ("3".equals(pj)) {
			holder.tv_pj.setText("已评价");
		}
		//电话
		holder.image_call.setImageResource(R.drawable.dh);
		// An empty mobile number shows a toast instead of dialling.
		holder.image_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mobile!=null&&!"".equals(mobile)) {
					callPhone(mobile,context);
				}else {
					T.showToast(context, "没有联系方式~");
				}
			}
		});
		//播放
		holder.rl_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The animation is put on the ImageView first and then read back into the shared
				// field, so the playback callbacks stop this same animation.
				holder.video_bg.setImageResource(R.drawable.video_animation);
				drawable = (AnimationDrawable) holder.video_bg.getDrawable();
				drawable.start();
				playVideo(Tools.formatString(map.get("comment")), holder);
			}
		});
		holder.tv_state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check matches the label text set for status "1", not the status code, so it
				// depends on the exact string written above.
				if ("待取件".equals(holder.tv_state.getText().toString())) {
					Intent i = new Intent(context, CourierLocationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("send", Tools.formatString(map.get("from_address")));
					bundle.putString("to", Tools.formatString(map.get("to_address")));
					// A non-numeric add_price makes parseInt throw NumberFormatException inside
					// this click handler.
					bundle.putInt("addMoney", Integer.parseInt(Tools.formatString(map.get("add_price"))));
					bundle.putString("lng", lng);
					bundle.putString("lat", lat);
					bundle.putString("order_id", Tools.formatString(map.get("id")));
					if ("0".equals(courier_id)) {
						bundle.putString("courier_id", courier_id);
					}else{
						bundle.putString("courier_id", courier_id);
					}
					i.putExtras(bundle);
					context.startActivity(i);
				}
			}
		});
		// A row awaiting pickup sends the same extras as the status-label tap. Any other row opens
		// the detail screen with the id, type, evaluation code, voice path, courier id and voice
		// length.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				if ("待取件".equals(holder.tv_state.getText().toString())) {
					Intent i = new Intent(context, CourierLocationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("send", Tools.formatString(map.get("from_address")));
					bundle.putString("to", Tools.formatString(map.get("to_address")));
					bundle.putString("lng", lng);
					bundle.putString("lat", lat);
					bundle.putInt("addMoney", Integer.parseInt(Tools.formatString(map.get("add_price"))));
					bundle.putString("order_id", Tools.formatString(map.get("id")));
					if ("0".equals(courier_id)) {
						bundle.putString("courier_id", courier_id);
					}else{
						bundle.putString("courier_id", courier_id);
					}
					i.putExtras(bundle);
					context.startActivity(i);
				}else{
					Bundle bundle = new Bundle();
					Intent i = new Intent(context, OrderFormDetails.class);
					bundle.putString("id",Tools.formatString(map.get("id")));
					bundle.putString("type",type);
					bundle.putString("evalu",pj);
					bundle.putString("comment",Tools.formatString(map.get("comment")));
					bundle.putString("courier_id",Tools.formatString(map.get("courier_id")));
					bundle.putString("voice_second",Tools.formatString(map.get("voice_second")));
					i.putExtras(bundle);
					context.startActivity(i);
				}
			}
		});
		return convertView;
	}
	/**
	 * Caches the views of one inflated row, stored as the row's tag.
	 */
	class Holder{
		TextView tv_name;//收件人
		TextView tv_sendAddress;//收件地址
		TextView tv_sAddress;//发件地址
		TextView tv_addressTime;//发件时间
		TextView tv_state;//状态
		TextView tv_expre;//快递公司
		TextView tv_pj;//评价
		TextView tv_score;//语音时长
		TextView tv_express_num;//快递单号
		ImageView image_call;//电话
		
		/**
		 * rl_iv is the tap target that plays the voice message; video_bg shows the playing
		 * animation or the idle yy_c image.
		 */
		RelativeLayout rl_iv;
		ImageView video_bg;
	}
	/**
	 * 打电话
	 */
	private void callPhone(String phone, Context context) {
		// ACTION_CALL places the call directly without showing the dialer, which Android allows
		// only when the CALL_PHONE permission is granted.
		Uri uri = Uri.parse("tel:" + phone);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		intent.setData(uri);
		context.startActivity(intent);
	}
	/**
	 * 播放语音
	 * @param path 语音地址
	 */
	private void playVideo(String path,final Holder holder){
		// A new player is created on every tap and mPlayer is overwritten. Each player releases
		// itself when it completes, or at once when it cannot play.
		mPlayer = new MediaPlayer();
		try {
			// Any exception from setting the source or from prepare ends in the catch below.
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// This stops whatever animation the shared field holds when the playback ends.
					drawable.stop();
					holder.video_bg.setImageResource(R.drawable.yy_c);
					// This releases mp, the player that finished, so a later tap that has already
					// replaced mPlayer keeps its own player.
					mp.stop();
					mp.release();
				}
			});
			// prepare() is synchronous and blocks the UI thread while a remote path loads. A
			// failure stops the animation and tells the user.
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			// A player that could not start is released here, so each failed tap frees its player.
			mPlayer.release();
			drawable.stop();
			holder.video_bg.setImageResource(R.drawable.yy_c);
			T.showToast(context, "播放失败");
		}
	}
}
