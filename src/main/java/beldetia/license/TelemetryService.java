package beldetia.license;

/**
 * Counts the license checks and reports them, with the user data, to the license server or the
 * local audit log.
 */
interface TelemetryService {

    void startService();

    void registerLicenseUsageData(String product, boolean isSuccessCheck);
}
