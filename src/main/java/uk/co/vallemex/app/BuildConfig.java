package uk.co.vallemex.app;

public final class BuildConfig {
    public static final String FLAVOR = "kids";
    public static final String DISPLAY_NAME = "ValleMex Kids";
    public static final String APK_CACHE_FILENAME = "ValleMexKids.apk";
    public static final String APPLICATION_ID = "uk.co.vallemex.kids";
    public static final String EXPECTED_PACKAGE = "uk.co.vallemex.kids";
    public static final String PRODUCT_ID = "kids";
    public static final String LAUNCH_URL = "https://kidsapp.example/tv/kids/";
    public static final String PRODUCT_UA_TAG = "VaultPlayerKidsTV/1";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 30102;
    public static final String VERSION_NAME = "3.1.2";
    public static final String DIAGNOSTIC_SOURCE = "apk_kids_shell";
    public static final String UPDATER_MANIFEST_URL = "https://kidsapp.example/apk/kids/version.json";
    public static final String UPDATER_DEFAULT_APK_URL = "https://kidsapp.example/apk/vpk.apk";
}
