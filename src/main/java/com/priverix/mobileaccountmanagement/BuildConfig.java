package com.priverix.mobileaccountmanagement;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.priverix.tui.mobileaccountmanagement";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "TUI_PPS_PRD";
  public static final String FLAVOR_brand = "TUI";
  public static final String FLAVOR_environment = "_PPS_PRD";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "7.4.0";
}
