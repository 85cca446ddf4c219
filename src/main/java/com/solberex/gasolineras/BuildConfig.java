package com.solberex.gasolineras;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");

    public static final String APPLICATION_ID = "com.solberex.gasolineras";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.3.1";
    public static final int VERSION_CODE = 17;
}
