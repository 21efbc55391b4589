package au.com.obvelin.rosterr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "au.com.obvelin.rosterr";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2026.12.16";
  public static final int VERSION_CODE = 20261216;
}
