package com.elvatix.qexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.elvatix.kankan.wheel.widget.WheelAdapter;
import com.elvatix.kankan.wheel.widget.WheelView;
import com.elvatix.qexpress.tools.Tools;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The time wheels of the timed send (today's hours and ten-minute slots from now on) and of the booking. */
public class WheelTest extends AppTest {

	/**
	 * Set by each open(), so they always refer to the most recently opened dialog.
	 */
	private static WheelView day, hour, min;
	private static Dialog dialog;

	private static void open(android.view.View opener) {
		opener.performClick();
		dialog = ShadowDialog.getLatestDialog();
		day = (WheelView) dialog.findViewById(R.id.wheel_day);
		hour = (WheelView) dialog.findViewById(R.id.wheel_hour);
		min = (WheelView) dialog.findViewById(R.id.wheel_min);
	}

	/** The labels the wheel shows (its adapter has no getter). */
	private static List<String> items(WheelView wheel) throws Exception {
		// Reads the private field by name. Renaming it in WheelView breaks this helper.
		Field f = WheelView.class.getDeclaredField("adapter");
		f.setAccessible(true);
		WheelAdapter adapter = (WheelAdapter) f.get(wheel);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemsCount(); i++) {
			items.add(adapter.getItem(i));
		}
		return items;
	}

	/** Labels from first to last step by step, e.g. labels(30, 50, 10, "分") = 30分, 40分, 50分. */
	private static List<String> labels(int first, int last, int step, String unit) {
		List<String> labels = new ArrayList<String>();
		for (int i = first; i <= last; i += step) {
			// Only minutes below 10 are zero-padded, e.g. "00分" and "05分"; hours stay "9点".
			labels.add((i < 10 && "分".equals(unit) ? "0" : "") + i + unit);
		}
		return labels;
	}

	/** Today's hours and minute slots as the wheels should offer them at this time. */
	private static String today(Calendar now) {
		// Floored to the current ten-minute slot, e.g. 9:47 gives hours 9点..23点 and slots 40分,
		// 50分.
		int m = now.get(Calendar.MINUTE) / 10 * 10;
		return labels(now.get(Calendar.HOUR_OF_DAY), 23, 1, "点") + " " + labels(m, 50, 10, "分");
	}

	@Test
	public void timedSendOffersTheSlotsFromNowOn() throws Exception {
		SendAskForActivity send = start(SendAskForActivity.class, null);
		send.findViewById(R.id.btn_xs).performClick();
		// Computed before and after opening, so a slot boundary crossed while the dialog opens
		// still passes.
		String before = today(Calendar.getInstance());
		open(send.findViewById(R.id.ll_xsd));
		String shown = items(hour) + " " + items(min);
		String after = today(Calendar.getInstance());
		assertTrue(shown, shown.equals(before) || shown.equals(after));
		// an index outside the list is ignored; a change reaches the screen's listener
		hour.setCurrentItem(24);
		assertEquals(0, hour.getCurrentItem());
		min.setCurrentItem(items(min).size() - 1);
		String first = items(hour).get(0);
		dialog.findViewById(R.id.tv_submit).performClick();
		String deadline = ((TextView) send.findViewById(R.id.xsd_time)).getText().toString();
		// The deadline text has two spaces before the hour and ends in "前".
		assertTrue(deadline, deadline.endsWith("  " + first + "50分前"));
		// a cancelled choice is not kept: the reopened wheels start at their first entries, also
		// after a late hour and slot for tomorrow (longer lists than today's) left with the back key
		open(send.findViewById(R.id.ll_xsd));
		day.setCurrentItem(1);
		hour.setCurrentItem(23);
		min.setCurrentItem(5);
		dialog.onBackPressed();
		open(send.findViewById(R.id.ll_xsd));
		hour.setCurrentItem(1);
		dialog.findViewById(R.id.tv_canel).performClick();
		open(send.findViewById(R.id.ll_xsd));
		dialog.findViewById(R.id.tv_submit).performClick();
		deadline = ((TextView) send.findViewById(R.id.xsd_time)).getText().toString();
		assertTrue(deadline, deadline.endsWith("  " + items(hour).get(0) + items(min).get(0) + "前"));
		open(send.findViewById(R.id.ll_xsd));
		day.setCurrentItem(1);
		assertEquals(labels(0, 23, 1, "点"), items(hour));
		assertEquals(labels(0, 50, 10, "分"), items(min));
	}

	@Test
	public void bookingEndsAfterItsStart() throws Exception {
		SubscribeActivity book = start(SubscribeActivity.class, null);
		open(book.findViewById(R.id.sub_time));
		// today from the current hour: the end hours start an hour later (0点 after 23点)
		int h = Integer.parseInt(items(hour).get(0).replace("点", ""));
		assertEquals(labels(h, 23, 1, "点"), items(hour));
		// At 23点 the end wheel holds only 0点 of the next day.
		assertEquals(h == 23 ? labels(0, 0, 1, "点") : labels(h + 1, 23, 1, "点"), items(min));
		day.setCurrentItem(1);
		assertEquals(labels(0, 23, 1, "点"), items(hour));
		assertEquals(labels(0, 23, 1, "点"), items(min));
		// an end hour not after the start goes back to the start hour, and that is the end shown
		hour.setCurrentItem(5);
		min.setCurrentItem(7);
		hour.setCurrentItem(9);
		min.setCurrentItem(3);
		assertEquals(9, min.getCurrentItem());
		dialog.findViewById(R.id.tv_submit).performClick();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		assertEquals("明天 " + new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + "  9点~9点",
				((TextView) book.findViewById(R.id.sub_time)).getText().toString());
		// a late hour for tomorrow left with the back key: the reopened wheels are today's
		open(book.findViewById(R.id.sub_time));
		day.setCurrentItem(1);
		hour.setCurrentItem(23);
		dialog.onBackPressed();
		open(book.findViewById(R.id.sub_time));
		assertEquals(h + "点", items(hour).get(0));
		// at 23点 the window ends at 0点 of the next day
		TimeZone zone = TimeZone.getDefault();
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// An offset in -12..+11 h that makes the local hour 23, e.g. UTC hour 5 gives (54 % 24) -
		// 12 = -6, GMT-06:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (23 - utc + 36) % 24 - 12)));
		try {
			open(book.findViewById(R.id.sub_time));
			dialog.findViewById(R.id.tv_submit).performClick();
			String start = field(book, "start_time"), end = field(book, "end_time");
			// 23点 to 0点 of the next day is 3600 s apart.
			assertEquals(3600, Tools.getStringTimeToLong(end) - Tools.getStringTimeToLong(start));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
