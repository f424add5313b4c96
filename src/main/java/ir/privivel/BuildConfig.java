package ir.privivel;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ir.privivel";
    public static final String BUILD_TYPE = "release";
    public static final boolean STORE_BAZAAR_ONLY = false;
    public static final String BAZAAR_RSA_PUBLIC_KEY = "YOUR_BAZAAR_RSA_PUBLIC_KEY";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 40;
    public static final String VERSION_NAME = "1.7.10";
}
