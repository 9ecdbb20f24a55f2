/*
 * Shows a grid of delivery companies fetched from the server and hands the checked ones back to
 * SendAskForActivity or SubscribeActivity through their static callback, chosen by the "flag"
 * extra. When the response arrives, entries whose id matches the "list" extra are pre-checked and
 * the fetched rows are written into the SQLite table expes_tab. On confirm, rightClick collects
 * the checked entries and rejects any whose name is in the space-separated "key" extra. It then
 * calls onBackList with the "tag" extra and finishes.
 */
package com.elvatix.qexpress;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.elvatix.qexpress.adapter.ExpressAdapter;
import com.elvatix.qexpress.app.ui.BaseActivity;
import com.elvatix.qexpress.db.ExpressDB;
import com.elvatix.qexpress.entity.ExpressEntity;
import com.elvatix.qexpress.http.data.BaseGetDataController;
import com.elvatix.qexpress.http.data.OnDataGetListener;
import com.elvatix.qexpress.http.util.HttpUtil;
import com.elvatix.qexpress.json.utils.JsonUtil;
import com.elvatix.qexpress.tools.MD5Util;
import com.elvatix.qexpress.tools.T;
import com.elvatix.qexpress.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

@InjectLayer(value = R.layout.ac_express, parent = R.id.rl_body_main)
public class ExpressActivity extends BaseActivity {

	@InjectView
	GridView mGridView;
	private List<ExpressEntity> list = new ArrayList<ExpressEntity>();
	private ExpressAdapter adapter;
	/**
	 * Routing: "1" calls SendAskForActivity's callback and "2" SubscribeActivity's. Any other
	 * value, including null, sends no callback, but the screen still finishes.
	 */
	private String flag = "";// 标识是从哪一页跳转过来的，1：从发快递当中
								// ，2：订购时间中
	private String tag = "";
	/**
	 * Earlier choices, compared to fetched entries by id, not by name.
	 */
	private List<ExpressEntity> selected = new ArrayList<ExpressEntity>();

	private SharedPreferences sp;

	/**
	 * Compared against getCompany_name() of each checked entry in rightClick.
	 */
	private List<String> otherListNames = new ArrayList<String>();

	private String key = "";// 以空格分隔的快递公司名称

	private ExpressDB database;

	@Override
	public void initView() {
		setTitle("快递选择");

		this.database = new ExpressDB(mContext);

		flag = getIntent().getStringExtra("flag");
		tag = getIntent().getStringExtra("tag");

		key = getIntent().getStringExtra("key");
		// A null or empty key leaves this list empty, which skips the conflict check. For example,
		// "A B" gives ["A", "B"].
		if (key != null && !"".equals(key)) {
			String[] names = key.split(" ");
			for (int i = 0; i < names.length; i++) {
				otherListNames.add(names[i]);
			}

		}
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		setRightVisible();
		setRightButtonSrc("确定");

		// The response callback reads selected and adapter, and both are assigned below this call.
		getDeliveryCompany();

		if (getIntent().getSerializableExtra("list") != null) {
			selected=(List<ExpressEntity>) getIntent().getSerializableExtra("list");
		}

		// The adapter gets the same list object that the response callback fills.
		adapter = new ExpressAdapter(mContext, list);
		mGridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void rightClick() {
		super.rightClick();
		// Holds only the entries whose checkbox is set.
		List<ExpressEntity> es = new ArrayList<ExpressEntity>();

		for (int i = 0; i < adapter.getList().size(); i++) {
			ExpressEntity e = list.get(i);
			if (e.isChecked()) {
				es.add(e);
			}
		}
		if (es != null && es.size() > 0) {

			// The conflict check and the callback run only when flag is non-empty.
			if (flag != null && !"".equals(flag)) {

				// 判断是否选择的偏好当中已经禁止的快递公司
				if (otherListNames != null && otherListNames.size() > 0) {
					// A company in otherListNames (the space-separated names passed in as "key")
					// may not also be chosen here; any overlap shows a warning and returns without
					// finishing, so the screen stays open.
					for (int i = 0; i < otherListNames.size(); i++) {
						String str = otherListNames.get(i);
						for (int j = 0; j < es.size(); j++) {
							ExpressEntity e = es.get(j);
							if (str.equals(e.getCompany_name())) {
								T.showTips(R.drawable.tips_warning,
										"只能禁止或允许一个快递公司", mContext);
								return;
							}
						}
					}
				}

				if ("1".equals(flag)) {
					SendAskForActivity.getCallBackData().onBackList(es, tag);
				} else if ("2".equals(flag)) {
					SubscribeActivity.getCallBackData().onBackList(es, tag);
				}
			}
			finish();
		} else {
			// An empty selection is still reported to the caller picked by flag, as an empty list.
			if ("1".equals(flag)) {
				SendAskForActivity.getCallBackData().onBackList(es, tag);
			} else if ("2".equals(flag)) {
				SubscribeActivity.getCallBackData().onBackList(es, tag);
			}
			finish();
		}
	}

	/**
	 * 快递公司列表
	 */
	private void getDeliveryCompany() {
		// Message 0 goes out before the request, and each callback answers it with message 1.
		ac_mHandler.sendEmptyMessage(0);

		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSuccesed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);

						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);

						// Status "1" is success. Any other status shows the server's "msg" text.
						if (Tools.formatString(data.get(HttpUtil.STATUS))
								.equals("1")) {

							List<HashMap<String, Object>> maps = (List<HashMap<String, Object>>) data
									.get("data");
							if (maps != null && maps.size() > 0) {

								for (int i = 0; i < maps.size(); i++) {
									HashMap<String, Object> hashMap = maps
											.get(i);

									// Each row becomes one entity built from its "id" and
									// "company_name" fields.
									ExpressEntity e = new ExpressEntity();
									e.setId(Tools.formatString(hashMap.get("id")));
									e.setCompany_name(Tools
											.formatString(hashMap
													.get("company_name")));

									list.add(e);

								}

								/*
								 * 标记已经选择过的快递
								 */
								if (selected != null && selected.size() > 0) {
									// The id is compared for every pair of selected and fetched
									// entries, so each fetched entry with a matching id gets
									// checked.
									for (int i = 0; i < selected.size(); i++) {
										ExpressEntity e1 = selected.get(i);
										for (int j = 0; j < list.size(); j++) {
											ExpressEntity e2 = list.get(j);
											if (e1.getId().equals(e2.getId())) {
												list.get(j).setChecked(true);
											}

											adapter.setList(list);
										}
									}
								} else {
									adapter.setList(list);
								}

								// If the table already has rows, those matching a fetched id are
								// deleted, then every fetched entry is inserted. Rows whose id is
								// missing from this response stay in the table.
								if (queAll() != null && queAll().size() > 0) {
									delete(list);
								}
								saveExp(list);
								adapter.notifyDataSetChanged();
							}

						} else {
							T.showToast(mContext,
									Tools.formatString(data.get("msg")));
						}

					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(1);

						T.showToast(mContext, "网络错误");
					}
				});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		// A 13-digit millisecond time cut to its first 10 digits is the time in whole seconds.
		String time = String.valueOf(System.currentTimeMillis()).substring(0,
				10);
		params.put(HttpUtil.TIME, time);
		// The token is the MD5 of the seconds string joined to HttpUtil.KEY, so it changes on each
		// request.
		params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
		// If no "sessionid" was ever stored, an empty string is sent.
		params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));

		controller.getData(HttpUtil.getDeliveryCompany, params);
	}

	/**
	 * The receivers reached through getCallBackData() get the checked entries and the tag.
	 */
	public interface onCallBackData {
		public void onBackList(List<ExpressEntity> list, String tag);
	}

	/*
	 * 储存数据
	 */

	private void saveExp(List<ExpressEntity> list) {
		SQLiteDatabase db = database.getWritableDatabase();
		for (int i = 0; i < list.size(); i++) {
			ContentValues values = new ContentValues();
			// The id is stored as an integer. A non-numeric id throws NumberFormatException before
			// anything is inserted for that entry.
			values.put("exs_id", Integer.parseInt(list.get(i).getId()));
			values.put("exs_name", list.get(i).getCompany_name());
			db.insert("expes_tab", null, values);
		}
		db.close();
	}

	/**
	 * Rows are removed by exs_id, one delete per entry, with the id passed as a string argument.
	 */
	private void delete(List<ExpressEntity> list) {
		SQLiteDatabase db = database.getWritableDatabase();
		for (int i = 0; i < list.size(); i++) {
			ExpressEntity u = list.get(i);
			String[] args = new String[] { u.getId() };
			db.delete("expes_tab", "exs_id=?", args);
		}
		db.close();
	}

	/* 查询快递公司信息 */
	private List<ExpressEntity> queAll() {
		List<ExpressEntity> list = new ArrayList<ExpressEntity>();
		ExpressEntity object = null;
		SQLiteDatabase db = database.getWritableDatabase();

		Cursor c = db.query("expes_tab", null, null, null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				object = new ExpressEntity();
				long exs_id = c.getLong(c.getColumnIndex("exs_id"));
				String exs_name = c.getString(c.getColumnIndex("exs_name"));
				object.setId(String.valueOf(exs_id));
				object.setCompany_name(exs_name);
				object.setChecked(false);
				list.add(object);
			}
		}
		c.close();
		db.close();
		return list;

	}

}
