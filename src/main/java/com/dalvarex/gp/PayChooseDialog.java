/*
 * Shows a payment-method chooser dialog for one purchase and drives the server calls behind it.
 * The constructor reads the stored user and role ids from the "LoginCount" preferences, builds and
 * shows the dialog, and posts the order parameters to the discount-info endpoint to fill in the
 * goods name, list price, discount and final price. Tapping the WeChat or Alipay icon calls
 * startPay, which posts the same parameters to the matching payment endpoint and, on success,
 * opens MorePay with the returned pay URL and order id. The payment listener sits in a static
 * field so that notifyResult can report the final outcome without holding an instance.
 */
package com.dalvarex.gp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvarex.gp.listener.PayListener;
import com.dalvarex.gp.listener.RealNameListener;
import com.dalvarex.gp.utils.LogUtil;
import com.dalvarex.gp.utils.MResource;
import com.dalvarex.gp.utils.UcallBack;
import com.dalvarex.gp.utils.UgameUtil;
import com.dalvarex.gp.utils.UhttpUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own click listener for all four buttons, and onClick tells them apart by
 * comparing view ids.
 */
public class PayChooseDialog implements View.OnClickListener {
    private Activity activity;
    /**
     * This field is static and shared by every instance, and each constructor overwrites it. Only
     * the listener of the most recently built dialog receives notifyResult, cancel and startPay
     * callbacks.
     */
    private static PayListener payListener;

    /**
     * These order parameters are set once in the constructor and sent unchanged in every request
     * body this class builds.
     */
    private String userId;
    private String roleId;
    private String sku;
    private String serverId;
    private String cpOrderId;
    private String customText;

    private Dialog dialog;
    private ImageView weixinIcon;
    private ImageView alipayIcon;
    private ImageView retryButton;
    private LinearLayout discountInfo;
    private LinearLayout retryModule;
    private TextView goodsName;
    private TextView skuMoney;
    private TextView discountMoney;
    private TextView payMoney;
    private Button cancelButton;
    private SharedPreferences prefs;

    public PayChooseDialog(Activity activity, String sku, String serverId, String cpOrderId, String customText,PayListener payListener) {
        this.activity = activity;
        PayChooseDialog.payListener = payListener;
        // If the "paysdkUid" or "payroleId" key is absent, userId and roleId fall back to an empty
        // string and are sent as empty values.
        prefs = activity.getSharedPreferences("LoginCount",
                Context.MODE_PRIVATE);
        this.userId = prefs.getString("paysdkUid", "");
        this.roleId = prefs.getString("payroleId","");
        this.sku = sku;
        this.serverId = serverId;
        this.cpOrderId = cpOrderId;
        this.customText = customText;

        // initDialog both shows the dialog and starts the discount request, so constructing the
        // object is enough to display it. No separate show call is needed.
        initDialog();
    }

    //对外接收支付回调，成功/失败
    public static void notifyResult(int status) {
        // Status 1 maps to success and status 2 to error. Any other value, or a call made before
        // any dialog was built, is only logged.
        if(payListener==null){
            LogUtil.w("没有监听到支付信息");
        }else{
            LogUtil.w("有监听的数据"+status);
            if(status==1){
                payListener.success("支付成功");
            }else if(status==2){
                payListener.error("支付失败");
            }
        }

    }

    private void initDialog() {
        // Styles, layout and view ids are looked up by name through MResource instead of through
        // generated R constants.
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "pay_choose"));
        weixinIcon = dialog.findViewById(MResource.getIdByName(activity, "id", "weixin"));
        alipayIcon = dialog.findViewById(MResource.getIdByName(activity, "id", "alipay"));
        retryButton = dialog.findViewById(MResource.getIdByName(activity,"id","btn_retey"));
        discountInfo = dialog.findViewById(MResource.getIdByName(activity, "id", "discount_info"));
        retryModule = dialog.findViewById(MResource.getIdByName(activity, "id", "retry_module"));
        goodsName = dialog.findViewById(MResource.getIdByName(activity, "id", "goods_name"));
        skuMoney = dialog.findViewById(MResource.getIdByName(activity, "id", "sku_money"));
        discountMoney = dialog.findViewById(MResource.getIdByName(activity, "id", "discount_money"));
        payMoney = dialog.findViewById(MResource.getIdByName(activity, "id", "pay_meney"));
        cancelButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_cancel"));

        retryButton.setOnClickListener(this);
        weixinIcon.setOnClickListener(this);
        alipayIcon.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // These placeholders stay visible until the discount response arrives. The discount row is
        // INVISIBLE rather than GONE, so the layout keeps its space.
        retryModule.setVisibility(View.GONE);
        discountInfo.setVisibility(View.INVISIBLE);
        goodsName.setText("获取中...");
        skuMoney.setText("???");
        discountMoney.setText("???");
        payMoney.setText("???");

        // This request body is the same one built in startPay and in the retry branch of onClick.
        // "type" is always "0" here, even for a payment request.
        Map<String,String> map = new HashMap<>();
        map.put("Sku",sku);
        map.put("userId",userId);
        map.put("roleId",roleId);
        map.put("serverId",serverId);
        map.put("gameId",UgameUtil.getInstance().GAME_ID);
        map.put("type","0");
        map.put("cp_orderId",cpOrderId);
        map.put("cText",customText);
        map.put("Ugamekey",UgameUtil.getInstance().CLIENT_SECRET);
        map.put("name","higame");
        UhttpUtil.post(UgameUtil.getInstance().GET_DISCOUNT_INFO, map, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                goodsName.setText("获取失败，请重试");
                retryModule.setVisibility(View.VISIBLE);
                discountInfo.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response, int id) {
                // An empty response returns early. The placeholders remain, and no retry module is
                // shown.
                if(TextUtils.isEmpty(response)) return;
                LogUtil.i("支付优惠信息===="+response);
                try {
                    JSONObject json = new JSONObject(response);
                    // Each missing field falls back to a placeholder, so a partial response still
                    // fills every text view.
                    String goods_name = json.has("goodsName")?json.getString("goodsName"):"未知商品";
                    String sku_money = json.has("amount")?json.getString("amount"):"??";
                    String pay_money =json.has("money")?json.getString("money"):"??";
                    String discount_diff = json.has("diff")? json.getString("diff"):"??";

                    goodsName.setText(goods_name);
                    skuMoney.setText(sku_money);
                    discountMoney.setText(discount_diff);
                    payMoney.setText(pay_money);

                    // The discount row appears only when the two price strings differ as text. For
                    // example, amount "30" and money "27" show it, while "30" and "30" leave it
                    // hidden. If both fields are missing, both become "??" and the row stays
                    // hidden.
                    if(!sku_money.equals(pay_money)){
                        discountInfo.setVisibility(View.VISIBLE);
                    }


                } catch (JSONException e) {
                    // A parse failure is only printed. Any text views set before the exception
                    // keep their new values, and the rest keep their placeholders.
                    e.printStackTrace();
                }
            }
        });


        dialog.setCanceledOnTouchOutside(false); // touching outside does not cancel this dialog
        dialog.show();
    }

    /**
     * Type 1 selects the WeChat endpoint, and any other value selects Alipay. The matching payMent
     * tag is forwarded to MorePay.
     */
    public void startPay(final int type) {
        Map<String,String> map = new HashMap<>();
        map.put("Sku",sku);
        map.put("userId",userId);
        map.put("roleId",roleId);
        map.put("serverId",serverId);
        map.put("gameId",UgameUtil.getInstance().GAME_ID);
        map.put("type","0");
        map.put("cp_orderId",cpOrderId);
        map.put("cText",customText);
        map.put("Ugamekey",UgameUtil.getInstance().CLIENT_SECRET);
        map.put("name","higame");

        String url;
        final String payMent;
        if(type==1){
            url = UgameUtil.getInstance().WECHAT_PAY;
            payMent = "weixin";
        }else{
            url = UgameUtil.getInstance().ALI_PAY;
            payMent = "alipay";
        }

        UhttpUtil.post(url, map, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // On a request failure, the listener gets an error and the user sees a toast. The
                // dialog has already been dismissed by onClick, so it does not reappear.
                payListener.error("获取支付信息失败");
                Toast.makeText(activity,"获取支付信息失败",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(String response, int id) {
                // As in the discount request, an empty body is silently ignored.
                if(TextUtils.isEmpty(response)) return;
                LogUtil.i("支付地址===="+response);
                try {
                    JSONObject json = new JSONObject(response);
                    String payUrl = json.has("URL")?json.getString("URL"):"";
                    String orderId = json.has("orderId")?json.getString("orderId"):"";
                    String Msg = json.has("Msg")?json.getString("Msg"):"";
                    // Unlike the other fields, "Status" has no fallback. If it is missing,
                    // getString throws, and the catch below only prints the exception.
                    String status = json.getString("Status");

                    if("1".equals(status)){
                        LogUtil.w("支付跳转=="+payUrl);
                        // Status "1" means the order was created. The chooser is closed, and
                        // MorePay is started with the pay URL, order id, payment tag and sku.
                        dialog.dismiss();

                        //把新的activity放到前台
                        Intent aintent = new Intent(activity,MorePay.class);
                        aintent.putExtra("payUrl",payUrl);
                        aintent.putExtra("orderId",orderId);
                        aintent.putExtra("payMent",payMent);
                        aintent.putExtra("paySku",sku);
                        activity.startActivity(aintent);

                    }else if("2".equals(status)){
                        //返回实名验证信息
                        Toast.makeText(activity, Msg, Toast.LENGTH_LONG).show();
                        // Status "2" shows the server's message and then starts the real-name flow
                        // through UgameSDK. Of the callbacks, only gameSuccess does anything, and
                        // it just logs the adult flag and age.
                        UgameSDK.getInstance().getRealResult(activity, new RealNameListener() {
                            @Override
                            public void LoginSuccess() {

                            }

                            @Override
                            public void userSuccess() {

                            }

                            @Override
                            public void gameSuccess(Boolean adult,int age) {
                                LogUtil.e("实名验证结果:"+adult+"年龄："+age);
                            }

                            @Override
                            public void fail() {

                            }
                        });

                    }else if("3".equals(status)){
                        // Status "3" only shows the server's message. Any other status shows a
                        // generic failure toast.
                        Toast.makeText(activity, Msg, Toast.LENGTH_LONG).show();

                    }else{
                        Toast.makeText(activity, "支付失败,请联系客服", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Ids are resolved by name on each click and compared with the clicked view's id. Both
        // payment branches dismiss the dialog before the request starts.
        if (v.getId() == MResource.getIdByName(activity, "id", "weixin")) {
            dialog.dismiss();
            startPay(1);
        } else if (v.getId() == MResource.getIdByName(activity, "id", "alipay")) {
            dialog.dismiss();
            startPay(2);
        } else if (v.getId() ==MResource.getIdByName(activity,"id","btn_cancel")) {
            dialog.dismiss();
            // Cancelling is reported to the listener as an error with a cancel message. There is
            // no separate cancel callback.
            payListener.error("取消支付");
        } else if (v.getId() == MResource.getIdByName(activity,"id","btn_retey")) {
            // Retry first resets the views to the same hidden state initDialog starts from. It
            // then repeats the discount request with an identical body and identical response
            // handling.
            retryModule.setVisibility(View.GONE);
            discountInfo.setVisibility(View.INVISIBLE);

            Map<String,String> map = new HashMap<>();
            map.put("Sku",sku);
            map.put("userId",userId);
            map.put("roleId",roleId);
            map.put("serverId",serverId);
            map.put("gameId",UgameUtil.getInstance().GAME_ID);
            map.put("type","0");
            map.put("cp_orderId",cpOrderId);
            map.put("cText",customText);
            map.put("Ugamekey",UgameUtil.getInstance().CLIENT_SECRET);
            map.put("name","higame");
            UhttpUtil.post(UgameUtil.getInstance().GET_DISCOUNT_INFO, map, new UcallBack() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    // On another failure, the retry module is shown again, so the user can keep
                    // retrying.
                    goodsName.setText("获取失败，请重试");
                    discountInfo.setVisibility(View.GONE);
                    retryModule.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResponse(String response, int id) {
                    if(TextUtils.isEmpty(response)) return;
                    LogUtil.i("支付优惠信息===="+response);
                    try {
                        JSONObject json = new JSONObject(response);
                        String goods_name = json.has("goodsName")?json.getString("goodsName"):"未知商品";
                        String sku_money = json.has("amount")?json.getString("amount"):"??";
                        String pay_money =json.has("money")?json.getString("money"):"??";
                        String discount_diff = json.has("diff")? json.getString("diff"):"??";

                        goodsName.setText(goods_name);
                        skuMoney.setText(sku_money);
                        discountMoney.setText(discount_diff);

                        payMoney.setText(pay_money);

                        if(!sku_money.equals(pay_money)){
                            discountInfo.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


        } else {
            // A click on any other view with this listener just closes the dialog without
            // notifying the listener.
            dialog.dismiss();

        }
    }

}
