/*
 * Builds a WebView that fills its parent, draws on a transparent background, runs JavaScript with
 * DOM storage and file access, and hides scrollbars and built-in zoom controls. Long presses are
 * caught by a listener that reports them as handled. Callers expose Java objects to page scripts
 * through addBridge under a chosen tag.
 */
package com.brasario.px.mobile;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

class ConfiguredWebView extends WebView {
    public ConfiguredWebView(Context context, boolean debug) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings webSettings = getSettings();
        setFocusable(true);
        setBackgroundColor(Color.TRANSPARENT);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Remote debugging is switched on only in debug mode and only from KitKat, where the
        // static setter first exists; being static, it applies to every WebView in the process.
        if (debug) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        setLongClickable(false);
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true marks the long click as consumed, so the WebView's default
                // long-press handling does not run.
                return true;
            }
        });
    }

    void addBridge(JsBridge bridge, String tag) {
        addJavascriptInterface(bridge, tag);
    }
}
