/*
 * Shows a map of the user's position with a courier marker, then keeps that marker moving as the
 * server reports the courier's location. onCreate reads the order, addresses and starting courier
 * coordinates from the intent, and the map then activates location through this activity's
 * LocationSource methods. On each successful fix, the courier summary is fetched; if that
 * succeeds, a top and a bottom popup are shown and a one-second Timer starts. On every sixth tick,
 * a worker thread fetches the courier's coordinates and redraws the marker. The lat/lng strings,
 * marker, Timer fields and getcount are shared between these steps.
 */
package com.elvatix.qexpress;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.android.pc.ioc.internet.ResponseEntity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvatix.qexpress.application.MyApplication;
import com.elvatix.qexpress.dialog.CustomDialog;
import com.elvatix.qexpress.dialog.ShowProgressDialog;
import com.elvatix.qexpress.http.data.BaseGetDataController;
import com.elvatix.qexpress.http.data.OnDataGetListener;
import com.elvatix.qexpress.http.util.HttpUtil;
import com.elvatix.qexpress.json.utils.JsonUtil;
import com.elvatix.qexpress.tools.MD5Util;
import com.elvatix.qexpress.tools.T;
import com.elvatix.qexpress.tools.Tools;
import com.elvatix.qexpress.view.RectImageView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CourierLocationActivity extends Activity implements LocationSource,AMapLocationListener,AMap.OnMapLoadedListener  
{

	/**
	 * Set by activate() and cleared by deactivate(); onLocationChanged ignores fixes while it is
	 * null.
	 */
	private LocationSource.OnLocationChangedListener mListener;

	private AMap aMap;
	private MapView mapView;

	private Button btn_a;

	private SharedPreferences sp;
	
	private Context mContext;

	private Marker marker;

	private LocationManagerProxy mAMapLocationManager;

	private ShowProgressDialog dialog;
	
	private PopupWindow showTopWindow;

	private PopupWindow showWindowBotoom;
	
	/**
	 * send and to are the addresses shown in the top popup; they are only replaced when the extra
	 * is non-empty.
	 */
	private String send = "";
	
	private String to = "";
	
	private String courier_id = "";
	
	/**
	 * Courier coordinates as strings, first from the intent, later overwritten by each location
	 * refresh; addMarkersToMap parses them.
	 */
	private String lng = "";
	
	private String lat = "";
	
	/**
	 * Tick counter written by the Timer thread and reset by the back key and the close handlers.
	 */
	private int getcount = 0;
	
	private String order_id = "";
	
	/**
	 * Passed on unchanged to the payment screen when pickup is confirmed.
	 */
	private int addMoney = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_location);
		// mContext must be set before getProDialog(), which builds the dialog with it.
		mContext = this;
		dialog = getProDialog();
		send = getIntent().getStringExtra("send");
		to = getIntent().getStringExtra("to");
		lng = getIntent().getStringExtra("lng");
		lat = getIntent().getStringExtra("lat");
		// An absent extra gives 0.
		addMoney = getIntent().getIntExtra("addMoney", 0);
		courier_id = getIntent().getStringExtra("courier_id");
		order_id = getIntent().getStringExtra("order_id");
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		mapView = (MapView) findViewById(R.id.map);
		btn_a = (Button) findViewById(R.id.btn_a);
		// Runs before init(), which takes the map from this view.
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		init();
	}
	
	private ShowProgressDialog getProDialog() {
		ShowProgressDialog dialog = new ShowProgressDialog(mContext, R.style.progress_dialog, getString(R.string.progress_msg));
		return dialog;
	}
	
	/**
	 * 初始化AMap对象
	 */
	private void init() 
	{
		if (aMap == null) 
		{
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() 
	{
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setOnMapLoadedListener(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		// Before any fix, the camera starts at the coordinates last stored in MyApplication.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyApplication.Latitude, MyApplication.Longitude), 16));
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.dingwei));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.TRANSPARENT);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.TRANSPARENT);// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		// Creating the manager here means that activate(), which only requests location data when
		// no manager exists, skips its request until deactivate() has cleared this one.
		mAMapLocationManager = LocationManagerProxy.getInstance(this);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// The MapView needs each Activity lifecycle call forwarded to it.
		mapView.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		mapView.onPause();
		// The location manager is destroyed and cleared, as in deactivate(), so activate() creates
		// and registers a fresh one when location is turned back on later.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mapView.onDestroy();
		// The location refresh stops with the screen, however it was closed.
		if (tms != null) {
			tms.cancel();
		}
	}

	@Override
	public void onLocationChanged(Location location) 
	{}

	@Override
	public void onMapLoaded() {
		
	}
	
	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) 
	{
		if (mListener != null && amapLocation != null) 
		{
			// An error code of 0 marks a successful fix. Only then is the blue dot updated, the
			// app-wide position saved, and the courier request sent.
			if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0)
			{
				mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
				MyApplication.Longitude = amapLocation.getLongitude();
				MyApplication.Latitude = amapLocation.getLatitude();
				MyApplication.Address = amapLocation.getPoiName();
				MyApplication.isLocation = true;
				// The camera is re-centred on each fix at zoom 16.
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyApplication.Latitude, MyApplication.Longitude), 16));
				addMarkersToMap();
				// The info request comes after the marker is drawn; on success it opens the popups
				// and starts the refresh timer.
				getSimpleInfo(courier_id);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{}

	@Override
	public void onProviderEnabled(String provider) 
	{}

	@Override
	public void onProviderDisabled(String provider) 
	{}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) 
	{
		mListener = listener;
		if (mAMapLocationManager == null) 
		{
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// The activity itself receives the fixes, through onLocationChanged(AMapLocation).
			mAMapLocationManager.requestLocationData("lbs", -1, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() 
	{
		mListener = null;
		// The manager is unregistered before it is destroyed, so no further fixes reach this
		// activity.
		if (mAMapLocationManager != null) 
		{
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		mAMapLocationManager = null;
	}
	
	private void showDengdaiQuJian(HashMap<String, String> hashMap)
	{
		showTopPopWindos();
		showBottomPopWindos(hashMap);
	}
	
	private void showTopPopWindos()
	{
		showTopWindow = new PopupWindow(mContext);
		View layout = getLayoutInflater().inflate(R.layout.ac_top_main, null);
		TextView tv_sadd = (TextView) layout.findViewById(R.id.tv_sadd);
		TextView tv_shadd = (TextView) layout.findViewById(R.id.tv_shadd);
		ImageView iv_finsh = (ImageView) layout.findViewById(R.id.iv_finsh);
		FrameLayout fl_cback = (FrameLayout) layout.findViewById(R.id.fl_cback);
		if (!"".equals(send)) {
			tv_sadd.setText(send);
		}
		if (!"".equals(to)) {
			tv_shadd.setText(to);
		}
		// Tapping the back area stops the refresh cycle and then closes the screen.
		fl_cback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				getcount = 0;
				tms.cancel();
				tks.cancel();
				if (showTopWindow != null) {
					showTopWindow.dismiss();
				}
				finish();
			}
		});
		// The close icon is hidden, but it keeps the same handler as the back area.
		iv_finsh.setVisibility(View.GONE);
		iv_finsh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				getcount = 0;
				tms.cancel();
				tks.cancel();
				if (showTopWindow != null) {
					showTopWindow.dismiss();
				}
				finish();
			}
		});
		
		showTopWindow.setContentView(layout);
		showTopWindow.setAnimationStyle(R.anim.shake_down);
		showTopWindow.setWidth(MyApplication.screenWidth);
		// The height is a fifth of the screen, for example 1920 / 5 = 384 px.
		showTopWindow.setHeight(MyApplication.screenHeight/5);
		showTopWindow.setOutsideTouchable(false);
		showTopWindow.setBackgroundDrawable(new PaintDrawable());
		showTopWindow.setFocusable(false);
		// The popup is anchored to btn_a's window, 45 px below the top edge.
		showTopWindow.showAtLocation(btn_a, Gravity.TOP, 0 , 45);
	}

	@SuppressLint("NewApi")
	private void showBottomPopWindos(HashMap<String, String> hashMap)
	{
		showWindowBotoom = new PopupWindow(mContext);
		View bottomView = getLayoutInflater().inflate(R.layout.ac_buttom, null);
		
		TextView tv_Name = (TextView) bottomView.findViewById(R.id.tv_Name);
		TextView tv_number = (TextView) bottomView.findViewById(R.id.tv_number);
		ImageView iv_call = (ImageView) bottomView.findViewById(R.id.iv_call);
		String username = Tools.formatString(hashMap.get("username"));
		String num = Tools.formatString(hashMap.get("num"));
		String rate = Tools.formatString(hashMap.get("rate"));
		String company_name = Tools.formatString(hashMap.get("company_name"));
		String number = Tools.formatString(hashMap.get("number"));
		final String mobile = Tools.formatString(hashMap.get("mobile"));
		// The line reads, for example, "A 12单 4.8分" for username "A", num "12" and rate "4.8".
		tv_Name.setText(username+" "+ num + "单 "+rate +"分");
		tv_number.setText(company_name +"  " + "工号：" + number);
		String avatar = Tools.formatString(hashMap.get("avatar"));
		iv_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialling happens only when the server gave a non-empty mobile number.
				if (mobile != null && !"".equals(mobile)) {
					callPhone(mobile, mContext);
				}
			}
		});
		RectImageView iv_headIcon = (RectImageView) bottomView.findViewById(R.id.iv_headIcon);
		// With no avatar URL, the default head image is used; otherwise ImageLoader loads the URL
		// and falls back to the same drawable.
		if (!"".equals(avatar)) 
		{
			ImageLoader.getInstance().displayImage(avatar, iv_headIcon, MyApplication.getInstance().getOptions(R.drawable.tx));
		} 
		else 
		{
			iv_headIcon.setImageResource(R.drawable.tx);
		}
		iv_headIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(mContext, CourierActivity.class);
				// The courier screen gets flag 1 and the courier id from the intent.
				bundle.putInt("flag", 1);
				bundle.putString("id", courier_id);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		Button btn_yesGet = (Button) bottomView.findViewById(R.id.btn_yesGet);
		Button btn_noGet = (Button) bottomView.findViewById(R.id.btn_noGet);
		btn_yesGet.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showIsApply();
			}
		});
		btn_noGet.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("order_id", order_id);
				intent.setClass(mContext, FutureActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// Declining pickup opens FutureActivity for this order and closes the map screen.
				finish();
			}
		});
		showWindowBotoom.setContentView(bottomView);
		showWindowBotoom.setWidth(MyApplication.screenWidth);
		// The bottom popup takes a sixth of the screen height, for example 1920 / 6 = 320 px.
		showWindowBotoom.setHeight(MyApplication.screenHeight/6);
		showWindowBotoom.setOutsideTouchable(false);
		showWindowBotoom.setBackgroundDrawable(new PaintDrawable());
		showWindowBotoom.setFocusable(false);
		showWindowBotoom.showAtLocation(btn_a, Gravity.BOTTOM, 0, 0);
	}
	
	private void showIsApply()
	{
		// The dialog is three quarters of the screen wide and a quarter high, for example 810 ×
		// 480 on a 1080 × 1920 screen.
		final CustomDialog dialog = new CustomDialog(mContext, (MyApplication.screenWidth*3)/4, MyApplication.screenHeight/4, R.layout.windows_logout, R.style.Theme_dialog);
		Button dismiss = (Button) dialog.findViewById(R.id.dismiss);
		Button confirm = (Button) dialog.findViewById(R.id.confirm);
		TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
		txt_title.setText("确定快递员师傅已取走了您的物品？");
		dismiss.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(mContext, OnlinePaymentAct.class);
				bundle.putString("order_id", order_id);
				bundle.putInt("addMoney", addMoney);
				intent.putExtras(bundle);
				startActivity(intent);
				// Both popups are dismissed before finish(), so that neither stays attached to the
				// closing window.
				showTopWindow.dismiss();
				showWindowBotoom.dismiss();
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	private void callPhone(String phone,Context context)
	{
		// ACTION_CALL places the call directly rather than opening the dialer, and it requires the
		// CALL_PHONE permission.
		Uri uri = Uri.parse("tel:"+phone); 
		Intent intent  =new Intent();
		intent.setAction(Intent.ACTION_CALL);
		intent.setData(uri);
		context.startActivity(intent);
	}
	private void getSimpleInfo(String id) {
		// The progress dialog is closed by the success callback and by the failure callback.
		dialog.show();
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() 
		{
					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						dialog.dismiss();
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
						String state = Tools.formatString(data.get(HttpUtil.STATUS));
						// Status "1" means success, and "data" then holds the courier's fields as
						// strings. Any other status shows the server's "msg" as a toast.
						if (state.equals("1")) {
							HashMap<String, String> hashMap = (HashMap<String, String>)data.get("data");
							showDengdaiQuJian(hashMap);
							// The refresh timer starts only after the courier info has loaded and
							// the popups are up.
							startCountGetNumber(courier_id);
						} else {
							T.showToast(mContext, Tools.formatString(data.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						dialog.dismiss();
						T.showToast(mContext, "网络错误");
					}
				});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// The first ten digits of the millisecond clock are the Unix seconds, for example
		// 1234567890123 → "1234567890". The token is the MD5 of these seconds followed by
		// HttpUtil.KEY.
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("id", id);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		// The session id comes from the "userInfo" preferences and is empty if none is stored.
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.courierSimpleInfo, params);
	}
	
	private void addMarkersToMap() 
	{
		// Double.parseDouble throws on a null or non-numeric "lat" or "lng". The marker is placed at
		// the intent's coordinates, then at those of each location refresh.
		MarkerOptions markerOptions = new MarkerOptions()
				.position(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.kuaidiyuan))
				.title("aa");
				// The marker keeps its own options as its attached object.
				marker = aMap.addMarker(markerOptions);
				marker.setObject(markerOptions);
	}
	
	private void getCourierLocation(String id) {
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						String jsonStr = status.getContentAsString();
						HashMap<String, Object>data = JsonUtil.parseJsonFinal(jsonStr);
						String state = Tools.formatString(data.get(HttpUtil.STATUS));
						if (state.equals("1")) {
							// Both coordinates are read from "data" and stored as strings, then
							// used by addMarkersToMap.
							HashMap<String, Object> location = (HashMap<String, Object>) data.get("data");
							lat = Tools.formatString(location.get("lat"));
							lng = Tools.formatString(location.get("lng"));
							// The previous marker is removed before the marker is redrawn at the
							// new coordinates.
							marker.remove();
							addMarkersToMap();
						} 
						// The refresh thread's looper is quit once its answer is handled.
						Looper.myLooper().quit();
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						T.showToast(mContext, "网络错误");
						// On failure the worker loop is quit as well, after a toast.
						Looper.myLooper().quit();
					}
				});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put("id", id);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.getCourierLocation, params);
	}
	
	/**
	 * Both are created by startCountGetNumber. The back key and the close handlers cancel both,
	 * and onDestroy cancels tms.
	 */
	Timer tms;
	TimerTask tks;

	// Ticks every second; on the sixth tick the courier location is refreshed
	private void startCountGetNumber(final String id){
		tms = new Timer();
		tks = new TimerTask() {  
            @Override  
            public void run() {  
                // run() executes on the Timer's own thread, so each tick is handed to
                // refreshHandler on the thread that created the activity.
                Message msg = refreshHandler.obtainMessage();  
                getcount++;  
                // Ticks 1 to 5 send code 100. Tick 6 sends code 200 with the id and resets the
                // count, so with the 0 ms delay and 1000 ms period, refreshes happen at 5 s, 11 s,
                // 17 s and so on.
                if(getcount<=5){  
                    msg.arg1 = getcount;  
                    msg.what = 100;  
                    refreshHandler.sendMessage(msg);  
                }else{  
                    msg.obj = id;  
                    msg.what = 200;  
                    getcount = 0;  
                    refreshHandler.sendMessage(msg);  
                }  
            }  
        };  
        tms.schedule(tks, 0, 1000); 
	}

	/**
	 * Built when the activity is constructed, so the handler uses the main thread's looper.
	 */
	private Handler refreshHandler = new Handler() {  
        public void handleMessage(Message msg) {  
            switch(msg.what){  
            case 100:  
                // Codes 100 only log the tick count.
                System.out.println("---"+msg.arg1);  
                break;  
            case 200:  
               // Each refresh runs on a new thread that prepares a Looper and then blocks in
               // Looper.loop(), so the request's callbacks can be delivered to that thread.
               // getCourierLocation quits that loop once the answer is handled.
               new Thread(new Runnable() {  
                    @Override  
                    public void run() {  
                        Looper.prepare();  
                        // The id taken from the courier_id field, not msg.obj, is what gets
                        // requested.
                        getCourierLocation(courier_id);  
                        Looper.loop();  
                    }  
                }).start();  
                break;  
            default:  
                break;  
            }
        }  
    };
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key stops the timer and task, resets the count and finishes; returning true
    	// means the key is fully handled here.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Both exist only once the courier info has loaded, so they are checked before being
			// cancelled.
			if(tks!=null && tms!=null){
				tks.cancel();
				tms.cancel();
			}
			getcount = 0;
			finish();
        	return true;
        }else{
        	return super.onKeyDown(keyCode, event);
        }
    }
	
}
