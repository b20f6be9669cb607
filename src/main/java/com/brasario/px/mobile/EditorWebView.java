package com.brasario.px.mobile;

import android.app.Activity;
import android.content.MutableContextWrapper;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The overlay that holds a web view over the app. Touches reach the web view only while the
 * listener intercepts them; the others pass to the app's views below. The back key goes to the
 * listener.
 */
class EditorWebView extends FrameLayout {

    private final ConfiguredWebView webView;
    private EditorListener listener;

    private EditorWebView(Activity activity) {
        // The context can be moved to a later activity, so the overlay follows the app's screens.
        super(new MutableContextWrapper(activity));
        // The fixed id lets the overlay be found in a parent's view hierarchy.
        setId(R.id.gpx_web_view_container);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView = new ConfiguredWebView(getContext(), false);
        addView(webView);
    }

    void setListener(EditorListener listener) {
        this.listener = listener;
    }

    void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    /**
     * The cast holds because the constructor always wraps the context in a MutableContextWrapper.
     */
    void setActivity(Activity activity) {
        ((MutableContextWrapper) getContext()).setBaseContext(activity);
    }

    void attachTo(ViewGroup parent) {
        // Android refuses to add a view that already has a parent, so the overlay is removed from
        // any old parent first.
        detach();
        parent.addView(this);
        webView.onResume();
        webView.requestFocus();
    }

    void detach() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    View getView() {
        return this;
    }

    /**
     * These are screen coordinates, the same space as the raw x and y passed to onTouch.
     */
    Rect getBounds() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
    }

    void loadUrl(String url) {
        webView.loadUrl(url);
    }

    void executeScript(String script) {
        webView.evaluateJavascript(script, null);
    }

    void onPause() {
        webView.onPause();
    }

    void destroy() {
        detach();
        webView.destroy();
    }

    void onMessage(String message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Not consuming the touch lets the parent offer it to the views below this overlay.
        if (listener != null && !listener.onTouch(event.getActionMasked(), event.getRawX(), event.getRawY())) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With a listener set, both the down and up back events are consumed, but release runs
        // only on up, once per press. Without a listener the key dispatches as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && listener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                listener.release();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    interface EditorListener {

        void onMessage(String message);

        /**
         * Returns true when the overlay takes the touch at screen point x, y.
         */
        boolean onTouch(int actionType, float x, float y);

        /**
         * Called when the back key leaves the overlay.
         */
        void release();

        enum PresenterType {
            EDITOR, ENGAGEMENT
        }
    }

    static class EditorWebViewBuilder {

        /**
         * The page reaches the listener through a JsBridge named tag.
         */
        EditorWebView build(Activity activity, String tag, Logger logger, EditorListener.PresenterType type) {
            EditorWebView view = new EditorWebView(activity);
            // The bridge is added when the view is built, before any page is loaded into it.
            view.webView.addBridge(new JsBridge(view, logger), tag);
            logger.debug("EditorWebView - %s web view built with bridge %s", type, tag);
            return view;
        }
    }
}
