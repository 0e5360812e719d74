/*
 * Loads the URL from the "payUrl" intent extra into a full-screen WebView with JavaScript enabled.
 * The tests show PayChooseDialog starting this activity with that extra and the order's other
 * details.
 */
package com.dalvarex.gp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the order's pay page; a link to a pay app's own scheme goes to the system. */
public class MorePay extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https links itself. Any other
                // scheme goes out as an ACTION_VIEW intent, and returning true keeps the WebView
                // from trying to load it.
                if (url.startsWith("http://") || url.startsWith("https://")) return false;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("payUrl"));
    }
}
