/*
 * Sits in front of an activity window's existing Window.Callback: registered Trackable listeners
 * see touch, key and menu events first, then each callback is forwarded to that saved original.
 * The constructor only reads the window's current callback and saves it as the delegate. Listeners
 * keep insertion order and are deduplicated by getId, and any Throwable they throw is swallowed so
 * forwarding still happens. After release the listener list is empty and the delegate is null, so
 * every callback returns its default of false, null or nothing.
 */
package com.brasario.px.mobile.tracker;

import android.app.Activity;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WindowCallbackDispatcher implements Window.Callback {
    /**
     * Weak so the dispatcher does not keep a finished activity alive; it is used only to reach the
     * decor view for touch events.
     */
    @Nullable private final WeakReference<Activity> activityRef;
    /**
     * Plain list that is walked on every dispatch; ids within it are unique because addListener
     * rejects duplicates.
     */
    private final List<Trackable> listeners;
    /**
     * The window's original callback, or null when there was no activity or window at construction
     * or after release.
     */
    private Window.Callback delegate = null;

    WindowCallbackDispatcher(@Nullable Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            this.delegate = activity.getWindow().getCallback();
        }
        this.activityRef = new WeakReference<>(activity);
        listeners = new ArrayList<>();
    }

    Window.Callback getDelegate() {
        return delegate;
    }

    /**
     * Ignores null and any listener whose getId equals an existing one's, so adding A and then
     * another object with A's id keeps only A; getId must not return null for listeners already in
     * the list.
     */
    void addListener(@Nullable Trackable listener) {
        if (listener != null) {
            for (Trackable t : listeners) {
                if (t.getId().equals(listener.getId())) {
                    return;
                }
            }
            listeners.add(listener);
        }
    }

    /**
     * Matches by equals, not by id, and returns the removed listener or null when it was not
     * registered.
     */
    @Nullable Trackable removeListener(@Nullable Trackable listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        } else {
            listener = null;
        }
        return listener;
    }

    /**
     * Drops all listeners and the original callback, after which events no longer reach that
     * callback.
     */
    void release() {
        listeners.clear();
        delegate = null;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // This and the other callbacks with no listener step just forward to the original
        // callback, returning false or null when it is absent.
        if (delegate != null) {
            return delegate.dispatchGenericMotionEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Listeners are asked in order; the first to return true consumes the key, and neither
        // later listeners nor the original callback see it.
        boolean intercepted = false;
        for (Trackable t : listeners) {
            if (t != null) {
                // A thrown exception counts as not intercepted, since intercepted keeps its
                // earlier false value.
                try {
                    intercepted = t.onKeyEvent(event);
                    if (intercepted) return intercepted;
                } catch (Throwable ignored) {
                }
            } else {
                removeListener(t);
            }
        }

        // Reached only when no listener intercepted, so the original callback decides the result.
        if (delegate != null) {
            return delegate.dispatchKeyEvent(event);
        }
        return intercepted;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        if (delegate != null) {
            return delegate.dispatchKeyShortcutEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (delegate != null) {
            return delegate.dispatchPopulateAccessibilityEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The decor view is fetched only while the activity is still referenced and has a window,
        // otherwise the TrackedView holds a null root; one TrackedView is shared by all listeners,
        // so a target found by one is reused by the rest.
        final TrackedView view = new TrackedView(event,
                activityRef != null && activityRef.get() != null && activityRef.get().getWindow() != null ?
                        activityRef.get().getWindow().getDecorView() : null);
        // Touch listeners only observe: onTouch returns nothing, so they cannot consume the event.
        for (Trackable t : listeners) {
            if (t != null) {
                try {
                    t.onTouch(view);
                } catch (Throwable ignored) {
                }
            } else {
                removeListener(t);
            }
        }

        // Whenever an original callback exists it receives every touch, so tracking does not
        // change how the window handles it.
        if (delegate != null) return delegate.dispatchTouchEvent(event);
        return false;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        if (delegate != null) {
            return delegate.dispatchTrackballEvent(event);
        }
        return false;
    }


    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (delegate != null) {
            delegate.onActionModeFinished(mode);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (delegate != null) {
            delegate.onActionModeStarted(mode);
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (delegate != null) {
            delegate.onAttachedToWindow();
        }
    }

    @Override
    public void onContentChanged() {
        if (delegate != null) {
            delegate.onContentChanged();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (delegate != null) {
            return delegate.onCreatePanelMenu(featureId, menu);
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreatePanelView(int featureId) {
        if (delegate != null) {
            return delegate.onCreatePanelView(featureId);
        }
        return null;
    }

    @Override
    public void onDetachedFromWindow() {
        if (delegate != null) {
            delegate.onDetachedFromWindow();
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // As with touches, menu selections are only observed and the result comes from the
        // original callback.
        for (Trackable t : listeners) {
            if (t != null) {
                try {
                    t.onMenuItemSelected(featureId, item);
                } catch (Throwable ignored) {
                }
            } else {
                removeListener(t);
            }
        }
        if (delegate != null) {
            return delegate.onMenuItemSelected(featureId, item);
        }
        return false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (delegate != null) {
            return delegate.onMenuOpened(featureId, menu);
        }
        return false;
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (delegate != null) {
            delegate.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onPreparePanel(int featureId, @Nullable View v, Menu menu) {
        if (delegate != null) {
            return delegate.onPreparePanel(featureId, v, menu);
        }
        return false;
    }

    @Override
    public boolean onSearchRequested() {
        if (delegate != null) {
            return delegate.onSearchRequested();
        }
        return false;
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        // The SearchEvent overload exists only from API 23, so older devices get false without
        // forwarding.
        if (delegate != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return delegate.onSearchRequested(searchEvent);
        }
        return false;
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (delegate != null) {
            delegate.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (delegate != null) {
            delegate.onWindowFocusChanged(hasFocus);
        }
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        if (delegate != null) {
            return delegate.onWindowStartingActionMode(callback);
        }
        return null;
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // The typed overload is also API 23 and later; below that, null is returned instead of
        // calling a method the platform lacks.
        if (delegate != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return delegate.onWindowStartingActionMode(callback, type);
        }
        return null;
    }
}
