package pt.aldalor.backend;

public final class BuildConfig {
    public static final String APPLICATION_ID = "pt.aldalor.backend";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int EMPLOYEE_ID = 82;
    public static final int EVENT_ID = 21;
    public static final String FLAVOR = "";
    public static final String PASS = System.getProperty("backoffice.password");
    public static final String SERVICE_URL = "https://backend.example/api/";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String USER = System.getProperty("backoffice.user");
}
