package pl.talralio.queue;

/**
 * BuildConfig — dostosowuje apkę pod konkretny tenant (placówkę).
 */
public final class BuildConfig {
    // Wersja apki
    public static final int VERSION_CODE = 84;
    public static final String VERSION_NAME = "1.5.67";

    /** Data buildu */
    public static final String BUILD_DATE = "2026-12-14 14:35";

    /** Numer buildu */
    public static final int BUILD_NUMBER = 84;

    /**
     * Domyślny URL serwera backendu.
     */
    public static final String DEFAULT_SERVER_URL = "";

    /**
     * Nazwa klienta.
     */
    public static final String CLIENT_NAME = "Example Clinic";

    /** Application ID */
    public static final String APPLICATION_ID = "pl.talralio.queue";

    /** Debug czy release? */
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
