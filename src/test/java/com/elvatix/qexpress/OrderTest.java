/*
 * Drives MainActivity's order flow end to end under Robolectric. Each test logs in a phone number,
 * builds an order on a send, booking, voice or timed screen, and hands that screen's result back
 * to MainActivity by hand with receiveResult. It then plays the courier side through AppTest's
 * courier call and checks the waiting windows, the courier card and the screens started next. The
 * courier card's window runs on a looper thread of its own, so reads and taps on it go through
 * onWindowThread, which posts to that window's handler and waits for the outcome.
 */
package com.elvatix.qexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvatix.kankan.wheel.widget.WheelView;
import com.elvatix.qexpress.btnview.AudioRecorder;
import com.elvatix.qexpress.http.util.HttpUtil;
import com.elvatix.qexpress.tools.SerializableMaps;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helpers such as login, start, field, waitFor, courier, texts and latestToast come from AppTest.
 * Each test logs in a different phone number.
 */
public class OrderTest extends AppTest {

	@Test
	public void sentOrderWaitsGetsMorePriceAndIsAcceptedThenPaid() throws Exception {
		// The price added while waiting is carried through to payment. Two + clicks from the shown
		// 1 give 3; the confirm dialog names 3, the courier's answer reports add_price 3, and
		// OnlinePaymentAct receives addMoney 3.
		login("13800000301");
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.bt_send).performClick();
		IntentForResult toSend = shadowOf(main).getNextStartedActivityForResult();
		SendAskForActivity send = start(SendAskForActivity.class, toSend.intent);
		send.findViewById(R.id.tv_toAddress).performClick();
		enterAddress(send, "天府广场1号");
		pick(send, R.id.ll_seleted, 1); // 圆通速递: only courier 2 is sent the order
		((EditText) send.findViewById(R.id.et_content)).setText("易碎");
		send.findViewById(R.id.btn_qd).performClick();
		// The send screen returns its order under the extra "map"; the booking screen uses "maps".
		String id = returnOrder(main, toSend, send, "map");

		// Window fields are read by reflection under the names, spelled as in MainActivity.
		PopupWindow top = field(main, "window");
		PopupWindow bottom = field(main, "botoomReplywindow");
		assertTrue(top.isShowing() && bottom.isShowing());
		assertEquals("加价（元）：|−|1|+|加价|四川省成都市锦江区红星路春熙路|天府广场1号|取件时间：不限|捎话：易碎|快递公司：圆通速递|",
				texts(bottom.getContentView()));
		TextView sentTo = (TextView) top.getContentView().findViewById(R.id.number);
		TextView seconds = (TextView) top.getContentView().findViewById(R.id.score);
		// Waits until the order is shown as pushed to one courier and the countdown reads below
		// 180, so the timer is already running.
		waitFor(() -> "1".equals(sentTo.getText().toString()) && Integer.parseInt(seconds.getText().toString()) < 180);

		bottom.getContentView().findViewById(R.id.iv_add).performClick();
		bottom.getContentView().findViewById(R.id.iv_add).performClick();
		bottom.getContentView().findViewById(R.id.btn_add).performClick();
		Dialog addDialog = ShadowDialog.getLatestDialog();
		assertTrue(texts(addDialog.getWindow().getDecorView()).contains("加价3元"));
		addDialog.findViewById(R.id.confirm).performClick();
		waitFor(() -> "加价成功,系统为你重新推送订单。|".equals(latestToast()));

		assertTrue(courier("answer", "order_id", id, "courier_id", "2").contains("\"add_price\":\"3\""));
		TextView answered = (TextView) main.findViewById(R.id.id_tv_loadingmsg);
		// The answered count and ll_number appear only after a courier has answered.
		waitFor(() -> answered.getText().toString().startsWith("1位快递员已应答"));
		assertTrue(main.findViewById(R.id.ll_number).getVisibility() == View.VISIBLE);

		courier("accept", "order_id", id, "courier_id", "2");
		// Accepting replaces the two waiting windows with the courier card. The card is read on
		// its own window thread.
		PopupWindow card = waitForCard(main);
		assertFalse(top.isShowing() || bottom.isShowing());
		assertEquals("李师傅 96单 4.6分|圆通速递  工号：YT2002|电话|已取件|未取件|",
				onWindowThread(card.getContentView(), () -> texts(card.getContentView())));
		// tap is used instead of performClick because the card's views belong to the poll thread's
		// window.
		tap(card.getContentView().findViewById(R.id.iv_headIcon));
		Intent courierScreen = shadowOf(main).getNextStartedActivity();
		assertEquals(CourierActivity.class.getName(), courierScreen.getComponent().getClassName());
		assertEquals("2", courierScreen.getStringExtra("id"));

		// Picking up and then confirming opens payment with the order id and the 3 added earlier,
		// and dismisses the card.
		tap(card.getContentView().findViewById(R.id.btn_yesGet));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
		Intent pay = shadowOf(main).getNextStartedActivity();
		assertEquals(OnlinePaymentAct.class.getName(), pay.getComponent().getClassName());
		assertEquals(id, pay.getStringExtra("order_id"));
		assertEquals(3, pay.getIntExtra("addMoney", 0));
		assertFalse(card.isShowing());
	}

	@Test
	public void bookedOrderWaitsWithItsTimeWindowAndNotPickedUpOpensTheFutureScreen() throws Exception {
		// Booking refuses the first courier company, so the waiting window shows 4 couriers. A
		// first submit without a time is refused with a toast.
		login("13800000302");
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.bt_yuyue).performClick();
		IntentForResult toBook = shadowOf(main).getNextStartedActivityForResult();
		SubscribeActivity book = start(SubscribeActivity.class, toBook.intent);
		book.findViewById(R.id.tv_toAddress).performClick();
		enterAddress(book, "骡马市2号");
		pick(book, R.id.ll_no, 0); // refuses 顺丰速运: couriers 2..5 are sent the order
		book.findViewById(R.id.btn_qd).performClick();
		assertEquals("请选择预约时间", latestToast());

		book.findViewById(R.id.sub_time).performClick();
		// For a booking, the third wheel picks the end hour. Items 9 and 11 give the label 9点~11点
		// and the window text 09:00~11:00.
		String day = pickTomorrow(9, 11);
		assertEquals("明天 " + day + "  9点~11点", ((TextView) book.findViewById(R.id.sub_time)).getText().toString());
		book.findViewById(R.id.btn_qd).performClick();
		String id = returnOrder(main, toBook, book, "maps");

		PopupWindow top = field(main, "window");
		PopupWindow bottom = field(main, "botoomReplywindow");
		assertTrue(texts(bottom.getContentView()).contains("|骡马市2号|预约取件时间：" + day + " 09:00~11:00|捎话：无|"));
		TextView sentTo = (TextView) top.getContentView().findViewById(R.id.number);
		waitFor(() -> "4".equals(sentTo.getText().toString()));

		// Courier 3 is one of the four the order was sent to.
		courier("accept", "order_id", id, "courier_id", "3");
		PopupWindow card = waitForCard(main);
		PopupWindow cardTop = field(main, "showQuJianTopWindow");
		// Not picked up opens FutureActivity with the order id and closes both parts of the card.
		tap(card.getContentView().findViewById(R.id.btn_noGet));
		Intent future = shadowOf(main).getNextStartedActivity();
		assertEquals(FutureActivity.class.getName(), future.getComponent().getClassName());
		assertEquals(id, future.getStringExtra("order_id"));
		assertFalse(card.isShowing() || cardTop.isShowing());
	}

	@Test
	public void heldVoiceIsUploadedAsAnOrderThatTheUserCancels() throws Exception {
		// The voice order is built from a held record button instead of a form.
		login("13800000303");
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.iv_Audio).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_audio).getVisibility());
		View record = main.findViewById(R.id.bt_sendAudio);
		AudioRecorder recorder = field(main, "audio");

		// too short: the file is dropped with a tip and nothing is sent
		press(record, MotionEvent.ACTION_DOWN);
		// The up event comes right after down, so the recording is under the minimum length.
		press(record, MotionEvent.ACTION_UP);
		assertEquals("录音时间太短", latestToast());
		assertFalse(new File(recorder.getFilePath()).exists());
		assertFalse(((Dialog) field(main, "dialog")).isShowing()); // the upload would show it

		// Held for 2 seconds, the recording becomes an order whose bottom window's tv_score reads
		// 2.
		String id = holdVoice(main, 2);
		PopupWindow top = field(main, "window");
		PopupWindow bottom = field(main, "botoomReplywindow");
		assertTrue(top.isShowing() && bottom.isShowing());
		assertEquals("2", ((TextView) bottom.getContentView().findViewById(R.id.tv_score)).getText().toString());
		courier("answer", "order_id", id, "courier_id", "1");
		waitFor(() -> main.findViewById(R.id.ll_number).getVisibility() == View.VISIBLE);

		// Back while an order waits asks to cancel. Dismissing the dialog keeps the order and both
		// windows.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog backDialog = ShadowDialog.getLatestDialog();
		assertTrue(backDialog.isShowing() && texts(backDialog.getWindow().getDecorView()).startsWith("您确定要取消订单？"));
		backDialog.findViewById(R.id.dismiss).performClick();

		// The top window's close icon plus confirm cancels the order. A later courier answer is
		// then refused by the server as taken or cancelled.
		top.getContentView().findViewById(R.id.iv_finsh).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		waitFor(() -> !top.isShowing() && !bottom.isShowing());
		assertEquals("订单取消成功|", latestToast());
		assertEquals(View.GONE, main.findViewById(R.id.ll_number).getVisibility());
		assertTrue(courier("answer", "order_id", id, "courier_id", "2").contains("订单已被接单或已取消"));
	}

	@Test
	public void unansweredOrderIsCancelledWhenTheCountdownEnds() throws Exception {
		login("13800000304");
		// The thread count is taken before MainActivity starts, to check that its looper threads
		// end.
		int threads = threadsOf(MainActivity.class);
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.iv_Audio).performClick();
		String id = holdVoice(main, 1);
		PopupWindow top = field(main, "window");
		long polled = System.currentTimeMillis() + 4500; // the answers are polled on the fourth second
		waitFor(() -> System.currentTimeMillis() > polled);
		// count is forced to 1 through reflection so the countdown ends without being waited out.
		// The order is then expected to be cancelled and the top window closed.
		Field count = MainActivity.class.getDeclaredField("count");
		count.setAccessible(true);
		count.setInt(main, 1);
		waitFor(() -> !top.isShowing());
		assertTrue(courier("answer", "order_id", id, "courier_id", "1").contains("订单已被接单或已取消"));
		// the poll's and the cancel's looper threads end once answered
		waitFor(() -> threadsOf(MainActivity.class) <= threads);

		// a cancel that fails is sent once, not every second; the timers stop when the screen goes
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		again.get().findViewById(R.id.iv_Audio).performClick();
		holdVoice(again.get(), 1);
		// Logging out before the countdown ends makes the automatic cancel request fail.
		call(HttpUtil.logout, null); // the session ends while the order waits
		int toasts = ShadowToast.shownToastCount();
		count.setInt(again.get(), 1);
		long later = System.currentTimeMillis() + 3500;
		waitFor(() -> System.currentTimeMillis() > later);
		// Exactly one new toast in 3.5 seconds: the failed cancel was not repeated on each tick.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		again.pause().stop().destroy();
		// After destroy, both the tm and tms timers must be cancelled.
		assertTrue(cancelled(field(again.get(), "tm")) && cancelled(field(again.get(), "tms")));
	}

	@Test
	public void timedOrderNeedsItsDeadlineAndDocumentOrderSendsItsPrice() throws Exception {
		// A timed order (btn_xs) is refused without a deadline. Its result has type 2, and
		// from_time is the deadline in epoch seconds.
		login("13800000305");
		SendAskForActivity timed = start(SendAskForActivity.class, new Intent().putExtra("location", "春熙路"));
		((TextView) timed.findViewById(R.id.tv_toAddress)).setText("宽窄巷子");
		timed.findViewById(R.id.btn_xs).performClick();
		timed.findViewById(R.id.btn_qd).performClick();
		assertEquals("请选择限时达时间", latestToast());
		timed.findViewById(R.id.ll_xsd).performClick();
		// Here the third wheel's item 3 reads as 30 minutes, giving "9点30分前".
		String day = pickTomorrow(9, 3);
		assertEquals(day + "  9点30分前", ((TextView) timed.findViewById(R.id.xsd_time)).getText().toString());
		timed.findViewById(R.id.btn_qd).performClick();
		waitFor(() -> timed.isFinishing());
		HashMap<String, String> order = ((SerializableMaps) shadowOf(timed).getResultIntent()
				.getSerializableExtra("map")).getMap();
		assertEquals("2", order.get("type"));
		// The expected seconds are tomorrow 9:30 in the default time zone, with milliseconds
		// divided by 1000.
		assertEquals(String.valueOf(new SimpleDateFormat("yyyy-MM-dd H:mm").parse(day + " 9:30").getTime() / 1000),
				order.get("from_time"));

		SendAskForActivity document = start(SendAskForActivity.class, new Intent().putExtra("location", "春熙路"));
		((TextView) document.findViewById(R.id.tv_toAddress)).setText("宽窄巷子");
		// A document order (btn_dj) starts at 5. Minus is refused at that floor, and two plus
		// clicks give 5 → 7, sent as price "7" with type "3".
		document.findViewById(R.id.btn_dj).performClick();
		document.findViewById(R.id.iv_sub).performClick();
		assertEquals("不得低于5块钱~", latestToast());
		document.findViewById(R.id.iv_add).performClick();
		document.findViewById(R.id.iv_add).performClick();
		document.findViewById(R.id.btn_qd).performClick();
		waitFor(() -> document.isFinishing());
		order = ((SerializableMaps) shadowOf(document).getResultIntent().getSerializableExtra("map")).getMap();
		assertEquals("3", order.get("type"));
		assertEquals("7", order.get("price"));
	}

	/** Fills the address that the caller asked AddressActivity for. */
	private static void enterAddress(Activity caller, String address) {
		// The caller's pending request is replayed in AddressActivity, and the picker's result
		// code and intent are fed back to the caller.
		IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		AddressActivity picker = start(AddressActivity.class, request.intent);
		((EditText) picker.findViewById(R.id.input_search)).setText(address);
		picker.findViewById(R.id.tv_yes).performClick();
		shadowOf(caller).receiveResult(request.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	/** Waits for the order screen to finish and hands its result to MainActivity; the order's id. */
	private static String returnOrder(MainActivity main, IntentForResult request, Activity screen, String key)
			throws Exception {
		// The order screen finishes only after its submit returns, so its result intent is read
		// after that.
		waitFor(() -> screen.isFinishing());
		Intent result = shadowOf(screen).getResultIntent();
		shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), result);
		// The order's id comes from the map wrapped in SerializableMaps.
		return ((SerializableMaps) result.getSerializableExtra(key)).getMap().get("id");
	}

	/** Holds the record button for the given seconds and waits for the waiting windows; the order's id. */
	private static String holdVoice(MainActivity main, int seconds) throws Exception {
		View record = main.findViewById(R.id.bt_sendAudio);
		press(record, MotionEvent.ACTION_DOWN);
		// idleFor advances Robolectric's clock and runs due main-thread tasks, so the hold lasts
		// that many seconds of SystemClock time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		press(record, MotionEvent.ACTION_UP);
		// The waiting window exists only once the upload has produced an order, so orderId is read
		// after it.
		waitFor(() -> field(main, "window") != null);
		return field(main, "orderId");
	}

	private static void press(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at (1, 1), with its down and event times both set to now.
		MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * The accepted courier's card is built on the poll thread that MainActivity starts (a thread
	 * with its own looper), so it is read and tapped on that thread, as input would reach it.
	 */
	private static PopupWindow waitForCard(MainActivity main) throws Exception {
		waitFor(() -> {
			PopupWindow card = field(main, "showQuJianWindowBotoom");
			// A parent on the root view means the window is attached, which onWindowThread needs
			// in order to reach its handler.
			return card != null && card.isShowing() && card.getContentView().getRootView().getParent() != null;
		});
		// Runs what the main looper has queued before the card is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return field(main, "showQuJianWindowBotoom");
	}

	private static void tap(View view) throws Exception {
		onWindowThread(view, () -> view.performClick());
	}

	/**
	 * Picks tomorrow, the hour and the third wheel's item in the open time dialog and confirms;
	 * returns tomorrow's date.
	 */
	private static String pickTomorrow(int hour, int third) {
		Dialog wheels = ShadowDialog.getLatestDialog();
		((WheelView) wheels.findViewById(R.id.wheel_day)).setCurrentItem(1); // 明天
		((WheelView) wheels.findViewById(R.id.wheel_hour)).setCurrentItem(hour);
		((WheelView) wheels.findViewById(R.id.wheel_min)).setCurrentItem(third);
		wheels.findViewById(R.id.tv_submit).performClick();
		// Tomorrow is computed apart from the dialog, so both must fall on the same calendar day.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		return new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
	}

	/** Runs the call on the thread that owns the view's window and waits for it. */
	private static <T> T onWindowThread(View view, Callable<T> call) throws Exception {
		// The root view's parent is the window's view root, and its mHandler runs on the thread
		// that created the window.
		Handler handler = field(view.getRootView().getParent(), "mHandler");
		// The value is wrapped in an array so a null result from the call still ends the wait.
		AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		handler.post(() -> {
			try {
				result.set(new Object[] { call.call() });
			} catch (Exception e) {
				// An exception is stored and rethrown on the test thread, so failures inside the
				// call fail the test.
				result.set(new Object[] { e });
			}
		});
		waitFor(() -> result.get() != null);
		if (result.get()[0] instanceof Exception) {
			throw (Exception) result.get()[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result.get()[0];
		return value;
	}
}
