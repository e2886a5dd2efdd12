package de.solrelix.gathraos.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 100000;
    public static final String VERSION_NAME = "0.10.0";
    public static final String UPDATE_MANIFEST_URL = "https://updates.example/apps/app/apps.json";
    public static final String UPDATE_CHANNEL = "direct";
}
