/*
 * Tests the app's request layer, JSON parsing, the accept/refuse company rule and time helpers
 * against the local server that AppTest provides. send runs a BaseGetDataController request on its
 * own HandlerThread, waits until the listener has fired, and checks that the listener ran on that
 * thread's looper. signed builds the time, token and session parameters that each request carries.
 * status reads the status field of the parsed answer, which is a string because parsing turns
 * scalars into text.
 */
package com.elvatix.qexpress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.pc.ioc.internet.ResponseEntity;
import com.elvatix.qexpress.http.data.BaseGetDataController;
import com.elvatix.qexpress.http.data.OnDataGetListener;
import com.elvatix.qexpress.http.util.HttpUtil;
import com.elvatix.qexpress.json.utils.JsonUtil;
import com.elvatix.qexpress.tools.MD5Util;
import com.elvatix.qexpress.tools.SerializableMaps;
import com.elvatix.qexpress.tools.Tools;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import server.AppServer;

/** The rules that the screens rest on: signed requests, the controller, JSON shapes, the company conflict, times. */
public class RulesTest extends AppTest {

	/** What a listener got, and on which looper. */
	private static class Answer {
		/**
		 * The caller thread writes these and the test thread polls them in waitFor, so they are
		 * volatile; done is set last in both callbacks, so content and looper are already in place
		 * when it reads true.
		 */
		volatile boolean done, ok;
		volatile String content;
		volatile Looper looper;
	}

	/** Sends through the app's controller from a thread with its own looper, as MainActivity does. */
	private static Answer send(final Consumer<BaseGetDataController> request) throws Exception {
		final HandlerThread caller = new HandlerThread("caller");
		caller.start();
		final Answer a = new Answer();
		// The controller is built and started on the caller thread, so the looper check below
		// compares the listener's thread with the thread that made the request.
		new Handler(caller.getLooper()).post(() -> request.accept(new BaseGetDataController(
				RuntimeEnvironment.getApplication(), new OnDataGetListener() {
					@Override
					public void onGetDataSuccesed(ResponseEntity r) {
						a.ok = true;
						a.content = r.getContentAsString();
						a.looper = Looper.myLooper();
						a.done = true;
					}

					@Override
					public void onGetDataFailed(ResponseEntity r) {
						a.looper = Looper.myLooper();
						a.done = true;
					}
				})));
		waitFor(() -> a.done);
		// Success and failure alike must come back on the caller's looper, not on the main looper
		// or a worker thread.
		assertSame(caller.getLooper(), a.looper);
		// Each send uses its own thread; quitting it once the answer is in stops the threads from
		// piling up across calls.
		caller.quit();
		return a;
	}

	/** The parameters every screen signs with: Unix seconds, MD5(time + key), the session. */
	private static LinkedHashMap<String, String> signed(String key, String sessionid) {
		// Seconds, not milliseconds: 1714525500123 ms gives the time "1714525500", and the token
		// is the MD5 of that text followed by the key.
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		// LinkedHashMap keeps the parameters in the order time, token, session.
		LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
		p.put(HttpUtil.TIME, time);
		p.put(HttpUtil.TOKEN, MD5Util.MD5(time + key));
		p.put(HttpUtil.SESSIONID, sessionid);
		return p;
	}

	private static Object status(Answer a) {
		return JsonUtil.parseJsonFinal(a.content).get(HttpUtil.STATUS);
	}

	@Test
	public void requestsAreSignedAndAnswersComeBackOnTheCallersLooper() throws Exception {
		// The standard MD5 test vector for "abc" pins MD5Util to the lowercase hex of the real
		// digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.MD5("abc"));
		Answer good = send(c -> c.getData(HttpUtil.changeVersion, signed(HttpUtil.KEY, "")));
		assertTrue(good.ok);
		assertEquals("1", status(good));
		// A token signed with another key still gets an answer, but its status is "0".
		Answer forged = send(c -> c.getData(HttpUtil.changeVersion, signed("another key", "")));
		assertEquals("0", status(forged));
		// a 404 and a closed port both go to onGetDataFailed
		assertFalse(send(c -> c.getData(HttpUtil.BASE_URL + "api/none", signed(HttpUtil.KEY, ""))).ok);
		// Binding port 0 gets a free port, and closing it at once leaves nothing listening there,
		// so the connection is refused.
		ServerSocket socket = new ServerSocket(0);
		final String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/api/changeVersion";
		socket.close();
		assertFalse(send(c -> c.getData(closed, signed(HttpUtil.KEY, ""))).ok);
		// multipart: the avatar uploaded is served back byte for byte
		login("13755500501");
		final File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
		// Bytes 0..255 repeat over 3000 bytes, so any lost, reordered or re-encoded byte changes
		// the array.
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		FileOutputStream out = new FileOutputStream(photo);
		out.write(bytes);
		out.close();
		final String session = prefs().getString("sessionid", "");
		Answer upload = send(c -> c.getDatas(HttpUtil.avatar, signed(HttpUtil.KEY, session),
				new LinkedHashMap<String, File>(Collections.singletonMap("avatar", photo))));
		assertEquals("1", status(upload));
		// The upload answer's data field is the URL at which the stored file is served.
		InputStream in = new URL((String) JsonUtil.parseJsonFinal(upload.content).get("data")).openStream();
		// The buffer is larger than the 3000 bytes sent, so a longer body shows up as a length
		// mismatch instead of being cut off.
		byte[] served = new byte[4000];
		int n = 0;
		// A single read may return fewer bytes than asked, so reads keep appending at offset n
		// until the stream ends.
		for (int r; (r = in.read(served, n, served.length - n)) > 0;) {
			n += r;
		}
		in.close();
		assertArrayEquals(bytes, Arrays.copyOf(served, n));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void jsonBecomesMapsListsAndStrings() {
		// Objects become HashMaps and arrays become Lists; every scalar becomes its text,
		// including numbers, booleans and null.
		HashMap<String, Object> m = JsonUtil.parseJsonFinal(
				"{\"status\":1,\"msg\":null,\"ok\":true,\"data\":{\"list\":[{\"id\":7},2.5,\"x\"],\"none\":[]}}");
		assertEquals("1", m.get("status"));
		assertEquals("null", m.get("msg"));
		assertEquals("true", m.get("ok"));
		List<Object> list = (List<Object>) ((HashMap<String, Object>) m.get("data")).get("list");
		assertEquals("7", ((HashMap<String, Object>) list.get(0)).get("id"));
		assertEquals(Arrays.asList("2.5", "x"), list.subList(1, 3));
		assertTrue(((List<Object>) ((HashMap<String, Object>) m.get("data")).get("none")).isEmpty());
		// Null, empty text, non-JSON, a top-level array and truncated JSON each give an empty map
		// instead of throwing.
		for (String bad : new String[] { null, "", "<html>", "[1]", "{\"a\":" }) {
			assertTrue(JsonUtil.parseJsonFinal(bad).isEmpty());
		}
	}

	@Test
	public void aCompanyCannotBeBothAcceptedAndRefused() throws Exception {
		SendAskForActivity send = start(SendAskForActivity.class, null);
		pick(send, R.id.ll_seleted, 0);
		assertEquals("顺丰速运", ((TextView) send.findViewById(R.id.tv_lists2)).getText().toString().trim());

		send.findViewById(R.id.ll_no).performClick();
		ExpressActivity refuse = start(ExpressActivity.class, shadowOf(send).getNextStartedActivity());
		final AdapterView<?> grid2 = (AdapterView<?>) refuse.findViewById(R.id.mGridView);
		// The company grid fills asynchronously; five entries mean the list has loaded.
		waitFor(() -> grid2.getChildCount() == 5);
		// Entry 0 is the company already accepted, so confirming it as refused raises the conflict
		// toast and the screen stays open.
		grid2.getChildAt(0).performClick();
		refuse.findViewById(R.id.fl_right).performClick();
		assertEquals("只能禁止或允许一个快递公司|", latestToast());
		assertFalse(refuse.isFinishing());
		// Clicking entry 0 again deselects it, and entry 1 is a company that is not accepted, so
		// the confirm goes through.
		grid2.getChildAt(0).performClick();
		grid2.getChildAt(1).performClick();
		refuse.findViewById(R.id.fl_right).performClick();
		assertTrue(refuse.isFinishing());
		assertEquals("圆通速递", ((TextView) send.findViewById(R.id.tv_lists1)).getText().toString().trim());
		assertEquals("顺丰速运", ((TextView) send.findViewById(R.id.tv_lists2)).getText().toString().trim());

		// on both order screens: emptying one list keeps the other's ids, and a submit after a
		// failed one sends each company once
		login("13755500502");
		// The booking screen gets the same accepted and refused picks, plus a time chosen through
		// its dialog.
		SubscribeActivity book = start(SubscribeActivity.class, null);
		pick(book, R.id.ll_seleted, 0);
		pick(book, R.id.ll_no, 1);
		book.findViewById(R.id.sub_time).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_submit).performClick();
		for (Activity screen : new Activity[] { send, book }) {
			String accepted = text(screen, R.id.tv_lists3), refused = text(screen, R.id.tv_lists4);
			// Picking the accepted entry again empties that list; the refused ids must stay
			// unchanged.
			pick(screen, R.id.ll_seleted, 0);
			assertEquals(refused, text(screen, R.id.tv_lists4));
			pick(screen, R.id.ll_seleted, 0);
			pick(screen, R.id.ll_no, 1);
			assertEquals(accepted, text(screen, R.id.tv_lists3));
			pick(screen, R.id.ll_no, 1);
			((TextView) screen.findViewById(R.id.tv_getAddress)).setText("春熙路");
			((TextView) screen.findViewById(R.id.tv_toAddress)).setText("天府广场");
			// The server is restarted on the same port so that the screen's URLs still reach it.
			int port = server.getPort();
			server.stop();
			screen.findViewById(R.id.btn_qd).performClick();
			// Idling lets the submit show its progress dialog before the latest dialog is taken.
			shadowOf(Looper.getMainLooper()).idle();
			final Dialog progress = ShadowDialog.getLatestDialog();
			waitFor(() -> !progress.isShowing());
			assertEquals("网络错误", latestToast());
			server = AppServer.start(port);
			login("13755500502");
			// A second submit after the failed one must not repeat companies: exact single names
			// rule out a result such as "顺丰速运,顺丰速运".
			screen.findViewById(R.id.btn_qd).performClick();
			waitFor(() -> screen.isFinishing());
			Intent result = shadowOf(screen).getResultIntent();
			// The send screen returns its order under "map" and the booking screen under "maps".
			Map<String, String> order = ((SerializableMaps) result.getSerializableExtra(
					screen == send ? "map" : "maps")).getMap();
			assertEquals("顺丰速运", order.get("accept_express"));
			assertEquals("圆通速递", order.get("refuse_express"));
		}
	}

	@Test
	public void timesRoundTrip() {
		// A one-digit hour parses; the value is formatted back with zero padding.
		long start = Tools.getStringTimeToLong("2024-05-01 9:05");
		assertEquals(String.valueOf(start), Tools.getStringToGetTime("2024-05-01 9:05"));
		assertEquals("2024-05-01 09:05", Tools.TimeToStr(String.valueOf(start)));
		assertEquals("2024-05-01 09:05", Tools.SubTime(String.valueOf(start)));
		assertEquals("10:00", Tools.SubTime2(String.valueOf(Tools.getStringTimeToLong("2024-05-01 10:00"))));
		// Text that does not match the date pattern gives 0 instead of throwing.
		assertEquals(0, Tools.getStringTimeToLong("2024-05-01 9点"));
		// the wheels compare hour + "点" with labels like "9点"
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), Tools.toTime()[0]);
	}
}
