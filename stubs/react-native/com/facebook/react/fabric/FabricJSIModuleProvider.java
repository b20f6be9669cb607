/*
 * Stand-in for React Native's Android runtime (not React Native itself): only the members this app calls,
 * so the app starts on the JVM under Robolectric without the native JS engine or a JS bundle.
 */
package com.facebook.react.fabric;

import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.ViewManagerRegistry;

/** Builds the Fabric UIManager from the components and view managers it is given. */
public class FabricJSIModuleProvider implements JSIModuleProvider<UIManager> {
  private final ComponentFactory componentFactory;
  private final ViewManagerRegistry viewManagerRegistry;

  public FabricJSIModuleProvider(ReactApplicationContext reactApplicationContext,
      ComponentFactory componentFactory, EmptyReactNativeConfig config,
      ViewManagerRegistry viewManagerRegistry) {
    this.componentFactory = componentFactory;
    this.viewManagerRegistry = viewManagerRegistry;
  }

  public ComponentFactory getComponentFactory() {
    return componentFactory;
  }

  public ViewManagerRegistry getViewManagerRegistry() {
    return viewManagerRegistry;
  }

  /**
   * An empty UIManager here; React Native builds and binds a FabricUIManager.
   */
  @Override
  public UIManager get() {
    return new UIManager() {};
  }
}
