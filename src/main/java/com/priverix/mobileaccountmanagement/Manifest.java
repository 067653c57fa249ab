package com.priverix.mobileaccountmanagement;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Custom permission names declared by the app; the value carries the application ID as its
   * prefix.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.priverix.tui.mobileaccountmanagement.permission.C2D_MESSAGE";
  }
}
