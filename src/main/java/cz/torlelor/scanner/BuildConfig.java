package cz.torlelor.scanner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.torlelor.scanner";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "0.4.3-preview";
  public static final String PILOT_UPLOAD_TOKEN = "";
  public static final String PILOT_UPLOAD_URL = "";
  public static final String PILOT_EXPIRES_AT = "";
}
