package black.mouse.home;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "black.mouse.home";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 665;
    public static final String VERSION_NAME = "6.0.65";
}
