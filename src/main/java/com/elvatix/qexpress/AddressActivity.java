/*
 * Shows the saved addresses of one table in a swipeable list and returns a chosen or typed address
 * to the caller. onCreate reads the type and an optional prefill text from the intent. initViews
 * then loads the matching table into addresses before creating the adapter, which reads that list
 * directly. Tapping a row or pressing 确定 ends the activity with RESULT_OK; 确定 first inserts the
 * typed text into the table. Swiping a row reveals a delete item that removes the row from the
 * database and reloads the list.
 */
package com.elvatix.qexpress;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvatix.qexpress.db.AddressDB;
import com.elvatix.qexpress.db.FromAddressDB;
import com.elvatix.qexpress.entity.AddressEntity;
import com.elvatix.qexpress.tools.T;
import com.elvatix.qexpress.view.SwipeMenu;
import com.elvatix.qexpress.view.SwipeMenuCreator;
import com.elvatix.qexpress.view.SwipeMenuItem;
import com.elvatix.qexpress.view.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Address picker. The intent extra "type" selects the table: "1" is the receiving table ars_tab,
 * "2" is the sending table from_tab. Any other value, including null, leaves addresses null.
 */
public class AddressActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private TextView tv_yes;
    private EditText input_search;
    private Context mContext;
    private AddressDB database;
    private FromAddressDB fromAddressDB;
    private MyAdapter adapter;
    private SwipeMenuListView lv;
    /**
     * Rows of the current table, in the order the query returned them; an index into this list
     * equals the row's adapter position, and a delete replaces the whole list with a fresh one.
     */
    private List<AddressEntity> addresses;
    private List<AddressEntity> queAll2;
    private String type = "";
    private String myaddress = "";
    private FrameLayout fl_cback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_address);
        mContext = this;
        // getStringExtra returns null when the extra is absent, replacing the "" default; every
        // later check uses "1".equals(type), which also works when type is null.
        type = getIntent().getStringExtra("type");
        myaddress = getIntent().getStringExtra("myaddress");
        initViews();

    }

    private void initViews() {
        database = new AddressDB(mContext);
        fromAddressDB = new FromAddressDB(mContext);
        tv_yes = (TextView) findViewById(R.id.tv_yes);
        input_search = (EditText) findViewById(R.id.input_search);
        lv = (SwipeMenuListView) findViewById(R.id.lv);
        fl_cback = (FrameLayout) findViewById(R.id.fl_cback);
        fl_cback.setOnClickListener(this);
        tv_yes.setOnClickListener(this);
        // With a type other than "1" or "2", addresses is never assigned, and the adapter's
        // getCount would then throw on first layout.
        if ("1".equals(type)) {
            // 收件
            if (myaddress != null && !"".equals(myaddress)) {
                // The prefill is applied only for the receiving table, so the user can confirm or
                // edit the address passed in by the caller.
                input_search.setText(myaddress);
            }
            if (addresses != null && addresses.size() > 0) {
                addresses.clear();
            }
            // The list is loaded before the adapter is created because getCount reads addresses
            // directly.
            addresses = queAll();
        }else if("2".equals(type)){
        	//发件
        	if (addresses != null && addresses.size() > 0) {
                addresses.clear();
            }
        	addresses = queFromAll();
        }
        adapter = new MyAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Each row gets a single red delete item 60 dp wide with the delete icon; being
                // the only item added, it arrives as index 0 in onMenuItemClick.
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        mContext);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                        0x25)));
                // Width is converted to pixels for the current screen, e.g. 60 dp becomes 120 px
                // at density 2.0.
                deleteItem.setWidth(dp2px(60));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        lv.setMenuCreator(creator);
        lv.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The position maps straight into addresses, which stays valid only because every
                // delete reloads the list before notifying the adapter.
                AddressEntity e = addresses.get(position);
                // Both type branches pass the same id because delete itself chooses the table and
                // id column from type.
                switch (index) {
                    case 0:
                        if ("1".equals(type)) {
                            // 收件
                            delete(e.getArs_id());
                        } else if ("2".equals(type)) {
                            // 发件
                            delete(e.getArs_id());
                        }

                        break;
                }
            }
        });
    }

    /**
     * Deletes the row whose id column equals ars_id, with the id passed as a bound string
     * argument. It then re-reads the whole table into addresses and notifies the adapter, so the
     * swiped row disappears. For type "2" the value came from from_id through queFromAll, which is
     * why it matches the from_id column here.
     */
    private void delete(long ars_id) {
        if ("1".equals(type)) {
            // 收件
            SQLiteDatabase db = database.getReadableDatabase();
            // Deleting through the handle from getReadableDatabase works because SQLiteOpenHelper
            // normally returns a writable database from that call too.
            db.delete("ars_tab", "ars_id=?",
                    new String[]{String.valueOf(ars_id)});
            db.close();
            addresses = queAll();
            adapter.notifyDataSetChanged();
        } else if ("2".equals(type)) {
            // 发件
            SQLiteDatabase db = fromAddressDB.getReadableDatabase();
            db.delete("from_tab", "from_id=?",
                    new String[]{String.valueOf(ars_id)});
            db.close();
            addresses = queFromAll();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * applyDimension multiplies by the display density and the cast truncates, e.g. 60 dp at
     * density 1.33 is 79.8, giving 79 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_cback:
                finish();
                break;
            case R.id.tv_yes:
                // 保存常用地址
                String content = input_search.getText().toString().trim();
                // trim never returns null, so the empty-string test alone decides whether the text
                // is saved and returned.
                if (content != null && !"".equals(content)) {
                    if ("1".equals(type)) {
                        saveAddress(content);
                    } else if ("2".equals(type)) {
                        saveFromAddress(content);
                    }
                    Intent data = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("address", content);
                    data.putExtras(bundle);
                    // The caller reads the chosen text from the "address" extra.
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // With empty input the activity stays open and nothing is saved or returned.
                    T.showToast(mContext, "请输入发件地址");
                }
                break;
        }
    }

    /**
     * The row id is the current time in milliseconds; delete later matches rows against this same
     * ars_id value.
     */
    private void saveAddress(String content) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ars_id", System.currentTimeMillis());
        values.put("ars_name", content);
        db.insert("ars_tab", null, values);
        db.close();
    }

    private void saveFromAddress(String content) {
        SQLiteDatabase db = fromAddressDB.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("from_id", System.currentTimeMillis());
        values.put("from_name", content);
        db.insert("from_tab", null, values);
        db.close();
    }

    /**
     * Reads every row of ars_tab into new entities; an empty table yields an empty list, never
     * null. The handle is closed before returning, so each call opens and closes its own
     * connection.
     */
    private List<AddressEntity> queAll() {
        List<AddressEntity> list = new ArrayList<AddressEntity>();
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor c = db.query("ars_tab", null, null, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                AddressEntity object = new AddressEntity();
                long ars_id = c.getLong(c.getColumnIndex("ars_id"));
                String ars_name = c.getString(c.getColumnIndex("ars_name"));
                object.setArs_id(ars_id);
                object.setArs_name(ars_name);
                list.add(object);
            }
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Same as queAll() but for from_tab. Ids and names are mapped into the same ars_* fields of
     * AddressEntity so one adapter can serve both tables.
     */
    private List<AddressEntity> queFromAll(){
    	// Uses its own FromAddressDB helper, so the two tables are read and closed independently.
    	List<AddressEntity> list = new ArrayList<AddressEntity>();
    	SQLiteDatabase db = fromAddressDB.getWritableDatabase();
        Cursor c = db.query("from_tab", null, null, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                AddressEntity object = new AddressEntity();
                long ars_id = c.getLong(c.getColumnIndex("from_id"));
                String ars_name = c.getString(c.getColumnIndex("from_name"));
                object.setArs_id(ars_id);
                object.setArs_name(ars_name);
                list.add(object);
            }
        }
        c.close();
        db.close();
        return list;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The tapped name goes back under the same "address" key as the 确定 path, so the caller
        // handles both results alike, and nothing is written to the database.
        AddressEntity entity = addresses.get(position);
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("address", entity.getArs_name());
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // size() is never negative, so this is simply addresses.size().
            return addresses.size() > 0 ? addresses.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // The position is returned instead of the entity; callers index addresses themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; entries' database ids are not exposed to the list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            Holder holder;
            // Rows are inflated once and then recycled; the Holder stored as the view tag avoids a
            // findViewById on each rebind.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.address_item, null);
                holder.tv_address = (TextView) convertView
                        .findViewById(R.id.tv_address);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Text is read from addresses on every bind, so after a delete and
            // notifyDataSetChanged the recycled rows show the reloaded list.
            holder.tv_address.setText(addresses.get(position)
                    .getArs_name());
            return convertView;
        }

        class Holder {
            TextView tv_address;
        }
    }
}
