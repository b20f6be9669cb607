/*
 * Stand-in for React Native's Android runtime (not React Native itself): only the members this app calls,
 * so the app starts on the JVM under Robolectric without the native JS engine or a JS bundle.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final List<ReactPackage> packages;
  private List<Object> viewManagers;

  ReactInstanceManager(List<ReactPackage> packages) {
    this.packages = packages;
  }

  /** View managers of every package, created once and then reused. */
  public List<Object> getOrCreateViewManagers(ReactApplicationContext context) {
    if (viewManagers == null) {
      viewManagers = new ArrayList<>();
      for (ReactPackage reactPackage : packages) {
        viewManagers.addAll(reactPackage.createViewManagers(context));
      }
    }
    return viewManagers;
  }
}
