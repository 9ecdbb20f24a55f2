/*
 * Shows a map centred on the user's position, with markers for nearby couriers, and lets a
 * logged-in user place an order through the send or subscribe form or through a voice recording.
 * Once an order exists, a top and a bottom popup show a 180-second countdown driven by timer tm.
 * Meanwhile timer tms triggers a status request every fourth second that reports how many couriers
 * the order reached and how many answered. When a courier accepts, polling stops and a courier
 * card appears; when the countdown reaches zero, the order is cancelled. Timer ticks are posted to
 * mHandler and pollHandler on the main thread, while the network calls they trigger run on
 * short-lived looper threads. On start it also checks the server's version code and can download
 * an APK, installing it only when its signature matches the installed app.
 */
package com.elvatix.qexpress;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.android.pc.ioc.internet.ResponseEntity;
import com.getui.demo.ScreenListener;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvatix.qexpress.LoginActivity.LoginSucessCallBack;
import com.elvatix.qexpress.PersonInfoActivity.LoginExitCallBack;
import com.elvatix.qexpress.application.ApplicationManager;
import com.elvatix.qexpress.application.MyApplication;
import com.elvatix.qexpress.btnview.AudioRecorder;
import com.elvatix.qexpress.btnview.RecordButton;
import com.elvatix.qexpress.dialog.CustomDialog;
import com.elvatix.qexpress.dialog.ShowProgressDialog;
import com.elvatix.qexpress.entity.LatPositionEntity;
import com.elvatix.qexpress.entity.UserInfo;
import com.elvatix.qexpress.http.data.BaseGetDataController;
import com.elvatix.qexpress.http.data.OnDataGetListener;
import com.elvatix.qexpress.http.util.HttpUtil;
import com.elvatix.qexpress.json.utils.JsonUtil;
import com.elvatix.qexpress.tools.MD5Util;
import com.elvatix.qexpress.tools.SerializableMaps;
import com.elvatix.qexpress.tools.T;
import com.elvatix.qexpress.tools.Tools;
import com.elvatix.qexpress.view.RectImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity implements every listener it needs: map location, marker, info window, drawer,
 * recording, login and logout, screen state and media completion. It registers itself with each
 * source instead of using separate listener objects.
 */
public class MainActivity extends Activity implements OnClickListener,
		LocationSource, AMapLocationListener, InfoWindowAdapter,
		OnMarkerClickListener, OnMapLoadedListener, DrawerListener,
		OnInfoWindowClickListener, RecordButton.RecordListener,
		LoginSucessCallBack, LoginExitCallBack, ScreenListener.ScreenStateListener,OnCompletionListener {
	private Context mContext;
	private MapView mapView;
	private AMap aMap;
	/**
	 * Request codes that onActivityResult switches on; both end in the form-order waiting windows.
	 */
	private final int REQUEST_SEND = 0;
	private final int REQUEST_SUBSCRIBE = 1;
	private DrawerLayout mDrawerLayout;
	private FrameLayout fl_cback;
	private ImageButton leftButton;
	private ImageView iv_Audio, iv_send;
	private Button bt_send, bt_yuyue;
	private LinearLayout ll_audio, ll_send;
	private RecordButton bt_sendAudio;
	/**
	 * The user's own position marker. onMarkerClick compares clicked markers against it, so only
	 * this one bounces and keeps its info window.
	 */
	private Marker mMarker;
	private RelativeLayout rl_jj, rl_qd, rl_tz, rl_gy,rl_person;
	private LinearLayout ll_number;
	private FrameLayout fl_title;
	private AudioRecorder audio;
	private RectImageView iv_personIcon,iv_headIcon;
	private TextView personName, personPhone,id_tv_loadingmsg;
	/**
	 * Courier positions from the latest nearby-couriers reply. Each reply clears the list and
	 * refills it, and addMarkersToMap draws it.
	 */
	private List<LatPositionEntity> list = new ArrayList<LatPositionEntity>();
	private SharedPreferences sp;
	/**
	 * Avatar URL read from preferences on each onResume; the personal-page click falls back to it
	 * when the stored user has no avatar.
	 */
	private String avatar = "";
	/**
	 * window is the top waiting box and botoomReplywindow the bottom one, in either its form or
	 * its voice layout. showQuJianTopWindow and showQuJianWindowBotoom together make the
	 * accepted-courier card. Each show method builds a new PopupWindow and overwrites the field.
	 */
	private PopupWindow window, showQuJianWindowBotoom,showQuJianTopWindow;
	PopupWindow botoomReplywindow,havetheWindow;
	private ImageView video_bg;
	private Timer tm; //倒计时
	private TimerTask tk;
	/**
	 * Message codes on this handler: 0 shows the remaining countdown seconds, and 11 cancels the
	 * order once, when the countdown runs out. 12 shows how many couriers the order was sent to, 2001
	 * closes the waiting windows, and 2002 shows how many couriers answered. 2003 stops every
	 * timer after a cancel.
	 */
	private Handler mHandler = new Handler(){	
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				// arg1 carries the seconds left, set by the countdown task on the timer thread.
				score.setText(msg.arg1+"");
				break;
			// Sent once per countdown run, when count hits 0. It cancels the order in the field id
			// with flag 0, so no success tip is shown.
			case 11:
				new Thread(new Runnable() {				
					@Override
					public void run() {
						// The cancel request runs on a new thread. Looper.prepare lets code on it
						// that needs a looper, such as a Toast, run there. Looper.loop keeps the
						// thread alive to serve it until deleteOrder has handled the answer and
						// quit it.
						Looper.prepare();
						//取消订单
						deleteOrder(id,0);						
						Looper.loop();
					}
				}).start();
				break;
			case 12:
				// obj is the sendTotal string from getNumber, the number of couriers the order was
				// pushed to.
				String numbers = (String) msg.obj;
				number.setText(numbers);
				break;
			// Sent by getNumber when a courier accepts, closing both waiting windows and the
			// answered box.
			case 2001:
				dismiss();
				break;
			case 2002:
				// Any answer stops the countdown, so code 11 can no longer fire, and resets count
				// to 180 for the next order. The poll timer tms keeps running until a courier
				// accepts.
				count = 180;
				tm.cancel();
				tk.cancel();
				ll_number.setVisibility(View.VISIBLE);
				// The text reads the field grabPerson, which getNumber sets before posting this
				// message; msg.obj is not read.
				id_tv_loadingmsg.setText(grabPerson+"位快递员已应答\n"+"正在筛选最近的快递员");
				break;
			// Order matters: both windows and the answered box close before the timers stop. tm, tk,
			// tms and tks must all exist by now, and they do only after showReplyPopWindos has run.
			case 2003:
				window.dismiss();
				botoomReplywindow.dismiss();			
				ll_number.setVisibility(View.GONE);
				tm.cancel();
				tk.cancel();
				tms.cancel();
				tks.cancel();
				count = 180;
				tm.cancel();
				tk.cancel();
				// getcount goes back to 0, so the next poll timer starts its four-tick cycle from
				// the beginning.
				getcount = 0;
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Code 100 marks the polling ticks that make no request. Code 200 fetches the answer status on
	 * its own looper thread, with the same pattern as code 11 above; getNumber quits that looper
	 * once the answer is handled, unless the accepted courier's card is to be shown on it.
	 */
	private Handler pollHandler = new Handler(){	
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 100:
				// Ticks 1 to 3 of each poll cycle only print their number; no request is made.
				System.out.println("---"+msg.arg1);
				break;
			case 200:
				// obj is the order id that startCountGetNumber captured when the timer was
				// created.
				final String id = (String) msg.obj;
				new Thread(new Runnable() {				
					@Override
					public void run() {
						Looper.prepare();
						//获取应答情况
						getNumber(id);					
						Looper.loop();
					}
				}).start();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Length of the latest recording in seconds, set by recordEnd before the upload. It is sent as
	 * voice_second and shown in the voice waiting window.
	 */
	private int second;
	/**
	 * Speaker animation in the voice window. A tap starts it, and playback completion or a load
	 * failure stops it.
	 */
	private AnimationDrawable drawable;
	/**
	 * volatile so the timer thread's decrements and the main thread's resets to 180 (codes 2002
	 * and 2003, the header close button, addPrice) are seen by each other.
	 */
	private volatile int count = 180;  //等待接单的时间秒数180
	/**
	 * true while the current order came from a voice recording. showTopPopWindos then hides the
	 * from and to address labels.
	 */
	private boolean flag_type;
	/**
	 * Poll timer and task for the answer status; see startCountGetNumber.
	 */
	Timer tms; //倒计时
	TimerTask tks;
	/**
	 * Tick counter for tms. Values 1 to 3 post code 100, and 4 posts code 200 and resets to 0.
	 * getNumber sets it to 180 on acceptance, and code 2003 sets it back to 0.
	 */
	private volatile int getcount = 0;
	/**
	 * Couriers-reached label in the top waiting window, replaced each time showReplyPopWindos
	 * builds that window.
	 */
	TextView number;
	/**
	 * Seconds-left label in the top waiting window, updated by message code 0.
	 */
	private TextView score;
	
	/**
	 * One shared progress dialog, shown by uploadVideo and addPrice and dismissed when their
	 * replies arrive.
	 */
	private ShowProgressDialog dialog; //显示预加载框
		
	//用户去支付
	private  String  orderId = "",grabPerson = "",accepted = "",from_address ="",to_address = "",
					order_id ="",imgPath = "",id = "";
	
	/**
	 * 连续按两次返回键就退出
	 */
	private long mExitTime;

	/**
	 * Location manager, created in setUpMap, activate or inits, and destroyed in onPause and
	 * deactivate.
	 */
	private LocationManagerProxy mAMapLocationManager;

	/**
	 * Listener the map hands to activate for its location layer. onLocationChanged forwards
	 * results only while it is set.
	 */
	private OnLocationChangedListener mListener;

	/**
	 * Price label of the form-order bottom window; the voice window uses its own local label.
	 */
	private TextView tv_qdNum;

	/**
	 * Latest successful location, read by addMarkersToMap and jumpPoint; both need one to have
	 * arrived first.
	 */
	private AMapLocation myAmapLocation;
	/**
	 * Player for the recorded voice clip; playVideo keeps at most one alive.
	 */
	private MediaPlayer mPlayer;

	/**
	 * Surcharge confirmed by the server in addPrice. showIsApply sends it to payment, then resets
	 * it to 0.
	 */
	private int addMoney = 0;

     //注册登录监听回调接口
	public static LoginActivity.LoginSucessCallBack loginSucessCallBack;
	/**
	 * Both callbacks are static and are set to this activity in onCreate, so the login and
	 * personal-info screens call back into the most recently created instance.
	 */
	public static PersonInfoActivity.LoginExitCallBack exitCallBack;
	
	
	/**
	 * The views and the shared dialog are set up first, so listeners and the progress dialog exist
	 * before any request. mapView.onCreate receives the saved state before init reads the map from
	 * it. The screen listener and the version check come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_main);
		ApplicationManager.addActivity(this);
		mContext = this;
		//初始化个推
		PushManager.getInstance().initialize(mContext);
		loginSucessCallBack = this;
		exitCallBack = this;
		// Preferences "userInfo" hold sessionid, nickname and avatar. An empty sessionid means
		// logged out everywhere in this class.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		initViews();
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		init();
		// The screen listener reports screen on, off and unlock to this activity, whose handlers
		// do nothing.
		ScreenListener ls = new ScreenListener(mContext);

		ls.begin(this);
		//检查版本更新
		checkVersion();
	}

	//检查版本更新
	private void checkVersion() {
		// Asks the server for the latest version (type 1) and offers the update dialog whenever
		// its code differs from the installed versionCode.
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						dialog.dismiss();
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get(HttpUtil.STATUS))
								.equals("1")) {
							 HashMap<String, Object> item=(HashMap<String, Object>) data.get("data");
							 String last_version = Tools.formatString(item.get("last_version"));
							 String url = Tools.formatString(item.get("url"));
							 // last_version must be an integer string; any other value makes
							 // parseInt throw NumberFormatException.
							 int newCode = Integer.parseInt(last_version);
							 int oldCode = getVersionCode(mContext);
							 if(oldCode != newCode)
							{
								//弹出提示框
								showDialogUpdateVersion(url);
							}
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						T.showToast(mContext, "网络错误");
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// The first 10 digits of currentTimeMillis are the whole seconds while that value has 13
		// digits. The token is the MD5 of this time plus HttpUtil.KEY, a pattern every request
		// here repeats.
		String time = String.valueOf(System.currentTimeMillis())
				.substring(0, 10);
		params.put("type", "1");
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		// The version check sends an empty session id, so it works without a login.
		params.put(HttpUtil.SESSIONID, "");
		controller.getData(HttpUtil.changeVersion, params);
	}
	//下载apk最新安装包
	protected void downLoadApk(final String url) {
		// A horizontal progress dialog is shown on the main thread. getFileFromServer then sets
		// its max and progress from the download thread.
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(url, pd);
					// The progress dialog is dismissed before the signature check, so a rejected
					// file leaves no visible sign. An exception is printed and the dialog dismissed.
					pd.dismiss();
					// The installer is only opened for a downloaded package that has this app's
					// name and the same signing certificates.
					if (hasMatchingSignature(file)) {
						install(file, mContext);
					}
				} catch (Exception e) {
					e.printStackTrace();
					pd.dismiss();
				}

			}
		}.start();

	}
	
	/**
	 * Returns false for a null file and for an archive that cannot be parsed, has no signatures or
	 * carries another package name. Arrays.equals then compares the two signature arrays element
	 * by element, so they must match in count and order.
	 */
	private boolean hasMatchingSignature(File file) {
		if (file == null) {
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the system installer through a file Uri typed as a package archive; the user still
	 * confirms the install there.
	 */
	private void install(File file, Context context) {  
		Intent intent = new Intent(Intent.ACTION_VIEW);  
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);  
		intent.setDataAndType(Uri.fromFile(file),  
		 "application/vnd.android.package-archive");  
		context.startActivity(intent);  

	}
	/**
	 * Streams the URL to a new file on external storage and returns it, or returns null when
	 * storage is not mounted, which hasMatchingSignature rejects. The name is the index of the
	 * last slash plus the current millis. For example, a path whose last slash is at index 20
	 * yields "20" followed by the millis and ".apk".
	 */
	public File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			File file = new File(Environment.getExternalStorageDirectory(), path.lastIndexOf("/")+System.currentTimeMillis() + ".apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			// The streams are closed even when reading or writing throws.
			try {
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					// total counts bytes written, the same unit as the content length used for
					// max.
					total += len;
					// 获取当前下载量
					pd.setProgress(total);

				}
			} finally {
				fos.close();
				bis.close();
				is.close();
			}
			return file;
		} else {
			return null;
		}
	}
	//展示最新版本弹框
	private void showDialogUpdateVersion(final String url) {
		// A dialog 3/4 of the screen wide and 1/3 high. Confirm starts the download and then
		// closes it, while the other button only closes it.
		final CustomDialog dialog = new CustomDialog(mContext,
				MyApplication.screenWidth * 3 / 4,
				MyApplication.screenHeight / 3, R.layout.windows_logout,
				R.style.Theme_dialog);
		Button dismiss = (Button) dialog.findViewById(R.id.dismiss);
		Button confirm = (Button) dialog.findViewById(R.id.confirm);
		TextView txt_msg = (TextView) dialog.findViewById(R.id.txt_title);
		dismiss.setText("稍候在说");
		confirm.setText("立即更新");
		txt_msg.setText("检测到新版本\n是否立即下载更新？");
		dismiss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}

		});
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downLoadApk(url);
				dialog.dismiss();
			}

		});
		dialog.show();
	}

	/**
	 * Fetches courier positions around the coordinates stored in MyApplication, then redraws
	 * markers around myAmapLocation. onLocationChanged calls it only after setting both.
	 */
	private void getNearCouriersAddress() {
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						dialog.dismiss();
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get(HttpUtil.STATUS))
								.equals("1")) {
							List<HashMap<String, Object>> da = (List<HashMap<String, Object>>) data
									.get("data");
							// The old positions are cleared, so the list holds only the latest
							// reply.
							if (list != null && list.size() > 0){
								list.clear();
							}
							for (int i = 0; i < da.size(); i++) {
								HashMap<String, Object> hashMap = da.get(i);
								LatPositionEntity entity = new LatPositionEntity();
								// Each lat and lng passes through formatString to parseDouble; a
								// non-numeric value throws NumberFormatException.
								entity.setLatitude(Double.parseDouble(Tools
										.formatString(hashMap.get("lat"))));
								entity.setLongitude(Double.parseDouble(Tools
										.formatString(hashMap.get("lng"))));
								list.add(entity);
							}
							addMarkersToMap(myAmapLocation);
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						T.showToast(mContext, "网络错误");
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String time = String.valueOf(System.currentTimeMillis())
				.substring(0, 10);
		params.put("lng", MyApplication.Longitude+"");
		params.put("lat", MyApplication.Latitude+"");
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, "");
		controller.getData(HttpUtil.getNearCouriersAddress, params);

	}

	/**
	 * Binds the views and makes this activity the click listener for each. The drawer starts
	 * locked closed, so it opens only through openDrawer after the session check in onClick. The
	 * record button gets the shared AudioRecorder and reports back through recordEnd.
	 */
	private void initViews() {
		dialog = getProDialog();
		this.audio = new AudioRecorder();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerLayout
				.setDrawerListener(this);

		fl_cback = (FrameLayout) findViewById(R.id.fl_cback);
		leftButton = (ImageButton) findViewById(R.id.leftButton);
		iv_Audio = (ImageView) findViewById(R.id.iv_Audio);
		iv_send = (ImageView) findViewById(R.id.iv_send);
		bt_send = (Button) findViewById(R.id.bt_send);
		bt_yuyue = (Button) findViewById(R.id.bt_yuyue);
		ll_audio = (LinearLayout) findViewById(R.id.ll_audio);
		ll_send = (LinearLayout) findViewById(R.id.ll_send);
		bt_sendAudio = (RecordButton) findViewById(R.id.bt_sendAudio);

		rl_jj = (RelativeLayout) findViewById(R.id.rl_jj);
		rl_qd = (RelativeLayout) findViewById(R.id.rl_qd);
		rl_tz = (RelativeLayout) findViewById(R.id.rl_tz);
		rl_gy = (RelativeLayout) findViewById(R.id.rl_gy);
		ll_number = (LinearLayout) findViewById(R.id.ll_number);
		rl_person = (RelativeLayout) findViewById(R.id.rl_person);
		
		fl_title = (FrameLayout) findViewById(R.id.fl_title);

		iv_personIcon = (RectImageView) findViewById(R.id.iv_personIcon);
		personName = (TextView) findViewById(R.id.personName);
		
		//等待接单
		id_tv_loadingmsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		
		personPhone = (TextView) findViewById(R.id.personPhone);
		bt_sendAudio.setAudioRecord(this.audio);
		bt_sendAudio.setRecordListener(this);

		fl_cback.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		iv_Audio.setOnClickListener(this);
		iv_send.setOnClickListener(this);
		bt_send.setOnClickListener(this);
		bt_yuyue.setOnClickListener(this);
		bt_sendAudio.setOnClickListener(this);

		rl_person.setOnClickListener(this);
		rl_jj.setOnClickListener(this);
		rl_qd.setOnClickListener(this);
		rl_tz.setOnClickListener(this);
		rl_gy.setOnClickListener(this);
	}

	/**
	 * Builds the progress dialog with the app's loading message; initViews stores the one
	 * instance.
	 */
	private ShowProgressDialog getProDialog() {
		ShowProgressDialog dialog = new ShowProgressDialog(mContext,
				R.style.progress_dialog,
				mContext.getString(R.string.progress_msg));
		return dialog;
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The map is read once; later calls skip setUpMap because aMap is no longer null.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnMapLoadedListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		// Before any location arrives, the camera goes to the coordinates stored in MyApplication
		// at zoom 16.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyApplication.Latitude, MyApplication.Longitude), 16));
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));

		// The accuracy circle gets transparent stroke and fill and a zero stroke width, so only
		// the location icon shows.
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.dingwei));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.TRANSPARENT);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.TRANSPARENT);// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		mAMapLocationManager = LocationManagerProxy.getInstance(this);
	}

	/**
	 * 在地图上添加marker
	 */
	private void addMarkersToMap(AMapLocation amapLocation) {
		
		// The user's marker is titled with the POI name, with city, district and street as its
		// snippet, and its info window opens at once. Each courier marker carries its
		// LatPositionEntity as the marker object.
		MarkerOptions markerOptions1 = new MarkerOptions();
		markerOptions1.position(new LatLng(amapLocation.getLatitude(),
				amapLocation.getLongitude()));
		markerOptions1.title("我从" + amapLocation.getPoiName() + " 寄件");
		markerOptions1.snippet(amapLocation.getCity()+ amapLocation.getDistrict() + amapLocation.getStreet());
		markerOptions1
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.zuobiao));
		markerOptions1.setFlat(true);
		markerOptions1.draggable(true);
		markerOptions1.perspective(true);
		mMarker = aMap.addMarker(markerOptions1);
		mMarker.showInfoWindow();

		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				MarkerOptions markerOptions = new MarkerOptions()
						.position(
								new LatLng(list.get(i).getLatitude(), list
										.get(i).getLongitude()))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.kuaidiyuan))
						.title("aa");
				Marker marker = aMap.addMarker(markerOptions);
				marker.setObject(list.get(i));
			}
		}
	}

	/**
	 * The platform LocationListener callbacks do nothing; results arrive through the AMapLocation
	 * overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	/**
	 * Closing the drawer locks it again, so it cannot be swiped open without the session check.
	 */
	@Override
	public void onDrawerClosed(View drawerView) {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {

	}

	@Override
	public void onDrawerStateChanged(int newState) {

	}

	@Override
	public void onMapLoaded() {
	
	}

	/**
	 * A click on the user's marker bounces it and returns false, so the map also does its default
	 * handling, such as showing the info window. Any other marker has its info window hidden, and
	 * returning true consumes the click.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker.equals(mMarker)) {
			if (aMap != null) {
				jumpPoint(marker);
			}
			return false;

		} else {
			marker.hideInfoWindow();
			return true;
		}
	}

	/**
	 * The map consults this only when getInfoWindow returns null, and getInfoWindow always returns
	 * an inflated view.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * 自定义infowindow窗口的视图
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		View infoContent = getLayoutInflater().inflate(R.layout.marker, null);
		TextView marker_title = (TextView) infoContent
				.findViewById(R.id.marker_title);
		TextView marker_content = (TextView) infoContent
				.findViewById(R.id.marker_content);
		LinearLayout layout = (LinearLayout) infoContent.findViewById(R.id.ll_getPosition);
		
		marker_title.setText(marker.getTitle());
		marker_content.setText(marker.getSnippet());
		return infoContent;
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only results with error code 0 are used, and only while the location layer is active.
		// Each good result updates the shared coordinates and address in MyApplication and sets
		// isLocation, which stops onResume from requesting again. It then recentres at zoom 16 and
		// refetches nearby couriers.
		if (mListener != null && amapLocation != null) {
			if (amapLocation != null
					&& amapLocation.getAMapException().getErrorCode() == 0) {
				mListener.onLocationChanged(amapLocation);
				MyApplication.Longitude = amapLocation.getLongitude();
				MyApplication.Latitude = amapLocation.getLatitude();
				// 城市+街道+门牌号
				String city = amapLocation.getCity()
						+ amapLocation.getDistrict() + amapLocation.getStreet();
				// The address is city, then district, street and POI name joined with no
				// separators.
				MyApplication.Address = city + amapLocation.getPoiName();
				MyApplication.isLocation = true;
				// 定位到我们当前的位置
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(MyApplication.Latitude,
								MyApplication.Longitude),16));
				// 定位成功之后就是获取所有快递员的位置了
				myAmapLocation = amapLocation;
				getNearCouriersAddress();
			}
		}
	}

	/**
	 * The map calls this when its location layer is enabled. It stores the listener and starts
	 * requests only if no manager exists yet.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationData(
					"lbs", -1, 10, this);
		}
	}

	/**
	 * Stops updates, destroys the manager and clears the field, so a later activate builds a new
	 * one.
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		mAMapLocationManager = null;
	}

	/**
	 * Every action that needs an account reads sessionid from preferences first, and an empty
	 * value leads to LoginActivity.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		String sessionid;
		switch (v.getId()) {
		// The session is checked before the drawer opens. The avatar prefers the preferences copy
		// over the stored UserInfo, and the name falls back from preferences to UserInfo to the
		// anonymous label.
		case R.id.fl_cback:
			sessionid = sp.getString("sessionid", "");
			UserInfo info = (UserInfo) MyApplication.getInstance().readObject("user_info");
			if(sessionid != null && !"".equals(sessionid)){
				mDrawerLayout.openDrawer(Gravity.LEFT);
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				String ava = sp.getString("avatar", "");
				if(ava != null && !"".equals(ava)){
					ImageLoader.getInstance().displayImage(ava, iv_personIcon,
							MyApplication.getInstance().getOptions(R.drawable.tx));
				}else {
					if(info.getAvatar() != null && !"".equals(info.getAvatar())){
						ImageLoader.getInstance().displayImage(info.getAvatar(), iv_personIcon,
								MyApplication.getInstance().getOptions(R.drawable.tx));
					}	
				}
				
				String nick = sp.getString("nickname", "");
				if(nick != null && !"".equals(nick)){
					personName.setText(nick);
				}else {
					if(info.getNickname() != null && !"".equals(info.getNickname())){
						personName.setText(info.getNickname());
					}else {
						personName.setText("匿名");
					}
					
				}
				// Keeps characters 0 to 2 and 7 to 10, so the number needs at least 11 characters;
				// for example 12345678901 shows as 123****8901.
				String phone = info.getMobile();
				String phonePrefix = phone.substring(0, 3);
				String phoneSuffix = phone.substring(7, 11);
				personPhone.setText(phonePrefix+"****"+phoneSuffix);
			}else{
				Intent i = new Intent();
				i.setClass(mContext, LoginActivity.class);
				startActivity(i);
			}
			break;
		// Same flow as the fl_cback case.
		case R.id.leftButton:
			sessionid = sp.getString("sessionid", "");
			UserInfo infos = (UserInfo) MyApplication.getInstance().readObject("user_info");
			if(sessionid != null && !"".equals(sessionid)){
				mDrawerLayout.openDrawer(Gravity.LEFT);
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				String ava = sp.getString("avatar", "");
				if(ava != null && !"".equals(ava)){
					ImageLoader.getInstance().displayImage(ava, iv_personIcon,
							MyApplication.getInstance().getOptions(R.drawable.tx));
				}else {
					if(infos.getAvatar() != null && !"".equals(infos.getAvatar())){
						ImageLoader.getInstance().displayImage(infos.getAvatar(), iv_personIcon,
								MyApplication.getInstance().getOptions(R.drawable.tx));
					}	
				}
				
				String nick = sp.getString("nickname", "");
				if(nick != null && !"".equals(nick)){
					personName.setText(nick);
				}else {
					if(infos.getNickname() != null && !"".equals(infos.getNickname())){
						personName.setText(infos.getNickname());
					}else {
						personName.setText("匿名");
					}
					
				}
				String phone = infos.getMobile();
				String phonePrefix = phone.substring(0, 3);
				String phoneSuffix = phone.substring(7, 11);
				personPhone.setText(phonePrefix+"****"+phoneSuffix);
			}else{
				Intent i = new Intent();
				i.setClass(mContext, LoginActivity.class);
				startActivity(i);
			}
			break;
		// Switches the bottom bar to the voice recorder layout, after a login check.
		case R.id.iv_Audio:
			intent = new Intent();
			sessionid = sp.getString("sessionid", "");
			if (!"".equals(sessionid)) {
				ll_audio.setVisibility(View.VISIBLE);
				ll_send.setVisibility(View.GONE);
			}else{
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
			}   
			break;
		case R.id.bt_send:
			Intent sendIntent = new Intent();
			sessionid = sp.getString("sessionid", "");
			if (!"".equals(sessionid)) {
				Bundle bundle = new Bundle();
				sendIntent.setClass(mContext, SendAskForActivity.class);
				bundle.putString("location", MyApplication.Address);
				sendIntent.putExtras(bundle);
				// The request code REQUEST_SEND routes the result to the "map" branch of
				// onActivityResult.
				startActivityForResult(sendIntent, REQUEST_SEND);
			}else{
				sendIntent.setClass(mContext, LoginActivity.class);
				startActivity(sendIntent);
			}  
			break;
		case R.id.bt_yuyue:
			sessionid = sp.getString("sessionid", "");
			if (!"".equals(sessionid)) {
				Bundle bundle = new Bundle();
				Intent i = new Intent(mContext, SubscribeActivity.class);
				bundle.putString("location", MyApplication.Address);
				i.putExtras(bundle);
				// The request code REQUEST_SUBSCRIBE routes the result to the "maps" branch of
				// onActivityResult.
				startActivityForResult(i, REQUEST_SUBSCRIBE);
			}else{
				Intent i = new Intent();
				i.setClass(mContext, LoginActivity.class);
				startActivity(i);
			}  
			
			break;
		// Switches back to the send-button layout; no login check is needed for this.
		case R.id.iv_send:
			ll_audio.setVisibility(View.GONE);
			ll_send.setVisibility(View.VISIBLE);
			break;
		// Reached from the drawer, which opens only after the session check. Sex and age go out
		// empty, and the avatar falls back to the avatar field read from preferences.
		case R.id.rl_person://个人中心
			UserInfo u = (UserInfo) MyApplication.getInstance().readObject("user_info");
			Intent i = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("phone",u.getMobile());
			bundle.putString("nickName",u.getNickname());
			bundle.putString("sex","");
			bundle.putString("age","");
			if(u.getAvatar() != null && !"".equals(u.getAvatar())){
				bundle.putString("headIcon",u.getAvatar());
			}else{
				bundle.putString("headIcon",avatar);
			}
			
			i.setClass(mContext, PersonInfoActivity.class);
			i.putExtras(bundle);
			startActivity(i);
			break;
		case R.id.rl_jj://我发出的快件
			Intent i1 = new Intent();
			i1.setClass(mContext, OrderFormListActivity.class);
			startActivity(i1);
			break;
		case R.id.rl_qd://我的券包
			Intent i2 = new Intent();
			i2.setClass(mContext, QTicketActivity.class);
			startActivity(i2);
			break;
		case R.id.rl_tz://消息通知
			Intent i3 = new Intent();
			i3.setClass(mContext, InformActivity.class);
			startActivity(i3);
			break;
		case R.id.rl_gy://关于我们
			Intent i4 = new Intent();
			i4.setClass(mContext, AboutActivity.class);
			startActivity(i4);
			break;
		default:
			break;
		}
	}

	/**
	 * Drops the marker from 100 px above the user's located position onto that point with a bounce
	 * over 1500 ms. The marker was placed there, so it comes to rest where it was.
	 */
	public void jumpPoint(final Marker marker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = aMap.getProjection();
		final LatLng located = new LatLng(myAmapLocation.getLatitude(), myAmapLocation.getLongitude());
		Point startPoint = proj.toScreenLocation(located);
		// A negative y offset of 100 px moves the start point up the screen.
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 1500;

		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// t is the elapsed share of 1500 ms bent by the bounce curve; at 750 ms the input
				// is 0.5.
				float t = interpolator.getInterpolation((float) elapsed
						/ duration);
				// Linear blend between the two points: t = 0 puts the marker at the start, t = 1
				// on the located point.
				double lng = t * located.longitude + (1 - t)
						* startLatLng.longitude;
				double lat = t * located.latitude + (1 - t)
						* startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				// Reposts every 16 ms, about 60 frames a second, and stops at the first frame
				// whose curve value is 1.0 or more.
				if (t < 1.0) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}
	
	/**
	 * While no location has succeeded, each resume requests one again. The drawer's name and
	 * avatar are then refreshed from preferences.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		if(!MyApplication.isLocation){
			inits();
		}
		String nickname = sp.getString("nickname", "");
		avatar = sp.getString("avatar", "");
		if(nickname != null && !"".equals(nickname)){
			personName.setText(nickname);
		}
		if(avatar != null && !"".equals(avatar)){
			ImageLoader.getInstance().displayImage(avatar, iv_personIcon,
					MyApplication.getInstance().getOptions(R.drawable.tx));
		}
	}

	/**
	 * The location manager is destroyed each time the screen leaves the foreground, which stops
	 * its updates.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		mAMapLocationManager.destroy();
	}

	/**
	 * The map view saves its state into the same bundle that onCreate hands back to
	 * mapView.onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// The countdown and the answer polling stop with the screen.
		if (tm != null) {
			tm.cancel();
		}
		if (tms != null) {
			tms.cancel();
		}
	}

	/**
	 * Opens the send form with startActivity, not startActivityForResult, so no result comes back
	 * to onActivityResult.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {

		Bundle bundle = new Bundle();
		Intent i = new Intent(mContext, SendAskForActivity.class);
		bundle.putString("location", MyApplication.Address);
		i.putExtras(bundle);
		startActivity(i);
	}

	/**
	 * RecordButton calls this when a recording ends. The length is stored first because
	 * uploadVideo and the voice window read the field second.
	 */
	@Override
	public void recordEnd(String filePath, int s) {
		this.second = s;
		uploadVideo(filePath);
	}

	/**
	 * Uploads the voice file as multipart field "voice", together with position and length. On
	 * status 1 the reply data is the new order, and the voice waiting windows open (flag true);
	 * otherwise the server's msg is shown.
	 */
	private void uploadVideo(String filePath) {
		dialog.show();
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						dialog.dismiss();
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get(HttpUtil.STATUS))
								.equals("1")) {
							HashMap<String, String> hashMap=(HashMap<String, String>) data.get("data");
							showDengdaiYingDa(hashMap,true);
						} else {
							T.showToast(mContext,
									Tools.formatString(data.get("msg")));
						}
					}					
					@Override
					public void onGetDataFailed(ResponseEntity status) {
						dialog.dismiss();
						T.showToast(mContext, "网络错误");
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();
		String time = String.valueOf(System.currentTimeMillis())
				.substring(0, 10);
		files.put("voice", new File(filePath));

		params.put("lng", MyApplication.Longitude+"");
		params.put("lat", MyApplication.Latitude+"");
		params.put("voice_second", String.valueOf(second));
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getDatas(HttpUtil.voiceOrder, params, files);
	}

	/**
	 * Builds the header of the accepted-courier card just below the title bar. Its close button
	 * dismisses both card windows and stops the countdown, so tm and tk must exist, as they do
	 * once showReplyPopWindos has run.
	 */
	private void showTopPopWindos(){
		showQuJianTopWindow = new PopupWindow(mContext);
		View topView = getLayoutInflater().inflate(R.layout.ac_top_main, null);
		TextView tv_sadd = (TextView) topView.findViewById(R.id.tv_sadd);
		TextView tv_shadd =  (TextView) topView.findViewById(R.id.tv_shadd);
		TextView fram_address =  (TextView) topView.findViewById(R.id.fram_address);
		TextView form_address =  (TextView) topView.findViewById(R.id.form_address);
		ImageView iv_finsh = (ImageView) topView.findViewById(R.id.iv_finsh);
		
		FrameLayout fl_cback = (FrameLayout) topView.findViewById(R.id.fl_cback);
		fl_cback.setVisibility(View.GONE);
		if(flag_type){
			fram_address.setVisibility(View.GONE);
			form_address.setVisibility(View.GONE);
		}else{
			fram_address.setVisibility(View.VISIBLE);
			form_address.setVisibility(View.VISIBLE);
		}
		if(!"".equals(from_address)){
			tv_sadd.setText(from_address);
		}
		if(!"".equals(to_address)){
			tv_shadd.setText(to_address);
		}
		iv_finsh.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				showQuJianTopWindow.dismiss();
				showQuJianWindowBotoom.dismiss();
				count = 180;
				tm.cancel();
				tk.cancel();			
			}
		});
		
		showQuJianTopWindow.setContentView(topView);
		showQuJianTopWindow.setAnimationStyle(R.anim.shake_down);
		showQuJianTopWindow.setWidth(MyApplication.screenWidth);
		showQuJianTopWindow.setHeight(MyApplication.screenHeight / 5);
		showQuJianTopWindow.setOutsideTouchable(false);
		showQuJianTopWindow.setBackgroundDrawable(new PaintDrawable());
		showQuJianTopWindow.setFocusable(false);
		// The y offset is the title bar height minus the back button height; for example 150 - 120
		// puts the window 30 px below the top.
		showQuJianTopWindow.showAtLocation(fl_title, Gravity.TOP, 0, fl_title.getHeight()-leftButton.getHeight());
	}
	
	//显示接单快递员的信息
	@SuppressLint("NewApi")
	private void showBottomPopWindos(final HashMap<String,String> hashMap) {
		// Builds the courier card from the courier-details reply: name with order count and
		// rating, company with staff number, a call button, and an avatar tap that opens
		// CourierActivity with flag 1 and the courier id. "Yes" asks to confirm pickup before
		// payment, and "no" opens FutureActivity for order_id and closes both card windows.
		showQuJianWindowBotoom = new PopupWindow(mContext);
		View bottomView = getLayoutInflater().inflate(R.layout.ac_buttom, null);
		TextView tv_Name = (TextView) bottomView.findViewById(R.id.tv_Name);
		TextView tv_number = (TextView) bottomView.findViewById(R.id.tv_number);
		ImageView iv_call = (ImageView) bottomView.findViewById(R.id.iv_call);
		String username = Tools.formatString(hashMap.get("username"));
		String num = Tools.formatString(hashMap.get("num"));
		String rate = Tools.formatString(hashMap.get("rate"));
		final String id = Tools.formatString(hashMap.get("id"));
		String company_name = Tools.formatString(hashMap.get("company_name"));
		String number = Tools.formatString(hashMap.get("number"));
		imgPath = Tools.formatString(hashMap.get("avatar"));
		final String mobile = Tools.formatString(hashMap.get("mobile"));
		
		tv_Name.setText(username+" "+num+"单 "+rate+"分");
		tv_number.setText(company_name+"  工号："+number);
		iv_call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A call is placed only when the reply gave a number.
				if(mobile != null && !"".equals(mobile)){
					callPhone(mobile,mContext);
				}
			}
		});
		
		iv_headIcon = (RectImageView) bottomView.findViewById(R.id.iv_headIcon);
		iv_headIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(mContext,CourierActivity.class);
				bundle.putInt("flag", 1);
				bundle.putString("id", id);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		Button btn_yesGet = (Button) bottomView.findViewById(R.id.btn_yesGet);
		Button btn_noGet = (Button) bottomView.findViewById(R.id.btn_noGet);
		
		
		btn_yesGet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showIsApply();
			}
		});
		btn_noGet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("order_id", order_id);
				intent.setClass(mContext,FutureActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				showQuJianWindowBotoom.dismiss();
				showQuJianTopWindow.dismiss();
			}
		});
		showQuJianWindowBotoom.setContentView(bottomView);
		showQuJianWindowBotoom.setWidth(MyApplication.screenWidth);
		showQuJianWindowBotoom
				.setHeight(MyApplication.screenHeight / 6);
		showQuJianWindowBotoom.setOutsideTouchable(false);
		showQuJianWindowBotoom.setBackgroundDrawable(new PaintDrawable());
		showQuJianWindowBotoom.setFocusable(false);
		showQuJianWindowBotoom.showAtLocation(bt_send, Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Builds the top waiting box and starts the 180-second countdown at once. When the order map
	 * has an id, the status is fetched immediately and then polled on the timer. The close button
	 * asks to cancel the order named by the map's id.
	 */
	@SuppressLint("NewApi")
	private void showReplyPopWindos(final HashMap<String,String> hashMap) {
		window = new PopupWindow(mContext);
		View topView = getLayoutInflater().inflate(R.layout.ac_reply, null);
		number = (TextView) topView.findViewById(R.id.number);
		number.setText("0");	
		startCount();
		if(hashMap != null && hashMap.size()>0 ){
			// Sets the field id, which code 11 cancels when the countdown runs out.
			id = Tools.formatString(hashMap.get("id"));
			{
				if(id != null && !"".equals(id)){
					// This first request runs on the main thread, so quitRequestLooper leaves that
					// looper alone when the answer arrives.
					getNumber(id);
					startCountGetNumber(id);
				}
			}
		}
		score = (TextView) topView.findViewById(R.id.score);
		ImageView iv_finsh = (ImageView) topView.findViewById(R.id.iv_finsh);	
		
		iv_finsh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogCanelOrder(Tools.formatString(hashMap.get("id")));
			}
		});
		
		window.setContentView(topView);
		window.setAnimationStyle(R.anim.shake_down);
		window.setWidth(MyApplication.screenWidth);
		window.setHeight(MyApplication.screenHeight / 5);
		window.setOutsideTouchable(false);
		window.setBackgroundDrawable(new PaintDrawable());
		window.setFocusable(false);
		// Placed like the courier header, just under the title bar.
		window.showAtLocation(fl_title, Gravity.TOP, 0, fl_title.getHeight()-leftButton.getHeight());
	}
	
	//获得等待接单上的屏幕数字
	private void getNumber(String id) {
		// Asks for the answer status of order id: sendTotal is how many couriers the order
		// reached, grabPerson how many answered, and accepted is non-"0" once one has accepted.
		// Results reach the views only through mHandler, because this may run on a poll thread.
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get(HttpUtil.STATUS))
								.equals("1")) {
							HashMap<String, Object> map=(HashMap<String, Object >) data.get("data");
							String numbers =  Tools.formatString(map.get("sendTotal"));
							accepted = Tools.formatString(map.get("accepted"));
							grabPerson = Tools.formatString(map.get("grabPerson"));							
								// The answered count is posted whenever it is not "0", and that
								// also stops the countdown through code 2002.
								if(!"0".equals(grabPerson)){
									Message msg= mHandler.obtainMessage();
									msg.what = 2002;
									msg.obj=grabPerson;
									mHandler.sendMessage(msg);
								}
								// On acceptance the poll timer stops, code 2001 closes the waiting
								// windows, and the courier's details are requested with accepted
								// as the id.
								if(!"0".equals(accepted)){
									order_id = Tools.formatString(map.get("orderId"));//订单详情id
									courierSimpleInfo(accepted);//快递员详情
									tks.cancel();
									tms.cancel();
									getcount = 180;
									mHandler.sendEmptyMessage(2001);
									// The courier's details are answered, and the card shown, on
									// this thread, so its looper is left running.
									return;
								}else{
									// While no courier has accepted, only the couriers-reached
									// label is updated, through code 12.
									Message message =mHandler.obtainMessage();
									message.obj = numbers;
									message.what =12;
									mHandler.sendMessage(message);
								}
						}
						// A poll thread's looper is quit once its answer is handled.
						quitRequestLooper();
					}	
					@Override
					public void onGetDataFailed(ResponseEntity status) {
						quitRequestLooper();
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String time = String.valueOf(System.currentTimeMillis())
				.substring(0, 10);
		params.put("id", id);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.waitReply, params);
	
	}

	
	//获得接单的快递员详细内容
	private void  courierSimpleInfo(String id) {
		// Fetches the accepted courier's details. On status 1 the data map opens the courier card
		// through showDengdaiQuJian; otherwise the server's msg or a network toast is shown.
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					@Override
					public void onGetDataSuccesed(ResponseEntity status) {			
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get(HttpUtil.STATUS))
								.equals("1")) {
							HashMap<String, String> hashMap = (HashMap<String, String>) data
									.get("data");
							//显示等待取件的头部和底部View
							showDengdaiQuJian(hashMap);
						} else {
							T.showToast(mContext,
									Tools.formatString(data.get("msg")));
						}
					}
					@Override
					public void onGetDataFailed(ResponseEntity status) {
						T.showToast(mContext, "网络错误");
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String time = String.valueOf(System.currentTimeMillis())
				.substring(0, 10);
		params.put("id", id);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.courierSimpleInfo, params);
	}
	
	/**
	 * Bottom waiting box for form orders: from and to addresses, pickup time, message and courier
	 * company from the order map, plus a surcharge stepper. It stores orderId, from_address and
	 * to_address, which the back key and the courier card header read later.
	 */
	@SuppressLint("NewApi")
	private void showBotoomReplyPopWindos(final HashMap<String, String> hashMap) {
		botoomReplywindow = new PopupWindow(mContext);
		View topView = getLayoutInflater().inflate(R.layout.ac_reply_buttom,
				null);
		TextView my_address = (TextView) topView.findViewById(R.id.my_address);
		TextView my_to_address = (TextView) topView
				.findViewById(R.id.my_to_address);
		TextView getTime = (TextView) topView.findViewById(R.id.getTime);
		TextView saohua = (TextView) topView.findViewById(R.id.saohua);
		TextView company = (TextView) topView.findViewById(R.id.company);
		ImageView iv_add = (ImageView) topView.findViewById(R.id.iv_add);
		ImageView iv_sub = (ImageView) topView.findViewById(R.id.iv_sub);
	    tv_qdNum = (TextView) topView.findViewById(R.id.tv_qdNum);
	    iv_add.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The stepper stays between 1 and 40. At 40 a tip replaces the increment, and the
				// starting value comes from the layout text, which must parse as an integer.
				int price = Integer.parseInt(tv_qdNum.getText().toString().trim());
				if(price >= 40){
					T.showToast(mContext, "不得高于40块钱~");
				}else{
					price++;
					tv_qdNum.setText(""+price);
				}
			}
		});
		iv_sub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int price = Integer.parseInt(tv_qdNum.getText().toString().trim()); 
				// At 1 the decrement is refused, so 1 is the lowest surcharge the stepper offers.
				if(price <= 1){
					T.showToast(mContext, "不得低于0块钱~");
				}else{
					price--;
					tv_qdNum.setText(""+price);
				}			
			}
		});

		if (hashMap != null) {
			orderId = Tools.formatString(hashMap.get("id"));//订单的ID号
			String type = Tools.formatString(hashMap.get("type"));
			from_address =  Tools.formatString(hashMap.get("from_address"));
			my_address.setText(from_address);
			
			to_address =  Tools.formatString(hashMap.get("to_address"));
			my_to_address.setText(to_address);
			
			String from_time = Tools.formatString(hashMap.get("from_time"));
			String end_time = Tools.formatString(hashMap.get("end_time"));
			// from_time "0" or empty means no time limit. Type 4 shows a range from from_time to
			// end_time; types 3 and others show one time.
			if (!from_time.equals("0") && !"".equals(from_time)
					&& from_time != null) {
				if ("3".equals(type)) {
					getTime.setText("取件时间："+ Tools.TimeToStr(from_time));
				} else if ("4".equals(type)) {
					getTime.setText("预约取件时间："	+ Tools.SubTime(from_time) + "~"
							+ Tools.SubTime2(end_time));
				} else {
					getTime.setText("取件时间："+ Tools.TimeToStr(from_time));
				}
			} else {
				getTime.setText("取件时间：不限");
			}
			String comment = Tools.formatString(hashMap.get("comment"));
			// For the message and the courier company alike, "0" or empty shows the "none" or
			// "any" label.
			if (!comment.equals("0") && !"".equals(comment) && comment != null) {
				saohua.setText("捎话：" + comment);
			} else {
				saohua.setText("捎话：无");
			}
			String accept_express = Tools.formatString(hashMap.get("accept_express"));
			if (!accept_express.equals("0") && !"".equals(accept_express)
					&& accept_express != null) {
				company.setText("快递公司：" + accept_express);
			} else {
				company.setText("快递公司：不限");
			}			
		}
		Button btn_add = (Button) topView.findViewById(R.id.btn_add);
		btn_add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the stepper's current value and orderId to the confirm dialog.
				showAddPrice(Integer.parseInt(tv_qdNum.getText().toString().trim()),orderId);
			}
		});
		
		botoomReplywindow.setContentView(topView);
		botoomReplywindow.setAnimationStyle(R.anim.shake_down);
		botoomReplywindow.setWidth(MyApplication.screenWidth);
		botoomReplywindow
				.setHeight(MyApplication.screenHeight / 3);
		botoomReplywindow.setOutsideTouchable(false);
		botoomReplywindow.setBackgroundDrawable(new PaintDrawable());
		botoomReplywindow.setFocusable(false);
		botoomReplywindow.showAtLocation(bt_send, Gravity.BOTTOM, 0,0);
	}
	
	//语音录音下的View显示
	private void showBotoomVideoReplyPopWindos(final HashMap<String, String> hashMap){
		// Voice-order variant of the bottom box. Its stepper starts at 1 in a local label, the
		// recording length shows in seconds, and a speaker tap starts the animation and hands the
		// order's comment value to playVideo as the clip source. hashMap must not be null here,
		// unlike in the form variant.
		botoomReplywindow = new PopupWindow(mContext);
		View topView = getLayoutInflater().inflate(R.layout.ac_reply_video_buttom,
				null);
		Button btn_add = (Button) topView.findViewById(R.id.btn_add);
		video_bg = (ImageView) topView.findViewById(R.id.video_bg);
		ImageView iv_add = (ImageView) topView.findViewById(R.id.iv_add);
		ImageView iv_sub = (ImageView) topView.findViewById(R.id.iv_sub);
	    final TextView tv_qdNum = (TextView) topView.findViewById(R.id.tv_qdNum);
	    tv_qdNum.setText("1");
	    RelativeLayout rl_iv = (RelativeLayout) topView.findViewById(R.id.rl_iv);
	    
	    iv_add.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				int price = Integer.parseInt(tv_qdNum.getText().toString().trim());
				if(price >= 40){
					T.showToast(mContext, "不得高于40块钱~");
				}else{
					price++;
					tv_qdNum.setText(""+price);
				}
			}
		});
		iv_sub.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int price = Integer.parseInt(tv_qdNum.getText().toString().trim()); 
				if(price <= 1){
					T.showToast(mContext, "不得低于0块钱~");
				}else{
					price--;
					tv_qdNum.setText(""+price);
				}			
			}
		});
		orderId = Tools.formatString(hashMap.get("id"));
		
		TextView tv_score = (TextView) topView.findViewById(R.id.tv_score);
		// second holds the length from the latest recordEnd.
		tv_score.setText(""+second);
		rl_iv.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				video_bg.setImageResource(R.drawable.video_animation);
				drawable = (AnimationDrawable) video_bg.getDrawable();
				drawable.start();
				playVideo(Tools.formatString(hashMap.get("comment")));
			}
		});
		btn_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddPrice(Integer.parseInt(tv_qdNum.getText().toString().trim()),orderId);
			}
		});
		
		botoomReplywindow.setContentView(topView);
		botoomReplywindow.setAnimationStyle(R.anim.shake_down);
		botoomReplywindow.setWidth(MyApplication.screenWidth);
		botoomReplywindow
				.setHeight(MyApplication.screenHeight / 4);
		botoomReplywindow.setOutsideTouchable(false);
		botoomReplywindow.setBackgroundDrawable(new PaintDrawable());
		botoomReplywindow.setFocusable(false);
		botoomReplywindow.showAtLocation(bt_send, Gravity.BOTTOM, 0,0);
	}


	// 加价
	private void showAddPrice(final int price,final String id) {
		// Confirm dialog for the surcharge; only its confirm button calls addPrice, which has the
		// server push the order again on success.
		final CustomDialog dialog = new CustomDialog(mContext,
				MyApplication.screenWidth * 3 / 4,
				MyApplication.screenHeight / 4,
				R.layout.windows_add,
				R.style.Theme_dialog);
		TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
		txt_title.setText("您将要给快递师傅加价"+price+"元，点击确定后我们将重新进行订单的推送！");
		Button canel = (Button) dialog.findViewById(R.id.canel);
		Button confirm = (Button) dialog.findViewById(R.id.confirm);
		
		canel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPrice(price,id);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Back while both waiting windows show asks whether to cancel orderId. Otherwise two presses
	 * within 2000 ms finish every activity and kill the process. Presses at 0 and 1500 ms exit,
	 * while presses at 0 and 2500 ms show the tip twice.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isShowPopWind()) {
				showDialogCanelOrder(orderId);
				return false;
			}else{
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					T.showTips(R.drawable.tips_warning, "再按一次退出程序", mContext);
					mExitTime = System.currentTimeMillis();
				} else {
					ApplicationManager.finshAllActivity();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 判断等待应答的窗口是否正在显示
	 */
	private boolean isShowPopWind() {
		return window != null && window.isShowing()
				&& botoomReplywindow != null && botoomReplywindow.isShowing();
	}

	/**
	 * 关闭等待应答的窗口
	 */
	private void dismiss() {
		// Both windows must already exist; only code 2001 calls this, after showReplyPopWindos has
		// built them.
		botoomReplywindow.dismiss();
		window.dismiss();
		ll_number.setVisibility(View.GONE);
	}
	/**
	 * Returns the callback set in onCreate, or null before any MainActivity has been created.
	 */
	public static LoginSucessCallBack getLoginSucessCallBack() {
		return loginSucessCallBack;
	}

	/** Quits the looper of a request thread (poll or auto-cancel) once its answer is handled. */
	private static void quitRequestLooper() {
		// On the main thread this does nothing, so the shared listeners can call it whichever
		// thread they run on.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Looper.myLooper().quit();
		}
	}

	/**
	 * Cancels order id. flag 1, from the user's confirmation, shows a success tip, while flag 0,
	 * from the countdown, stays silent. Either way success posts 2003 to close the windows and
	 * stop the timers, and failure shows the server's msg or a network toast.
	 */
	private void deleteOrder(String id, final int flag) {

		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get(HttpUtil.STATUS))
								.equals("1")) {
							if (flag == 1) {
								T.showTips(R.drawable.tips_success, "订单取消成功",
										mContext);
							}
							
							mHandler.sendEmptyMessage(2003);
						} else {
							T.showToast(mContext,
									Tools.formatString(data.get("msg")));
						}
						// The countdown's cancel thread (flag 0) quits its looper once the answer
						// is handled.
						quitRequestLooper();
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						T.showToast(mContext, "网络错误");
						quitRequestLooper();
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String time = String.valueOf(System.currentTimeMillis())
				.substring(0, 10);
		params.put("id", id);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.cancelOrder, params);
	}

	//登录成功后的回调
	@Override
	public void onLoginSucess() {
		// After login the drawer opens, filled only from the stored UserInfo. The phone is shown
		// in full here, and the nickname is not read from preferences.
		String sessionid = sp.getString("sessionid", "");
		UserInfo info = (UserInfo) MyApplication.getInstance().readObject("user_info");
		if(sessionid != null && !"".equals(sessionid)){
			mDrawerLayout.openDrawer(Gravity.LEFT);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			if(info.getNickname()!= null && !"".equals(info.getNickname())){
				personName.setText(info.getNickname());
			}else{
				personName.setText("匿名");
			}
			personPhone.setText(info.getMobile());
			if(info.getAvatar() != null && !"".equals(info.getAvatar())){
				ImageLoader.getInstance().displayImage(info.getAvatar(), iv_personIcon,
						MyApplication.getInstance().getOptions(R.drawable.tx));
			}else {
				iv_personIcon.setImageResource(R.drawable.tx);
			}
			
		}		
	}
	
	/**
	 * Returns the logout callback set in onCreate, or null before any MainActivity exists.
	 */
	public static LoginExitCallBack getLoginExitCallBack() {
		
		return exitCallBack;
	}
	
	
	
	//退出登录之后的回调
	@Override
	public void onLoginExit() {
		// Closes and relocks the drawer, so it opens again only after a new session check.
		mDrawerLayout.closeDrawer(Gravity.LEFT);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * Both request codes open the form-order waiting windows (flag false). A null data intent, as
	 * when the form is left without a result, does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SEND:
			if(data != null ){
				// The extras must hold a SerializableMaps; its inner map is the order the form
				// created.
				SerializableMaps maps = (SerializableMaps) data.getExtras().getSerializable("map");
				HashMap<String, String> hashMap = maps.getMap();
				showDengdaiYingDa(hashMap,false);
			}
			break;
			
		case REQUEST_SUBSCRIBE:
			if(data != null ){
				SerializableMaps maps = (SerializableMaps) data.getExtras().getSerializable("maps");
				HashMap<String, String> hashMap = maps.getMap();
				showDengdaiYingDa(hashMap,false);
			}
			break;

		default:
			break;
		}
	}
	
	 /**
     * 显示等待取件头部和底部View
     * 
     * @param hashMap
     */
    private void showDengdaiQuJian(HashMap<String, String> hashMap) {
        showTopPopWindos();
        showBottomPopWindos(hashMap);
    }
	/**
	 * 显示等待快递人员应答list
	 * @param hashMap
	 */
	private void showDengdaiYingDa(HashMap<String, String> hashMap,boolean flag) {
		// flag true marks a voice order. flag_type is set before the windows are built because
		// showTopPopWindos reads it later, when a courier accepts.
		if(flag){
			flag_type = true;
			showReplyPopWindos(hashMap);
			showBotoomVideoReplyPopWindos(hashMap);
		}else{
			flag_type = false;
			showReplyPopWindos(hashMap);
			showBotoomReplyPopWindos(hashMap);
		}
	}
	//等待接单倒计时开始
	private void startCount(){
		// Ticks every 1000 ms on the timer thread, starting now. From 180 the first tick shows
		// 179, and the 180th tick, about 179 s later, reaches 0.
		tm = new Timer();
		tk = new TimerTask() { // 倒计时
			public void run() {
				final Message msg = mHandler.obtainMessage();
				count--;
				if(count > 0){
					msg.arg1 =count;
					msg.what = 0;
					msg.obj = count;
					mHandler.sendMessage(msg);
				}else if (count == 0) {
					// Code 11 is sent once, when count reaches zero; count goes on past zero until
					// tm is cancelled, or addPrice puts it back to 180.
					mHandler.sendEmptyMessage(11);
				}
			}
		};
		tm.schedule(tk, 0,1000);
	}
	
	//开启定时器，定期获取等待应答的数据
	private void startCountGetNumber(final String id){
		// Ticks every 1000 ms. Ticks 1 to 3 of each cycle post code 100 and the 4th posts code 200
		// with id, so a request goes out every 4 s, the first on the tick at 3 s.
		tms = new Timer();
		tks = new TimerTask() { // 倒计时
			public void run() {
				Message msg = pollHandler.obtainMessage();
				getcount++;
				if(getcount <= 3){
					msg.arg1 = getcount;
					msg.what = 100;
					pollHandler.sendMessage(msg);
				}else {
					msg.obj = id;
					msg.what = 200;
					getcount = 0;
					pollHandler.sendMessage(msg);
				}
			}		
		};
		tms.schedule(tks, 0,1000);
		
	}
	//取消订单
	private void showDialogCanelOrder(final String id) {
		// Only the confirm button cancels, with flag 1, so success shows a tip.
		final CustomDialog dialog = new CustomDialog(mContext,
				MyApplication.screenWidth * 3 / 4,
				MyApplication.screenHeight / 4, R.layout.windows_logout,
				R.style.Theme_dialog);
		Button dismiss = (Button) dialog.findViewById(R.id.dismiss);
		Button confirm = (Button) dialog.findViewById(R.id.confirm);
		TextView txt_msg = (TextView) dialog.findViewById(R.id.txt_title);
		txt_msg.setText("您确定要取消订单？");
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//取消订单
				deleteOrder(id,1);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	//加价事件
	private void addPrice(final int price, String id) {
		// Sends add_price for order id. On success the running countdown restarts from 180 and the
		// amount is kept for payment; otherwise the server's msg is shown.
		dialog.show();
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						dialog.dismiss();
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if("1".equals(Tools.formatString(data.get(HttpUtil.STATUS)))){
							T.showTips(R.drawable.tips_success, "加价成功,系统为你重新推送订单。", MainActivity.this);
							//重新计时
							count = 180;
							addMoney = price;
						}else{
							T.showToast(mContext,
									Tools.formatString(data.get("msg")));
						}
					}
					@Override
					public void onGetDataFailed(ResponseEntity status) {
						dialog.dismiss();
						T.showToast(mContext, "网络错误");
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String time = String.valueOf(System.currentTimeMillis())
				.substring(0, 10);
		params.put("id", id);
		params.put("add_price",String.valueOf(price));
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.addPrice, params);
	}
	
	
	/**
	 * Confirming the pickup opens payment with order_id and addMoney, closes the courier card, and
	 * clears addMoney for the next order.
	 */
	private void showIsApply() {
		final CustomDialog dialog = new CustomDialog(mContext,
				MyApplication.screenWidth * 3 / 4,
				MyApplication.screenHeight / 4, R.layout.windows_logout,
				R.style.Theme_dialog);
		Button dismiss = (Button) dialog.findViewById(R.id.dismiss);
		Button confirm = (Button) dialog.findViewById(R.id.confirm);
		TextView txt_msg = (TextView) dialog.findViewById(R.id.txt_title);
		txt_msg.setText("确定快递员师傅已取走了您的物品？");
		dismiss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}

		});
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//支付事件
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(mContext,OnlinePaymentAct.class);
				bundle.putString("order_id", order_id);
				bundle.putInt("addMoney", addMoney);
				intent.putExtras(bundle);
				startActivity(intent);
				dialog.dismiss();
				showQuJianWindowBotoom.dismiss();
				showQuJianTopWindow.dismiss();
				addMoney = 0;
			}

		});
		dialog.show();
	}

	//尚未定位成功时重新请求高德地图定位
	private void inits(){
		// Requests locations from the "lbs" provider with GPS turned off for this manager;
		// onResume calls it while no location has succeeded.
		mAMapLocationManager = LocationManagerProxy.getInstance(this);
		mAMapLocationManager.requestLocationData(
				"lbs", -1, 15, this);
		mAMapLocationManager.setGpsEnable(false);
	}
	
	/**
	 * Records from the microphone to a fixed AMR-NB file, then stops and releases the recorder
	 * straight after starting.
	 */
	private void test(){
		MediaRecorder recorder = new MediaRecorder();//创建录音对象
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);//设置麦克风
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);//设置输出格式
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);//设置编码格式
		//录音后存放的文件
		recorder.setOutputFile("/sdcard/test.amr");  
		
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (null != recorder) {  
		    // 停止录音并释放录音资源  
		    recorder.stop();  
		    recorder.release();  
		    recorder = null;  
		}  
	}

	/**
	 * The ScreenListener callbacks do nothing here.
	 */
	@Override
	public void onScreenOn() {
		
	}

	@Override
	public void onScreenOff() {
		
	}

	@Override
	public void onUserPresent() {
		
	}
	
	/**
	 * prepare blocks the calling thread until the source is ready; onCompletion then restores the
	 * idle speaker image.
	 */
	private void playVideo(String path) {
		// A clip still playing is released first, so its completion cannot reach the new player.
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(this);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			// A clip that cannot be loaded stops the animation and releases its player.
			drawable.stop();
			video_bg.setImageResource(R.drawable.yy_c);
			mPlayer.release();
		}
	}

	/**
	 * Stops the animation, restores the idle speaker image and releases the player once the clip
	 * ends.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		drawable.stop();
		video_bg.setImageResource(R.drawable.yy_c);
		mPlayer.stop();
		mPlayer.release();
	}
	/**
	 * Reuses one PopupWindow and gives it new content on each call. With focus, outside touch and
	 * a background drawable set, a tap outside the window closes it.
	 */
	private void showHavetheReply(View parent,String number) {
		if(havetheWindow==null){
			havetheWindow=new PopupWindow(mContext);
		}
		View contentView=LayoutInflater.from(mContext).inflate(R.layout.dialog_main, null);
		TextView loadingmsg = (TextView) contentView.findViewById(R.id.id_tv_loadingmsg);
		loadingmsg.setText(number+"位快递员已应答\n"+"正在筛选最近的快递员");
		havetheWindow.setWidth(MyApplication.screenWidth * 3 / 4);
		havetheWindow.setHeight(MyApplication.screenHeight / 4);
		havetheWindow.setBackgroundDrawable(new BitmapDrawable());
		havetheWindow.setFocusable(true);
		havetheWindow.setOutsideTouchable(true);
		havetheWindow.setContentView(contentView);
		havetheWindow.showAtLocation(parent,Gravity.CENTER,0,0);
	}
	
	//拨打电话
	private void callPhone(String phone,Context context){
		// ACTION_CALL places the call without showing the dialer first, and it needs the
		// CALL_PHONE permission.
		Uri uri = Uri.parse("tel:"+phone);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		intent.setData(uri);
		context.startActivity(intent);
	}
	
	/**
	 * 获取到当前程序的版本号
	 * @param context
	 * @return
	 */
	public int getVersionCode(Context context){
		// Returns 0 when the package lookup fails; checkVersion then sees a difference from any
		// nonzero server code and offers the update.
		int i = 0 ;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			i = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return i;
	}
}
