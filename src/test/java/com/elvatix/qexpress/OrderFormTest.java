package com.elvatix.qexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.elvatix.qexpress.http.util.HttpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

/** Sent orders, their details, cancel and complaint, and the courier's page. */
public class OrderFormTest extends AppTest {

	@Test
	public void sentOrdersOpenTheCourierMapOrTheDetails() throws Exception {
		login("13700000801");
		String waiting = order();
		call(HttpUtil.addPrice, null, "id", waiting, "add_price", "2");
		courier("accept", "order_id", waiting, "courier_id", "4");
		String done = order();
		courier("accept", "order_id", done, "courier_id", "4");
		courier("pickup", "order_id", done, "express_number", "SN0801");
		courier("complete", "order_id", done);
		File voice = File.createTempFile("voice", ".amr");
		FileOutputStream out = new FileOutputStream(voice);
		out.write("#!AMR\n".getBytes("UTF-8"));
		out.close();
		String url = (String) ((Map<?, ?>) call(HttpUtil.voiceOrder, voice, "lng", "104.066", "lat", "30.657",
				"voice_second", "4")).get("comment");
		voice.delete();

		OrderFormListActivity list = start(OrderFormListActivity.class, null);
		ListView lv = (ListView) list.findViewById(R.id.lv);
		waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals("未确定", text(row(lv, 0), R.id.tv_state));
		assertEquals("已完成", text(row(lv, 1), R.id.tv_state));
		assertEquals("待取件", text(row(lv, 2), R.id.tv_state));
		assertEquals("发件地址：春熙路", text(row(lv, 1), R.id.tv_sAddress));

		// 待取件: the courier's map and card, the marker following the courier, then picked up → payment
		row(lv, 2).performClick();
		Intent located = shadowOf(list).getNextStartedActivity();
		ActivityController<CourierLocationActivity> shown = Robolectric.buildActivity(CourierLocationActivity.class,
				located).setup();
		CourierLocationActivity map = shown.get();
		waitFor(() -> field(map, "showWindowBotoom") != null);
		View card = ((PopupWindow) field(map, "showWindowBotoom")).getContentView();
		assertTrue(text(card, R.id.tv_Name).startsWith("赵师傅 "));
		assertEquals("申通快递  工号：ST4004", text(card, R.id.tv_number));
		Marker marker = field(map, "marker");
		assertEquals(30.652, marker.getPosition().latitude, 1e-9);
		courier("location", "courier_id", "4", "lat", "30.6701", "lng", "104.0805");
		waitFor(() -> field(map, "marker") != marker);
		LatLng moved = ((Marker) field(map, "marker")).getPosition();
		assertEquals(30.6701, moved.latitude, 1e-9);
		assertEquals(104.0805, moved.longitude, 1e-9);
		waitFor(() -> threadsOf(CourierLocationActivity.class) == 0); // each refresh's looper thread ends once answered
		card.findViewById(R.id.btn_yesGet).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertTrue(map.isFinishing());
		shown.pause().stop().destroy();
		assertTrue(cancelled(map.tms));
		Intent pay = shadowOf(map).getNextStartedActivity();
		assertEquals(OnlinePaymentAct.class.getName(), pay.getComponent().getClassName());
		assertEquals(waiting, pay.getStringExtra("order_id"));
		assertEquals(2, pay.getIntExtra("addMoney", 0));
		// not picked up → cancel with a reason
		CourierLocationActivity map2 = start(CourierLocationActivity.class, located);
		waitFor(() -> field(map2, "showWindowBotoom") != null);
		((PopupWindow) field(map2, "showWindowBotoom")).getContentView().findViewById(R.id.btn_noGet).performClick();
		map2.tms.cancel();
		Intent future = shadowOf(map2).getNextStartedActivity();
		assertEquals(FutureActivity.class.getName(), future.getComponent().getClassName());
		assertEquals(waiting, future.getStringExtra("order_id"));

		// other rows: details with the trace folded to two entries
		row(lv, 1).performClick();
		Intent detailsIntent = shadowOf(list).getNextStartedActivity();
		OrderFormDetails details = start(OrderFormDetails.class, detailsIntent);
		TextView more = (TextView) details.findViewById(R.id.more);
		ListView trace = (ListView) details.findViewById(R.id.lv);
		waitFor(() -> more.getVisibility() == View.VISIBLE);
		assertEquals(2, trace.getAdapter().getCount());
		more.performClick();
		assertEquals(4, trace.getAdapter().getCount());
		assertEquals("收起更多", more.getText().toString());
		more.performClick();
		assertEquals(2, trace.getAdapter().getCount());
		// rated once
		RatingBar stars = (RatingBar) details.findViewById(R.id.rb_bar1);
		for (int i = 0; i < 4; i++) {
			stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		((EditText) details.findViewById(R.id.et_input)).setText("很准时");
		details.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> details.isFinishing());
		assertEquals("评价成功|", latestToast());
		OrderFormListActivity list2 = start(OrderFormListActivity.class, null);
		ListView lv2 = (ListView) list2.findViewById(R.id.lv);
		waitFor(() -> lv2.getAdapter().getCount() == 3);
		assertEquals("用户已评价", text(row(lv2, 1), R.id.tv_pj));
		row(lv2, 1).performClick();
		OrderFormDetails rated = start(OrderFormDetails.class, shadowOf(list2).getNextStartedActivity());
		waitFor(() -> rated.findViewById(R.id.exva_content).getVisibility() == View.VISIBLE);
		assertEquals("评价内容：很准时", text(rated, R.id.exva_content));
		assertEquals(4f, ((RatingBar) rated.findViewById(R.id.rb_bar1)).getRating(), 0f);
		assertEquals(View.GONE, rated.findViewById(R.id.btn_submit).getVisibility());
		// a screen opened before the rating cannot rate again
		OrderFormDetails stale = start(OrderFormDetails.class, detailsIntent);
		waitFor(() -> stale.findViewById(R.id.more).getVisibility() == View.VISIBLE);
		((EditText) stale.findViewById(R.id.et_input)).setText("再评一次");
		stale.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> "您已评价过该订单".equals(latestToast()));
		assertFalse(stale.isFinishing());

		// the voice order plays its recording
		row(lv, 0).performClick();
		ActivityController<OrderFormDetails> vc = Robolectric
				.buildActivity(OrderFormDetails.class, shadowOf(list).getNextStartedActivity()).setup();
		OrderFormDetails voiced = vc.get();
		assertEquals(View.GONE, voiced.findViewById(R.id.ll_myadd).getVisibility());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		voiced.findViewById(R.id.rl_iv).performClick();
		ImageView playing = (ImageView) voiced.findViewById(R.id.video_bg);
		assertTrue(((AnimationDrawable) playing.getDrawable()).isRunning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(playing.getDrawable() instanceof AnimationDrawable);
		// a second tap releases the first player, and closing the screen the playing one
		voiced.findViewById(R.id.rl_iv).performClick();
		MediaPlayer first = field(voiced, "mPlayer");
		voiced.findViewById(R.id.rl_iv).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		vc.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) field(voiced, "mPlayer")).getState());
		// two taps on the list's voice row: the first clip's end leaves the second one playing
		View voiceRow = row(lv, 0);
		voiceRow.findViewById(R.id.rl_iv).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		voiceRow.findViewById(R.id.rl_iv).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(((MediaPlayer) field(field(list, "adapter"), "mPlayer")).isPlaying());
	}

	@Test
	public void cancelWithAReasonAndComplain() throws Exception {
		login("13700000901");
		String id = order();
		courier("accept", "order_id", id, "courier_id", "5");
		FutureActivity future = start(FutureActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FutureActivity.class).putExtra("order_id", id));

		future.findViewById(R.id.fl_right).performClick();
		ComplaintCourierAct complaint = start(ComplaintCourierAct.class, shadowOf(future).getNextStartedActivity());
		assertRefusedWithoutRequest(complaint.findViewById(R.id.btn_submit), "请填写投诉内容");
		((EditText) complaint.findViewById(R.id.et_content)).setText("取件迟到");
		complaint.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> complaint.isFinishing());
		assertEquals("提交成功！|", latestToast());

		future.findViewById(R.id.btn_yes).performClick();
		assertEquals("请选择投取消订单的原因", latestToast());
		future.findViewById(R.id.rl_cb2).performClick();
		future.findViewById(R.id.rl_cb1).performClick();
		// switching the reason keeps the new one and clears the old
		assertTrue(((CheckBox) future.findViewById(R.id.cb1)).isChecked());
		assertFalse(((CheckBox) future.findViewById(R.id.cb2)).isChecked());
		future.findViewById(R.id.btn_yes).performClick();
		waitFor(() -> future.isFinishing());
		assertEquals("-1", ((Map<?, ?>) call(HttpUtil.orderDetail, null, "id", id)).get("status"));
	}

	@Test
	public void courierPageFromTheServerAndTheWrittenDetails() throws Exception {
		login("13700001001");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourierActivity.class);
		intent.putExtra("flag", 1);
		intent.putExtra("id", "1");
		CourierActivity courier = start(CourierActivity.class, intent);
		ListView lv = (ListView) courier.findViewById(R.id.lv);
		waitFor(() -> "张师傅".equals(text(courier, R.id.cou_name)));
		assertEquals("工号：SF1001", text(courier, R.id.cou_code));
		assertEquals("顺丰速运", text(courier, R.id.con_expname));
		assertEquals("4.8分", text(courier, R.id.cou_sorce));
		assertTrue(text(courier, R.id.cou_num).endsWith("单"));
		assertEquals("小王", text(row(lv, 0), R.id.couName));
		assertEquals("取件很准时，服务好", text(row(lv, 0), R.id.cou_content));
		courier.findViewById(R.id.iv_call).performClick();
		assertEquals("tel:13900000001", shadowOf(courier).getNextStartedActivity().getDataString());
		courier.findViewById(R.id.fl_right).performClick();
		assertTrue(courier.isFinishing());

		CourierDetailsActivity written = start(CourierDetailsActivity.class, null);
		ListView fixed = (ListView) written.findViewById(R.id.lv);
		assertEquals(3, fixed.getAdapter().getCount());
		assertEquals("Luck", text(row(fixed, 2), R.id.couName));
		written.findViewById(R.id.fl_right).performClick();
		assertTrue(written.isFinishing());
	}

	private static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}
}
