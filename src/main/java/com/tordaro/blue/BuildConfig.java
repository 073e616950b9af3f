package com.tordaro.blue;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.tordaro.blue";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.34.6";
  // Fields from build type: release
  public static final boolean DEMO_BUILD = false;
}
