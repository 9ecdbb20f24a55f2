/*
 * Injects the legal statement layout into BaseActivity's body container and sets the screen title
 * on initialisation.
 */
package com.elvatix.qexpress;

import com.android.pc.ioc.inject.InjectLayer;
import com.elvatix.qexpress.app.ui.BaseActivity;

/**
 * 法律声明
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_agreement)
public class Agreement extends BaseActivity {

	@Override
	public void initView() {
		setTitle("法律声明");
	}
}
