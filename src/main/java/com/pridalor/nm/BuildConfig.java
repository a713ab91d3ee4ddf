package com.pridalor.nm;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.idlife.mobileapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "idlife";
    public static final int VERSION_CODE = 5004883;
    public static final String VERSION_NAME = "7.2.22";
}
