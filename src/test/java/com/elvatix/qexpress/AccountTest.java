package com.elvatix.qexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvatix.qexpress.application.MyApplication;
import com.elvatix.qexpress.entity.UserInfo;
import com.elvatix.qexpress.http.util.HttpUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

/** Payment, vouchers and notifications. */
public class AccountTest extends AppTest {

	@Test
	public void payWithAddedPriceAndAPickedVoucher() throws Exception {
		login("13700000701");
		String orderId = order();
		courier("accept", "order_id", orderId, "courier_id", "2");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlinePaymentAct.class);
		intent.putExtra("order_id", orderId);
		intent.putExtra("addMoney", 3);
		OnlinePaymentAct pay = start(OnlinePaymentAct.class, intent);

		// no fare: a toast and no request (no progress dialog shows)
		assertRefusedWithoutRequest(pay.findViewById(R.id.btn_submit), "请输入运费");

		((EditText) pay.findViewById(R.id.et_money)).setText("10");
		pay.findViewById(R.id.rl_qj).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(pay).getNextStartedActivityForResult();
		QTicketActivity tickets = start(QTicketActivity.class, forResult.intent);
		ListView lv = (ListView) tickets.findViewById(R.id.lv);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		lv.performItemClick(lv, 0, 0);
		assertTrue(tickets.isFinishing());
		shadowOf(pay).receiveResult(forResult.intent, shadowOf(tickets).getResultCode(),
				shadowOf(tickets).getResultIntent());
		assertEquals("-5元", ((TextView) pay.findViewById(R.id.qt_price)).getText().toString());
		assertEquals("8元", ((TextView) pay.findViewById(R.id.money)).getText().toString());

		pay.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> pay.isFinishing());
		assertEquals("支付成功|", latestToast());
		Map<?, ?> detail = (Map<?, ?>) call(HttpUtil.orderDetail, null, "id", orderId);
		assertEquals("1", detail.get("pay_status"));
		assertEquals("3", detail.get("add_price"));
		List<?> trace = (List<?>) detail.get("express");
		assertTrue(((Map<?, ?>) trace.get(trace.size() - 1)).get("content").toString().endsWith("支付8元"));
		assertTrue(((List<?>) call(HttpUtil.getVoucher, null, "flag", "1")).isEmpty());
	}

	@Test
	public void vouchersShowUnusedAndExpiredTabsAndReturnThePickedOne() throws Exception {
		login("13700001101");
		QTicketActivity tickets = start(QTicketActivity.class, null);
		ListView lv = (ListView) tickets.findViewById(R.id.lv);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		TextView price = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.qt_price);
		assertEquals("￥5", price.getText().toString());
		assertEquals(Color.WHITE, price.getCurrentTextColor());

		tickets.findViewById(R.id.rb_b).performClick();
		waitFor(() -> "￥10".equals(firstRowText(lv, R.id.qt_price)));
		price = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.qt_price);
		assertEquals(Color.parseColor("#757575"), price.getCurrentTextColor());
		lv.performItemClick(lv, 0, 0);
		assertEquals("已过期不能使用", latestToast());
		assertFalse(tickets.isFinishing());

		tickets.findViewById(R.id.rb_a).performClick();
		waitFor(() -> "￥5".equals(firstRowText(lv, R.id.qt_price)));
		lv.performItemClick(lv, 0, 0);
		assertTrue(tickets.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tickets).getResultCode());
		Intent result = shadowOf(tickets).getResultIntent();
		assertEquals("5", result.getStringExtra("p"));
		Map<?, ?> unused = (Map<?, ?>) ((List<?>) call(HttpUtil.getVoucher, null, "flag", "1")).get(0);
		assertEquals(unused.get("id"), result.getStringExtra("id"));
	}

	@Test
	public void notificationsListOrderEventsAndAnExpiredSessionLogsOut() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		login("13700001201");
		main.findViewById(R.id.rl_tz).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		InformActivity inform = start(InformActivity.class, open);
		waitFor(() -> "暂无数据~".equals(latestToast()));
		assertEquals(0, ((ListView) inform.findViewById(R.id.lv)).getAdapter().getCount());

		String orderId = order();
		courier("accept", "order_id", orderId, "courier_id", "3");
		InformActivity inform2 = start(InformActivity.class, open);
		ListView lv = (ListView) inform2.findViewById(R.id.lv);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("订单通知", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.tv_content)).getText().toString()
				.matches("订单" + orderId + "：中通快递快递员王师傅已接单.*"));

		// a session the server no longer knows
		prefs().edit().putString("sessionid", "unknown").commit();
		InformActivity expired = start(InformActivity.class, open);
		waitFor(() -> expired.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", prefs().getString("sessionid", ""));
		assertEquals("", ((UserInfo) MyApplication.getInstance().readObject("user_info")).getId());
	}

	private static String firstRowText(ListView lv, int id) {
		return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(id)).getText().toString();
	}
}
