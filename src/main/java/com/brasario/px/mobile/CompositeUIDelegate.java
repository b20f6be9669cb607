package com.brasario.px.mobile;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A {@link UIDelegate} that can aggregate several child {@link UIDelegate} items.
 * Child {@link UIDelegate} items can be added/removed dynamically.
 */
class CompositeUIDelegate implements UIDelegate, UIDelegate.InteractionReport {
    private final ScreenStateManager host;
    /**
     * Keyed by container view class, so a second delegate with the same class replaces the first.
     */
    private HashMap<String, UIDelegate> delegates = new HashMap<>();
    private InteractionReport interactionReport;
    private Callback<JSONObject> domCallback;
    private Callback<Boolean> scrollCallback;

    /**
     * Construct a {@link CompositeUIDelegate}.
     *
     * @param host is the {@link ScreenStateManager} container for this composite.
     */
    CompositeUIDelegate(ScreenStateManager host) {
        this.host = host;
    }

    /**
     * Add a child {@link UIDelegate} item.
     * If tracking, DOM building or scroll listening has already been started and the host has a current
     * {@link Activity}, the same call is issued on the added child right away.
     *
     * @param delegate is the {@link UIDelegate} item to add.
     */
    public void addDelegate(UIDelegate delegate) {
        if (delegate != null) {
            // Each start call that was already made on the composite is made on the new child too,
            // but only while the host has an activity.
            delegates.put(delegate.getContainerViewClass(), delegate);
            if (interactionReport != null) {
                if (host.getState().getActivity() != null) {
                    delegate.startTrackingUserInteractions(this,
                            host.getState().getActivity());
                }
            }
            if (domCallback != null) {
                if (host.getState().getActivity() != null) {
                    delegate.startDomBuilder(domCallback);
                }
            }
            if (scrollCallback != null) {
                if (host.getState().getActivity() != null) {
                    delegate.startScrollListener(scrollCallback);
                }
            }
        }
    }

    /**
     * Remove a child {@link UIDelegate} item.
     *
     * @param delegate is the {@link UIDelegate} item to remove.
     */
    public void removeDelegate(UIDelegate delegate) {
        if (delegate != null) {
            delegates.remove(delegate.getContainerViewClass());
        }
    }

    @Override
    public String getContainerViewClass() {
        return "wrapper";
    }

    /**
     * Asynchronously get the {@link UIDelegate.TreeBuilder} containing the view at the
     * specified {@link Point}, asking every child delegate.
     *
     * @param point    is the {@link Point} at which to look for views.
     * @param callback is the {@link UIDelegate.Callback} to notify on success or failure.
     */
    @Override
    public void getViewAtPosition(Point point, final UIDelegate.Callback<UIDelegate.TreeBuilder> callback) {
        Callback<UIDelegate.TreeBuilder> aggregate = new Callback<UIDelegate.TreeBuilder>() {
            private UIDelegate.TreeBuilder result = null;
            private Exception error = null;
            // The count is taken when the call is made; a delegate added or removed before all
            // answers arrive makes the final callback fire early or never.
            private int pending = delegates.size();

            private void checkDone() {
                // The caller hears nothing until every child has answered; with no children, or
                // when all answer with null and no error, the callback is never called.
                if (--pending == 0) {
                    if (result != null) {
                        // A result takes priority over any error from another child.
                        callback.onResponse(result);
                    } else if (error != null) {
                        callback.onError(error);
                    }
                }
            }

            @Override
            public void onResponse(UIDelegate.TreeBuilder result) {
                // We want to associate the returned view with the least specific delegate.
                if (result != null) {
                    // A result whose top view class names a child delegate only stands while there
                    // is no other result, so the least specific view is kept.
                    if (this.result == null || !delegates.containsKey(result.getTopViewClass())) {
                        this.result = result;
                    }
                }
                checkDone();
            }

            @Override
            public void onError(Exception error) {
                this.error = error;
                checkDone();
            }
        };
        for (UIDelegate delegate : delegates.values()) {
            delegate.getViewAtPosition(point, aggregate);
        }
    }

    @Override
    public void getViewPosition(final JSONObject view, final Callback<Rect> callback) {
        Callback<Rect> aggregate = new Callback<Rect>() {
            private Rect rect = null;
            private Exception error;
            private int pending = delegates.size();

            private void checkDone() {
                if (--pending == 0) {
                    if (rect != null) {
                        callback.onResponse(rect);
                    } else if (error != null) {
                        callback.onError(error);
                    }
                }
            }

            @Override
            public void onResponse(Rect result) {
                // Empty rectangles are ignored; if several children give one, the last to answer
                // wins.
                if (result != null && !result.isEmpty()) {
                    this.rect = result;
                }
                checkDone();
            }

            @Override
            public void onError(Exception error) {
                this.error = error;
                checkDone();
            }
        };
        for (UIDelegate delegate : delegates.values()) {
            delegate.getViewPosition(view, aggregate);
        }
    }

    /**
     * Handle user interactions at the specified {@link UIDelegate.TreeBuilder} and with the
     * specified event type. Interactions whose top view class belongs to a child delegate are ignored;
     * all others are forwarded to the registered report.
     *
     * @param type     is the event type.
     * @param nav      is the {@link UIDelegate.TreeBuilder} at which the interaction is observed.
     * @param nodeUsed is passed on unchanged to the registered report.
     */
    @Override
    public void onInteractionHappened(String type, UIDelegate.TreeBuilder nav, int nodeUsed) {
        // Interactions on a view class owned by a child delegate are dropped here, so they are not
        // reported twice.
        if (!delegates.containsKey(nav.getTopViewClass())) {
            if (interactionReport != null) {
                interactionReport.onInteractionHappened(type, nav, nodeUsed);
            }
        }
    }

    /**
     * Begin building a DOM view in all child delegates and remember the callback for delegates added later.
     *
     * @param callback is the {@link UIDelegate.Callback} to notify on success and error.
     */
    @Override
    public void startDomBuilder(UIDelegate.Callback<JSONObject> callback) {
        // Stored so that delegates added later start the DOM builder with the same callback.
        this.domCallback = callback;
        for (UIDelegate delegate : delegates.values()) {
            delegate.startDomBuilder(callback);
        }
    }

    /**
     * Begin listening for scroll view position changes.
     *
     * @param callback is the {@link UIDelegate.Callback} to notify when scrolling occurs.
     */
    @Override
    public void startScrollListener(Callback<Boolean> callback) {
        this.scrollCallback = callback;
        for (UIDelegate delegate : delegates.values()) {
            delegate.startScrollListener(callback);
        }
    }

    /**
     * Begin tracking user interactions in all child delegates. The children report to this composite,
     * which filters the interactions before passing them to the given report.
     *
     * @param report   is the {@link UIDelegate.InteractionReport} for the interactions.
     * @param activity is the {@link Activity} in which the container and its subviews live.
     */
    @Override
    public void startTrackingUserInteractions(UIDelegate.InteractionReport report, Activity activity) {
        this.interactionReport = report;
                /*
                 * The composite owns no views itself; tracking happens within the contained delegates,
                 * which report back to this composite. Delegates added later are started in addDelegate.
                 */
        for (UIDelegate delegate : delegates.values()) {
            delegate.startTrackingUserInteractions(this, activity);
        }
    }

    /**
     * Stop processing DOM navigation request.
     */
    @Override
    public void stopDomBuilder() {
        // The stored callback is dropped, so delegates added later don't start building.
        domCallback = null;
        for (UIDelegate delegate : delegates.values()) {
            delegate.stopDomBuilder();
        }
    }

    /**
     * Stop listening for scroll view position changes.
     */
    @Override
    public void stopScrollListener() {
        scrollCallback = null;
        for (UIDelegate delegate : delegates.values()) {
            delegate.stopScrollListener();
        }
    }
}
