package com.samsung.android.alive.service;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.samsung.android.alive.service";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1300010003;
  public static final String VERSION_NAME = "13.0.00.10";
  public static final boolean ENABLE_OPTIMAZATION = true;
}
