package net.cynoro.aiTW;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.cynoro.aiTW";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.461";
  public static final int VERSION_CODE = 4461;
}
