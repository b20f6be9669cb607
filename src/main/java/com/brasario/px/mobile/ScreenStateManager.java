/*
 * Keeps one immutable ScreenState and has each setter swap in a copy with one field changed, so a
 * reader holding a state object keeps a consistent snapshot. Activity listeners are held through
 * weak references and are told about each setActivity. The activity itself is also held weakly
 * inside the state.
 */
package com.brasario.px.mobile;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages state of the Engagement SDK such as Current Activity, Screen event & components
 * associated with it. This also allows runtime modules to register and query screen related data
 */
public class ScreenStateManager {

  /**
   * Weak references, so registering does not keep a listener alive; cleared entries are skipped
   * when listeners are notified.
   */
  private final ArrayList<WeakReference<ActivityListener>> listeners = new ArrayList<WeakReference<ActivityListener>>();
  /**
   * Starts in the background and not editing, previewing, active or blocked, with no activity or
   * screen.
   */
  private ScreenState state = new ScreenState(false, null, null, false, false, false, false);

  ScreenStateManager() {
  }

  /**
   * Set new activity for state shared between runtime modules
   */
  ScreenStateManager setActivity(Activity activity) {
    // The new state is stored before listeners run, so they read the new activity from getState.
    this.state = state.withActivity(activity);
    for (WeakReference<ActivityListener> listener : listeners) {
      if (listener != null && listener.get() != null) {
        listener.get().onActivityChanged(activity);
      }
    }
    return this;
  }

  public ScreenState getState() {
    return state;
  }

  ScreenStateManager setScreenEvent(ScreenEventData screenEvent) {
    this.state = state.withScreenEvent(screenEvent);
    return this;
  }

  ScreenStateManager setEditing(boolean editing) {
    this.state = state.withEditing(editing);
    return this;
  }

  public void addListener(ActivityListener listener) {
    listeners.add(new WeakReference<ActivityListener>(listener));
  }

  ScreenStateManager setForeground(boolean foreground) {
    this.state = state.withForeground(foreground);
    return this;
  }

  /**
   * Compares by identity and removes every entry that refers to the listener.
   */
  public void removeListener(ActivityListener listener) {
    Iterator<WeakReference<ActivityListener>> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      WeakReference<ActivityListener> ref = iterator.next();
      if (ref.get() == listener) {
        iterator.remove();
      }
    }
  }

  ScreenStateManager setPreviewing(boolean previewing) {
    this.state = state.withPreviewing(previewing);
    return this;
  }

  ScreenStateManager setActive(boolean active) {
    this.state = state.withActive(active);
    return this;
  }

  ScreenStateManager setBlocked(boolean blocked) {
    this.state = state.withBlocked(blocked);
    return this;
  }

  interface ActivityListener {

    void onActivityChanged(Activity activity);
  }

  /**
   * Screen state object. This is immutable & holds state such as whether the app is in
   * foreground or background, current activity & associated {@link ScreenEventData}
   */
  public static class ScreenState {

    private final boolean foreground;
    private final ScreenEventData screenEvent;
    private final boolean editing;
    private final boolean previewing;
    private final boolean active;
    private final boolean blocked;
    /**
     * Held weakly, so getActivity returns null once the activity has been collected.
     */
    private final WeakReference<Activity> activityRef;

    private ScreenState(boolean foreground, ScreenEventData screenEvent, Activity activity,
        boolean editing, boolean previewing, boolean active, boolean blocked) {
      this.foreground = foreground;
      this.screenEvent = screenEvent;
      this.activityRef = new WeakReference<Activity>(activity);
      this.editing = editing;
      this.previewing = previewing;
      this.active = active;
      this.blocked = blocked;
    }

    private ScreenState withActivity(Activity activity) {
      return new ScreenState(foreground, screenEvent, activity, editing, previewing, active, blocked);
    }

    private ScreenState withScreenEvent(ScreenEventData screenEvent) {
      // Each copy reads the activity again through getActivity, so a collected activity carries
      // over as null.
      return new ScreenState(foreground, screenEvent, getActivity(), editing, previewing, active, blocked);
    }

    private ScreenState withEditing(boolean editing) {
      return new ScreenState(foreground, screenEvent, getActivity(), editing, previewing, active, blocked);
    }

    private ScreenState withForeground(boolean foreground) {
      return new ScreenState(foreground, screenEvent, getActivity(), editing, previewing, active, blocked);
    }

    private ScreenState withPreviewing(boolean previewing) {
      return new ScreenState(foreground, screenEvent, getActivity(), editing, previewing, active, blocked);
    }

    private ScreenState withActive(boolean active) {
      return new ScreenState(foreground, screenEvent, getActivity(), editing, previewing, active, blocked);
    }

    private ScreenState withBlocked(boolean blocked) {
      return new ScreenState(foreground, screenEvent, getActivity(), editing, previewing, active, blocked);
    }

    public Activity getActivity() {
      return activityRef.get();
    }

    public ScreenEventData getScreenEvent() {

      return screenEvent;
    }

    public boolean isEditing() {
      return editing;
    }

    public boolean isForeground() {
      return foreground;
    }

    public boolean isPreviewing() {
      return previewing;
    }

    /**
     * True once the SDK started with the client switched on.
     */
    public boolean isActive() {
      return active;
    }

    /**
     * True once the server has refused the SDK's events.
     */
    public boolean isBlocked() {
      return blocked;
    }

    /**
     * True while the app is out of the foreground.
     */
    public boolean isSuspended() {
      return !foreground;
    }
  }
}
