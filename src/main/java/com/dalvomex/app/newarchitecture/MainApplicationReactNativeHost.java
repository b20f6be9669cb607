/*
 * Configures the React Native host for the new architecture. Developer support follows the build's
 * debug flag, packages come from the autolinked PackageList, the JS entry module is index, and
 * turbo modules use the app's delegate builder. Its JSI module package supplies a single UIManager
 * module, built on request by a Fabric provider that combines the core and app component
 * registries with the instance manager's view managers.
 */
package com.dalvomex.app.newarchitecture;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.EmptyReactNativeConfig;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.dalvomex.app.BuildConfig;
import com.dalvomex.app.newarchitecture.components.MainComponentsRegistry;
import com.dalvomex.app.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;

import java.util.ArrayList;
import java.util.List;

public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // BuildConfig.DEBUG is false in this build, so developer support is off.
    return BuildConfig.DEBUG;
  }

  @Override
  protected List<ReactPackage> getPackages() {
    return new PackageList(this).getPackages();
  }

  @Override
  protected String getJSMainModuleName() {
    // Entry module name, resolved to index.js when the bundle is served by the packager.
    return "index";
  }

  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
    return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  @Override
  protected JSIModulePackage getJSIModulePackage() {
    return new JSIModulePackage() {
      @Override
      public List<JSIModuleSpec> getJSIModules(
          final ReactApplicationContext reactApplicationContext,
          final JavaScriptContextHolder jsContext) {
        // Only one spec is added, so Fabric's UIManager is the sole JSI module this package
        // provides.
        final List<JSIModuleSpec> specs = new ArrayList<>();

        specs.add(
            new JSIModuleSpec() {
              @Override
              public JSIModuleType getJSIModuleType() {
                return JSIModuleType.UIManager;
              }

              @Override
              public JSIModuleProvider<UIManager> getJSIModuleProvider() {
                // Core components are registered first and the app registry after, so one factory
                // holds both sets.
                final ComponentFactory componentFactory = new ComponentFactory();
                CoreComponentsRegistry.register(componentFactory);

                // Here we register a Components Registry.
                MainComponentsRegistry.register(componentFactory);

                // Uses the host's own instance manager so Fabric gets the same view managers,
                // created or fetched for this context.
                final ReactInstanceManager reactInstanceManager = getReactInstanceManager();

                ViewManagerRegistry viewManagerRegistry =
                    new ViewManagerRegistry(
                        reactInstanceManager.getOrCreateViewManagers(reactApplicationContext));

                // EmptyReactNativeConfig supplies no overrides, so Fabric runs with its default
                // settings.
                return new FabricJSIModuleProvider(
                    reactApplicationContext,
                    componentFactory,
                    new EmptyReactNativeConfig(),
                    viewManagerRegistry);
              }
            });

        return specs;
      }
    };
  }
}
