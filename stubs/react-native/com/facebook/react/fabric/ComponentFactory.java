/*
 * Stand-in for React Native's Android runtime (not React Native itself): only the members this app calls,
 * so the app starts on the JVM under Robolectric without the native JS engine or a JS bundle.
 */
package com.facebook.react.fabric;

import java.util.ArrayList;
import java.util.List;

/** Collects the component registries, in the order they register. */
public class ComponentFactory {
  private final List<Object> registries = new ArrayList<>();

  public void register(Object registry) {
    registries.add(registry);
  }

  public List<Object> getRegistries() {
    return registries;
  }
}
