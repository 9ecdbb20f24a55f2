/*
 * Drives MainActivity and LoginActivity under Robolectric against the test server: the map markers
 * and the bounce of the user's marker, the update prompt, login and its input checks, buttons that
 * need a session, and the double-back exit. Asynchronous results are awaited with waitFor and by
 * idling the main looper. updateDialogs counts shown dialogs by their text. requestsDone scans
 * every thread's stack for controller frames, so the version test can count dialogs only after no
 * request is still running.
 */
package com.elvatix.qexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.elvatix.qexpress.application.MyApplication;
import com.elvatix.qexpress.entity.UserInfo;
import com.elvatix.qexpress.http.data.BaseGetDataController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

public class StartTest extends AppTest {

	@Test
	public void startShowsNearbyCouriersAndTheUsersInfoWindow() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		final AMap map = ((MapView) main.findViewById(R.id.map)).getMap();
		// Markers appear only after location and the courier query, so the test waits for more
		// than the user's own marker.
		waitFor(() -> map.getMapScreenMarkers().size() > 1);
		// the user's marker and the five seeded couriers within 5 km
		assertEquals(6, map.getMapScreenMarkers().size());
		// The user's marker is the first one on the map.
		Marker user = map.getMapScreenMarkers().get(0);
		assertTrue(user.isInfoWindowShown());

		// a courier's marker consumes the tap and leaves the user's window up
		assertTrue(map.performMarkerClick(map.getMapScreenMarkers().get(1)));
		assertTrue(user.isInfoWindowShown());

		// a tap on the user's window opens the send screen with the located address
		((MapView) main.findViewById(R.id.map)).getInfoWindow().performClick();
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(SendAskForActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(MyApplication.Address, send.getStringExtra("location"));
		assertTrue(MyApplication.Address.contains("春熙路"));

		// a tap on the user's marker bounces it: it moves frame by frame, then comes to rest
		LatLng before = user.getPosition();
		// The user's marker tap is not consumed; it starts the bounce animation.
		assertFalse(map.performMarkerClick(user));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotEquals(before, user.getPosition());
		// After two seconds the animation has ended, so a further half second leaves the position
		// unchanged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		LatLng rest = user.getPosition();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(rest, user.getPosition());

		// located elsewhere, the user's marker bounces back onto where it was located
		System.setProperty("qexpress.location.lat", "30.6598");
		System.setProperty("qexpress.location.lng", "104.0633");
		try {
			final AMap there = ((MapView) start(MainActivity.class, null).findViewById(R.id.map)).getMap();
			waitFor(() -> there.getMapScreenMarkers().size() > 1);
			Marker me = there.getMapScreenMarkers().get(0);
			assertFalse(there.performMarkerClick(me));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			// A tolerance of 1e-4 degrees allows for rounding in the animation's final frame.
			assertEquals(30.6598, me.getPosition().latitude, 1e-4);
			assertEquals(104.0633, me.getPosition().longitude, 1e-4);
		} finally {
			System.clearProperty("qexpress.location.lat");
			System.clearProperty("qexpress.location.lng");
		}
	}

	@Test
	public void versionCheckPromptsOnlyWhenTheServersVersionDiffers() throws Exception {
		// Resetting in finally keeps a failed wait from leaving later starts with an update to
		// offer.
		server.setVersion("2", "files/x.apk");
		try {
			start(MainActivity.class, null);
			waitFor(() -> updateDialogs() == 1);
		} finally {
			server.setVersion("1", "");
		}
		MainActivity main = start(MainActivity.class, null);
		final AMap map = ((MapView) main.findViewById(R.id.map)).getMap();
		// Markers alone do not prove the version answer has arrived, so the test also waits until
		// no controller thread is running, then idles to deliver the posted answers. The count
		// stays at 1 because the shown list still holds the first start's dialog.
		waitFor(() -> map.getMapScreenMarkers().size() > 1 && requestsDone());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, updateDialogs());
	}

	@Test
	public void loginStoresTheSessionAndOpensTheDrawer() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		login("13800000101");
		assertTrue(main.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("sessionid", "").length() > 0);
		assertEquals("13800000101",
				((UserInfo) MyApplication.getInstance().readObject("user_info")).getMobile());
		assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
		// A user with no name is shown as 匿名.
		assertEquals("匿名", ((TextView) main.findViewById(R.id.personName)).getText().toString());
		assertEquals("13800000101", ((TextView) main.findViewById(R.id.personPhone)).getText().toString());
	}

	@Test
	public void withoutASessionTheMapsButtonsOpenLogin() {
		MainActivity main = start(MainActivity.class, null);
		// Each of these five views requires a session, so without one each opens LoginActivity.
		for (int id : new int[] { R.id.fl_cback, R.id.leftButton, R.id.iv_Audio, R.id.bt_send, R.id.bt_yuyue }) {
			main.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
	}

	@Test
	public void loginRefusesAWrongCodeABadPhoneAndAnEmptyCode() throws Exception {
		final LoginActivity login = start(LoginActivity.class, null);
		EditText phone = (EditText) login.findViewById(R.id.et_input);
		EditText code = (EditText) login.findViewById(R.id.et_code);

		// Ten digits are rejected both when a code is requested and at login.
		phone.setText("1380000010");
		login.findViewById(R.id.btn_code).performClick();
		assertEquals("请输入正确的手机号", latestToast());
		code.setText("1234");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入正确的手机号", latestToast());

		phone.setText("13800000102");
		login.findViewById(R.id.btn_code).performClick();
		waitFor(() -> "验证码已发送".equals(latestToast()));
		code.setText("");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入验证码", latestToast());
		code.setText("0000");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> "验证码错误".equals(latestToast()));

		// No code was recorded for the ten-digit number, so that request never reached the server.
		assertNull(server.lastCode("1380000010"));
		assertEquals("", login.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("sessionid", ""));
		assertNull(MyApplication.getInstance().readObject("user_info"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		MainActivity main = start(MainActivity.class, null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序|", latestToast());
		assertFalse(main.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// A second press within the two-second window finishes the activity and kills the process.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** Shown dialogs that offer the update. */
	private static int updateDialogs() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// A dialog counts when any text in its view tree contains 立即更新.
			if (texts(d.getWindow().getDecorView()).contains("立即更新")) {
				n++;
			}
		}
		return n;
	}

	/** No request thread of BaseGetDataController is still running (its answer has been posted). */
	private static boolean requestsDone() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				// A prefix match also catches the controller's nested and anonymous classes, whose
				// names add a "$" suffix.
				if (e.getClassName().startsWith(BaseGetDataController.class.getName())) {
					return false;
				}
			}
		}
		return true;
	}
}
