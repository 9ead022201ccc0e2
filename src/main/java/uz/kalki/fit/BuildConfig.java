package uz.kalki.fit;

public final class BuildConfig {
    public static final String KF_SITE = "https://fit-site.example";

    public static final String APPLICATION_ID = "uz.kalki.fit";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.0.10";
}
