/*
 * Gives the React Native TurboModule manager a delegate built over the app's ReactPackage list.
 * The nested Builder's build is the factory that receives the application context and packages.
 */
package com.dalvomex.app.newarchitecture.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * TurboModule manager delegate for the app's packages.
 */
public class MainApplicationTurboModuleManagerDelegate
    extends ReactPackageTurboModuleManagerDelegate {

  protected MainApplicationTurboModuleManagerDelegate(
      ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
    // All module lookup is inherited from the parent delegate.
    super(reactApplicationContext, packages);
  }

  public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {
    @Override
    protected MainApplicationTurboModuleManagerDelegate build(
        ReactApplicationContext context, List<ReactPackage> packages) {
      return new MainApplicationTurboModuleManagerDelegate(context, packages);
    }
  }
}
