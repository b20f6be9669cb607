/*
 * Stand-in for React Native's Android runtime (not React Native itself): only the members this app calls,
 * so the app starts on the JVM under Robolectric without the native JS engine or a JS bundle.
 */
package com.facebook.react.fabric;

/** React Native's built-in components. */
public class CoreComponentsRegistry {
  private CoreComponentsRegistry() {
  }

  public static CoreComponentsRegistry register(ComponentFactory componentFactory) {
    CoreComponentsRegistry registry = new CoreComponentsRegistry();
    componentFactory.register(registry);
    return registry;
  }
}
