package jp.renverio.SSO;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.renverio.SSO";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.82";
  public static final int VERSION_CODE = 382;
}
