package com.dalvomex.app.newarchitecture.components;

import com.facebook.react.fabric.ComponentFactory;

/**
 * Registers the app's own Fabric components with the component factory.
 */
public class MainComponentsRegistry {

  private MainComponentsRegistry(ComponentFactory componentFactory) {
    // Registration happens in the constructor, and register is the only way to build one.
    componentFactory.register(this);
  }

  public static MainComponentsRegistry register(ComponentFactory componentFactory) {
    return new MainComponentsRegistry(componentFactory);
  }
}
