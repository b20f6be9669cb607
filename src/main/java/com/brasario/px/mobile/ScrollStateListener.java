/*
 * Reports scroll activity on the current activity's decor view as two signals. It sends true on
 * the first scroll event after a quiet period, and false once 1000 ms pass with no further scroll.
 * Each scroll event cancels and reposts the false-reporting task on the given handler, so only the
 * timer from the last event fires. The decor view is held weakly, and the listener moves to the
 * new decor view when the activity changes. dispose() detaches the listener, cancels the timer and
 * quits the handler's looper.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

class ScrollStateListener implements ScreenStateManager.ActivityListener {

    private UIDelegate.Callback<Boolean> callback;
    private WeakReference<ViewGroup> viewRef;
    private Handler handler;
    private Runnable debounceTask;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * True from the true report until the debounce runs, so each burst of scrolling reports true
     * only once.
     */
    private boolean scrolled;

    ScrollStateListener(Handler handler,
                        UIDelegate.Callback<Boolean> callback,
                        Activity activity) {

        this.callback = callback;
        this.handler = handler;
        this.debounceTask = new Task.VoidTask(null){
            @Override
            protected String describe() {
                return null;
            }

            @Override
            protected void onResult() {
                scrolled = false;
                // Runs on the handler's thread, so false is reported from there, while true comes
                // from the thread that delivers scroll events.
                ScrollStateListener.this.callback.onResponse(false);
            }
        };
        this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (!scrolled) {
                    if (ScrollStateListener.this.callback != null) {
                        scrolled = true;
                        ScrollStateListener.this.callback.onResponse(true);
                    }
                }
                if (ScrollStateListener.this.handler != null) {
                    ScrollStateListener.this.handler.removeCallbacks(debounceTask);
                    // E.g. events at 0, 400 and 900 ms give one true at 0 and one false at 1900
                    // ms.
                    ScrollStateListener.this.handler.postDelayed(debounceTask, 1000);
                }
            }
        };
        onActivityChanged(activity);
    }

    private void registerListener() {
        if (viewRef != null && viewRef.get() != null) {
            ViewTreeObserver observer = viewRef.get().getViewTreeObserver();
            observer.addOnScrollChangedListener(scrollListener);
        }
    }

    private void unregisterListener() {
        if (viewRef != null && viewRef.get() != null) {
            ViewTreeObserver observer = viewRef.get().getViewTreeObserver();
            observer.removeOnScrollChangedListener(scrollListener);
        }
    }

    void dispose() {
        unregisterListener();
        if(viewRef != null) {
            viewRef.clear();
        }
        if (handler != null && debounceTask != null) {
            handler.removeCallbacks(debounceTask);
            // The handler's thread was started for this listener alone.
            handler.getLooper().quit();
            handler = null;
            debounceTask = null;
        }
        viewRef = null;
        callback = null;
        scrollListener = null;
    }

    @Override
    public void onActivityChanged(Activity activity) {
        unregisterListener();
        // A weak reference does not keep the decor view alive after its activity goes away; the
        // listener then simply isn't removed from it.
        viewRef = new WeakReference<>((ViewGroup) activity.getWindow().getDecorView());
        registerListener();
    }
}
