package ru.dravanex.app;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.dravanex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.0.0";

    public static final String DRAVANEX_API_URL = System.getProperty("DRAVANEX_API_URL", "https://functions.yandexcloud.net/API_FUNCTION_ID");
    public static final String DRAVANEX_BILLING_API_URL = System.getProperty("DRAVANEX_BILLING_API_URL", "https://functions.yandexcloud.net/BILLING_FUNCTION_ID");
    public static final String DRAVANEX_PAYMENTS_API_URL = System.getProperty("DRAVANEX_PAYMENTS_API_URL", "https://functions.yandexcloud.net/PAYMENTS_FUNCTION_ID");
    public static final String DRAVANEX_LOGIN_URL = System.getProperty("DRAVANEX_LOGIN_URL", "https://login-site.example/cabinet");
}
