package com.renlalor.nice;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.renlalor.nice";
  
  public static final String BUILD_TYPE = "release";
  
  public static final boolean DEBUG = false;
  
  public static final String VERSION_NAME = "4.9.2";
  
  public static final int VERSION_CODE = 50;
}
