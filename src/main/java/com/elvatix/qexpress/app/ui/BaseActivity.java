package com.elvatix.qexpress.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.inject.Injector;
import com.elvatix.qexpress.R;
import com.elvatix.qexpress.dialog.ShowProgressDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Parent of the screens: a title bar with back and right buttons above the body that the
 * subclass's @InjectLayer is inflated into, a progress dialog driven by ac_mHandler, the time-wheel
 * data and the photo steps.
 */
public abstract class BaseActivity extends Activity {
	protected Context mContext;
	private ShowProgressDialog progressDialog;
	private TextView tv_title, tv_right;
	private ImageView iv_right;
	private View fl_cback, fl_right;

	/** 0 shows the progress dialog, 1 dismisses it. */
	protected Handler ac_mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the activity, so other threads can send 0 or 1.
			// progressDialog only exists after onCreate.
			if (msg.what == 0) {
				progressDialog.show();
			} else if (msg.what == 1) {
				progressDialog.dismiss();
			}
		}
	};

	/** Days of the time wheels. */
	protected String[] mDayDatas;
	/** Day to hour labels. */
	protected Map<String, String[]> mHourDatasMap = new HashMap<String, String[]>();
	/** Hour to minute labels, or to end-hour labels for a booking. */
	protected Map<String, String[]> mSlotDatasMap = new HashMap<String, String[]>();
	/** Minute or end-hour label to its number. */
	protected Map<String, String> mSlotValueMap = new HashMap<String, String>();
	protected String mCurrentDayName;
	protected String mCurrentHourName;
	protected String mCurrentSlotName;
	protected String mCurrentSlotValue = "";

	/** Where the camera writes the photo. */
	protected Uri mImageCaptureUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// ac_base holds the title bar and the body, so it must be set before the findViewById
		// calls below.
		setContentView(R.layout.ac_base);
		progressDialog = new ShowProgressDialog(this, R.style.progress_dialog,
				getString(R.string.progress_msg));
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_right = (TextView) findViewById(R.id.tv_right);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		fl_cback = findViewById(R.id.fl_cback);
		fl_right = findViewById(R.id.fl_right);
		fl_cback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		fl_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightClick();
			}
		});
		// Injection comes after the base layout so the subclass layer lands in its body, and
		// before initView so injected views are ready there.
		Injector.inject(this);
		initView();
	}

	public abstract void initView();

	public void setTitle(String title) {
		tv_title.setText(title);
	}

	public void setRightVisible() {
		fl_right.setVisibility(View.VISIBLE);
	}

	public void setRightButtonSrc(String text) {
		tv_right.setText(text);
		tv_right.setVisibility(View.VISIBLE);
		iv_right.setVisibility(View.GONE);
	}

	public void setRightButtonDrawale(int drawable) {
		iv_right.setImageResource(drawable);
		iv_right.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.GONE);
	}

	public void setLeftButtonGone() {
		fl_cback.setVisibility(View.GONE);
	}

	/** Called by the right button. */
	public void rightClick() {
	}

	public void startAct(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	public void startAct(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/** Days, their hours from 0点 and each hour's ten-minute slots. */
	protected void initTimeDatas() {
		// Labels run from "00分" to "50分". For example, i = 3 gives "30分", stored with value "30".
		// The values are filled in before initDatas reads them.
		String[] minutes = new String[6];
		for (int i = 0; i < 6; i++) {
			minutes[i] = i + "0分";
			mSlotValueMap.put(minutes[i], i + "0");
		}
		initDatas(minutes);
	}

	/** Days, their hours from 0点 and each hour's end hours 0点..23点. */
	protected void initSubDatas() {
		String[] hours = hours();
		for (String h : hours) {
			// For example, "13点" maps to "13".
			mSlotValueMap.put(h, h.replace("点", ""));
		}
		initDatas(hours);
	}

	private void initDatas(String[] third) {
		// Every day shares one hours array and every hour shares the third array, so changing an
		// entry changes it everywhere. The maps are never cleared, so mSlotValueMap keeps the
		// labels from earlier calls.
		mDayDatas = new String[] { "今天", "明天", "后天" };
		String[] hours = hours();
		for (String day : mDayDatas) {
			mHourDatasMap.put(day, hours);
		}
		for (String h : hours) {
			mSlotDatasMap.put(h, third);
		}
		// The wheels start on the first day, at 0点, on the first slot.
		mCurrentDayName = mDayDatas[0];
		mCurrentHourName = hours[0];
		mCurrentSlotName = third[0];
		mCurrentSlotValue = mSlotValueMap.get(mCurrentSlotName);
	}

	private static String[] hours() {
		// A fresh array on every call, from "0点" to "23点".
		String[] hours = new String[24];
		for (int i = 0; i < 24; i++) {
			hours[i] = i + "点";
		}
		return hours;
	}

	/** The camera writes into mImageCaptureUri; the answer comes to request 0. */
	protected void takePhoto() {
		// Falls back to the internal cache when external storage is unavailable. The time in the
		// name gives each photo its own file.
		File file = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(),
				"avatar_" + System.currentTimeMillis() + ".jpg");
		// Kept because the camera, given EXTRA_OUTPUT, writes the image there instead of returning
		// it.
		mImageCaptureUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		// Request codes 0, 1 and 3 must stay distinct so onActivityResult can tell the steps
		// apart.
		startActivityForResult(intent, 0);
	}

	/** The gallery's picked image comes to request 1. */
	protected void selectPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}

	/** The cropped bitmap comes to request 3 under "data". */
	protected void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// A square crop, scaled to 200 by 200 pixels and returned as a bitmap in the result
		// extras.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}
}
