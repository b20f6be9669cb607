/*
 * Wraps one touch event with a weak reference to the window's root view, and finds the touched
 * view only when asked, holding it weakly so neither view is kept alive by this object.
 */
package com.brasario.px.mobile.tracker;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brasario.px.mobile.internal.PxUtils;

import java.lang.ref.WeakReference;

public class TrackedView {

    private final MotionEvent event;
    private final WeakReference<View> decorView;
    private WeakReference<View> cachedView;

    TrackedView(@NonNull final MotionEvent event, @Nullable final View decorView) {
        this.event = event;
        this.decorView = new WeakReference<View>(decorView);
    }

    public MotionEvent getEvent() {
        return event;
    }

    public @Nullable View getTargetView() {
        // Searches again when nothing is cached or the cached view was collected; a null result is
        // also stored weakly, so each call repeats the search until a view is found.
        if (cachedView == null || cachedView.get() == null) {
            @Nullable View view = PxUtils.findViewAt(this.decorView.get(), (int) event.getRawX(), (int) event.getRawY(), 100);
            cachedView = new WeakReference<>(view);
        }
        return this.cachedView.get();
    }
}
