/*
 * Saves one typed frequently used address to ars_tab when the title bar's right-hand 完成 button is
 * pressed. initView shows and labels that button and opens the AddressDB helper, which rightClick
 * later uses.
 */
package com.elvatix.qexpress;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.elvatix.qexpress.app.ui.BaseActivity;
import com.elvatix.qexpress.db.AddressDB;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.ac_add_address)
public class AddAddressActivity extends BaseActivity {
	@InjectView
	EditText et_input;

	private AddressDB database;
	@Override
	public void initView() {
		setTitle("添加常用地址");
		setRightVisible();
		setRightButtonSrc("完成");
		database = new AddressDB(mContext);
	}

	@Override
	public void rightClick() {
		super.rightClick();
		String content = et_input.getText().toString().trim();
		// An empty or blank input saves nothing, but finish below still runs, so the screen simply
		// closes.
		if (content != null && !"".equals(content)) {
			saveAddress(content);
		}
		finish();
	}

	private void saveAddress(String content) {
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		// The id is the save time in milliseconds, the same id scheme AddressActivity uses when it
		// saves and deletes rows.
		values.put("ars_id", System.currentTimeMillis());
		values.put("ars_name", content);
		db.insert("ars_tab", null, values);
		db.close();
	}
}
