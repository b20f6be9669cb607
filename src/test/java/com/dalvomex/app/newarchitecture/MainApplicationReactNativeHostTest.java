/*
 * Checks the app's MainApplicationReactNativeHost: its basic settings, and that its JSI module
 * package yields exactly one UIManager module. That module's Fabric provider combines the core
 * component registry with the app's MainComponentsRegistry and shares its view managers with the
 * host's instance manager.
 */
package com.dalvomex.app.newarchitecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvomex.app.BuildConfig;
import com.dalvomex.app.MainApplication;
import com.dalvomex.app.newarchitecture.components.MainComponentsRegistry;
import com.dalvomex.app.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.FabricJSIModuleProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationReactNativeHostTest {

  @Test
  public void hostServesPackagesAndBuildsTheFabricProvider() {
    MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    // The cast holds only if MainApplication returns this host type.
    MainApplicationReactNativeHost host = (MainApplicationReactNativeHost) application.getReactNativeHost();

    // Developer support follows the debug build flag.
    assertEquals(BuildConfig.DEBUG, host.getUseDeveloperSupport());
    assertEquals("index", host.getJSMainModuleName());
    assertNotNull(host.getPackages());
    assertTrue(host.getReactPackageTurboModuleManagerDelegateBuilder()
        instanceof MainApplicationTurboModuleManagerDelegate.Builder);

    ReactApplicationContext context = new ReactApplicationContext(application);
    List<JSIModuleSpec> specs = host.getJSIModulePackage().getJSIModules(context, new JavaScriptContextHolder(0));
    assertEquals(1, specs.size());
    assertEquals(JSIModuleType.UIManager, specs.get(0).getJSIModuleType());

    FabricJSIModuleProvider provider = (FabricJSIModuleProvider) specs.get(0).getJSIModuleProvider();
    List<Object> registries = provider.getComponentFactory().getRegistries();
    // Order is checked too: core components first, then the app's own registry.
    assertEquals(2, registries.size());
    assertTrue(registries.get(0) instanceof CoreComponentsRegistry);
    assertTrue(registries.get(1) instanceof MainComponentsRegistry);
    // assertSame requires the very list the instance manager returns, not an equal copy.
    assertSame(host.getReactInstanceManager().getOrCreateViewManagers(context),
        provider.getViewManagerRegistry().getViewManagers());
  }
}
