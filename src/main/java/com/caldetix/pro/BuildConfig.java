package com.caldetix.pro;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.caldetix.pro";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 52;
    public static final String VERSION_NAME = "8.3.18";
}
