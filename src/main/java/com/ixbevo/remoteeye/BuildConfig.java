package com.ixbevo.remoteeye;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixbevo.danobat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "buildGooglePlay";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "@string/version";
  public static final boolean AUTOUPDATE_ENABLED = false;
}
