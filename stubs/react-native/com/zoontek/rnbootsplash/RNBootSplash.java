/*
 * Stand-in for react-native-bootsplash (not the library itself): init records the activity whose
 * splash is set up and how many views its content held then, as JS would later hide the splash.
 */
package com.zoontek.rnbootsplash;

import android.app.Activity;
import android.view.ViewGroup;

public class RNBootSplash {
  private static Activity activity;
  private static int contentViewsAtInit;

  public static void init(Activity activity) {
    RNBootSplash.activity = activity;
    contentViewsAtInit = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
  }

  public static Activity getActivity() {
    return activity;
  }

  public static int getContentViewsAtInit() {
    return contentViewsAtInit;
  }
}
