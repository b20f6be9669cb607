package com.dalvomex.app;

import android.app.Application;

import com.brasario.px.mobile.BrasarioPX;
import com.dalvomex.app.newarchitecture.MainApplicationReactNativeHost;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;

/**
 * Serves the React Native host and starts the engagement SDK with the API key and server address
 * from the app's resources.
 */
public class MainApplication extends Application implements ReactApplication {

  /**
   * Built once with this application and handed out by getReactNativeHost.
   */
  private final ReactNativeHost reactNativeHost = new MainApplicationReactNativeHost(this);
  private BrasarioPX brasarioPX;

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  public BrasarioPX getBrasarioPX() {
    return brasarioPX;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created in onCreate, so getBrasarioPX returns null until the application has been created.
    brasarioPX = new BrasarioPX(this, getString(R.string.px_api_key),
        getString(R.string.px_server_url));
  }
}
