package ru.cyrivo.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.cyrivo.app";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "0.0.58-rc2-economy-sandbox";
    public static final int VERSION_CODE = 78;
    public static final String TM_API_BASE_URL = "https://api.backend.example";
    public static final boolean TM_INTERNAL_TOOLS_ENABLED = true;
}
