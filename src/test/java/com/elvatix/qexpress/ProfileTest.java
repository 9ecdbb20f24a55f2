/*
 * Tests the account side of the app: the profile reached from the drawer (avatar upload, nickname,
 * common addresses and logout), the redirect to login when a session has expired,
 * AddressActivity's per-type lists with swipe-to-delete and database reset, the about pages, and
 * the sent-record row adapter. Screens are started with AppTest's start, or with an
 * ActivityController when a pause and resume must make them reload. Many checks read both the
 * "userInfo" SharedPreferences and the user_info object kept by MyApplication, to confirm that the
 * two stores change together.
 */
package com.elvatix.qexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvatix.qexpress.adapter.ToSendArecordAdapter;
import com.elvatix.qexpress.application.MyApplication;
import com.elvatix.qexpress.db.AddressDB;
import com.elvatix.qexpress.db.ExpressDB;
import com.elvatix.qexpress.db.FromAddressDB;
import com.elvatix.qexpress.entity.UserInfo;
import com.elvatix.qexpress.http.util.HttpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Helpers login, start, waitFor, text and latestToast come from AppTest.
 */
public class ProfileTest extends AppTest {

	@Test
	public void profileFromTheDrawerChangesAvatarNicknameAndAddressesThenLogsOut() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		login("13840135678");
		// The drawer is expected to be open once the user is logged in.
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		main.findViewById(R.id.rl_person).performClick();
		// A controller is kept so the screen can be paused and resumed later to reload the
		// nickname.
		ActivityController<PersonInfoActivity> pc = Robolectric
				.buildActivity(PersonInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		PersonInfoActivity person = pc.get();
		// Only the first three and last four digits of the phone number are shown.
		assertEquals("138****5678", text(person, R.id.tv_phone));
		SharedPreferences sp = person.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		// avatar: gallery, crop, upload
		pickAvatar(person);
		// The avatar preference stays empty until the upload returns a URL.
		waitFor(() -> !"".equals(sp.getString("avatar", "")));
		String avatar = sp.getString("avatar", "");
		assertTrue(avatar, avatar.startsWith(HttpUtil.BASE_URL + "files/"));
		assertEquals(avatar, userInfo().getAvatar());
		InputStream served = new URL(avatar).openStream();
		assertEquals(0xFF, served.read()); // the JPEG that FileUtils.saveBitmap wrote
		assertEquals(0xD8, served.read());
		served.close();

		// nickname: empty is refused locally, a typed one is saved
		person.findViewById(R.id.rl_nick).performClick();
		ShadowActivity shadow = shadowOf(person);
		UpdatePersonInfoActivity update = start(UpdatePersonInfoActivity.class, shadow.getNextStartedActivity());
		assertEquals("昵称", text(update, R.id.tv_title));
		// An empty nickname is refused on the device with a toast, and the screen stays open.
		update.findViewById(R.id.fl_right).performClick();
		assertEquals("请输入昵称", latestToast());
		assertFalse(update.isFinishing());
		((EditText) update.findViewById(R.id.et_input)).setText("小递");
		update.findViewById(R.id.fl_right).performClick();
		waitFor(() -> update.isFinishing());
		assertEquals("小递", sp.getString("nickname", ""));
		assertEquals("小递", userInfo().getNickname());
		// Pausing and resuming makes PersonInfoActivity show the saved nickname.
		pc.pause().resume();
		assertEquals("小递", text(person, R.id.tv_nickname));

		// common addresses: add one, it is listed on return
		person.findViewById(R.id.rl_address).performClick();
		ActivityController<CommonlyActivity> cc = Robolectric
				.buildActivity(CommonlyActivity.class, shadow.getNextStartedActivity()).setup();
		cc.get().findViewById(R.id.ll_addres).performClick();
		AddAddressActivity add = start(AddAddressActivity.class, shadowOf(cc.get()).getNextStartedActivity());
		((EditText) add.findViewById(R.id.et_input)).setText("科技园南区8栋");
		add.findViewById(R.id.fl_right).performClick();
		assertTrue(add.isFinishing());
		// The list is reloaded on resume, so the new address appears only after it.
		cc.pause().resume();
		assertEquals(Arrays.asList("科技园南区8栋"), rows((ListView) cc.get().findViewById(R.id.lv)));

		// logout: confirm, local state cleared, the drawer closed, the old session refused
		String session = sp.getString("sessionid", "");
		person.findViewById(R.id.btn_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		waitFor(() -> person.isFinishing());
		assertTrue(sp.getAll().isEmpty());
		assertEquals("", userInfo().getMobile());
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		sp.edit().putString("sessionid", session).commit();
		InformActivity inform = start(InformActivity.class, null);
		// InformActivity finishing on the restored old session shows that the server refused it.
		waitFor(() -> inform.isFinishing());
	}

	@Test
	public void anExpiredSessionSendsNicknameAndAvatarChangesToTheLoginScreen() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		login("13840130002");
		SharedPreferences sp = main.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// A session value the server does not know makes the next request fail as expired.
		sp.edit().putString("sessionid", "expired").commit();
		UpdatePersonInfoActivity update = start(UpdatePersonInfoActivity.class, new Intent().putExtra("title", "昵称"));
		((EditText) update.findViewById(R.id.et_input)).setText("小递");
		update.findViewById(R.id.fl_right).performClick();
		waitFor(() -> update.isFinishing());
		// After the refusal, the app starts the login screen, clears the preferences and the
		// stored user, and closes the drawer.
		assertEquals(LoginActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
		assertTrue(sp.getAll().isEmpty());
		assertEquals("", userInfo().getMobile());
		assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));

		sp.edit().putString("sessionid", "expired").commit();
		// The profile is started directly, with the phone passed as an extra.
		PersonInfoActivity person = start(PersonInfoActivity.class, new Intent().putExtra("phone", "13840130002"));
		pickAvatar(person);
		waitFor(() -> person.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(person).getNextStartedActivity().getComponent().getClassName());
		assertTrue(sp.getAll().isEmpty());
	}

	@Test
	public void addressPickerKeepsAListPerTypePicksAndSwipesToDelete() throws Exception {
		// type 1 starts with the caller's address typed in; saving returns it
		AddressActivity receive = start(AddressActivity.class,
				new Intent().putExtra("type", "1").putExtra("myaddress", "南山区科技园"));
		receive.findViewById(R.id.tv_yes).performClick();
		assertEquals("南山区科技园", result(receive));

		AddressActivity send = start(AddressActivity.class, new Intent().putExtra("type", "2"));
		// The type 2 list starts empty, and saving an empty field is refused with a toast.
		assertEquals(0, rows(list(send)).size());
		send.findViewById(R.id.tv_yes).performClick();
		assertEquals("请输入发件地址", latestToast());
		assertFalse(send.isFinishing());
		((EditText) send.findViewById(R.id.input_search)).setText("朝阳区望京");
		send.findViewById(R.id.tv_yes).performClick();
		assertEquals("朝阳区望京", result(send));

		receive = start(AddressActivity.class, new Intent().putExtra("type", "1"));
		// The type 1 address saved above is listed, and clicking its row returns it.
		assertEquals(Arrays.asList("南山区科技园"), rows(list(receive)));
		ListView lv = list(receive);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals("南山区科技园", result(receive));

		// swipe the type 2 row left, tap its delete button
		send = start(AddressActivity.class, new Intent().putExtra("type", "2"));
		lv = list(send);
		assertEquals(Arrays.asList("朝阳区望京"), rows(lv));
		View row = lv.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Swipe: down 20 px from the right edge, moves left in 20 px steps while x stays above 0,
		// then up at 0, leaving the row scrolled open.
		touch(lv, down, MotionEvent.ACTION_DOWN, lv.getWidth() - 20, y);
		for (int x = lv.getWidth() - 40; x > 0; x -= 20) {
			touch(lv, down, MotionEvent.ACTION_MOVE, x, y);
		}
		touch(lv, down, MotionEvent.ACTION_UP, 0, y);
		assertTrue(row.getScrollX() > 0);
		down = SystemClock.uptimeMillis();
		// A tap 10 px from the right edge lands on the revealed delete button.
		touch(lv, down, MotionEvent.ACTION_DOWN, lv.getWidth() - 10, y);
		touch(lv, down, MotionEvent.ACTION_UP, lv.getWidth() - 10, y);
		assertEquals(0, list(send).getCount());
		assertEquals(0, list(start(AddressActivity.class, new Intent().putExtra("type", "2"))).getCount());
		// Deleting from type 2 leaves the type 1 list's single row, so the two lists are stored
		// apart.
		assertEquals(1, list(start(AddressActivity.class, new Intent().putExtra("type", "1"))).getCount());

		// deleteDataBase drops each helper's file; the next open recreates an empty table
		Context app = RuntimeEnvironment.getApplication();
		// ExpressDB is opened first so that its file exists before it is deleted.
		new ExpressDB(app).getWritableDatabase().close();
		new AddressDB(app).deleteDataBase(app);
		new FromAddressDB(app).deleteDataBase(app);
		new ExpressDB(app).deleteDataBase(app);
		// An empty databaseList means all three helpers' files are gone.
		assertEquals(Arrays.asList(), Arrays.asList(app.databaseList()));
		assertEquals(0, list(start(AddressActivity.class, new Intent().putExtra("type", "1"))).getCount());
	}

	@Test
	public void aboutFromTheDrawerShowsTheVersionAndOpensInfoAndAgreement() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.rl_gy).performClick();
		AboutActivity about = start(AboutActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("版本号：1.0", text(about, R.id.about_version_code));
		about.findViewById(R.id.rl_about).performClick();
		assertEquals("关于Q递", text(start(AboutInfoActivity.class, shadowOf(about).getNextStartedActivity()),
				R.id.tv_title));
		about.findViewById(R.id.rl_yj).performClick();
		assertEquals("法律声明", text(start(Agreement.class, shadowOf(about).getNextStartedActivity()), R.id.tv_title));
	}

	@Test
	public void personScreenAndSentRecordRowsShowAsWritten() throws Exception {
		// PersonActivity is checked only for its title.
		PersonActivity person = start(PersonActivity.class, null);
		assertEquals("个人中心", text(person, R.id.tv_title));

		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// from_time is in epoch seconds. The expected time multiplies it by 1000 and formats it in
		// the default time zone.
		list.add(record("2", "1700000000", "福田区车公庙", "12"));
		list.add(record("1", "1700003600", "罗湖区东门", "8"));
		ToSendArecordAdapter adapter = new ToSendArecordAdapter(person, list);
		View row = adapter.getView(0, null, null);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1700000000000L));
		// Type "2" reads 限时达 and shows xsd_time with the same time; type "1" reads 普通件 and hides
		// xsd_time.
		assertEquals("限时达", text(row, R.id.btn_state));
		assertEquals(time, text(row, R.id.s_time));
		assertEquals(time, text(row, R.id.xsd_time));
		assertEquals("福田区车公庙", text(row, R.id.s_address));
		assertEquals("￥12", text(row, R.id.money));
		assertEquals(View.VISIBLE, row.findViewById(R.id.xsd_time).getVisibility());
		// The first row is passed back as convertView, so the reused view must reset its label and
		// xsd_time visibility.
		row = adapter.getView(1, row, null);
		assertEquals("普通件", text(row, R.id.btn_state));
		assertEquals("罗湖区东门", text(row, R.id.s_address));
		assertEquals(View.GONE, row.findViewById(R.id.xsd_time).getVisibility());
	}

	/** Picks a gallery image through the avatar popup and answers the crop with a bitmap. */
	private static void pickAvatar(PersonInfoActivity person) {
		person.findViewById(R.id.person_icon).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_Photo).performClick();
		ShadowActivity shadow = shadowOf(person);
		IntentForResult pick = shadow.getNextStartedActivityForResult();
		// Request code 1 is the gallery pick; the crop that follows uses 3 and must carry the
		// picked Uri.
		assertEquals(1, pick.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals(3, crop.requestCode);
		assertEquals(picked, crop.intent.getData());
		// The crop returns a 200×200 bitmap under "data", which the screen then saves and uploads.
		shadow.receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
	}

	private static HashMap<String, Object> record(String type, String fromTime, String address, String price) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("type", type);
		m.put("from_time", fromTime);
		m.put("from_address", address);
		m.put("price", price);
		return m;
	}

	private static UserInfo userInfo() {
		return (UserInfo) MyApplication.getInstance().readObject("user_info");
	}

	private static ListView list(Activity activity) throws Exception {
		final ListView lv = (ListView) activity.findViewById(R.id.lv);
		// Waits until every adapter row is laid out as a child, so getChildAt(0) and getCount
		// agree.
		waitFor(() -> lv.getChildCount() == lv.getCount());
		return lv;
	}

	/** Each row's address, from the list's adapter. */
	private static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are built from the adapter, independent of what is currently laid out.
			rows.add(text(lv.getAdapter().getView(i, null, lv), R.id.tv_address));
		}
		return rows;
	}

	/** The address returned to the caller, after checking the screen closed with RESULT_OK. */
	private static String result(Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getStringExtra("address");
	}

	private static void touch(View view, long downTime, int action, float x, float y) {
		// Every event in one gesture shares downTime. Idling after each event runs the work it
		// posts.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
