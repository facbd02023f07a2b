package io.github.jalsario.bilidanmucheck;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.jalsario.bilidanmucheck";
    public static final String FLAVOR = "community";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "8.3";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
