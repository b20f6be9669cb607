/*
 * Stand-in for React Native's Android runtime (not React Native itself): only the members this app calls,
 * so the app starts on the JVM under Robolectric without the native JS engine or a JS bundle.
 */
package com.facebook.react.bridge;

/** Stands for the JS engine's context; no engine runs here, so it holds nothing. */
public class JavaScriptContextHolder {
  /**
   * The pointer is dropped here; React Native keeps it for get().
   */
  public JavaScriptContextHolder(long context) {
  }
}
