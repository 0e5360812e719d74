/*
 * Robolectric tests that drive PayChooseDialog against a MockWebServer and check what it requests,
 * what it shows and what it reports. Each test queues answers with answer, opens a dialog, and
 * reads the requests back in arrival order with request. Responses reach the dialog through the
 * main looper, so await idles that looper until the expected state appears. Listener calls are
 * collected as strings in told, and each test instance gets its own server, which UgameUtil.init
 * points every endpoint at.
 */
package com.dalvarex.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvarex.gp.listener.PayListener;
import com.dalvarex.gp.listener.RealNameListener;
import com.dalvarex.gp.utils.UgameUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayChooseDialogTest {
    /**
     * A discount answer with a 6.00 list price, 0.60 off and 5.40 to pay; the first test expects
     * these three strings on sku_money, discount_money and pay_meney.
     */
    private static final String PRODUCT = "{\"goodsName\":\"60金币\",\"amount\":\"6.00\",\"percent\":\"90\",\"money\":\"5.40\",\"diff\":\"0.60\"}";

    private final MockWebServer server = new MockWebServer();
    /**
     * Every listener call, from PayListener or RealNameListener, is appended as "method message",
     * so a test can compare the whole sequence with one toString.
     */
    private final List<String> told = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        UgameUtil.getInstance().init("g1", "secret", "http://" + server.getHostName() + ":" + server.getPort());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The expected discount and real-name requests carry these values as userId=u1 and
        // roleId=r1.
        activity.getSharedPreferences("LoginCount", 0).edit().putString("paysdkUid", "u1").putString("payroleId", "r1").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void showsTheProductWithItsDiscount() throws Exception {
        answer(PRODUCT);
        Dialog dialog = dialog();
        // This is checked before any await, so the answer has not been handled yet and the loading
        // text is still shown.
        assertEquals("获取中...", text(dialog, "goods_name"));
        // request() blocks until the discount request arrives; its fields come from the
        // constructor arguments, these preferences and UgameUtil.init.
        assertEquals("/pay/discount [Sku=gold60, Ugamekey=secret, cText=text, cp_orderId=cp1, gameId=g1, name=higame, roleId=r1, serverId=s1, type=0, userId=u1]",
                request());
        await(() -> text(dialog, "goods_name").equals("60金币"));
        assertEquals("6.00 0.60 5.40", text(dialog, "sku_money") + " " + text(dialog, "discount_money") + " " + text(dialog, "pay_meney"));
        assertEquals(View.VISIBLE, view(dialog, "discount_info").getVisibility());

        // An answer without percent or diff, where amount equals money, is expected to leave
        // discount_info INVISIBLE rather than GONE.
        answer("{\"amount\":\"6.00\",\"money\":\"6.00\"}");
        assertEquals(View.INVISIBLE, view(open(), "discount_info").getVisibility());
    }

    @Test
    public void retriesAFailedRequest() throws Exception {
        // The 500 reaches the dialog as onError through UhttpUtil, which the test expects to show
        // the retry module and hide the discount block.
        server.enqueue(new MockResponse().setResponseCode(500));
        Dialog dialog = open();
        assertEquals("获取失败，请重试", text(dialog, "goods_name"));
        assertEquals(View.VISIBLE, view(dialog, "retry_module").getVisibility());
        assertEquals(View.GONE, view(dialog, "discount_info").getVisibility());

        // This is queued before the click so the retried discount request has an answer waiting.
        answer(PRODUCT);
        view(dialog, "btn_retey").performClick();
        assertEquals(View.GONE, view(dialog, "retry_module").getVisibility());
        await(() -> text(dialog, "pay_meney").equals("5.40"));
    }

    @Test
    public void cancelClosesAndReportsAnError() throws Exception {
        answer(PRODUCT);
        Dialog dialog = open();
        view(dialog, "btn_cancel").performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[error 取消支付]", told.toString());
    }

    @Test
    public void notifyResultReportsToTheLastListener() throws Exception {
        answer(PRODUCT);
        open();
        // notifyResult is static and is called without a dialog reference; codes 1 and 2 are
        // expected to reach the listener of the dialog opened last as success and error.
        PayChooseDialog.notifyResult(1);
        PayChooseDialog.notifyResult(2);
        assertEquals("[success 支付成功, error 支付失败]", told.toString());
    }

    @Test
    public void eitherChannelEndsInMorePayLoadingThePayPage() throws Exception {
        // The pay page is served by the same mock server, so the URL passed through the intent can
        // be compared exactly.
        String payUrl = server.url("/page?order=7").toString();
        for (String[] channel : new String[][] {{"weixin", "/pay/wechat"}, {"alipay", "/pay/alipay"}}) {
            answer(PRODUCT);
            Dialog dialog = open();
            // A Status "1" answer with URL and orderId is the one the dialog is expected to turn
            // into a MorePay start.
            answer("{\"Status\":\"1\",\"URL\":\"" + payUrl + "\",\"orderId\":\"7\"}");
            view(dialog, channel[0]).performClick();
            assertFalse(dialog.isShowing());
            // The first recorded request is the discount lookup from open; the second is the order
            // request for the clicked channel.
            request();
            assertTrue(request().startsWith(channel[1]));
            // startActivity only happens after the order answer is handled on the main looper, so
            // the test waits for it rather than reading it at once.
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(MorePay.class.getName(), intent.getComponent().getClassName());
            // All four extras are joined into one string, so a mismatch in any of them shows up in
            // one failure message.
            assertEquals(payUrl + " 7 " + channel[0] + " gold60", intent.getStringExtra("payUrl") + " " + intent.getStringExtra("orderId")
                    + " " + intent.getStringExtra("payMent") + " " + intent.getStringExtra("paySku"));

            MorePay morePay = Robolectric.buildActivity(MorePay.class, intent).setup().get();
            WebView page = (WebView) ((ViewGroup) morePay.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(payUrl, shadowOf(page).getLastLoadedUrl());
            // An http or https URL must stay in the WebView, and a custom-scheme URL must go to
            // the system as an ACTION_VIEW whose data is that URL.
            assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, payUrl));
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://pay?order=7"));
            assertEquals("weixin://pay?order=7", shadowOf(morePay).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void otherOrderAnswersGiveTheirMessage() throws Exception {
        // Each pair is an order answer and the toast it should produce: Status "3" shows its own
        // Msg, and an unknown Status with no Msg shows a fixed message.
        for (String[] status : new String[][] {{"{\"Status\":\"3\",\"Msg\":\"已售罄\"}", "已售罄"}, {"{\"Status\":\"9\"}", "支付失败,请联系客服"}}) {
            answer(PRODUCT);
            Dialog dialog = open();
            answer(status[0]);
            view(dialog, "alipay").performClick();
            await(() -> status[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        answer(PRODUCT);
        Dialog dialog = open();
        // Shutting the server down makes the order request fail in transport, which takes the
        // onFailure path.
        server.shutdown();
        view(dialog, "alipay").performClick();
        await(() -> "获取支付信息失败".equals(ShadowToast.getTextOfLatestToast()));
        // The status answers above only toasted, so told holds just this one error.
        assertEquals("[error 获取支付信息失败]", told.toString());
    }

    @Test
    public void status2StartsTheRealNameCheck() throws Exception {
        answer(PRODUCT);
        Dialog dialog = open();
        // Two answers are queued: the order answer with Status "2", then an empty object for the
        // real-name lookup it triggers.
        answer("{\"Status\":\"2\",\"Msg\":\"请先实名认证\"}");
        answer("{}");
        view(dialog, "weixin").performClick();
        await(() -> "请先实名认证".equals(ShadowToast.getTextOfLatestToast()));
        // The first two requests are the discount lookup and the order; the third must be
        // getRealResult's request, carrying exactly its three fields.
        request();
        request();
        assertEquals("/user/realname [Ugamekey=secret, gameId=g1, userId=u1]", request());
    }

    @Test
    public void realNameResultReportsTheRecordOrFails() throws Exception {
        RealNameListener realName = new RealNameListener() {
            public void LoginSuccess() { }
            public void userSuccess() { }
            public void gameSuccess(Boolean adult, int age) { told.add(adult + " " + age); }
            public void fail() { told.add("fail"); }
        };
        // This answer has age, so gameSuccess(false, 15) is expected; the next one lacks age and
        // is expected to give fail.
        answer("{\"adult\":false,\"age\":15}");
        UgameSDK.getInstance().getRealResult(activity, realName);
        // Waiting for each listener call before queuing the next answer keeps the two answers from
        // being paired with the wrong request.
        await(() -> told.size() == 1);
        answer("{\"Msg\":\"no record\"}");
        UgameSDK.getInstance().getRealResult(activity, realName);
        await(() -> told.size() == 2);
        assertEquals("[false 15, fail]", told.toString());
    }

    private void answer(String body) {
        // MockWebServer serves queued answers in order, one per request, with status 200 by
        // default.
        server.enqueue(new MockResponse().setBody(body));
    }

    /** The path and the sorted form fields of the next request that the server took. */
    private String request() throws Exception {
        RecordedRequest request = server.takeRequest();
        // Splitting the form body on & and sorting the pieces makes the string independent of the
        // HashMap's field order.
        return request.getPath() + " " + new TreeSet<>(Arrays.asList(request.getBody().readUtf8().split("&")));
    }

    private Dialog dialog() {
        new PayChooseDialog(activity, "gold60", "s1", "cp1", "text", new PayListener() {
            public void success(String msg) { told.add("success " + msg); }
            public void error(String msg) { told.add("error " + msg); }
        });
        // The constructor is expected to show the dialog itself, so the test takes it from
        // Robolectric's record of the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Opens a dialog and waits until it shows the server's answer. */
    private Dialog open() throws Exception {
        Dialog dialog = dialog();
        await(() -> !text(dialog, "goods_name").equals("获取中..."));
        return dialog;
    }

    static View view(Dialog dialog, String id) {
        // Ids are resolved by name in the "com.dalvarex.gp" package's resources, the same lookup
        // MResource performs.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", "com.dalvarex.gp"));
    }

    static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    /** The answer comes from OkHttp's thread: idle the main looper until it has been handled. */
    static void await(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of a 10 ms sleep plus an idle give the answer about five seconds to
        // arrive before the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
