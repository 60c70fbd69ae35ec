package com.ixbenix.rsda;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ibigroup.mobile.rsda.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rsda";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "2.0";
}
