/*
 * Stand-in for React Native's Android runtime (not React Native itself): only the members this app calls,
 * so the app starts on the JVM under Robolectric without the native JS engine or a JS bundle.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Made from the host's packages and settings. With no JS engine here, developer support, the JS
 * module and the TurboModule delegate builder are taken and not used.
 */
public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private final JSIModulePackage jsiModulePackage;
  private List<Object> viewManagers;
  private List<JSIModuleSpec> jsiModules;

  ReactInstanceManager(Application application, List<ReactPackage> packages, boolean useDeveloperSupport,
      String jsMainModulePath, ReactPackageTurboModuleManagerDelegate.Builder turboModuleManagerDelegateBuilder,
      JSIModulePackage jsiModulePackage) {
    this.application = application;
    this.packages = packages;
    this.jsiModulePackage = jsiModulePackage;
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

  /**
   * Creates the React context and loads the JSI modules the first time a root view starts; a Fabric
   * root view takes its UIManager from the UIManager module.
   */
  void attachRootView(ReactRootView rootView) {
    if (jsiModules == null) {
      ReactApplicationContext reactContext = new ReactApplicationContext(application);
      jsiModules = jsiModulePackage == null ? new ArrayList<>()
          : jsiModulePackage.getJSIModules(reactContext, new JavaScriptContextHolder(0));
    }
    for (JSIModuleSpec<?> spec : jsiModules) {
      if (rootView.isFabric() && spec.getJSIModuleType() == JSIModuleType.UIManager) {
        spec.getJSIModuleProvider().get();
      }
    }
  }
}
