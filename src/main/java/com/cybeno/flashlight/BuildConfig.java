package com.cybeno.flashlight;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cybeno.flashlight";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "name";
  public static final int VERSION_CODE = 111;
  public static final String VERSION_NAME = "1.1.1";
  public static final boolean IS_APPNAME_DD = false;
  public static final boolean IS_BDAPI = false;
  public static final boolean isHaveWeekDayNotifi = false;
  public static final int BoxVCode = 50;

  public static final String GDT_APPID = "YOUR_GDT_APP_ID";
  public static final String TT_APPID = "YOUR_TT_APP_ID";
}
