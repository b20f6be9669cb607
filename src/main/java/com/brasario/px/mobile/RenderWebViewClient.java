/*
 * Drives rendering of a JSON configuration into a loaded page: when the page finishes loading, the
 * config is passed to the page's window.ui.render function and the listener hears onRendered,
 * while a main-page load error reports onRenderFailed instead. Nothing is rendered or reported on
 * finish when either config or listener is null.
 */
package com.brasario.px.mobile;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

class RenderWebViewClient extends WebViewClient {
    private final JSONObject config;
    private final RenderListener listener;

    RenderWebViewClient(JSONObject config, RenderListener listener) {
        this.listener = listener;
        this.config = config;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (config != null && listener != null) {
            // The config's JSON text is inlined as a JavaScript object literal, so the page
            // receives an object rather than a string to parse.
            String javascript = "window.ui.render(" + config.toString() + ");";
            // evaluateJavascript exists from KitKat; older versions run the same script through a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript(javascript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Nothing.
                    }
                });
            } else {
                view.loadUrl("javascript:" + javascript);
            }
            // onRendered fires right after the script is queued, without waiting for render to run
            // or return a value.
            listener.onRendered();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (this.listener != null)
            this.listener.onRenderFailed();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // super hands the main page's error to the overload above, which reports the failed
        // render; a failing image or other resource leaves the page rendered.
        super.onReceivedError(view, request, error);
    }

    interface RenderListener {

        void onRendered();

        void onRenderFailed();
    }
}
