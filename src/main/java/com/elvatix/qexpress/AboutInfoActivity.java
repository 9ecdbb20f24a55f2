/*
 * Shows the about screen by injecting ac_about_info into the base body and setting its title.
 */
package com.elvatix.qexpress;

import com.android.pc.ioc.inject.InjectLayer;
import com.elvatix.qexpress.app.ui.BaseActivity;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.ac_about_info)
public class AboutInfoActivity extends BaseActivity {

	@Override
	public void initView() {
		setTitle("关于Q递");
	}


}
