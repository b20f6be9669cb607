package com.brasario.px.mobile;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The object a page calls as window.&lt;tag&gt;.postMessage(text); each message reaches the web
 * view's listener on the main thread.
 */
class JsBridge {

    private final EditorWebView presenter;
    private final Logger logger;
    /**
     * The page calls postMessage on a web view thread, so the handler moves each message to the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    JsBridge(EditorWebView presenter, Logger logger) {
        this.presenter = presenter;
        this.logger = logger;
    }

    /**
     * Only methods with this annotation can be called from the page's JavaScript.
     */
    @JavascriptInterface
    public void postMessage(final String message) {
        handler.post(new Task.VoidTask(logger) {
            @Override
            protected String describe() {
                return "JsBridge - post message";
            }

            @Override
            protected void onResult() {
                presenter.onMessage(message);
            }
        });
    }
}
