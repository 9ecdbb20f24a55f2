/*
 * Shows one courier's profile and the reviews left for them, loaded from the server for the id
 * passed in the launching intent. initView sets up the title bar, reads the stored session, starts
 * the request and binds the review list to an adapter. The success callback fills the header views
 * through showCourierInfo and swaps in the server's review list. The phone number saved there is
 * later used by onClick to dial the courier, and the apply button opens the online payment screen.
 */
package com.elvatix.qexpress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvatix.qexpress.adapter.CourierEvaluateAdapter;
import com.elvatix.qexpress.app.ui.BaseActivity;
import com.elvatix.qexpress.application.MyApplication;
import com.elvatix.qexpress.http.data.BaseGetDataController;
import com.elvatix.qexpress.http.data.OnDataGetListener;
import com.elvatix.qexpress.http.util.HttpUtil;
import com.elvatix.qexpress.json.utils.JsonUtil;
import com.elvatix.qexpress.tools.MD5Util;
import com.elvatix.qexpress.tools.T;
import com.elvatix.qexpress.tools.Tools;
import com.elvatix.qexpress.view.RectImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 快递员详情
 *
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.ac_courier)
public class CourierActivity extends BaseActivity {

    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    Button btn_apply;//提交申请
    /**
     * Empty at start; the adapter begins with this list and is handed the server's review list
     * once it arrives.
     */
    private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    private CourierEvaluateAdapter adapter;
    /**
     * The "userInfo" preferences; the session id sent with the request is read from here, with an
     * empty string when none is stored.
     */
    private SharedPreferences sp;

    @InjectView
    RectImageView cou_icon;//头像
    @InjectView
    TextView cou_name;//快递员姓名
    @InjectView
    TextView cou_code;//快递员工号
    @InjectView
    TextView con_expname;//所属快递公司
    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    ImageView iv_call;//电话
    @InjectView
    TextView cou_num;//配送数量
    @InjectView
    TextView cou_sorce;//评分

    @InjectView
    ListView lv;//快递员评价

    /**
     * Filled by showCourierInfo and empty until the response arrives, so an earlier tap on the
     * call icon shows the no-contact toast.
     */
    private String phone = "";

    @Override
    public void initView() {
        setTitle("快递员");
        sp = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
        setLeftButtonGone();
        setRightVisible();
        setRightButtonDrawale(R.drawable.gb);
        String id = getIntent().getStringExtra("id");
        if (id != null && !"".equals(id)) {

        }
        // The id is passed on whether or not the check above holds, so a missing or empty id is
        // still sent as the request parameter.
        initCourierInfo(id);//获取快递员信息、评价
        adapter = new CourierEvaluateAdapter(mContext, list);
        lv.setAdapter(adapter);
    }

    /**
     * 获取快递员信息和评价列表，status 为 "1" 时表示成功。
     * 返回字段: avatar:头像 mobile:电话号码 num:配送件数 username:用户名
     * rate:评分 company_name:公司 number:工号 evaluation:评价
     * @param id
     */
    private void initCourierInfo(String id) {
        // Message 0 is sent before the request and message 1 first thing in both callbacks, so
        // each request is closed on success, error status or network failure.
        ac_mHandler.sendEmptyMessage(0);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onGetDataSuccesed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(1);
                String jsonStr = status.getContentAsString();
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // Status "1" means success; any other value shows the server's msg text as a toast
                // and leaves the views unchanged.
                if (Tools.formatString(data.get(HttpUtil.STATUS)).equals("1")) {
                    HashMap<String, Object> courierInfo = (HashMap<String, Object>) data.get("data");
                    showCourierInfo(courierInfo);
                    List<HashMap<String, Object>> evaluationList;
                    // An empty string in "evaluation" means no reviews, and the list stays empty;
                    // otherwise the value is cast to a list of maps and replaces the adapter's
                    // list.
                    if (!"".equals(courierInfo.get("evaluation"))) {
                        evaluationList = (List<HashMap<String, Object>>) courierInfo.get("evaluation");
                        adapter.setList(evaluationList);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    T.showToast(mContext, Tools.formatString(data.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(1);
                T.showToast(mContext, "网络错误");
            }
        });
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Keeps the first ten digits of the millisecond clock, which for 13-digit values is whole
        // seconds, e.g. 1234567890123 becomes "1234567890".
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("id", id);
        params.put(HttpUtil.TIME, time);
        // The token is the MD5 of that same time string followed by the key, so time and token
        // must come from one value.
        params.put(HttpUtil.TOKEN, MD5Util.MD5(time + HttpUtil.KEY));
        params.put(HttpUtil.SESSIONID, sp.getString("sessionid", ""));
        controller.getData(HttpUtil.courierDetail, params);
    }

    private void showCourierInfo(HashMap<String, Object> courierInfo) {
        String avatar = Tools.formatString(courierInfo.get("avatar"));
        if (avatar != null) {
            ImageLoader.getInstance().displayImage(avatar, cou_icon, MyApplication.getInstance().getOptions(R.drawable.tx_d));
        } else {
            cou_icon.setImageResource(R.drawable.tx_d);
        }
        phone = Tools.formatString(courierInfo.get("mobile"));
        // Count and score get a unit suffix: num "12" shows as "12单", rate "4.5" as "4.5分".
        cou_num.setText(Tools.formatString(courierInfo.get("num")) + "单");
        cou_name.setText(Tools.formatString(courierInfo.get("username")));
        cou_sorce.setText(Tools.formatString(courierInfo.get("rate")) + "分");
        con_expname.setText(Tools.formatString(courierInfo.get("company_name")));
        // An absent or empty job number shows the "不详" placeholder instead of a bare label.
        if (Tools.formatString(courierInfo.get("number")) != null && !"".equals(Tools.formatString(courierInfo.get("number")))) {
            cou_code.setText("工号：" + Tools.formatString(courierInfo.get("number")));
        } else {
            cou_code.setText("工号：不详");
        }
    }

    @Override
    public void rightClick() {
        super.rightClick();
        finish();
    }

    /**
     * Named in the click binders of btn_apply and iv_call, which route their taps here.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_call://电话
                if (phone != null && !"".equals(phone)) {
                    callPhone(phone, mContext);
                } else {
                    T.showToast(mContext, "没有联系方式~");
                }
                break;
            case R.id.btn_apply://提交申请
                startAct(OnlinePaymentAct.class);
                break;
        }
    }

    // 拨打电话
    private void callPhone(String phone, Context mContext) {
        Uri uri = Uri.parse("tel:" + phone);
        Intent intent = new Intent();
        // ACTION_CALL places the call directly rather than opening the dialler and needs the
        // CALL_PHONE permission; without it startActivity throws a SecurityException.
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(uri);
        mContext.startActivity(intent);
    }
}
