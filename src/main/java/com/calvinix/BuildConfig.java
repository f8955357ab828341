package com.calvinix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvinix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "calvinix";
  public static final int VERSION_CODE = 71;
  public static final String VERSION_NAME = "0.92.7171ZTV";
  // Fields from product flavor: calvinix
  public static final Integer Varient = 0;
  public static final boolean IS_BRANDED_APP = false;
  public static final boolean IS_AMAZON_APP = false;
  public static final String NETWORK_SERVICE = "com.calvinix.action.NETWORK_SERVICE_V0";
}
