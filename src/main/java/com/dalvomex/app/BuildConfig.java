package com.dalvomex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.advisorlynx.mobileadvisor.SBC";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "5.3.0";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String HAS_EXCEPTION_TRACKING = "true";
  public static final String APP_ID = "com.advisorlynx.mobileadvisor.SBC";
  public static final String APP_COLOR = "blue";
  public static final String APP_ENV = "production";
  public static final String CODEPUSH_ANDROID_DEPLOYMENT_KEY = "YOUR_CODEPUSH_ANDROID_DEPLOYMENT_KEY";
  public static final String CODEPUSH_IOS_DEPLOYMENT_KEY = "YOUR_CODEPUSH_IOS_DEPLOYMENT_KEY";
}
