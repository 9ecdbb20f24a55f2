/*
 * Shows the installed version name and routes taps on its two rows to other screens; the
 * annotations inject the views and bind their clicks to onClick.
 */
package com.elvatix.qexpress;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.elvatix.qexpress.app.ui.BaseActivity;

/**
 * 关于我们: the version name, then rows for AboutInfoActivity and Agreement.
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.ac_about)
public class AboutActivity extends BaseActivity {

	@InjectView
	TextView about_version_code;
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	RelativeLayout rl_about;
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	RelativeLayout rl_yj;

	@Override
	public void initView() {
		setTitle("关于我们");
		try {
			// Reads this app's own package; if it is not found the exception is only logged and
			// the label keeps its layout text.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			about_version_code.setText("版本号：" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches by view id; only the two injected rows are bound to it.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_about:
			startAct(AboutInfoActivity.class);
			break;
		case R.id.rl_yj:
			startAct(Agreement.class);
			break;

		default:
			break;
		}
	}

}
