/*
 * Stand-in for React Native's Android runtime (not React Native itself): only the members this app calls,
 * so the app starts on the JVM under Robolectric without the native JS engine or a JS bundle.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private ReactRootView reactRootView;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected void onCreate(Bundle savedInstanceState) {
    if (mainComponentName != null) {
      loadApp(mainComponentName);
    }
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(getContext());
  }

  protected void loadApp(String appKey) {
    reactRootView = createRootView();
    ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
    reactRootView.startReactApplication(host.getReactInstanceManager(), appKey);
    activity.setContentView(reactRootView);
  }

  protected Context getContext() {
    return activity;
  }

  protected Activity getPlainActivity() {
    return activity;
  }
}
