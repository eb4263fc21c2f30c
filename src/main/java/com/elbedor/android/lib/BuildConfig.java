package com.elbedor.android.lib;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elbedor.android.lib";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final String SIM_PROMOTION_URL = "http://download.example/CMTGSIMWhiteList-Android.json";
    public static final int SYNC_INTERVAL_SECONDS = 43200;
    public static final String ELBEDOR_ACCOUNT_NAME = "Elbedor Hub";
    public static final String ELBEDOR_ACCOUNT_TYPE = "com.elbedor.android.hub";
    public static final String ELBEDOR_HUB_BASE_URL = "https://hub.example/api/2/";
    public static final String ELBEDOR_HUB_SERVER_NAME_SUFFIX = "";
    public static final int VERSION_CODE = 188;
    public static final String VERSION_NAME = "3.15";
}
