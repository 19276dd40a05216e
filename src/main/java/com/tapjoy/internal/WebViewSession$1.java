/*
 * Destroys the WebView that the session held at construction, even if the session's field changes
 * before run.
 */
package com.tapjoy.internal;

import android.webkit.WebView;

final class WebViewSession$1 implements Runnable {
    private WebView webView;
    final WebViewSession session;

    WebViewSession$1(WebViewSession session) {
        this.session = session;
        this.webView = this.session.webView;
    }

    @Override
    public final void run() {
        this.webView.destroy();
    }
}
