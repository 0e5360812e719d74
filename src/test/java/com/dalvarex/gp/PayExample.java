/*
 * Runs the game's side of a payment end to end under Robolectric and prints each step. It
 * configures UgameUtil from system properties and opens PayChooseDialog for the "pay.sku" product.
 * Once the server answers, it prints what the dialog shows and clicks the channel named by
 * "pay.channel". It then either prints the resulting toast or follows the MorePay start and prints
 * the URL its WebView loads.
 */
package com.dalvarex.gp;

import static com.dalvarex.gp.PayChooseDialogTest.await;
import static com.dalvarex.gp.PayChooseDialogTest.text;
import static com.dalvarex.gp.PayChooseDialogTest.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalvarex.gp.listener.PayListener;
import com.dalvarex.gp.utils.UgameUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The game's part, run under Robolectric against the stand-in pay server (see README); not in the test run. */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // pay.server has no default; init appends each endpoint path to it.
        UgameUtil.getInstance().init("1001", "demo-secret", System.getProperty("pay.server"));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Without pay.user the stored player id is empty, and that empty id goes into each request
        // that reads these preferences.
        game.getSharedPreferences("LoginCount", 0).edit().putString("paysdkUid", System.getProperty("pay.user", "")).commit();
        new PayChooseDialog(game, System.getProperty("pay.sku"), "s1", "cp-1", "demo", new PayListener() {
            public void success(String msg) { System.out.println("listener success: " + msg); }
            public void error(String msg) { System.out.println("listener error: " + msg); }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> !text(dialog, "goods_name").equals("获取中..."));
        // The discount amount is printed only while discount_info is on screen; isShown is false
        // for both the GONE and INVISIBLE states the tests check.
        System.out.println("dialog: " + text(dialog, "goods_name") + ", price " + text(dialog, "sku_money") + ", discount "
                + (view(dialog, "discount_info").isShown() ? text(dialog, "discount_money") : "none") + ", pay " + text(dialog, "pay_meney"));

        view(dialog, System.getProperty("pay.channel", "weixin")).performClick();
        // The click ends either in a toast, for a failed request or an order answer other than
        // Status "1", or in a started activity, so the wait accepts either.
        await(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // With no started activity the order was not accepted, so only the toast is printed before
        // the final idle.
        if (intent == null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            Thread.sleep(500); // lets a real-name check reach the server
            shadowOf(game.getMainLooper()).idle();
            return;
        }
        System.out.println("started " + intent.getComponent().getClassName() + " with " + intent.getExtras());
        MorePay morePay = Robolectric.buildActivity(MorePay.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) morePay.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MorePay loads " + shadowOf(page).getLastLoadedUrl());
    }
}
