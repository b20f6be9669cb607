/*
 * Starts MainActivity against the StubServer with no assertions, waits, then prints the decor view
 * tree and every request the server got, for reading by hand.
 */
package com.dalvomex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * Starts the app under Robolectric against the stand-in server and prints what it shows:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  private static StubServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new StubServer(new File("stubs/server/data"), 8780).start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Test
  public void start() throws Exception {
    // Sends Android log output to stdout alongside the printout.
    ShadowLog.stream = System.out;
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Wall-clock time for background work to send its requests; the main looper is not idled here.
    Thread.sleep(2000);
    System.out.println("== " + activity.getClass().getName() + " view tree");
    print(activity.getWindow().getDecorView(), "");
    System.out.println("== requests the stand-in server received");
    for (String request : server.requests()) {
      System.out.println(request);
    }
  }

  /**
   * Depth first, two more spaces per level; each line holds the class name, the resource id only
   * when one is set, the size in pixels and "shown" when visible.
   */
  private static void print(View view, String indent) {
    String id = view.getId() == View.NO_ID ? "" : " id=" + view.getResources().getResourceName(view.getId());
    System.out.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight()
        + (view.isShown() ? " shown" : ""));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
