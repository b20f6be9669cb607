/*
 * Answers UI queries about native Android views in the activity that ScreenStateManager reports as
 * current. It can hit-test a screen point, resolve a hierarchy path to an on-screen rect, and
 * describe a view as a path of class names and sibling positions from the root. Each query calls
 * its callback before returning, with null when there is no activity or no match. It also starts
 * and stops the DOM builder and scroll listener, registering each with the tracker so they follow
 * activity changes, and unregisters each before disposing it.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.brasario.px.mobile.internal.PxUtils;
import com.brasario.px.mobile.tracker.Trackable;
import com.brasario.px.mobile.tracker.TrackerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native view implementation of UIDelegate: finds views by screen point or path, builds the DOM on
 * the main thread, where the views change, and runs scroll tracking on a background handler thread.
 */
class NativeUIDelegate implements UIDelegate {

    /**
     * Shared buffer for getLocationOnScreen. Every use holds its lock so concurrent callers can't
     * overwrite each other's coordinates.
     */
    static final int[] location = new int[2];

    private final ScreenStateManager activityTracker;

    /**
     * Set by startDomBuilder and cleared by stopDomBuilder.
     */
    private NativeDomBuilder domBuilder;

    public NativeUIDelegate(ScreenStateManager activityTracker) {
        this.activityTracker = activityTracker;
    }

    @Override
    public String getContainerViewClass() {
        // startDomBuilder also passes this value as the id in every DOM report.
        return "native";
    }

    @Override
    public void getViewAtPosition(Point coordinates,
                                  final Callback<TreeBuilder> callback) {
        NativeTreeBuilder builder = null;
        Activity activity = activityTracker.getState().getActivity();
        if (activity != null) {
            // The search starts from the root view above the decor view.
            View container = activity.getWindow().getDecorView().getRootView();
            View targetViewCandidate = PxUtils.findViewAt(container, coordinates.x, coordinates.y, 100);
            if (targetViewCandidate != null) {
                builder = new NativeTreeBuilder(targetViewCandidate);
            }
        }
        // Called in every case, with null when there is no activity or no view at the point.
        callback.onResponse(builder);
    }

    @Override
    public void getViewPosition(JSONObject selector, final Callback<Rect> callback) {
        Activity act = activityTracker.getState().getActivity();
        Rect result = null;
        if (selector != null && act != null && act.getWindow() != null && act.getWindow().getDecorView() != null) {
            ViewGroup decorView = (ViewGroup) act.getWindow().getDecorView();
            View target = null;
            String type = null;
            try {
                // getString throws when the key is missing, which leaves type null and the result
                // null.
                type = selector.getString("type");
            } catch (JSONException ignored) {
            }
            if (type != null) {
                // Only the "hierarchy" type is handled; any other type leaves target, and so the
                // result, null.
                switch (type) {
                    case "hierarchy":
                        // optJSONArray gives null when viewElements is missing or not an array.
                        JSONArray array = selector.optJSONArray("viewElements");
                        target = PxUtils.findViewByPath(array, decorView);
                        break;
                }
                if (target != null) {
                    synchronized (NativeUIDelegate.location) {
                        target.getLocationOnScreen(NativeUIDelegate.location);
                        // Screen pixels: location plus measured width and height.
                        result = new Rect(location[0], location[1],
                                location[0] + target.getMeasuredWidth(),
                                location[1] + target.getMeasuredHeight());
                    }
                }
            }
        }
        callback.onResponse(result);
    }

    @Override
    public void startDomBuilder(UIDelegate.Callback<JSONObject> callback) {
        // The main looper is used so DOM builds read views on the UI thread. Its id comes from
        // getContainerViewClass, so it is "native".
        this.domBuilder = new NativeDomBuilder(new Handler(Looper.getMainLooper()),
                callback,
                activityTracker.getState().getActivity(),
                getContainerViewClass());
        // Registration lets the builder move to the next activity when the screen changes.
        activityTracker.addListener(this.domBuilder);
    }

    private ScrollStateListener scrollStateListener;

    @Override
    public void startScrollListener(UIDelegate.Callback<Boolean> callback) {
        // Each call starts a new thread, which ScrollStateListener.dispose ends by quitting its
        // looper.
        HandlerThread scrollThread = new HandlerThread("scroll-handler");
        scrollThread.start();
        this.scrollStateListener = new ScrollStateListener(new Handler(scrollThread.getLooper()),
                callback,
                activityTracker.getState().getActivity());
        activityTracker.addListener(this.scrollStateListener);
    }

    @Override
    public void startTrackingUserInteractions(final InteractionReport report, Activity activity) {
        List<Trackable> trackables = new ArrayList<>();
        TapTracker tapTracker = new TapTracker(new TapTracker.ContextGestureFactory(activity),
                new TapTracker.TapListener() {
                    @Override
                    public void onInteraction(Event.EventType eventType, View target, int eventCount) {
                        // Only TAP has a name; any other event type is reported with a null type.
                        String type = null;
                        switch (eventType) {
                            case TAP:
                                type = "TAP";
                                break;
                        }
                        // Each interaction is reported with a fresh path builder for the tapped
                        // view and the event count from the tracker.
                        report.onInteractionHappened(type, new NativeTreeBuilder(target), eventCount);
                    }
                });
        trackables.add(tapTracker);

        TrackerRegistry.track(activity, trackables);
    }

    @Override
    public void stopDomBuilder() {
        if (domBuilder != null) {
            // Unregistering first keeps the tracker from sending an activity change to a disposed
            // builder.
            activityTracker.removeListener(this.domBuilder);
            domBuilder.dispose();
            this.domBuilder = null;
        }
    }

    @Override
    public void stopScrollListener() {
        if (scrollStateListener != null) {
            activityTracker.removeListener(this.scrollStateListener);
            scrollStateListener.dispose();
            scrollStateListener = null;
        }
    }

    /**
     * Describes one view as the list of steps from the root down to it, along with its class and
     * on-screen frame.
     */
    static class NativeTreeBuilder implements TreeBuilder {
        private final View view;
        /**
         * Taken from the first view visited and reused for every level's id lookup.
         */
        private Resources resources;

        public NativeTreeBuilder(View view) {
            this.view = view;
        }

        /**
         * Walks upward from child, inserting each level at the front so the finished list runs
         * root first. maxLevels caps how many non-root levels are recorded.
         */
        private void collectHierarchy(List<ValueMap> result, View child, int maxLevels) {
            if (child == null || result == null) {
                return;
            }

            if (resources == null) {
                resources = child.getResources();
            }

            // When the cap runs out, the walk stops here and the list has no root entry.
            if (maxLevels <= 0) {
                return;
            }

            ViewParent parent = child.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;

                Class<? extends View> childClass = child.getClass();
                // Any failure stops the walk up the hierarchy
                try {
                    // childN is one plus the number of siblings before child. childClassN is one
                    // plus those that are instances of child's class, subclasses included. E.g.
                    // children [ImageView, TextView, ImageView] with child the second ImageView
                    // give childN 3 and childClassN 2.
                    int childTypeIndex = 1;
                    int totalChildrenCount = group.getChildCount();
                    int index = 1;
                    for (int i = 0; i < totalChildrenCount; i++) {
                        View viewAt = group.getChildAt(i);
                        // Identity comparison, so the loop stops at this exact child.
                        if (viewAt == child) {
                            break;
                        }
                        index++;
                        if (childClass.isInstance(viewAt)) {
                            childTypeIndex++;
                        }
                    }
                    ValueMap attributes = new ValueMap();
                    ValueMap hierarchy = new ValueMap();
                    int androidId = child.getId();
                    if (androidId != View.NO_ID) {
                        try {
                            attributes.putValue("id", resources.getResourceName(androidId));
                        } catch (Throwable ignored) {
                            // Ignore errors
                        }
                    }
                    // Item position of the child within a RecyclerView or AdapterView parent
                    int itemIndex = -1;
                    if (PxUtils.getChildAdapterPositionMethod != null && PxUtils.recyclerViewClass.isInstance(parent)) {
                        try {
                            Object oValue = PxUtils.getChildAdapterPositionMethod.invoke(parent, child);
                            if (oValue instanceof Integer) {
                                itemIndex = (int) oValue;
                            }
                        } catch (Exception ignored) {}
                    } else if (parent instanceof AdapterView) {
                        // Same item-position lookup as the DOM builder; INVALID_POSITION (-1) is
                        // filtered out below.
                        itemIndex = ((AdapterView) parent).getPositionForView(child);
                    }
                    if (itemIndex >= 0) {
                        // One-based, as in the DOM report: adapter position 4 is stored as 5.
                        hierarchy.putValue("itemIndex", itemIndex + 1);
                    }
                    hierarchy.putValue("className", childClass.getSimpleName());
                    hierarchy.putValue("childN", index);
                    hierarchy.putValue("childClassN", childTypeIndex);

                    // attributes is included only when a resource id was resolved.
                    if (attributes.size() != 0) {
                        hierarchy.putValue("attributes", attributes);
                    }

                    result.add(0, hierarchy);

                    // The parent becomes the next child, with one level fewer left.
                    collectHierarchy(result, group, maxLevels-1);
                } catch (Throwable ignored) {
                }
            } else {
                // The root itself is the path's first entry, which PxUtils.findViewByPath takes
                // as the container it starts from.
                result.add(0, new ValueMap().putValue("className", child.getClass().getSimpleName())
                        .putValue("childN", 1).putValue("childClassN", 1));
            }
        }

        @Override
        public List<ValueMap> build() {
            List<ValueMap> result = new ArrayList<>();
            // A view nested deeper than 100 levels gets a path without its root entry.
            int maxLevels = 100;
            collectHierarchy(result, this.view, maxLevels);
            return result;
        }

        @Override
        public String getTopViewClass() {
            // Fully qualified name, unlike the simple names used in the path entries.
            return view.getClass().getName();
        }

        @Override
        public Rect getFrame() {
            // Frame in screen pixels, using the measured size; the shared buffer is read under its
            // lock.
            synchronized (NativeUIDelegate.location) {
                view.getLocationOnScreen(location);
                return new Rect(location[0], location[1], location[0] + view.getMeasuredWidth(),
                        location[1] + view.getMeasuredHeight());
            }
        }
    }
}
