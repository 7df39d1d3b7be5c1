/*
 * The page's bridge to native code, added to the WebView by MainActivity. It owns the
 * DirectCallEngine and hands the page its call controls; evalJs runs the engine's callbacks on the
 * page, on the UI thread.
 */
package com.gallara.free;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class UserAIBridge {
    /** Used by DirectCallEngine for the RECORD_AUDIO check. */
    final Activity activity;
    final WebView webView;
    final DirectCallEngine callEngine = new DirectCallEngine(this);

    public UserAIBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** Runs code on the page; callable from any thread. */
    public void evalJs(final String code) {
        activity.runOnUiThread(() -> webView.evaluateJavascript(code, null));
    }

    /** Makes s safe inside a single-quoted JS string; null becomes empty. */
    public static String escapeJsString(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @JavascriptInterface
    public boolean startDirectCall() { return callEngine.startCall(); }

    @JavascriptInterface
    public void stopDirectCall() { callEngine.stopCall(); }

    @JavascriptInterface
    public void setDirectCallMuted(boolean muted) { callEngine.callMuted = muted; }

    @JavascriptInterface
    public void setDirectCallAiSpeaking(boolean speaking) { callEngine.aiSpeaking = speaking; }
}
