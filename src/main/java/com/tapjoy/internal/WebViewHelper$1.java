/*
 * Runnable that loads the captured URL into the captured WebView on whatever thread runs it.
 */
package com.tapjoy.internal;

import android.webkit.WebView;

final class WebViewHelper$1 implements Runnable {
    final String url;
    final WebView webView;
    final WebViewHelper owner;

    WebViewHelper$1(WebViewHelper owner, WebView webView, String url) {
        this.owner = owner;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public final void run() {
        this.webView.loadUrl(this.url);
    }
}
