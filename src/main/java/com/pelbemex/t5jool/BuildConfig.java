package com.pelbemex.t5jool;

/** Costanti di build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelbemex.t5jool";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "0.11-alpha";
    public static final String CPU_VARIANT = "v8.2";
}
