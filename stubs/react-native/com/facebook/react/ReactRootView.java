/*
 * Stand-in for React Native's Android runtime (not React Native itself): only the members this app calls,
 * so the app starts on the JVM under Robolectric without the native JS engine or a JS bundle.
 */
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

/** The view React Native renders into; with no JS engine here it stays an empty frame. */
public class ReactRootView extends FrameLayout {
  private boolean fabric;
  private String appKey;

  public ReactRootView(Context context) {
    super(context);
  }

  public void setIsFabric(boolean fabric) {
    this.fabric = fabric;
  }

  public boolean isFabric() {
    return fabric;
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
    this.appKey = moduleName;
    reactInstanceManager.attachRootView(this);
  }

  public String getAppKey() {
    return appKey;
  }
}
