package com.valtazo.pirates;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valtazo.ninjas";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ninjas";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "1.8.7";
}
