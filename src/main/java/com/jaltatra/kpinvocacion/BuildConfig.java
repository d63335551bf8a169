package com.jaltatra.kpinvocacion;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.jaltatra.kpinvocacion";
  public static final String BUILD_TYPE = "debug";
  public static final int versionCode = 8;
  public static final String versionName = "1.8";
}
