package com.yg.carlink;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.27";
    public static final int VERSION_CODE = 28;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.yg.carlink";
    public static final boolean DEBUG = false;
}
