package com.elbedor.android.guide;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elbedor.android.playgoa";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "playGoa";
    public static final String FLAVOR_guide = "goa";
    public static final String FLAVOR_store = "play";
    public static final int VERSION_CODE = 188;
    public static final String VERSION_NAME = "3.15";
}
