package com.melterio.MELTERIOMobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.kp.vbox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "melterioProd";
  public static final int VERSION_CODE = 1701291526;
  public static final String VERSION_NAME = "5.8.17";
  public static final String DOC_PROVIDER_AUTHORITY = "com.kp.vbox.docprovider";
  public static final String FILE_PROVIDER_AUTHORITY = "com.kp.vbox.fileProvider";
  public static final String FLAVOR_mdm = "melterio";
  public static final String FLAVOR_test = "prod";
  public static final boolean USE_ENC_FILE_SYSTEM = true;
  public static final boolean USE_PASSCODE = true;
}
