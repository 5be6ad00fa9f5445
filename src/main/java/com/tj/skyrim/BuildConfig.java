package com.tj.skyrim;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tj.skyrim";
  public static final String VERSION_NAME = "1.1.7";
  public static final String BUILD_TYPE = "release";
  public static final boolean DUAL = false;
  public static final int VERSION_CODE = 1107;
}
