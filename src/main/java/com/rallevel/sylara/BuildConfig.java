package com.rallevel.sylara;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rallevel.sylara";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 213;
  public static final String VERSION_NAME = "2.1.3";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "30394644373131";
}
