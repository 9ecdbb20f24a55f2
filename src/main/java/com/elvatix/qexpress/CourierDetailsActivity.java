/*
 * Shows the courier layout with its title bar and a review list, but fills the list with three
 * identical sample reviews built locally and loads nothing from the server; the header views are
 * never set. Only the apply button is bound to onClick, and its branch takes no action, while the
 * close icon finishes the screen.
 */
package com.elvatix.qexpress;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.elvatix.qexpress.adapter.CourierEvaluateAdapter;
import com.elvatix.qexpress.app.ui.BaseActivity;
import com.elvatix.qexpress.view.RectImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 快递员详情
 *
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.ac_courier_details)
public class CourierDetailsActivity extends BaseActivity {

    @InjectView(binders = { @InjectBinder(listeners = { OnClick.class }, method = "onClick") })
    Button btn_apply;//提交申请
    private List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
    private CourierEvaluateAdapter adapter;

    @InjectView
    RectImageView cou_icon;//头像
    @InjectView
    TextView cou_name;//快递员姓名
    @InjectView
    TextView cou_code;//快递员工号
    @InjectView
    TextView con_expname;//所属快递公司
    /**
     * Unlike btn_apply this view has no click binder, so taps on it never reach onClick.
     */
    @InjectView
    ImageView iv_call;//电话
    @InjectView
    TextView cou_num;//配送数量
    @InjectView
    TextView cou_sorce;//评分

    @InjectView
    ListView lv;//快递员评价

    @Override
    public void initView() {
        setTitle("快递员");
        setLeftButtonGone();
        setRightVisible();
        setRightButtonDrawale(R.drawable.gb);
        // Each sample map uses the keys couName and cou_content, and the filled list is what the
        // adapter receives.
        for(int i=0;i<3;i++){
            HashMap<String,Object> map = new HashMap<String, Object>();
            map.put("couName","Luck");
            map.put("cou_content","态度很好，速度也快，给100个赞。");
            list.add(map);
        }
        adapter = new CourierEvaluateAdapter(mContext, list);
        lv.setAdapter(adapter);
    }

    @Override
    public void rightClick() {
        // Runs the base handling first, then closes this screen.
        super.rightClick();
        finish();
    }

    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_apply://提交申请

                break;
        }
    }
}
