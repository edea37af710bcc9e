package com.sysalix.app;

public final class BuildConfig { public static final boolean DEBUG = Boolean.parseBoolean("false"); public static final String APPLICATION_ID = "com.sysalix.app"; public static final String BUILD_TYPE = "release"; public static final int VERSION_CODE = 1003004; public static final String VERSION_NAME = "1.3.4"; public static final String BACKEND_BASE_URL = "https://backend.example/"; }
