package com.zalvivo.zalvivo;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalvivo.zalvivo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "kitkat";
    public static final int VERSION_CODE = 505;
    public static final String VERSION_NAME = "5.0.5";
}
