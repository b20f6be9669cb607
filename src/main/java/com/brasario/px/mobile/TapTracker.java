/*
 * Turns raw touch events from tracked views into TAP interactions by feeding them to an Android
 * GestureDetector that uses this class as its gesture listener. onTouch records the touched view,
 * passes its event to the detector, and clears the view when the gesture ends with up or cancel.
 * The detector's single-tap-up and long-press callbacks then report that view's target to the
 * TapListener with the pointer count. Other gestures, key events and menu selections are ignored,
 * and the detector is created through a factory that binds it to a Context.
 */
package com.brasario.px.mobile;

import android.content.Context;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.brasario.px.mobile.tracker.Trackable;
import com.brasario.px.mobile.tracker.TrackedView;

class TapTracker implements Trackable, GestureDetector.OnGestureListener {
    private final GestureDetector detector;
    private final TapListener listener;
    private TrackedView currentView;

    TapTracker(ContextGestureFactory gestureFactory, TapListener listener) {
        this.detector = gestureFactory.createDetector(this);
        this.listener = listener;
    }

    @Override
    public String getId() {
        return "m0";
    }

    @Override
    public void onTouch(TrackedView view) {
        // The view is held until the gesture ends, so the gesture callbacks, a long press that the
        // detector reports later included, can reach it.
        currentView = view;
        // With no listener the detector never sees events, so no gesture callbacks fire and only
        // the current view is tracked.
        if (listener != null) {
            detector.onTouchEvent(view.getEvent());
        }
        int action = view.getEvent().getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            currentView = null;
        }
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // onTouch discards the detector's return value, so returning false here does not change
        // which later callbacks are delivered.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // A gesture that completes after the touch ended finds no current view and is dropped.
        if (currentView != null) {
            if (listener != null) {
                View view = currentView.getTargetView();
                if (view != null) {
                    // eventCount receives the number of pointers in the up event, for example 1
                    // for a one-finger tap.
                    listener.onInteraction(Event.EventType.TAP, view, motionEvent.getPointerCount());
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        if (currentView != null) {
            if (listener != null) {
                View view = currentView.getTargetView();
                if (view != null) {
                    // A long press is reported with the same TAP type as a single tap, so the
                    // listener cannot tell the two apart by type.
                    listener.onInteraction(Event.EventType.TAP, view, motionEvent.getPointerCount());
                }
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public void onMenuItemSelected(int featureId, MenuItem item) {

    }

    interface TapListener {
        void onInteraction(Event.EventType type, View view, int eventCount);
    }

    static class ContextGestureFactory {

        private Context context;

        ContextGestureFactory(Context context) {
            this.context = context;
        }

        /**
         * Each call makes a new detector bound to the stored Context; TapTracker makes one in its
         * constructor.
         */
        public GestureDetector createDetector(GestureDetector.OnGestureListener listener) {
            return new GestureDetector(context, listener);
        }
    }
}
