package com.elvatix.qexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.elvatix.qexpress.http.data.BaseGetDataController;
import com.elvatix.qexpress.http.data.OnDataGetListener;
import com.elvatix.qexpress.http.util.HttpUtil;
import com.elvatix.qexpress.json.utils.JsonUtil;
import com.elvatix.qexpress.tools.MD5Util;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import server.AppServer;

/**
 * Runs the app in Robolectric against the server stand-in, started once in this JVM on a free port
 * with the app's base-URL setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static AppServer server;

	static {
		try {
			server = AppServer.start(0);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("qexpress.server", "http://127.0.0.1:" + server.getPort() + "/");
	}

	/** Runs the main looper until the condition holds, failing after 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type)
				: Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** Logs in through the login screen with the code that the server printed. */
	protected static void login(String mobile) throws Exception {
		final LoginActivity login = start(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.et_input)).setText(mobile);
		login.findViewById(R.id.btn_code).performClick();
		waitFor(() -> server.lastCode(mobile) != null);
		((EditText) login.findViewById(R.id.et_code)).setText(server.lastCode(mobile));
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> login.isFinishing());
	}

	/** A tap on the button shows the toast and sends no request: no progress dialog shows. */
	protected static void assertRefusedWithoutRequest(View button, String toast) throws Exception {
		int dialogs = ShadowDialog.getShownDialogs().size();
		button.performClick();
		waitFor(() -> true);
		assertEquals(toast, latestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	/** Opens the company list from the order screen, taps the rows and confirms. */
	protected static void pick(Activity screen, int opener, int... rows) throws Exception {
		screen.findViewById(opener).performClick();
		ExpressActivity express = start(ExpressActivity.class, shadowOf(screen).getNextStartedActivity());
		final AdapterView<?> grid = (AdapterView<?>) express.findViewById(R.id.mGridView);
		waitFor(() -> grid.getChildCount() == 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int row : rows) {
			grid.getChildAt(row).performClick();
		}
		express.findViewById(R.id.fl_right).performClick();
		assertTrue(express.isFinishing());
	}

	/** A call that a courier's own app makes on an order. */
	protected static String courier(String action, String... params) throws Exception {
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		StringBuilder body = new StringBuilder("time=" + time + "&token=" + MD5Util.MD5(time + HttpUtil.KEY));
		for (int i = 0; i < params.length; i += 2) {
			body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(HttpUtil.BASE_URL + "courier/" + action)
				.openConnection();
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getInputStream();
		String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return answer;
	}

	/** The text of the latest toast, plain or with an icon. */
	protected static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		if (toast.getView() == null) {
			return ShadowToast.getTextOfLatestToast();
		}
		return texts(toast.getView());
	}

	/** Every visible text under the view, joined by '|'. */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** Live threads running the screen's code, such as the looper threads it starts for requests. */
	protected static int threadsOf(Class<? extends Activity> screen) {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().startsWith(screen.getName() + "$")) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	/** Whether the timer was cancelled: a cancelled Timer refuses new tasks. */
	protected static boolean cancelled(Timer timer) {
		try {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 60000);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	/** The "userInfo" preferences that the screens keep the session in. */
	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A private field of the app's code, read as the screens keep it. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/** A typed order near the default fix, sent with the fields SendAskForActivity sends. */
	protected static String order() throws Exception {
		Map<?, ?> order = (Map<?, ?>) call(HttpUtil.order, null, "type", "1", "from_address", "春熙路",
				"to_address", "天府广场", "from_time", "", "price", "", "refuse_express", "",
				"accept_express", "", "comment", "", "lng", "104.066", "lat", "30.657");
		return (String) order.get("id");
	}

	/** Posts a signed request with the stored session (voice: the recording), as the screens do; returns its data. */
	protected static Object call(String url, File voice, String... kv) throws Exception {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			params.put(kv[i], kv[i + 1]);
		}
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, prefs().getString("sessionid", ""));
		LinkedHashMap<String, File> files = null;
		if (voice != null) {
			files = new LinkedHashMap<String, File>();
			files.put("voice", voice);
		}
		final String[] answer = new String[1];
		new BaseGetDataController(RuntimeEnvironment.getApplication(), new OnDataGetListener() {
			@Override
			public void onGetDataSuccesed(ResponseEntity status) {
				answer[0] = status.getContentAsString();
			}

			@Override
			public void onGetDataFailed(ResponseEntity status) {
				answer[0] = "";
			}
		}).getData(url, params, files);
		waitFor(() -> answer[0] != null);
		HashMap<String, Object> data = JsonUtil.parseJsonFinal(answer[0]);
		assertEquals(answer[0], "1", data.get(HttpUtil.STATUS));
		return data.get("data");
	}
}
