package com.brasario.px.mobile;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

import org.json.JSONObject;

/**
 * Finds, describes and watches the app's views for the SDK.
 */
interface UIDelegate {

    String getContainerViewClass();

    /**
     * Answers with a TreeBuilder for the view under point, or with an error.
     */
    void getViewAtPosition(Point point, Callback<TreeBuilder> callback);

    void getViewPosition(JSONObject view, Callback<Rect> callback);

    void startDomBuilder(Callback<JSONObject> callback);

    void startScrollListener(Callback<Boolean> callback);

    void startTrackingUserInteractions(InteractionReport report, Activity activity);

    void stopDomBuilder();

    void stopScrollListener();

    /**
     * Results and failures of the delegate's requests come back here instead of as return values.
     */
    interface Callback<T> {
        void onResponse(T response);

        void onError(Exception e);
    }

    /**
     * A found view: the path from the root down to it, its class and its rect on screen.
     */
    interface TreeBuilder {
        /**
         * The path runs root first, ending at the found view.
         */
        List<ValueMap> build();

        String getTopViewClass();

        Rect getFrame();
    }

    interface InteractionReport {
        void onInteractionHappened(String type, TreeBuilder nav, int nodeUsed);
    }
}
