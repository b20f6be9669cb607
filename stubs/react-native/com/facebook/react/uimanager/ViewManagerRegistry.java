/*
 * Stand-in for React Native's Android runtime (not React Native itself): only the members this app calls,
 * so the app starts on the JVM under Robolectric without the native JS engine or a JS bundle.
 */
package com.facebook.react.uimanager;

import java.util.List;

public class ViewManagerRegistry {
  private final List<Object> viewManagers;

  public ViewManagerRegistry(List<Object> viewManagers) {
    this.viewManagers = viewManagers;
  }

  public List<Object> getViewManagers() {
    return viewManagers;
  }
}
