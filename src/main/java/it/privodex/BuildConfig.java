package it.privodex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.admiral.prod";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "admiral";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String baseUrl = "https://proxy.vendor-api.example/appvendor/APService/getSettingVendor";
  public static final String baseUrlApps2Push = "";
  public static final String baseUrlBiometry = "https://m.vendor-site.example/Account/";
  public static final boolean isPushEnable = false;
  public static final String key = "";
  public static final String name = "32";
  public static final String printerSupport = "false";
}
