package com.brasario.px.mobile.tracker;

import android.app.Activity;
import android.view.Window;

import java.util.List;

/**
 * Puts one WindowCallbackDispatcher on an activity's window and registers trackables on it.
 */
public class TrackerRegistry {

    private TrackerRegistry() {
    }

    /**
     * The dispatcher is installed once per window; trackables already registered under the same
     * id are not added again.
     */
    public static void track(Activity activity, List<Trackable> trackables) {
        Window window = activity.getWindow();
        WindowCallbackDispatcher dispatcher;
        // A dispatcher already on the window is reused, so repeated calls for one activity never
        // stack dispatchers.
        if (window.getCallback() instanceof WindowCallbackDispatcher) {
            dispatcher = (WindowCallbackDispatcher) window.getCallback();
        } else {
            // The new dispatcher replaces the window's callback. It is built from the activity
            // itself.
            dispatcher = new WindowCallbackDispatcher(activity);
            window.setCallback(dispatcher);
        }
        for (Trackable trackable : trackables) {
            dispatcher.addListener(trackable);
        }
    }
}
