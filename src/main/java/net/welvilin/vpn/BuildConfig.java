package net.welvilin.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.welvilin.vpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14410007;
  public static final String VERSION_NAME = "4.10.7";
}
