package com.altero.pugpig.products.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.altero.pugpig.products.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = Integer.parseInt("1588604543");
  public static final String VERSION_NAME = (FLAVOR + "2.5.11 (" + "020206e" + ")").trim();
  public static final Boolean STRICT_MODE = Boolean.parseBoolean("false");

  @Deprecated
  public static final String APPLICATION_ID = "com.altero.pugpig.products.lib";
  public static final String KG_GIT_HASH = "f0ee814";
  public static final String KG_VERSION_NAME = "2.7.2";
  public static final String PPFM_GIT_HASH = "020206e";
  public static final String PPFM_MAJOR_VERSION = "2.5.11";
}
