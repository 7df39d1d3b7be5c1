/*
 * The launcher activity: prepares the notification channels, then shows a WebView with JavaScript
 * on and the UserAIBridge added as "UserAI", and loads the page named by R.string.start_url.
 */
package com.gallara.free;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    WebView webView;
    UserAIBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Pf10NotifChannels.ensure(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new UserAIBridge(this, webView);
        webView.addJavascriptInterface(bridge, "UserAI");
        setContentView(webView);
        webView.loadUrl(getString(R.string.start_url));
    }
}
