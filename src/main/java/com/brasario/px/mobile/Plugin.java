/*
 * Base class for SDK plugins. All hooks except applySettings and handleEvent do nothing by
 * default, accepts returns true, and handleJson returns false. Both the enabled state and the
 * current Activity come from the shared ScreenStateManager state. A PluginFactory builds each
 * plugin from the project settings, the BrasarioPX instance and that manager.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

abstract class Plugin {

    protected final ScreenStateManager sdkContext;
    protected Logger logger;

    Plugin(Logger sdkLogger, ScreenStateManager sdkContext) {
        logger = sdkLogger;
        this.sdkContext = sdkContext;
    }

    void onEvent(int type, String extra) {}

    abstract void applySettings(ProjectSettings settings, BrasarioPX instance);

    void onIntent(Intent intent) {}

    boolean handleJson(JSONObject jsonObject) {
        return false;
    }

    boolean isEnabled() {
        // Evaluated on every call, so it follows the manager's current state rather than a value
        // saved earlier.
        return sdkContext.getState().isActive();
    }

    boolean accepts(Event event) {
        return true;
    }

    void onReset() {}

    public Activity getActivity() {
        // The Activity is looked up in the shared state on each call and is not kept by the
        // plugin.
        return sdkContext.getState().getActivity();
    }

    abstract void handleEvent(Event event);

    void onActivityEvent(ActivityLifecycleEvent event,
                         Activity activity, Bundle savedInstanceState) {}

    void onScreen(ScreenEventData screenEvent) {}

    void onCommand(PluginCommand command) {}

    void onPair(String oldValue, String newValue) {}

    void onShutdown() {}

    interface PluginFactory {
        Plugin create(ProjectSettings settings, BrasarioPX px, ScreenStateManager sdkContext);
    }
    enum ActivityLifecycleEvent {
        ActivityCreated, ActivityStarted, ActivityResumed, ActivityPaused, ActivityStopped, ActivitySaveInstanceState, ActivityDestroyed
    }

    enum PluginCommand {
        Flush, Reset, Shutdown
    }
}
