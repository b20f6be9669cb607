/*
 * Builds a JSON description of the current activity's view tree and hands it to a callback. Each
 * view is recorded with its class name, its rect in density-independent units relative to the web
 * view container, its resource id and its adapter item position. Layout and scroll events on the
 * decor view reschedule the build 300 ms later on the given handler, so a burst of events yields
 * one report. A change of activity moves the listeners to the new decor view and schedules an
 * immediate build. dispose() unregisters the listeners and, when a handler was given, cancels the
 * pending run and clears the callback.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import com.brasario.px.mobile.internal.PxUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NativeDomBuilder implements ScreenStateManager.ActivityListener {

    private UIDelegate.Callback<JSONObject> callback;
    private String id;
    private ViewGroup decorView;
    /**
     * On-screen position of the web view container, subtracted from every reported rect. It keeps
     * its last value when the container is not found, and is 0 until one is.
     */
    private float originTop = 0, originLeft = 0;
    private Handler handler;
    private final Runnable task;
    /**
     * Pixels per density-independent unit, read once from the first activity; e.g. a width of 300
     * px at density 2.0 is reported as 150.
     */
    private final float density;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Layout passes can come in quick succession; each one pushes the build back another
            // 300 ms.
            scheduleUpdate(300);
        }
    };

    private final ViewTreeObserver.OnScrollChangedListener scrollListener =
            new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            scheduleUpdate(300);
        }
    };

    NativeDomBuilder(Handler handler,
                     UIDelegate.Callback<JSONObject> callback,
                     Activity activity,
                     String id) {

        this.callback = callback;
        this.id = id;

        this.handler = handler;
        this.task = new Task.VoidTask(null) {
            @Override
            protected String describe() {
                return "NativeDomBuilder - Dom Builder tracking";
            }

            @Override
            public void onResult() {
                // dispose() nulls the callback, so a task already queued on the handler
                // becomes a no-op instead of reporting.
                if (NativeDomBuilder.this.callback != null) {
                    try {
                        // The container is looked up on every run because the activity and its
                        // layout can change between runs.
                        View webViewContainer = decorView.findViewById(R.id.gpx_web_view_container);
                        if(webViewContainer != null) {
                            Rect webViewContainerRect = new Rect();
                            webViewContainer.getGlobalVisibleRect(webViewContainerRect);
                            NativeDomBuilder.this.originTop = webViewContainerRect.top;
                            NativeDomBuilder.this.originLeft = webViewContainerRect.left;
                        }

                        JSONObject result = new JSONObject();
                        JSONObject topLevel = new JSONObject();
                        // This entry stands for the decor view itself; buildTree supplies
                        // everything below it, but the root gets no rect or id.
                        topLevel.put("className", decorView.getClass().getSimpleName());
                        JSONArray children = buildTree(decorView);
                        topLevel.put("children", children);
                        // componentTree is an array that always holds this single root entry.
                        JSONArray treeBuilderResults = new JSONArray().put(topLevel);
                        result.put("componentTree", treeBuilderResults);
                        // The id given to the constructor; NativeUIDelegate passes its container
                        // view class here.
                        result.put("id", NativeDomBuilder.this.id);
                        NativeDomBuilder.this.callback.onResponse(result);
                    } catch (JSONException ignored) {
                        // Should not happen
                    }
                }
            }
        };

        // Read only here, so a later activity with another density still uses this value.
        this.density = activity.getResources().getDisplayMetrics().density;

        // Needs task and handler already set, because this registers the listeners on the first
        // decor view and posts a build with no delay.
        onActivityChanged(activity);
    }

    /**
     * Depth-first walk in child order. Views whose class lives in this library's own package are
     * skipped together with their whole subtree.
     */
    private JSONArray buildTree(ViewGroup parent) {
        JSONArray children = new JSONArray();
        Resources resources = parent.getResources();
        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            View child = parent.getChildAt(i);
            if (child != null && !child.getClass().getName().startsWith("com.brasario.px.mobile.")) {
                try {
                    JSONObject jsonChild = new JSONObject();
                    jsonChild.put("className", child.getClass().getSimpleName());

                    JSONObject rectJson = new JSONObject();
                    int[] location = new int[2];
                    child.getLocationOnScreen(location);

                    // Screen location plus measured size, in pixels, before conversion.
                    Rect rect = new Rect(
                            location[0],
                            location[1],
                            location[0] + child.getMeasuredWidth(),
                            location[1] + child.getMeasuredHeight()
                    );
                    // E.g. a child at screen y 500, with the container top at 100 and density 2.0,
                    // is reported at y = (500 - 100) / 2 = 200.
                    rectJson.put("y", (rect.top - this.originTop) / this.density);
                    rectJson.put("x", (rect.left - this.originLeft) / this.density);
                    rectJson.put("h", rect.height() / this.density);
                    rectJson.put("w", rect.width() / this.density);
                    jsonChild.put("rect", rectJson);

                    int androidId = child.getId();
                    if (androidId != View.NO_ID) {
                        try {
                            // getResourceName throws for ids it can't resolve; in that case the id
                            // is simply left out.
                            jsonChild.put("id", resources.getResourceName(androidId));
                        } catch (Throwable ignored) {
                            // Ignore errors
                        }
                    }

                    // Item position of the child within a RecyclerView or AdapterView parent
                    int itemIndex = -1;
                    // RecyclerView is reached by reflection, and only when PxUtils found its
                    // getChildAdapterPosition method and the parent is of that class.
                    if (PxUtils.getChildAdapterPositionMethod != null && PxUtils.recyclerViewClass.isInstance(parent)) {
                        try {
                            Object oValue = PxUtils.getChildAdapterPositionMethod.invoke(parent, child);
                            if (oValue instanceof Integer) {
                                itemIndex = (int) oValue;
                            }
                        } catch (Exception ignored) {}
                    } else if (parent instanceof AdapterView) {
                        // AdapterView reports INVALID_POSITION (-1) for a view it doesn't hold,
                        // which the check below filters out.
                        itemIndex = ((AdapterView<?>) parent).getPositionForView(child);
                    }

                    if (itemIndex >= 0) {
                        // Reported one-based: adapter position 0 becomes itemIndex 1.
                        jsonChild.put("itemIndex", itemIndex + 1);
                    }

                    // Only groups that have children get a children key; leaves and empty groups
                    // have none.
                    if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                        jsonChild.put("children", buildTree((ViewGroup) child));
                    }

                    children.put(jsonChild);
                } catch (JSONException e) {
                    // A child whose JSON fails is dropped and its siblings are still processed.
                    e.printStackTrace();
                }
            }
        }
        return children;
    }

    /**
     * Removing the pending run before posting restarts the delay, so a build happens only after
     * events stop for timing milliseconds.
     */
    private void scheduleUpdate(int timing) {
        if (handler != null && task != null) {
            handler.removeCallbacks(task);
            handler.postDelayed(task, timing);
        }
    }

    private void registerListeners() {
        if (decorView != null) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            decorView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    private void unregisterListeners() {
        // Removal is done only from API 16 on, where removeOnGlobalLayoutListener exists; on older
        // levels nothing is removed.
        if (decorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            decorView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
    }

    void dispose() {
        unregisterListeners();
        if (handler != null && task != null) {
            handler.removeCallbacks(task);
            // Without a handler, scheduleUpdate posts nothing from here on.
            handler = null;
            callback = null;
        }
        decorView = null;
    }

    @Override
    public void onActivityChanged(Activity activity) {
        // The old decor view must be unhooked before the reference is replaced, or its listeners
        // would keep firing for the previous screen.
        unregisterListeners();
        decorView = (ViewGroup) activity.getWindow().getDecorView();
        registerListeners();
        // Delay 0 so the new screen is reported right away rather than after the next layout or
        // scroll.
        this.scheduleUpdate(0);
    }
}
