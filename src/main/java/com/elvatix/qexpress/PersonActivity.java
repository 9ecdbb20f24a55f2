/*
 * An activity screen whose only behaviour is setting its title.
 */
package com.elvatix.qexpress;

import com.elvatix.qexpress.app.ui.BaseActivity;

public class PersonActivity extends BaseActivity {

	@Override
	public void initView() {
		setTitle("个人中心");
	}
}
