package com.lorvibex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvibex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "4.8";
  public static final String EBOOK_LEASE_PUBLIC_KEY = "";
}
