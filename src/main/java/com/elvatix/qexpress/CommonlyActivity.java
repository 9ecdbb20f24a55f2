/*
 * Lists the saved addresses from ars_tab, and the ll_addres row opens AddAddressActivity to add
 * one. The list is not cached: the adapter calls queAll, which opens the database and reads every
 * row, each time it needs the count or a row's text. Because a new adapter is set in onResume,
 * returning from the add screen shows the new entry. The right-hand title button only closes the
 * screen.
 */
package com.elvatix.qexpress;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.elvatix.qexpress.app.ui.BaseActivity;
import com.elvatix.qexpress.application.ApplicationManager;
import com.elvatix.qexpress.db.AddressDB;
import com.elvatix.qexpress.entity.AddressEntity;

import java.util.ArrayList;
import java.util.List;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.commonly)
public class CommonlyActivity extends BaseActivity {
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    LinearLayout ll_addres;
    @InjectView
    ListView lv;
    private AddressDB database;

    @Override
    public void initView() {
        setTitle("常用地址");
        ApplicationManager.addActivity(this);
        setRightVisible();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting a new adapter on every resume makes the list re-read the table after
        // AddAddressActivity finishes.
        lv.setAdapter(new MyAdapter());
    }

    private List<AddressEntity> queAll() {
        List<AddressEntity> list = new ArrayList<AddressEntity>();
        // A new AddressDB helper is created on each call and the database is closed before
        // returning, so no connection outlives a query.
        database = new AddressDB(mContext);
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

    @Override
    public void rightClick() {
        super.rightClick();
        // The right-hand button only closes the screen; nothing is saved here.
        finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_addres:
                // Adding happens in AddAddressActivity; this list picks up the new row in
                // onResume.
                startAct(AddAddressActivity.class);
                break;
            default:
                break;
        }
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Each call re-reads the whole table, twice here, so the count always reflects the
            // current table; an empty table gives 0.
            return queAll().size() > 0 ? queAll().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.commonly_item, null);
                holder.tv_address = (TextView) convertView
                        .findViewById(R.id.tv_address);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Each row bind runs queAll again and takes the entry at this position, so the text
            // comes from the table's current contents.
            holder.tv_address.setText(queAll().get(position)
                    .getArs_name());
            return convertView;
        }

        class Holder {
            TextView tv_address;
        }
    }
}
