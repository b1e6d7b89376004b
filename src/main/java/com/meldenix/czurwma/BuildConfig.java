package com.meldenix.czurwma;

/**
 * Automatic generated BuildConfig for module.
 */
@SuppressWarnings({"PointlessBooleanExpression", "UnnecessaryInterfaceModifier"})
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meldenix.czurwma";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "czur";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "2.5.0";
  public static final long CLIENT_TIMEOUT = 8000;
  public static final String TERMS_URL = "https://privacy.vendor.example/terms";
  public static final String PRIVACY_AGREEMENT = "https://privacy.vendor.example/privacy";
  public static final String FEEDBACK_URL = "https://api.vendor.example/api/common/feedback";
  public static final String CHECK_UPDATE_URL = "https://www.vendor.example";
  public static final boolean IS_OVERSEAS = false;
}
