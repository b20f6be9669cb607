/*
 * Stand-in for React Native's Android runtime (not React Native itself): only the members this app calls,
 * so the app starts on the JVM under Robolectric without the native JS engine or a JS bundle.
 */
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/** The autolinked native packages; this stand-in links none. */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public List<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
