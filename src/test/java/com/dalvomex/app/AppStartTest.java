/*
 * Starts the StubServer on the checked-in data and lets Robolectric create the application from
 * the manifest. It then opens MainActivity and checks the React root view it shows and that the
 * SDK asked the server for its settings.
 */
package com.dalvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.zoontek.rnbootsplash.RNBootSplash;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  private static StubServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    // The data directory is used in place here, not copied as in SdkTests.
    server = new StubServer(new File("stubs/server/data"), 8780).start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Test
  public void manifestStartsTheSdkAndMainActivityShowsTheRootView() throws Exception {
    MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    assertNotNull(application.getBrasarioPX());

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertEquals("OrionMobile", activity.getReactActivityDelegate().getMainComponentName());
    // The splash was set up on this activity before loadApp put any content on screen.
    assertSame(activity, RNBootSplash.getActivity());
    assertEquals(0, RNBootSplash.getContentViewsAtInit());
    ViewGroup content = activity.findViewById(android.R.id.content);
    ReactRootView rootView = (ReactRootView) content.getChildAt(0);
    assertEquals("OrionMobile", rootView.getAppKey());
    // The root view uses Fabric exactly when the build enables the new architecture.
    assertEquals(BuildConfig.IS_NEW_ARCHITECTURE_ENABLED, rootView.isFabric());
    assertTrue(rootView.isShown());

    // The settings request runs in the background, so this polls every 20 ms for up to 10 s;
    // startsWith allows more query text after the key.
    long deadline = System.currentTimeMillis() + 10000;
    while (server.requests().stream().noneMatch(r -> r.startsWith("GET /rte/v2/mobile/config?apiKey=AP-DALVOMEX-2"))) {
      assertTrue("settings request not received", System.currentTimeMillis() < deadline);
      Thread.sleep(20);
    }
  }
}
