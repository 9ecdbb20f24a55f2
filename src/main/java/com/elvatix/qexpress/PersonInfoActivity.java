/*
 * Shows the user's profile from values passed in the launching intent, and lets the user replace
 * the avatar or log out. Tapping the avatar row opens a bottom popup. Its camera or gallery choice
 * leads, through onActivityResult, to a cropped bitmap that is saved to a file and posted to the
 * avatar endpoint. Logout and avatar upload both sign their requests with a ten-digit seconds
 * timestamp, an MD5 token of that timestamp plus the shared key, and the session id kept in the
 * "userInfo" preferences. A reply status of "1" means success, while "2" overwrites the cached
 * "user_info" object, wipes the preferences and fires the main screen's login-exit callback.
 */
package com.elvatix.qexpress;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvatix.qexpress.app.ui.BaseActivity;
import com.elvatix.qexpress.application.ApplicationManager;
import com.elvatix.qexpress.application.MyApplication;
import com.elvatix.qexpress.dialog.CustomDialog;
import com.elvatix.qexpress.dialog.ShowProgressDialog;
import com.elvatix.qexpress.entity.UserInfo;
import com.elvatix.qexpress.http.data.BaseGetDataController;
import com.elvatix.qexpress.http.data.OnDataGetListener;
import com.elvatix.qexpress.http.util.HttpUtil;
import com.elvatix.qexpress.json.utils.JsonUtil;
import com.elvatix.qexpress.tools.FileUtils;
import com.elvatix.qexpress.tools.MD5Util;
import com.elvatix.qexpress.tools.T;
import com.elvatix.qexpress.tools.Tools;
import com.elvatix.qexpress.view.RectImageView;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 类名：PersonInfoActivity.java 类的说明： 个人信息
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.ac_person_info)
public class PersonInfoActivity extends BaseActivity {
	
	@InjectView
	RectImageView iv_personIcon;
	
	/**
	 * Tapping this row opens the camera/gallery popup; it and the other rows bound with the same
	 * binder all route through the switch in onClick.
	 */
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class, method = "onClick") })
	RelativeLayout person_icon;
	
	@InjectView
	TextView tv_nickname, tv_phone, tv_sex, tv_age;
	
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class, method = "onClick") })
	RelativeLayout rl_nick;
	
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class, method = "onClick") })
	RelativeLayout rl_address;
	
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class, method = "onClick") })
	RelativeLayout rl_phone;
	
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class, method = "onClick") })
	Button btn_logout;
	
	/**
	 * Profile values copied from the intent extras in initView; phone must be present, while the
	 * others may be null or empty and then leave the layout's default text in place.
	 */
	private String phone = "", nickName = "", sex = "", age = "", headIcon = "";
	
	private ShowProgressDialog dialog;
	/**
	 * Last cropped avatar written to disk by onActivityResult and handed straight to
	 * uploadHeadIcon.
	 */
	private File file;
	/**
	 * The preferences and their editor both point at the "userInfo" file, which supplies the
	 * session id for every request and is cleared completely on sign-out.
	 */
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;
	
	@Override
	public void initView() {
		// Registers this screen in the application-wide activity list.
		ApplicationManager.addActivity(this);
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		edit = sp.edit();
		dialog = getProDialog();
		setTitle("个人信息");
		// The phone extra must be non-null and at least 11 characters long, because the masking
		// below slices indexes 0 to 3 and 7 to 11.
		phone = getIntent().getStringExtra("phone");
		nickName = getIntent().getStringExtra("nickName");
		sex = getIntent().getStringExtra("sex");
		age = getIntent().getStringExtra("age");
		headIcon = getIntent().getStringExtra("headIcon");
		// 隐藏手机号中间四位
		String phonePrefix = phone.substring(0, 3);
		// Keeps the first three and the last four characters; for example "13812345678" is shown
		// as "138****5678".
		String phoneSuffix = phone.substring(7, 11);
		tv_phone.setText(phonePrefix + "****" + phoneSuffix);
		
		if (nickName != null && !"".equals(nickName)) {
			tv_nickname.setText(nickName);
		}
		if (sex != null && !"".equals(sex)) {
			tv_sex.setText(sex);
		}
		if (age != null && !"".equals(age)) {
			tv_age.setText(age);
		}
		// A non-empty URL is loaded asynchronously with the default avatar drawable as
		// placeholder; otherwise that drawable is set as the view's background.
		if (headIcon != null && !"".equals(headIcon)) {
			ImageLoader.getInstance().displayImage(headIcon, iv_personIcon, MyApplication.getInstance().getOptions(R.drawable.tx));
		} else {
			iv_personIcon.setBackgroundResource(R.drawable.tx);
		}
	}
	
	private ShowProgressDialog getProDialog() {
		ShowProgressDialog dialog = new ShowProgressDialog(mContext, R.style.progress_dialog, "正在上传头像...");
		return dialog;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after initView on every return to this screen, so a nickname stored
		// under "nickname" replaces the intent's value; an empty stored value keeps what is
		// already shown.
		String nick = sp.getString("nickname", "");
		if (nick != null && !"".equals(nick)) {
			tv_nickname.setText(nick);
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.person_icon:
			// The popup shows itself from its constructor, so creating it is all that is needed.
			new PopupWindows(mContext, v);
			break;
		
		case R.id.rl_nick:
			Bundle bundle = new Bundle();
			// The "title" entry tells the editing screen which field it is changing.
			bundle.putString("title", "昵称");
			startAct(UpdatePersonInfoActivity.class, bundle);
			break;
		
		case R.id.rl_address:
			startAct(CommonlyActivity.class);
			break;
		
		case R.id.btn_logout:
			showDialogLogout();
			break;
		}
	}
	
	/**
	 * 退出登录弹窗
	 */
	private void showDialogLogout() {
		// The dialog is three quarters of the screen width and a quarter of its height, e.g. 810 x
		// 480 on a 1080 x 1920 screen.
		CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4, R.layout.windows_logout, R.style.Theme_dialog);
		Button dismiss = (Button) dialog.findViewById(R.id.dismiss);
		Button confirm = (Button) dialog.findViewById(R.id.confirm);
		dismiss.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		confirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Logout only starts the request, so the dialog closes at once without waiting for
				// the reply.
				Logout();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * 退出登录
	 */
	private void Logout() {
		// Handler messages bracket the request: 0 is sent here, and 1 is sent at the start of each
		// callback.
		ac_mHandler.sendEmptyMessage(0);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onGetDataSuccesed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(1);
				String jsonStr = status.getContentAsString();
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(data.get(HttpUtil.STATUS)).equals("1")) {
					T.showTips(R.drawable.tips_success, "退出登录成功", mContext);
					// The cached "user_info" object is overwritten with one whose fields are all
					// empty rather than removed, then every preference is cleared, including the
					// session id, before the main screen is told and this screen closes.
					UserInfo info = new UserInfo();
					info.setId("");
					info.setNickname("");
					info.setAvatar("");
					info.setUsername("");
					info.setPassword("");
					info.setReal_name("");
					info.setMobile("");
					info.setBirthday("");
					info.setEmail("");
					info.setStatus("");
					info.setCreate_time("");
					info.setUpdate_time("");
					MyApplication.getInstance().saveObject(info, "user_info");
					edit.clear();
					edit.commit();
					MainActivity.getLoginExitCallBack().onLoginExit();
					finish();
				} else if (Tools.formatString(data.get(HttpUtil.STATUS)).equals("2")) {
					UserInfo info = new UserInfo();
					info.setId("");
					info.setNickname("");
					info.setAvatar("");
					info.setUsername("");
					info.setPassword("");
					info.setReal_name("");
					info.setMobile("");
					info.setBirthday("");
					info.setEmail("");
					info.setStatus("");
					info.setCreate_time("");
					info.setUpdate_time("");
					MyApplication.getInstance().saveObject(info, "user_info");
					edit.clear();
					edit.commit();
					MainActivity.getLoginExitCallBack().onLoginExit();
					T.showTips(R.drawable.tips_warning, Tools.formatString(data.get("msg")), mContext);
				} else {
					// Any other status keeps the local session and only shows the server's
					// message.
					T.showToast(mContext, Tools.formatString(data.get("msg")));
				}
			}
			
			@Override
			public void onGetDataFailed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(1);
				T.showToast(mContext, "网络错误");
			}
		});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// The first ten digits of the 13-digit millisecond clock are whole seconds; e.g.
		// "1234567890123" becomes "1234567890".
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		params.put(HttpUtil.TIME, time);
		// The token is the MD5 of the timestamp followed by HttpUtil.KEY, so it changes every
		// second along with the timestamp.
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		// Logout sends the stored session id, so the server ends that session.
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.logout, params);
	}
	
	/**
	 * Full-screen popup anchored to the bottom of the window with camera, gallery and cancel
	 * buttons; each button dismisses it after its action.
	 */
	public class PopupWindows extends PopupWindow {
		
		@SuppressWarnings("deprecation")
		public PopupWindows(Context mContext, View parent) {
			super(mContext);
			View view = View.inflate(mContext, R.layout.item_popupwindows, null);
			// The whole overlay fades in while the button panel slides up from the bottom.
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));
			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.FILL_PARENT);
			// An empty drawable background, together with focusable and outside-touchable, lets a
			// touch outside the panel or the back key dismiss the popup.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();
			
			Button btnCamera = (Button) view.findViewById(R.id.item_popupwindows_camera);
			Button btnPhoto = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			Button btnCancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			btnCamera.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					takePhoto();
					dismiss();
				}
			});
			btnPhoto.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					selectPhoto();
					dismiss();
				}
			});
			btnCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		
	}
	
	/**
	 * An implementation is obtained through MainActivity.getLoginExitCallBack(); each sign-out
	 * path here calls onLoginExit only after the local user data has been cleared.
	 */
	public interface LoginExitCallBack {
		public void onLoginExit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Codes 0 and 1 both lead to the crop step: code 0 crops mImageCaptureUri as already
			// set, while code 1 first takes the picked image's Uri from the result; code 3 carries
			// the cropped image.
			case 0:
				try {
					cropImage(mImageCaptureUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				try {
					mImageCaptureUri = data.getData();
					cropImage(mImageCaptureUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				try {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap mLogPhoto = (Bitmap) extras.get("data");
						// The millisecond time as file name gives each crop a new file before it
						// is uploaded.
						String fileName = String.valueOf(System.currentTimeMillis());
						file = FileUtils.saveBitmap(mLogPhoto, fileName);
						uploadHeadIcon(file);
					} else {
						T.showToast(mContext, "头像保存失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					T.showToast(mContext, "头像保存失败");
				}
				break;
			
			default:
				break;
			}
		}
	}
	
	/**
	 * 上传头像
	 */
	@SuppressWarnings("unchecked")
	private void uploadHeadIcon(File f) {
		// The progress dialog built in initView is shown here and dismissed in both callbacks.
		dialog.show();
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSuccesed(ResponseEntity status) {
				dialog.dismiss();
				String jsonStr = status.getContentAsString();
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(data.get(HttpUtil.STATUS)).equals("1")) {
					// The cached user object is read so that only its avatar field changes before
					// it is saved back.
					UserInfo u = (UserInfo) MyApplication.getInstance().readObject("user_info");
					T.showTips(R.drawable.tips_success, "图片上传成功", mContext);
					// The new avatar URL comes back in the "data" field; an empty value leaves the
					// image, the cache and the preferences unchanged.
					String avatar = Tools.formatString(data.get("data"));// 头像地址
					if (avatar != null && !"".equals(avatar)) {
						ImageLoader.getInstance().displayImage(avatar, iv_personIcon, MyApplication.getInstance().getOptions(R.drawable.tx));
						u.setAvatar(avatar);
						edit.putString("avatar", avatar);
						edit.commit();
						MyApplication.getInstance().saveObject(u, "user_info");
					}
					
				} else if (Tools.formatString(data.get(HttpUtil.STATUS)).equals("2")) {
					// Besides the local sign-out, status "2" here also opens the login screen
					// before closing this one.
					UserInfo info = new UserInfo();
					info.setId("");
					info.setNickname("");
					info.setAvatar("");
					info.setUsername("");
					info.setPassword("");
					info.setReal_name("");
					info.setMobile("");
					info.setBirthday("");
					info.setEmail("");
					info.setStatus("");
					info.setCreate_time("");
					info.setUpdate_time("");
					MyApplication.getInstance().saveObject(info, "user_info");
					edit.clear();
					edit.commit();
					MainActivity.getLoginExitCallBack().onLoginExit();
					T.showTips(R.drawable.tips_warning, Tools.formatString(data.get("msg")), mContext);
					startAct(LoginActivity.class);
					finish();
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
		LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();
		String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		// The picture is sent as a file part named "avatar" alongside the signed text parameters.
		files.put("avatar", f);
		params.put(HttpUtil.TIME, time);
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
		controller.getData(HttpUtil.avatar, params, files);
	}
	
}
