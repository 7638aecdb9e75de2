package com.lanvenor.analytics;

import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Lets a page's script track events and show a toast through DotAnalytics, as window.DotAnalytics.
 */
public class JsInterface {

    public void register(final DotAnalytics analytics, final WebView webview, WebChromeClient client) {
        // Script can reach the interface only with JavaScript on.
        webview.getSettings().setJavaScriptEnabled(true);
        if (client != null) {
            webview.setWebChromeClient(client);
        }
        // Only @JavascriptInterface methods are exposed, under the window property "DotAnalytics".
        webview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void trackEvent(String eventName) {
                // This runs on the page's JS thread, as the call comes in.
                analytics.trackEvent(eventName);
            }

            @JavascriptInterface
            public void showToast(final String toast) {
                // the page's calls come on a JS thread; the toast needs the main looper
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        analytics.showToast(toast);
                    }
                });
            }
        }, "DotAnalytics");
    }
}
