package com.torvemex.recycle;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torvemex.recycle";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "v3.10.2";
  public static final String OAK = "YOUR_APP_KEY";
  public static final String UTSVersion = "44364638353035";
}
