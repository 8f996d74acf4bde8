/*
 * Connects a WebView's page events to its WVJBWebView owner. Each page start is reported to the
 * owner, and each finished page triggers injectBridge, so the bridge script is present in every
 * newly loaded document. Link navigation is left to the WebView itself.
 */
package com.elvilio.jsbridge;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WVJBWebView 的 WebViewClient：每个页面加载完成时把桥脚本注入页面，
 * 并送出在此之前排队的 App 调用。子类覆盖方法时须调用 super。
 */
public class WVJBWebViewClient extends WebViewClient {
    private final WVJBWebView mWebView;

    public WVJBWebViewClient(WVJBWebView webView) {
        mWebView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 桥消息经 JavaScript 接口传递，不用特殊 URL；普通链接照常在 WebView 中打开
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mWebView.onPageStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs after the default handling, and again on every page finish, so each new document
        // gets the script once it has loaded.
        mWebView.injectBridge();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }
}
